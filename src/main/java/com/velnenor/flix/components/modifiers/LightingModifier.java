package com.velnenor.flix.components.modifiers;

import android.graphics.LightingColorFilter;

import com.velnenor.flix.components.Component;

/**
 * Modifies a component's final pixel colors. The colors within the RGB channels are multiplied
 * with a factor RGB{@code mult}, and a color RGB{@code add} is added to each of these multiplied
 * colors, so the result will be:
 * {@code red = mult.red * red + add.red, etc for the green and blue channels}
 */
public class LightingModifier extends MultiComponentModifier {

    /**
     * Shared, lazily built 256-entry tables indexed by strength step. Index 0 stays null, meaning
     * no filter.
     */
    private static LightingColorFilter[] sDarkenColorFilters;
    private static LightingColorFilter[] sLightenColorFilters;

    /**
     * Creates a lighting modifier with the best precision possible.
     */
    public LightingModifier() {
        this(PRECISION_BEST);
    }

    /**
     * Precision value giving the finest interpolation steps.
     */
    public static final int PRECISION_BEST = 1;

    /**
     * Always at least PRECISION_BEST. setMultiplyAdd divides the step count by it.
     */
    protected final int mPrecision;
    protected boolean mRecursive;
    protected LightingColorFilter[] mLightingColorFilters;

    /**
     * Creates a lighting modifier with a specified precision.
     *
     * @param precision The number of different modifying resolutions. 1 equals best precision.
     */
    public LightingModifier(int precision) {
        // Clamped so the division in setMultiplyAdd is never by zero or a negative number.
        if (precision < PRECISION_BEST) {
            precision = PRECISION_BEST;
        }
        mPrecision = precision;
    }

    /**
     * Copy constructor.
     */
    public LightingModifier(LightingModifier source) {
        mPrecision = source.mPrecision;
        mRecursive = source.mRecursive;
        // Shares the same filter array. No shown code mutates a filter array after it is built.
        mLightingColorFilters = source.mLightingColorFilters;
    }

    /**
     * Sets this modifier to be recursive.
     *
     * @return This modifier.
     */
    public LightingModifier setRecursive() {
        setRecursive(true);
        return this;
    }

    /**
     * Sets whether this modifier is recursive or not.
     * A recursive modifier will modify all children of the specified component as well.
     *
     * @param recursive True if this modifier should apply recursively, false otherwise.
     */
    public LightingModifier setRecursive(boolean recursive) {
        mRecursive = recursive;
        return this;
    }

    /**
     * Sets a darkening scale. Darkening will target black, with increasing strength.
     *
     * @return This modifier.
     */
    public LightingModifier setDarken() {
        if (mPrecision == PRECISION_BEST) {
            // With best precision the shared table is used instead of building a new array.
            mLightingColorFilters = getDarkenColorFilters();
        } else {
            // Multiply from full to zero gives 255 / mPrecision steps toward black.
            setMultiply(0xFFFFFF, 0x000000);
        }
        return this;
    }

    /**
     * Sets a lightening scale. Lightening will target white, with increasing strength.
     *
     * @return This modifier.
     */
    public LightingModifier setLighten() {
        if (mPrecision == PRECISION_BEST) {
            mLightingColorFilters = getLightenColorFilters();
        } else {
            setAdd(0x000000, 0xFFFFFF);
        }
        return this;
    }

    /**
     * Sets a static lighting filter by specifying the same RGB value as both the start and end
     * values.
     *
     * @see LightingModifier#setMultiplyAdd(int, int, int, int)
     */
    public LightingModifier setMultiplyAdd(int multRgb, int addRgb) {
        setMultiplyAdd(multRgb, addRgb, multRgb, addRgb);
        return this;
    }

    /**
     * Sets a static multiply filter, by specifying the same values for the start and end RGB.
     *
     * @see LightingModifier#setMultiplyAdd(int, int, int, int)
     */
    public LightingModifier setMultiply(int rgb) {
        setMultiply(rgb, rgb);
        return this;
    }

    /**
     * Sets a static add filter, by specifying the same values for the start and end RGB.
     *
     * @see LightingModifier#setMultiplyAdd(int, int, int, int)
     */
    public LightingModifier setAdd(int rgb) {
        setAdd(rgb, rgb);
        return this;
    }

    /**
     * Sets a scaling interpolation on the 'mult' part of the filter, meaning this will cause a
     * linear interpolation like a vertical gradient would, but for the rendering precision steps
     * instead of pixel rows.
     *
     * @param startRgb The RBG value to interpolate from.
     * @param endRgb The RBG value to interpolate to.
     *
     * @see LightingModifier#setMultiplyAdd(int, int, int, int)
     */
    public LightingModifier setMultiply(int startRgb, int endRgb) {
        setMultiplyAdd(startRgb, 0x000000, endRgb, 0x000000);
        return this;
    }

    /**
     * Sets a scaling interpolation on the 'add' part of the filter, meaning this will cause a
     * linear interpolation like a vertical gradient would, but for the rendering precision steps
     * instead of pixel rows.
     *
     * @param startRgb The RBG value to interpolate from.
     * @param endRgb The RBG value to interpolate to.
     *
     * @see LightingModifier#setMultiplyAdd(int, int, int, int)
     */
    public LightingModifier setAdd(int startRgb, int endRgb) {
        setMultiplyAdd(0xFFFFFF, startRgb, 0xFFFFFF, endRgb);
        return this;
    }

    /**
     * The color channels of any drawn component will be modified by this formula: <br><br>
     * {@code newColor = color * mult + add;} <br><br>
     * The 'mult' and 'add' values are interpolated between the specified start and end values
     * for the specified precision. The add values will saturate when out of bounds.
     *
     * @param multStartRgb The start color of the multiplication filters to interpolate scales
     * between.
     * @param addStartRgb The start color of the addition filters to interpolate values between.
     * @param multEndRgb The end color of the multiplication filters to interpolate scales
     * between.
     * @param addEndRgb The end color of the addition filters to interpolate values between.
     *
     * @return This modifier.
     */
    public LightingModifier setMultiplyAdd(int multStartRgb,
                                           int addStartRgb,
                                           int multEndRgb,
                                           int addEndRgb) {
        // Only the low 24 bits are read. The alpha byte is ignored.
        int mr1 = (multStartRgb >> 16) & 0xFF;
        int mg1 = (multStartRgb >> 8) & 0xFF;
        int mb1 = (multStartRgb) & 0xFF;
        int mr2 = (multEndRgb >> 16) & 0xFF;
        int mg2 = (multEndRgb >> 8) & 0xFF;
        int mb2 = (multEndRgb) & 0xFF;
        int ar1 = (addStartRgb >> 16) & 0xFF;
        int ag1 = (addStartRgb >> 8) & 0xFF;
        int ab1 = (addStartRgb) & 0xFF;
        int ar2 = (addEndRgb >> 16) & 0xFF;
        int ag2 = (addEndRgb >> 8) & 0xFF;
        int ab2 = (addEndRgb) & 0xFF;

        // The step count is the largest channel difference, so at precision 1 no channel moves
        // more than one unit per step. Example: 0xFFFFFF to 0x000000 gives 255 steps (256
        // filters). Precision 4 gives 63 steps (64 filters).
        int nbrSteps = Math.abs(mr2 - mr1);
        nbrSteps = Math.max(nbrSteps, Math.abs(mg2 - mg1));
        nbrSteps = Math.max(nbrSteps, Math.abs(mb2 - mb1));
        nbrSteps = Math.max(nbrSteps, Math.abs(ar2 - ar1));
        nbrSteps = Math.max(nbrSteps, Math.abs(ag2 - ag1));
        nbrSteps = Math.max(nbrSteps, Math.abs(ab2 - ab1));

        // Integer division. A difference smaller than mPrecision leaves 0 steps, which gives a
        // single filter.
        nbrSteps /= mPrecision;

        mLightingColorFilters = new LightingColorFilter[nbrSteps + 1];
        for (int i = 0; i <= nbrSteps; i++) {
            float t;
            if (nbrSteps > 0) {
                // t runs from 0 to 1 inclusive, so the first and last filters equal the start and
                // end values exactly.
                t = (float) i / (float) nbrSteps;
            } else {
                t = 0;
            }
            int mult = linear(mr1, mr2, t) << 16
                    | linear(mg1, mg2, t) << 8
                    | linear(mb1, mb2, t);
            int add = linear(ar1, ar2, t) << 16
                    | linear(ag1, ag2, t) << 8
                    | linear(ab1, ab2, t);
            // An identity filter is stored as null so apply clears the paint's filter instead of
            // setting a no-op one.
            if (mult == 0xFFFFFF && add == 0x000000) {
                mLightingColorFilters[i] = null; // Keep same color.
            } else {
                mLightingColorFilters[i] = new LightingColorFilter(mult, add);
            }
        }

        // Applied immediately at amount 0, which is the start nuance.
        apply();

        return this;
    }

    protected static int linear(int start, int end, float t) {
        // Rounds to the nearest value: linear(0, 255, 0.5f) gives Math.round(127.5) = 128.
        return Math.round(start + (end - start) * t);
    }

    @Override
    protected void onAddedTo(Component component) {
        apply();
    }

    @Override
    protected void onRemovedFrom(Component component) {
        if (mRecursive) {
            applyRecursive(component, null);
        } else if (component.getPaint() != null) {
            component.getPaint().setColorFilter(null);
        }
    }

    /**
     * @see LightingModifier#apply(float)
     */
    @Override
    public void apply() {
        apply(0);
    }

    /**
     * @param amount This value will define which nuance of the specified gradient to apply.
     */
    @Override
    public void apply(float amount) {
        if (mLightingColorFilters == null) { return; } // Not set up.
        int nbrSteps = mLightingColorFilters.length - 1;
        // An amount from 0 to 1 maps to an index, and out-of-range amounts are clamped. Example:
        // 255 steps at amount 0.5 gives index 128.
        int step = Math.round(nbrSteps * amount);
        if (step < 0) {
            step = 0;
        } else if (step > nbrSteps) {
            step = nbrSteps;
        }

        int nbrComponents = getNbrComponents();
        for (int i = 0; i < nbrComponents; i++) {
            Component component = getComponent(i);
            // A weak reference may already be cleared.
            if (component != null) {
                if (mRecursive) {
                    applyRecursive(component, mLightingColorFilters[step]);
                } else if (component.getPaint() != null) {
                    component.getPaint().setColorFilter(mLightingColorFilters[step]);
                }
            }
        }
    }

    /**
     * Components without a paint are skipped, but their children are still visited.
     */
    private void applyRecursive(Component component, LightingColorFilter filter) {
        if (component.getPaint() != null) {
            component.getPaint().setColorFilter(filter);
        }
        int nbrChildren = component.getNbrChildren();
        for (int i = 0; i < nbrChildren; i++) {
            Component child = component.getChild(i);
            applyRecursive(child, filter);
        }
    }

    /**
     * Synchronized so concurrent first callers see a single table. Entry i multiplies by 255 - i,
     * so i = 255 gives black.
     */
    protected synchronized static LightingColorFilter[] getDarkenColorFilters() {
        if (sDarkenColorFilters == null) {
            LightingColorFilter[] filters = new LightingColorFilter[256];
            for (int i = 1; i < 256; i++) {
                int c = 255 - i;
                int rgb = c << 16 | c << 8 | c;
                filters[i] = new LightingColorFilter(rgb, 0);
            }
            sDarkenColorFilters = filters;
        }
        return sDarkenColorFilters;
    }

    /**
     * Entry i adds i to each channel, so i = 255 saturates to white.
     */
    protected synchronized static LightingColorFilter[] getLightenColorFilters() {
        if (sLightenColorFilters == null) {
            LightingColorFilter[] filters = new LightingColorFilter[256];
            for (int i = 1; i < 256; i++) {
                int rgb = i << 16 | i << 8 | i;
                filters[i] = new LightingColorFilter(0xFFFFFF, rgb);
            }
            sLightenColorFilters = filters;
        }
        return sLightenColorFilters;
    }

    /**
     * Sets the brightness of a component with intervals between darken and normal, and
     * intervals between normal and lighten.
     * Range of brightness is 0.0f to 2.0f, where 0.0f is totally black, 1.0f is normal
     * brightness, and 2.0f is lighten with max brightness.
     */
    public static void setBrightness(Component component, float brightness) {
        // Within half a step of 1.0, both lookups would round to index 0 (null), so the filter is
        // cleared directly. Example: 1.5 gives lighten index (int)(127.5 + 0.5) = 128.
        if (brightness > 1.0f + (0.5f / 255.0f)) {
            component.getPaint().setColorFilter(getLightenFilter(brightness - 1.0f));
        } else if (brightness < 1.0f - (0.5f / 255.0f)) {
            component.getPaint().setColorFilter(getDarkenFilter(1.0f - brightness));
        } else {
            component.getPaint().setColorFilter(null);
        }
    }

    /**
     * @param strength A value from 0.0f to 1.0f.
     *
     * @return A filter darkening every color by targeting black.
     */
    public static LightingColorFilter getDarkenFilter(float strength) {
        // Rounds half up. Strength must stay within 0 to 1, because an index outside 0 to 255
        // throws ArrayIndexOutOfBoundsException.
        return getDarkenColorFilters()[(int) ((strength * 255) + 0.5f)];
    }

    /**
     * @param strength A value from 0.0f to 1.0f.
     *
     * @return A filter lightening every color by targeting white.
     */
    public static LightingColorFilter getLightenFilter(float strength) {
        return getLightenColorFilters()[(int) ((strength * 255) + 0.5f)];
    }
}
