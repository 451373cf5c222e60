/*
 * Builds a vertical three-stop sky gradient shader for a time-of-day amount from 0.0 to 1.0 and
 * installs it on a component's paint. The amount picks one of four bands: night to morning,
 * morning to day, day to evening, or evening to night. Each stop is blended between the two
 * palettes that bound that band. createFilter writes the blended stops into a shared buffer and
 * sizes the shader to the modifier's component. applyFilter then sets that shader on the paint.
 */
package com.velnenor.lifelog.journeyview.background;

import android.graphics.Shader;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.modifiers.FilterListModifier;
import com.velnenor.flix.components.modifiers.GradientModifier;
import com.velnenor.flix.util.Utils;

public class SkyGradientModifier extends FilterListModifier<Shader> {

    /**
     * Band boundaries on the amount scale. The early and late night bounds both blend with the
     * night palette, so the colors at 0.0 and 1.0 match and the cycle wraps without a jump.
     */
    protected static final float PROGRESS_NIGHT_EARLY = 0.0f;

    protected static final float PROGRESS_MORNING = 0.25f;

    protected static final float PROGRESS_DAY = 0.5f;

    protected static final float PROGRESS_EVENING = 0.75f;

    protected static final float PROGRESS_NIGHT_LATE = 1.0f;

    private static final int[] GRADIENT_COLORS_MORNING = {0xFF25B4F1, 0, 0xFFFFFFC1};

    private static final int[] GRADIENT_COLORS_DAY = {0xFF1669B9, 0xFF3DBEFD, 0xFFCFFFFF};

    private static final int[] GRADIENT_COLORS_EVENING = {0xFF002F66, 0, 0xFFFFB6E5};

    private static final int[] GRADIENT_COLORS_NIGHT = {0xFF10141E, 0, 0xFF004E87};

    static {
        // Morning, evening and night get their middle stop as the halfway blend of their first and
        // last stops. Day keeps its own explicit middle color.
        GRADIENT_COLORS_MORNING[1] = Utils.ColorUtils.blendArgb(
                GRADIENT_COLORS_MORNING[0], GRADIENT_COLORS_MORNING[2], 0.5f);
        GRADIENT_COLORS_EVENING[1] = Utils.ColorUtils.blendArgb(
                GRADIENT_COLORS_EVENING[0], GRADIENT_COLORS_EVENING[2], 0.5f);
        GRADIENT_COLORS_NIGHT[1] = Utils.ColorUtils.blendArgb(
                GRADIENT_COLORS_NIGHT[0], GRADIENT_COLORS_NIGHT[2], 0.5f);
    }

    private final GradientModifier mGradientModifier = new GradientModifier();

    /**
     * Reused by every createFilter call; each call overwrites all three entries before the shader
     * is built.
     */
    private final int[] mGradientColors = new int[3];

    /**
     * Instantiates a new Modifier.
     *
     * @param nbrFilterSteps Number of filter steps
     */
    public SkyGradientModifier(int nbrFilterSteps) {
        super(nbrFilterSteps);
    }

    @Override
    protected Shader createFilter(float amount) {

        // Amounts outside the band range are rejected rather than clamped.
        if (amount < 0.0f || amount > 1.0f) {
            throw new IllegalArgumentException("amount must be between 0.0 and 1.0");
        }

        float progress;
        // For example, 0.3 is not below 0.25 but is below 0.5, so it blends morning toward day.
        // Exactly 0.75 and 1.0 both reach the last branch.
        if (amount < PROGRESS_MORNING) {
            progress = Utils.linearinv(PROGRESS_NIGHT_EARLY, PROGRESS_MORNING, amount);
            for (int i = 0; i < mGradientColors.length; i++) {
                mGradientColors[i] = Utils.ColorUtils.blendArgb(
                        GRADIENT_COLORS_NIGHT[i], GRADIENT_COLORS_MORNING[i], progress);
            }
        } else if (amount < PROGRESS_DAY) {
            progress = Utils.linearinv(PROGRESS_MORNING, PROGRESS_DAY, amount);
            for (int i = 0; i < mGradientColors.length; i++) {
                mGradientColors[i] = Utils.ColorUtils.blendArgb(
                        GRADIENT_COLORS_MORNING[i], GRADIENT_COLORS_DAY[i], progress);
            }
        } else if (amount < PROGRESS_EVENING) {
            progress = Utils.linearinv(PROGRESS_DAY, PROGRESS_EVENING, amount);
            for (int i = 0; i < mGradientColors.length; i++) {
                mGradientColors[i] = Utils.ColorUtils.blendArgb(
                        GRADIENT_COLORS_DAY[i], GRADIENT_COLORS_EVENING[i], progress);
            }
        } else {
            progress = Utils.linearinv(PROGRESS_EVENING, PROGRESS_NIGHT_LATE, amount);
            for (int i = 0; i < mGradientColors.length; i++) {
                mGradientColors[i] = Utils.ColorUtils.blendArgb(
                        GRADIENT_COLORS_EVENING[i], GRADIENT_COLORS_NIGHT[i], progress);
            }
        }

        // The shader is sized to the component's width and height at the moment this filter is
        // created.
        Component component = getComponent();
        return mGradientModifier.setVerticalGradient(mGradientColors)
                .createGradientShader(component.getWidth(), component.getHeight());
    }

    @Override
    protected void applyFilter(Shader filter, Component component) {
        component.getPaint().setShader(filter);
    }

    /**
     * Formats the first three rows of a row-major color matrix, five entries per row, as
     * channel-mixer percentages. The fifth entry of each row is an offset, so it is divided by 255
     * to give a percentage of full intensity.
     */
    protected static String colorMatrixToPhotoshopChannelMixer(float[] colorMatrix) {
        return "Red source:\nR: " + Math.round(colorMatrix[0*5+0] * 100) + "%\n"
                + "G: " + Math.round(colorMatrix[0*5+1] * 100) + "%\n"
                + "B: " + Math.round(colorMatrix[0*5+2] * 100) + "%\n"
                + "Constant: " + Math.round(colorMatrix[0*5+4] * 100 / 255) + "%\n"
                + "Green source:\nR: " + Math.round(colorMatrix[1*5+0] * 100) + "%\n"
                + "G: " + Math.round(colorMatrix[1*5+1] * 100) + "%\n"
                + "B: " + Math.round(colorMatrix[1*5+2] * 100) + "%\n"
                + "Constant: " + Math.round(colorMatrix[1*5+4] * 100 / 255) + "%\n"
                + "Blue source:\nR: " + Math.round(colorMatrix[2*5+0] * 100) + "%\n"
                + "G: " + Math.round(colorMatrix[2*5+1] * 100) + "%\n"
                + "B: " + Math.round(colorMatrix[2*5+2] * 100) + "%\n"
                + "Constant: " + Math.round(colorMatrix[2*5+4] * 100 / 255) + "%\n";
    }
}
