package com.velnenor.flix.components;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * A rectangle with configurable edge size. Uses a nine-patch image with padding pixels on each side.
 */
public class PaddedRectangle extends NinePatchImage {

    private static final int PADDING = 1;

    private static final Rect NINE_PATCH_PADDING;
    private static final NinePatch NINE_PATCH;

    static {
        Paint paint = new Paint();
        paint.setColor(0xffffffff);
        // A 3 x 3 bitmap with a single white pixel in the middle and a transparent one-pixel
        // border. Only the middle pixel stretches, so the rectangle gets a transparent edge of
        // PADDING pixels on each side.
        Bitmap bitmap = Bitmap.createBitmap(PADDING * 2 + 1, PADDING * 2 + 1, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawPoint(PADDING, PADDING, paint);
        NINE_PATCH_PADDING = new Rect(PADDING, PADDING, PADDING, PADDING);
        byte[] chunk = createNinePatchChunk(PADDING, PADDING + 1, PADDING, PADDING + 1, false, false, NINE_PATCH_PADDING);
        NINE_PATCH = new NinePatch(bitmap, chunk, null);
    }

    public PaddedRectangle(Scene scene) {
        this(scene, 0, 0, 0xffffffff);
    }

    public PaddedRectangle(Scene scene, int argb) {
        this(scene, 0, 0, argb);
    }

    public PaddedRectangle(Scene scene, float width, float height) {
        this(scene, width, height, 0xffffffff);
    }

    public PaddedRectangle(Scene scene, float width, float height, int argb) {
        super(scene);
        // Every instance shares the same NinePatch and the same padding Rect.
        setNinePatch(NINE_PATCH, NINE_PATCH_PADDING);
        prepareForDrawing();
        setSize(width, height);
        setColor(argb);
        setInnerMargin(PADDING, PADDING, PADDING, PADDING);
    }

    /**
     * Updates the rectangles opacity. The alpha value set by {@link #setColor(int)} will be
     * multiplied by  the {@code alpha} value. This is changing the color's alpha value, and
     * not the {@link Paint} alpha.
     * @param alpha The alpha value to apply.
     */
    @Override
    protected void updateAlpha(float alpha) {
        super.updateAlpha(alpha);
        // The paint color's alpha sets the opacity of the drawn bitmap. >>> keeps color alphas of
        // 0x80 and above positive.
        int alpha255 = Math.round((mArgb >>> (3 * 8)) * alpha);
        mPaint.setColor((alpha255 << (3 * 8)) | (mArgb & 0x00ffffff));
    }

    /**
     * Sets the color of the rectangle.
     * @param argb The color in the format  0xAARRGGBB.
     */
    public void setColor(int argb) {
        mArgb = argb;
        int rgb = argb & 0xffffff;
        if (rgb != 0xffffff) {
            // The bitmap is white, so multiplying by rgb gives exactly that color. Pure white
            // needs no filter.
            mPaint.setColorFilter(new LightingColorFilter(rgb, 0x0));
        } else {
            mPaint.setColorFilter(null);
        }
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

    @Override
    public void setSize(float size) {
        setSize(size, size);
    }

    @Override
    public void setSize(float width, float height) {
        // width and height describe the visible rectangle, and the padding is added on top. With
        // PADDING 1, a width of 100 gives a component 102 wide.
        super.setSize(mNinePatchPadding.left + width + mNinePatchPadding.right,
                      mNinePatchPadding.top + height + mNinePatchPadding.bottom);
    }

    protected int mArgb;
}
