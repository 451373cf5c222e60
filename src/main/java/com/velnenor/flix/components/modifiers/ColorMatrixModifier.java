package com.velnenor.flix.components.modifiers;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.util.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This interpolates between start/end color matrices of {@link ColorFilter}s. If possible,
 * {@link ColorMatrixColorFilter#setColorMatrix(float[])} will be used, otherwise a cache of
 * filters will be used instead.
 */
public class ColorMatrixModifier extends MultiComponentModifier {
    /**
     * Row-major 4x5 ColorMatrix: each row scales R, G, B and A, and the fifth column is an offset.
     */
    private final static float[] IDENTITY_MATRIX = new float[] {
            1f, 0f, 0f, 0f, 0,
            0f, 1f, 0f, 0f, 0,
            0f, 0f, 1f, 0f, 0,
            0f, 0f, 0f, 1f, 0,
    };

    /** Use as argument to have a single precalculated filter. */
	public static final int PRECISION_NONE = Integer.MAX_VALUE;

	/** Use as argument to have 256 precalculated filters. */
	public static final int PRECISION_BEST = 1;

	protected ColorMatrixColorFilter mVariableColorFilter;
	protected Object[] mTempMatrixVarArgs;
    protected ColorMatrixColorFilter[] mColorFilters;
    protected float[] mStartMatrix;
    protected float[] mEndMatrix;
    protected final int mPrecision;
    protected float[] mTempMatrix;
    protected boolean mRecursive;
    /**
     * Static and shared by all instances. A null value selects the filter-cache path, and a single
     * reflection failure switches every instance to that path.
     */
    protected static Method sSetColorMatrixMethod;

    static {
        try {
            sSetColorMatrixMethod = ColorMatrixColorFilter.class.getDeclaredMethod(
                    "setColorMatrix", new Class[] { float[].class });
            // Made accessible so the non-public method can be invoked.
            sSetColorMatrixMethod.setAccessible(true);
        } catch (NoSuchMethodException e) {
            // ColorMatrixColorFilter.setColorMatrix() is not available.
            // We'll have to use a cache of filters instead, and fill them out upon request.
        }
    }

    /**
     * Uses the best precision for interpolation.
     */
    public ColorMatrixModifier() {
        this(PRECISION_BEST);
    }

    /**
     * @param precision The step between cached {@link ColorMatrixColorFilter} instances, used when
     * {@link ColorMatrixColorFilter#setColorMatrix(float[])} is not available.
     */
    public ColorMatrixModifier(int precision) {
        // Precision values below 1 are clamped to 1.
        mPrecision = precision < PRECISION_BEST ? PRECISION_BEST : precision;
        init();
    }

    private void init() {
        // Scratch matrix reused by every interpolation; access is guarded by synchronizing on it.
        mTempMatrix = new float[20];

        if (sSetColorMatrixMethod != null) {
            mVariableColorFilter = new ColorMatrixColorFilter(IDENTITY_MATRIX);
            // Wraps mTempMatrix once so each reflective invoke passes the same array without
            // allocating.
            mTempMatrixVarArgs = new Object[] { mTempMatrix };
        }
    }

    /**
     * Make this modifier recursive, i.e. it will apply its color filter to all the children of
     * the components it is added to.
     */
    public ColorMatrixModifier setRecursive() {
        return setRecursive(true);
    }

    /**
     * Set whether or not this modifier should be recursive, i.e. if its color filter will be
     * applied to all the children of the components it is added to.
     */
    public ColorMatrixModifier setRecursive(boolean recursive) {
        mRecursive = recursive;
        return this;
    }

    /**
     * Create a color interpolation in simple ARGB values, from startColor to endColor.
     */
    public ColorMatrixModifier setColorInterpolation(int startColor, int endColor) {
        // Each channel is scaled by end/start. For example, start red 0x80 (128) and end red 0x40
        // (64) give a red factor of 0.5.
        float sr = ((startColor >> 16) & 0xff);
        float sg = ((startColor >> 8) & 0xff);
        float sb = (startColor & 0xff);

        float er = ((endColor >> 16) & 0xff);
        float eg = ((endColor >> 8) & 0xff);
        float eb = (endColor & 0xff);

        // We are only modifying the rgb values, and keeping the alpha values untouched.
        float[] m = new float[] {
                (sr == 0f ? 1f : er/sr), 0f, 0f, 0f, (sr == 0f ? er : 0f),
                0f, (sg == 0f ? 1f : eg/sg), 0f, 0f, (sg == 0f ? eg : 0f),
                0f, 0f, (sb == 0f ? 1f : eb/sb), 0f, (sb == 0f ? eb : 0f),
                0f, 0f, 0f, 1f, 0f,
        };
        // The start matrix becomes the identity.
        return setColorMatrices(m);
    }

    /**
     * Sets the start color matrix to the identity matrix.
     *
     * @see #setColorMatrices(float[], float[])
     */
    public ColorMatrixModifier setColorMatrices(ColorMatrix endMatrix) {
        return setColorMatrices(IDENTITY_MATRIX, endMatrix.getArray());
    }

    /**
     * @see #setColorMatrices(float[], float[])
     */
    public ColorMatrixModifier setColorMatrices(ColorMatrix startMatrix, ColorMatrix endMatrix) {
        return setColorMatrices(startMatrix.getArray(), endMatrix.getArray());
    }

    /**
     * Sets the start color matrix to the identity matrix.
     *
     * @see #setColorMatrices(float[], float[])
     */
    public ColorMatrixModifier setColorMatrices(float[] endMatrix) {
        return setColorMatrices(IDENTITY_MATRIX, endMatrix);
    }

    /**
     * Sets the start/end color matrices used for the interpolation.
     *
     * @param startMatrix This is the color matrix used to create the resulting filter when the
     * "percentage" argument in {@link #apply(float)} is set to 0.
     * @param endMatrix This is the color matrix used to create the resulting filter when the
     * "percentage" argument in {@link #apply(float)} is set to 1.
     * @return This instance, for chaining.
     */
    public ColorMatrixModifier setColorMatrices(float[] startMatrix, float[] endMatrix) {
        mStartMatrix = startMatrix;
        mEndMatrix = endMatrix;

        if (sSetColorMatrixMethod == null) {
            // Cache size is 255/precision + 1. For example, precision 1 gives 256 filters, 16
            // gives 16, and PRECISION_NONE gives 1. Each call replaces the cache with an empty
            // one.
            int divisor = 255/mPrecision;
            mColorFilters = new ColorMatrixColorFilter[divisor+1];
        }
        return this;
    }

    /**
     * (Re)creates all cached {@link ColorFilter} instances.
     */
    public void createFilters() {
        // Requires mColorFilters, which is allocated only when setColorMatrix was not found and
        // matrices have been set.
        for (int i = 0; i < mColorFilters.length; ++i) {
            createFilter(i);
        }
    }

    /**
     * Gets the color filter resulting from having applied the percentage of the start/end matrices.
     * When caching is used, the resulting {@link ColorFilter} is also set in the modifier's internal list of filters.
     *
     * @param percentage The percentage used for the interpolation.
     * @return The interpolated filter.
     */
    public ColorMatrixColorFilter getFilter(float percentage) {
        if (sSetColorMatrixMethod != null) {
            // updateFilter can clear sSetColorMatrixMethod, which is why it is tested again below.
            updateFilter(percentage);
        }

        ColorMatrixColorFilter filter;
        if (sSetColorMatrixMethod == null) {
            if (mColorFilters == null) {
                mColorFilters = new ColorMatrixColorFilter[255/mPrecision+1];
            }
            int maxIndex = mColorFilters.length-1;
            // With 256 filters, a percentage of 0.5 gives round(127.5) = 128. Out-of-range
            // percentages are clamped to the first or last filter.
            int index = Math.round(maxIndex*percentage);
            if (index < 0) {
                index = 0;
            } else if (index > maxIndex) {
                index = maxIndex;
            }
            if (mColorFilters[index] == null) {
                createFilter(index);
            }
            filter = mColorFilters[index];
        } else {
            // The same mutable filter is returned every time, so all components share it and every
            // later call changes it.
            filter = mVariableColorFilter;
        }
        return filter;
    }

    @Override
    protected void onAddedTo(Component component) {
        // A newly added component immediately gets the start-matrix filter.
        apply();
    }

    @Override
    protected void onRemovedFrom(Component component) {
        // Clears any color filter on the paint, not only one set by this modifier.
        if (mRecursive) {
            applyRecursive(component, null);
        } else {
            applyTo(component, null);
        }
    }

    /**
     * Applies the filter of the start matrix.
     *
     * @see #apply(float)
     */
    public void apply() {
        apply(0f);
    }

    /**
     * This will calculate the color filter resulting from having applied the percentage of the start/end matrices.
     *
     * @param percentage The percentage used for the interpolation.
     */
    public void apply(float percentage) {
        // Does nothing until both matrices are set.
        if (mStartMatrix == null || mEndMatrix == null) {
            return;
        }
        ColorMatrixColorFilter filter = getFilter(percentage);
        int n = getNbrComponents();
        for (int i = 0; i < n; ++i) {
            Component component = getComponent(i);
            if (component == null) {
                continue;
            }

            if (mRecursive) {
                applyRecursive(component, filter);
            } else {
                if (component.getPaint() != null) {
                    applyTo(component, filter);
                }
            }
        }
    }

    /**
     * Applies a specified {@link ColorFilter} to a particular component only.
     */
    public void applyTo(Component component, ColorMatrixColorFilter filter) {
        if (component == null || component.getPaint() == null) {
            return;
        }
        component.getPaint().setColorFilter(filter);
    }

    /**
     * Applies a specified {@link ColorFilter} recursively to all the children of the specified component.
     */
    public void applyRecursive(Component component, ColorMatrixColorFilter filter) {
        // Depth first, with the parent filtered before its children.
        applyTo(component, filter);
        int n = component.getNbrChildren();
        for (int i = 0; i < n; ++i) {
            applyRecursive(component.getChild(i), filter);
        }
    }

    private void createFilter(int index) {
        int divisor = 255/mPrecision;
        // Maps the slot back to a percentage. For example, precision 16 gives divisor 15, so index
        // 5 maps to about 0.333. A divisor of 0 (precision above 255) keeps only the start matrix.
        float percentage = (divisor > 0) ? ((float) index)/((float) divisor) : 0f;

        // Locked so the scratch matrix is not overwritten between interpolation and filter
        // construction.
        synchronized (mTempMatrix) {
            Utils.linear(mStartMatrix, mEndMatrix, percentage, mTempMatrix);
            mColorFilters[index] = new ColorMatrixColorFilter(mTempMatrix);
        }
    }

    private void updateFilter(float percentage) {
        synchronized (mTempMatrix) {
            Utils.linear(mStartMatrix, mEndMatrix, percentage, mTempMatrix);
            // setColorMatrix is called through reflection; on failure, fall back to the filter cache.
            try {
                if (sSetColorMatrixMethod != null) {
                    sSetColorMatrixMethod.invoke(mVariableColorFilter, mTempMatrixVarArgs);
                }
            } catch (IllegalAccessException e) {
                // Any invoke failure disables reflection for every instance; this call's filter
                // keeps its previous matrix.
                sSetColorMatrixMethod = null;
            } catch (IllegalArgumentException e) {
                sSetColorMatrixMethod = null;
            } catch (InvocationTargetException e) {
                sSetColorMatrixMethod = null;
            }
        }
    }
}
