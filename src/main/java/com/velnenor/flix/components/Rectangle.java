package com.velnenor.flix.components;

import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * A component that draws a rectangle with an argb color.
 */
public class Rectangle extends Component {

    /**
     * Creates a new {@code Rectangle} component with the specified {@code scene}.
     * The width and height will be set to 0 and the color will be set to 0xffffffff (opaque white).
     * @param scene The scene.
     */
    public Rectangle(Scene scene) {
        // With the default size of 0 x 0, nothing is drawn until setSize is called.
        this(scene, 0, 0, 0xffffffff);
    }

    /**
     * Creates a new {@code Rectangle} component with the specified {@code scene} and an argb color.
     * The width and height will be set to 0.
     * @param scene The scene.
     * @param argb The color in format 0xAARRGGBB.
     */
    public Rectangle(Scene scene, int argb) {
        this(scene, 0, 0, argb);
    }

    /**
     * Creates a new {@code Rectangle} component with the specified {@code scene}, width and height.
     * The color will be set to 0xffffffff (opaque white).
     * @param scene The scene.
     * @param width Width of the rectangle.
     * @param height Height of the rectangle.
     */
    public Rectangle(Scene scene, float width, float height) {
        this(scene, width, height, 0xffffffff);
    }

    /**
     * Creates a new {@code Rectangle} component with the specified {@code scene}, width and height
     * and an argb color.
     * @param scene The scene.
     * @param width Width of the rectangle.
     * @param height Height of the rectangle.
     * @param argb The color in format 0xAARRGGBB.
     */
    public Rectangle(Scene scene, float width, float height, int argb) {
        super(scene);
        // setColor writes to mPaint, so it comes after prepareForDrawing.
        prepareForDrawing();
        setSize(width, height);
        setColor(argb);
    }

    /**
     * {@inheritDoc}
     * 
     * Updates the rectangles opacity. The alpha value set by {@link #setColor(int)} will be
     * multiplied by the {@code alpha} value. This is changing the color's alpha value, and not the
     * {@link android.graphics.Paint} alpha.
     */
    @Override
    protected void updateAlpha(float alpha) {
        super.updateAlpha(alpha);
        // >>> keeps color alphas of 0x80 and above positive. For example, 0x80FF0000 at alpha 0.5
        // gives 128 * 0.5 = 64, so the paint color becomes 0x40FF0000.
        int alpha255 = Math.round((mArgb >>> (3 * 8)) * alpha);
        mPaint.setColor((alpha255 << (3 * 8)) | (mArgb & 0x00ffffff));
    }

    /**
     * Sets the color of the rectangle.
     * @param argb The color in the format  0xAARRGGBB.
     */
    public void setColor(int argb) {
        mArgb = argb;
        // The paint color carries the combined alpha, so it has to be recomputed on every color
        // change.
        updateAlpha(mAlpha); // Reapply opacity alpha to the new color alpha
    }

    /**
     * Sets the color of the rectangle with opaque alpha.
     * @param rgb The color in the format 0xRRGGBB. The opaque alpha byte (0xFF) will be prepended.
     */
    public void setColorRgb(int rgb) {
        setColor(0xff000000 | rgb);
    }

    /**
     * Gets the rectangle color including the alpha value.
     * @return The color in the format 0xAARRGGBB.
     */
    public int getColor() {
        return mArgb;
    }

    /**
     * Sets rounded corners on the rectangle. By default the rectangle has sharp corners.
     * @param radiusX The horizontal corner radius in pixels.
     * @param radiusY The vertical corner radius in pixels.
     */
    public void setRoundedCorners(float radiusX, float radiusY) {
        // Lazy alloc until we actually want to use rounded corners
        if (mRoundedRect == null) {
            mRoundedRect = new RectF();
        }
        mRoundedRadiusX = radiusX;
        mRoundedRadiusY = radiusY;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Rounded corners are drawn only when both radii are above 0. Setting either radius to 0
        // falls back to sharp corners, and the rect is kept.
        if (!(mRoundedRect != null && mRoundedRadiusX > 0 && mRoundedRadiusY > 0)) {
            canvas.drawRect(0, 0, mWidth, mHeight, mPaint);
        } else {
            mRoundedRect.set(0, 0, mWidth, mHeight);
            canvas.drawRoundRect(mRoundedRect, mRoundedRadiusX, mRoundedRadiusY, mPaint);
        }
    }

    protected int mArgb;
    protected RectF mRoundedRect;
    protected float mRoundedRadiusX;
    protected float mRoundedRadiusY;
}
