package com.velnenor.flix.components.modifiers;

import android.graphics.LinearGradient;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentListeners;

/**
 * Draws a gradient on the paint of the component.
 * <p>
 * The gradient shader is recreated whenever the component's size changes.
 */
public class GradientModifier extends ComponentModifier {

    /**
     * Shape selector read by createGradientShader. Any value other than TYPE_LINEAR is drawn as a
     * radial gradient.
     */
    protected final static int TYPE_LINEAR = 0;
    protected final static int TYPE_RADIAL = 1;

    protected int mType;

    // Gradient points (the first point is the center of a radial gradient).
    protected float mX1, mY1;
    protected float mX2, mY2;

    // Radial gradient parameters.
    protected float mRadius;
    /**
     * When true, the radius is scaled by the larger side instead of the smaller. On a 200 x 100
     * component with mRadius 1.0 this gives 200 instead of 100.
     */
    protected boolean mOverflow;

    protected Shader.TileMode mTileMode;

    // Start and end argb values for the gradient.
    protected int mArgb1, mArgb2;

    // Colors and percentages for a more complex gradient.
    protected int[] mColors;
    /**
     * When mColors is non-null it takes precedence over mArgb1 and mArgb2. A null mPercents lets
     * the platform space the colors evenly.
     */
    protected float[] mPercents;

    /**
     * Shader coordinates are absolute pixels, so the shader has to be rebuilt whenever the size
     * changes.
     */
    protected ComponentListeners.BoundsChangeListener mBoundsChangeListener;

    /**
     * Constructs a new modifier.
     */
    public GradientModifier() {
        super();
        // Set before any shader exists, because every shader constructor receives mTileMode
        // directly.
        setTileMode(Shader.TileMode.CLAMP);
        mBoundsChangeListener = new ComponentListeners.BoundsChangeListener() {
            @Override
            public void onSizeChanged(Component component, float width, float height) {
                // Without this, the old shader keeps the previous size's pixel extent.
                apply();
            }
        };

    }

    /**
     * Sets a horizontal gradient.
     *
     * @param argbLeft The argb value to start at the left of the graphic.
     * @param argbRight The argb value to end at the right of the graphic.
     * @return This object, to make additional calls.
     */
    public GradientModifier setHorizontalGradient(int argbLeft, int argbRight) {
        // Runs from (0, 0) to (1, 0) in relative units. Only x varies, so the gradient spans the
        // left edge to the right edge.
        setLinearGradient(argbLeft, 0.0f, 0.0f, argbRight, 1.0f, 0.0f);
        return this;
    }

    /**
     * Sets a vertical gradient.
     *
     * @param argbTop The argb value to start at the top of the graphic.
     * @param argbBottom The argb value to end at the bottom of the graphic.
     * @return This object, to make additional calls.
     */
    public GradientModifier setVerticalGradient(int argbTop, int argbBottom) {
        setLinearGradient(argbTop, 0.0f, 0.0f, argbBottom, 0.0f, 1.0f);
        return this;
    }

    /**
     * Sets a linear gradient.
     *
     * @param argb1 The argb value to start at (x1, y1).
     * @param x1 The x of the start point.
     * @param y1 The y of the start point.
     * @param argb2 The argb value to end at (x2, y2).
     * @param x2 The x of the end point.
     * @param y2 The y of the end point.
     * @return This object, to make additional calls.
     */
    public GradientModifier setLinearGradient(int argb1,
                                              float x1, float y1,
                                              int argb2,
                                              float x2, float y2) {
        mType = TYPE_LINEAR;

        // Only apply if not same, to avoid creating new gradient shader.
        if (argb1 != mArgb1 || x1 != mX1 || y1 != mY1
                || argb2 != mArgb2 || x2 != mX2 || y2 != mY2
                || mColors != null || mPercents != null) {
            // This branch also runs when only the arrays were set. Otherwise they would still
            // override the two argb values in createGradientShader.
            mArgb1 = argb1;
            mX1 = x1;
            mY1 = y1;
            mArgb2 = argb2;
            mX2 = x2;
            mY2 = y2;
            // Cleared so createGradientShader picks the two-color constructor.
            mColors = null;
            mPercents = null;
            // Before the modifier is added there is no component. The values are kept and used by
            // onAddedTo.
            applyIfAdded();
        }

        return this;
    }

    /**
     * Sets a horizontal gradient.
     *
     * @param colors Array of argb values. Colors will be distributed evenly between the left
     * and right side of the graphic, by default. But if percents is set, they will be
     * distributed using these values, meaning: the number of percents values and colors must be
     * equals, and each percents value must match the corresponding colors value (percents[3]
     * corresponds to colors[3]).
     * @return This object, to make additional calls.
     */
    public GradientModifier setHorizontalGradient(int... colors) {
        return setLinearGradient(0.0f, 0.0f, 1.0f, 0.0f, colors, null);
    }

    /**
     * Sets a horizontal gradient.
     *
     * @param colors Array of argb values. Colors will be distributed evenly between the left
     * and right side of the graphic, by default. But if percents is set, they will be
     * distributed using these values, meaning: the number of percents values and colors must be
     * equals, and each percents value must match the corresponding colors value (percents[3]
     * corresponds to colors[3]).
     * @param percents Array of percents values which define the relative position of every color.
     * Must be in same order as the colors array. If set to null, will default to evenly
     * distributed positions.
     * @return This object, to make additional calls.
     */

    public GradientModifier setHorizontalGradient(int[] colors, float[] percents) {
        return setLinearGradient(0.0f, 0.0f, 1.0f, 0.0f, colors, percents);
    }

    /**
     * Sets a vertical gradient.
     *
     * @param colors Array of argb values. Colors will be distributed evenly between the top
     * and bottom side of the graphic, by default. But if percents is set, they will be
     * distributed using these values, meaning: the number of percents values and colors must be
     * equals, and each percents value must match the corresponding colors value (percents[3]
     * corresponds to colors[3]).
     * @return This object, to make additional calls.
     */
    public GradientModifier setVerticalGradient(int... colors) {
        return setLinearGradient(0.0f, 0.0f, 0.0f, 1.0f, colors, null);
    }

    /**
     * Sets a vertical gradient.
     *
     * @param colors Array of argb values. Colors will be distributed evenly between the top
     * and bottom side of the graphic, by default. But if percents is set, they will be
     * distributed using these values, meaning: the number of percents values and colors must be
     * equals, and each percents value must match the corresponding colors value (percents[3]
     * corresponds to colors[3]).
     * @param percents Array of percents values which define the relative position of every color.
     * Must be in same order as the colors array. If set to null, will default to evenly
     * distributed positions.
     * @return This object, to make additional calls.
     */
    public GradientModifier setVerticalGradient(int[] colors, float[] percents) {
        return setLinearGradient(0.0f, 0.0f, 0.0f, 1.0f, colors, percents);
    }

    /**
     * Sets a linear gradient.
     *
     * @param x1 The x of the start point.
     * @param y1 The y of the start point.
     * @param x2 The x of the end point.
     * @param y2 The y of the end point.
     * @param colors Array of argb values. Colors will be distributed evenly between the start
     * and end pont, by default. But if percents is set, they will be distributed using these
     * values, meaning: the number of percents values and colors must be equals, and each
     * percents value must match the corresponding colors value (percents[3] corresponds to
     * colors[3]).
     * @param percents Array of percents values which define the position of every color (in
     * same order as the colors array, must be positive values from 0.0f to 1.0f) If set to
     * null, will default to evenly distributed positions.
     * @return This object, to make additional calls.
     */
    public GradientModifier setLinearGradient(float x1, float y1, float x2, float y2,
                    int[] colors, float[] percents) {
        mType = TYPE_LINEAR;
        mX1 = x1;
        mY1 = y1;
        mX2 = x2;
        mY2 = y2;
        // The arrays are stored by reference, so later changes by the caller show up on the next
        // rebuild, for example after a resize.
        mColors = colors;
        mPercents = percents;
        applyIfAdded();
        return this;
    }

    /**
     * Sets a radial gradient.
     *
     * @param argbInner The argb value to set on the inside.
     * @param argbOuter The argb value to set on the outside.
     * @param overflow True to extend the boundaries to between top and right and between left
     * and bottom (instead of between top and left and between right and bottom), false
     * otherwise.
     * @return This object, to make additional calls.
     */
    public GradientModifier setRadialGradient(int argbInner, int argbOuter, boolean overflow) {
        mType = TYPE_RADIAL;
        // The center is fixed at the middle and the radius at one side length. On a 100 x 100
        // component the center is at (50, 50) with radius 100, so the outer color lies beyond the
        // edges.
        mX1 = 0.5f;
        mY1 = 0.5f;
        mRadius = 1.0f;
        mArgb1 = argbInner;
        mArgb2 = argbOuter;
        mColors = null;
        mPercents = null;
        mOverflow = overflow;
        applyIfAdded();
        return this;
    }

    /**
     * Sets a radial gradient.
     *
     * @param colors Array of argb values. Colors will be distributed evenly between the center
     * of the graphic and the boundaries, by default. But if percents is set, they will be
     * distributed using these values, meaning: the number of percents values and colors must be
     * equals, and each percents value must match the corresponding colors value (percents[3]
     * corresponds to colors[3]).
     * @param percents Array of percents values which define the position of every color (in same
     * order as the colors array, must be positive values from 0.0f to 1.0f) If set to null,
     * will default to evenly distributed positions.
     * @param overflow True to extend the boundaries to between top and right and between left
     * and bottom (instead of between top and left and between right and bottom), false
     * otherwise.
     * @return This object, to make additional calls.
     */
    public GradientModifier setRadialGradient(int[] colors, float[] percents, boolean overflow) {
        mType = TYPE_RADIAL;
        mX1 = 0.5f;
        mY1 = 0.5f;
        mRadius = 1.0f;
        mColors = colors;
        mPercents = percents;
        mOverflow = overflow;
        applyIfAdded();
        return this;
    }

    /**
     * Sets the tile mode of the gradient (defaults to CLAMP).
     *
     * @param tileMode The gradient tile mode to set.
     */
    public void setTileMode(Shader.TileMode tileMode) {
        if (tileMode != mTileMode) {
            mTileMode = tileMode;
        }
    }

    /**
     * Creates a gradient shader using data configured on this modifier.
     *
     * @param width The width of the area to fill.
     * @param height The height of the area to fill.
     * @return The gradient shader.
     */
    public Shader createGradientShader(float width, float height) {
        // The platform gradient constructors reject color arrays with fewer than two entries, and
        // position arrays whose length differs from the color array.
        Shader shader;
        if (mType == TYPE_LINEAR) {
            if (mColors != null) {
                shader = new LinearGradient(mX1 * width, mY1 * height,
                        mX2 * width, mY2 * height,
                        mColors, mPercents, mTileMode);
            } else {
                shader = new LinearGradient(mX1 * width, mY1 * height,
                        mX2 * width, mY2 * height,
                        mArgb1, mArgb2, mTileMode);
            }
        } else {
            float radius;
            if (mOverflow) {
                // Example: 300 x 120 gives radius 300 with overflow and 120 without.
                radius = mRadius * Math.max(width, height);
            } else {
                radius = mRadius * Math.min(width, height);
            }
            if (mColors != null) {
                shader = new RadialGradient(mX1 * width, mY1 * height, radius,
                        mColors, mPercents, mTileMode);
            } else {
                shader = new RadialGradient(mX1 * width, mY1 * height, radius,
                        mArgb1, mArgb2, mTileMode);
            }
        }
        return shader;
    }

    @Override
    protected void onAddedTo(Component component) {
        // Registering first and then applying covers both the current size and every later size
        // change.
        getComponent().getListeners().addListener(mBoundsChangeListener);
        apply();
    }

    @Override
    protected void onRemovedFrom(Component component) {
        getComponent().getListeners().removeListener(mBoundsChangeListener);
        // Clears the shader that apply set on the paint.
        remove();
    }

    protected void applyIfAdded() {
        // getComponent is null until the modifier is added.
        if (getComponent() != null) {
            apply();
        }
    }

    @Override
    public void apply(float amount) {
        Component component = getComponent();
        float width = component.getWidth(1);
        float height = component.getHeight(1);

        // Each call replaces any shader already on the paint. The amount argument is ignored.
        component.getPaint().setShader(createGradientShader(width, height));
    }

    protected void remove() {
        getComponent().getPaint().setShader(null);
    }
}
