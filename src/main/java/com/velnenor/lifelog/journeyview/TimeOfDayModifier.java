/*
 * Splits a 0..1 day progress into four quarters and colors components with a matching color-matrix
 * filter. Each quarter has its own modifier that blends between two matrices, chained night,
 * morning, day, evening and back to night. apply picks the quarter, rescales progress to 0..1
 * inside it, builds one filter and sets it on every attached component, or on its whole subtree
 * when recursive. The last progress is kept so the same filter is applied again when the modifier
 * is attached. getTimeOfDayProgress turns an hour of day into such a progress value.
 */
package com.velnenor.lifelog.journeyview;

import android.graphics.ColorMatrixColorFilter;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.modifiers.ColorMatrixModifier;
import com.velnenor.flix.components.modifiers.MultiComponentModifier;
import com.velnenor.flix.util.Utils;

public class TimeOfDayModifier extends MultiComponentModifier
{
    /**
     * Passed to ColorMatrixModifier only when a color transition has the same start and end color.
     */
    private final static int PRECISION_NONE = Integer.MAX_VALUE;
    public final static int PRECISION_BEST = 1;

    /**
     * Paired by index with TIME_OF_DAY_TIMES, so 0h and 5h give 0, 9h gives 0.25, 14h and 17h give
     * 0.5, 19h gives 0.75, and 21h and 24h give 1; both arrays must keep the same length.
     */
    private final static float[] TIME_OF_DAY_PROGRESS = { 0.0f, 0.0f, 0.25f, 0.5f, 0.5f, 0.75f, 1.0f, 1.0f };
    private final static float[] TIME_OF_DAY_TIMES = { 0, 5, 9, 14, 17, 19, 21, 24 };


    /**
     * These values fall on the quarter boundaries used by apply, so each selects, at local
     * progress 0, the modifier whose first matrix is the one named.
     */
    public static final float PROGRESS_MORNING = 0.25f;
    public static final float PROGRESS_DAY = 0.5f;
    public static final float PROGRESS_EVENING = 0.75f;
    public static final float PROGRESS_NIGHT_EARLY = 0;
    public static final float PROGRESS_NIGHT_LATE = 1;

    private static final float[] COLOR_MATRIX_MORNING = {
        1.09f, 0.04f, -0.05f, 0.0f, 0.0f,
        -0.02f, 1.07f, 0.03f, 0.0f, 0.0f,
        0.07f, -0.05f, 1.06f, 0.0f, 0.0f,
        0.0f, 0.0f, 0.0f, 1.0f, 0.0f,
    };

    private static final float[] COLOR_MATRIX_DAY = {
            1.0f, 0.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 1.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 1.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 1.0f, 0.0f,
    };

    private static final float[] COLOR_MATRIX_EVENING = {
        0.1f, 0.07f, 0.11f, 0f, 0f,
        0.1f, 0.3f, -0.03f, 0f, 0f,
        -0.05f, 0.22f, 0.19f, 0f, 0f,
        0f, 0f, 0f, 1.0f, 0f,
    };

    private static final float[] COLOR_MATRIX_NIGHT = {
            0.06f, 0.04f, 0.0f, 0.0f, 0.0f,
            0.02f, 0.15f, -0.03f, 0.0f, 0.0f,
            -0.01f, 0.17f, 0.09f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 1.0f, 0.0f,
    };

    protected boolean mRecursive;
    /**
     * Index i covers progress from i/4 to (i+1)/4; each entry's second matrix is the next entry's
     * first, so the colors join at the boundaries.
     */
    protected final ColorMatrixModifier[] mModifiers = new ColorMatrixModifier[4];
    /**
     * Last value passed to apply(float), read again by onAddedTo.
     */
    private float mProgress;

    public TimeOfDayModifier() {
        mModifiers[0] = new ColorMatrixModifier().setColorMatrices(COLOR_MATRIX_NIGHT, COLOR_MATRIX_MORNING);
        mModifiers[1] = new ColorMatrixModifier().setColorMatrices(COLOR_MATRIX_MORNING, COLOR_MATRIX_DAY);
        mModifiers[2] = new ColorMatrixModifier().setColorMatrices(COLOR_MATRIX_DAY, COLOR_MATRIX_EVENING);
        mModifiers[3] = new ColorMatrixModifier().setColorMatrices(COLOR_MATRIX_EVENING, COLOR_MATRIX_NIGHT);
    }

    public TimeOfDayModifier setRecursive() {
        return setRecursive(true);
    }

    public TimeOfDayModifier setRecursive(boolean recursive) {
        mRecursive = recursive;
        return this;
    }

    public float getTimeOfDayProgress(float timeOfDay) {
        return Utils.linearpts(TIME_OF_DAY_TIMES, TIME_OF_DAY_PROGRESS, timeOfDay);
    }

    @Override
    protected void onAddedTo(Component component) {
        // Apply progress on attach
        apply(mProgress);
    }

    /**
     * Mirrors the two branches of apply: a recursive modifier clears the whole subtree by passing
     * a null filter, otherwise only the component's own paint is cleared.
     */
    @Override
    protected void onRemovedFrom(Component component) {

        // Remove the color filter, from the children too when it was applied to them
        if (mRecursive) {
            mModifiers[0].applyRecursive(component, null);
        } else if (component.getPaint() != null) {
            component.getPaint().setColorFilter(null);
        }

    }

    @Override
    public void apply() {
        // Progress 0 selects the first modifier at its start, that is the night matrix.
        apply(0);
    }

    @Override
    public void apply(float progress) {
        mProgress = progress;

        // For example 0.6 gives 4 * 0.6 = 2.4, so modifier 2 (day to evening) with local progress
        // 0.4; exactly 1.0 gives index 4, which is pulled back to 3 so the local progress becomes
        // 1.0 at the end of evening to night.
        int modifierIndex = (int)(mModifiers.length * progress);
        if (modifierIndex == mModifiers.length) {
            modifierIndex--;
        }

        // The progress should not be 1 but 0 in the new segment
        progress = mModifiers.length * progress - modifierIndex;

        // Create the colorfilter once to reuse
        ColorMatrixColorFilter filter = mModifiers[modifierIndex].getFilter(progress);

        // Iterate through all components
        int nbrComponents = getNbrComponents();
        // The same filter object is shared by all components in this pass.
        for (int i = 0; i < nbrComponents; i++) {

            Component component = getComponent(i);
            if (component != null) {

                if (mRecursive) {
                    mModifiers[modifierIndex].applyRecursive(component, filter);
                } else {
                    // Only apply to components that have a paint
                    if (component.getPaint() != null) {
                        mModifiers[modifierIndex].applyTo(component, filter);
                    }
                }
            }
        }
    }

    /**
     * Uses the same index and local-progress arithmetic as apply(float) but neither stores the
     * progress nor touches any component; keep the two in step.
     */
    public ColorMatrixColorFilter getFilter(float progress) {

        int modifierIndex = (int)(mModifiers.length * progress);

        if (modifierIndex == mModifiers.length) {
            modifierIndex--;
        }

        // The progress should not be 1 but 0 in the new segment
        progress = mModifiers.length * progress - modifierIndex;

        return mModifiers[modifierIndex].getFilter(progress);
    }

    /**
     * Builds a modifier that blends between two color-shift matrices computed from the same
     * resource color, one toward startColor and one toward endColor.
     */
    protected static ColorMatrixModifier createColorTransitionModifier(int resourceColor, int startColor, int endColor) {
        if (startColor == endColor) {
            return new ColorMatrixModifier(PRECISION_NONE).setColorMatrices(
                    Utils.ColorUtils.createColorShiftColorMatrix(resourceColor, startColor),
                    Utils.ColorUtils.createColorShiftColorMatrix(resourceColor, endColor));
        } else {
            return new ColorMatrixModifier().setColorMatrices(
                    Utils.ColorUtils.createColorShiftColorMatrix(resourceColor, startColor),
                    Utils.ColorUtils.createColorShiftColorMatrix(resourceColor, endColor));
        }
    }

}
