package com.velnenor.flix.components;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.velnenor.flix.util.Utils;

/**
 * Draws a smoothed configurable color fade image. Be careful of the size of the gradient since it's
 * rasterized.
 */
public class ColorGradient extends Image {

    /** Orientation of the gradient. */
    private boolean mVertical;

    /** Mirror the gradient fade. */
    private boolean mFlipped;

    /** Color. */
    private int mArgb;

    /** Number of pixels in the gradient bitmaps. */
    private static final int LENGTH = 64;

    /** Determines the shape of the gradient curve. */
    private static final float EXPONENT = 0.72f;

    /**
     * Use alpha only image as mask and draw it with the paint color.
     */
    private static final boolean USE_ALPHA_8 = true;

    /** Gradient bitmaps. */
    private static final Bitmap HORIZONTAL_GRADIENT, VERTICAL_GRADIENT;

    /** Create the gradient images. */
    static {
        int[] gradient = new int[LENGTH];
        for (int i = 0; i < LENGTH; i++) {
            // Progress runs from 1/64 to 64/64, so the first pixel is never exactly at progress 0
            // and the last is at 1.0.
            float progress = (i + 1) / (float)LENGTH;
            int alpha = Utils.round(255 * Utils.smooth(progress, EXPONENT));
            // Alpha goes in the top byte over white RGB; only the opacity is kept by the mask
            // conversion.
            gradient[i] = (alpha << 24) | 0xffffff;
        }

        // Despite its name this bitmap is 1 wide and LENGTH tall; drawGradient uses it for the
        // vertical case, and the other bitmap for the horizontal one.
        Bitmap horizontalRgb = Bitmap.createBitmap(gradient, 1, LENGTH, Bitmap.Config.ARGB_8888);
        HORIZONTAL_GRADIENT = Utils.createAlphaMaskBitmapFromOpacity(horizontalRgb);

        Bitmap verticalRgb = Bitmap.createBitmap(gradient, LENGTH, 1, Bitmap.Config.ARGB_8888);
        VERTICAL_GRADIENT = Utils.createAlphaMaskBitmapFromOpacity(verticalRgb);
    }


    /**
     * Create a black gradient to a transparent alpha.
     *
     * @param scene the scene for this gradient
     */
    public ColorGradient(Scene scene) {
        this(scene, 0, 0, 0xff000000);
    }

    /**
     * Create a gradient of the given color.
     *
     * @param scene the scene for this gradient
     * @param argb the color of the gradient
     */
    public ColorGradient(Scene scene, int argb) {
        this(scene, 0, 0, argb);
    }

    /**
     * Create a black gradient to a transparent alpha.
     *
     * @param scene the scene for this gradient
     * @param w the width of the gradient
     * @param h the height of this gradient
     */
    public ColorGradient(Scene scene, float w, float h) {
        this(scene, w, h, 0xff000000);
    }

    /**
     * Create a gradient of the given size and color.
     *
     * @param scene the scene for this gradient
     * @param w the width of the gradient
     * @param h the height of this gradient
     * @param argb the color of the gradient
     */
    public ColorGradient(Scene scene, float w, float h, int argb) {
        super(scene);
        // The component keeps the size given to setSize instead of taking the bitmap's size. No
        // bitmap is set until one of the setTo*Gradient methods is called.
        setAutoSizeToBitmap(false);
        setSize(w, h);

        setColor(argb);
    }

    /**
     * Create a gradient from right to left. Gradient alpha to the color of this image.
     *
     * @return this gradient
     */
    public ColorGradient setToLeftGradient() {
        return setToLeftGradient(1.0f);
    }

    /**
     * Create a gradient from left and to right. Gradient alpha to the color of this image.
     *
     * @return this gradient
     */
    public ColorGradient setToRightGradient() {
        return setToRightGradient(1.0f);
    }

    /**
     * Create a gradient from the top of the component. Gradient alpha to the color of this image.
     *
     * @return this gradient
     */
    public ColorGradient setToTopGradient() {
        return setToTopGradient(1.0f);
    }

    /**
     * Create a gradient to the bottom of the component. Gradient alpha to the color of this image.
     *
     * @return this gradient
     */
    public ColorGradient setToBottomGradient() {
        return setToBottomGradient(1.0f);
    }

    /**
     * Create a gradient from left.
     *
     * @param alpha the gradient alpha to this direction
     * @return this gradient
     */
    public ColorGradient setToLeftGradient(float alpha) {
        // mAlpha here is the gradient strength; values above 1 stack the gradient in
        // createGradient.
        mAlpha = alpha;
        mVertical = false;
        mFlipped = true;
        return setGradient();
    }

    /**
     * Create a gradient to right.
     *
     * @param alpha the gradient alpha to this direction
     * @return this gradient
     */
    public ColorGradient setToRightGradient(float alpha) {
        mAlpha = alpha;
        mVertical = false;
        mFlipped = false;
        return setGradient();
    }

    /**
     * Create a gradient from the top of the component.
     *
     * @param alpha the gradient alpha to this direction
     * @return this gradient
     */
    public ColorGradient setToTopGradient(float alpha) {
        mAlpha = alpha;
        mVertical = true;
        mFlipped = true;
        return setGradient();
    }

    /**
     * Create a gradient to the bottom of the component.
     *
     * @param alpha the gradient alpha to this direction
     * @return this gradient
     */
    public ColorGradient setToBottomGradient(float alpha) {
        mAlpha = alpha;
        mVertical = true;
        mFlipped = false;
        return setGradient();
    }

    private ColorGradient setGradient() {
        // Reuses a cached bitmap for the current key, otherwise renders a new one and caches it.
        Bitmap bitmap = getResourceFromCache(mScene);
        if (bitmap != null) {
            setBitmap(bitmap);
        } else {
            setBitmap(createGradient());
            cacheBitmap();
        }
        return this;
    }

    @Override
    protected void updateAlpha(float alpha) {
        super.updateAlpha(alpha);
        // update alpha to paint
        final int a = Math.min(255, Math.round((mArgb >>> 24) * alpha));
        mPaint.setColor((a << 24) | (mArgb & 0x00ffffff));
    }

    /**
     * Set the color of the image gradient. Drawing using alpha mask is always used to make it easy
     * to set the gradient color.
     *
     * @param argb the gradient color
     */
    public ColorGradient setColor(int argb) {
        mArgb = argb;
        updateAlpha(mAlpha);
        return this;
    }

    /**
     * Set the color of the image gradient. Drawing using alpha mask is always used to make it easy
     * to set the gradient color.
     *
     * @param rgb the gradient color
     */
    public ColorGradient setColorRgb(int rgb) {
        return setColor(0xff000000 | rgb);
    }

    /**
     * Get the color of the image gradient.
     */
    public int getColor() {
        return mPaint.getColor();
    }

    @Override
    protected Object getCacheKey() {
        // Example: mAlpha 0.5 gives 128 (127.5 rounded up). Strengths that round to the same value
        // share one bitmap. The color and mFlipped are not part of the key: color comes from the
        // paint and flipping is applied at draw time.
        final int a = Math.round(mAlpha * 255);
        return "flix#ColorGradient@" + a + "," + mVertical;
    }

    private Bitmap createGradient() {
        // An ALPHA_8 bitmap is drawn tinted with the paint color, so one mask serves every color.
        final Bitmap.Config config = USE_ALPHA_8 ? Bitmap.Config.ALPHA_8 : Bitmap.Config.ARGB_8888;
        Bitmap bitmap = mVertical ? Bitmap.createBitmap(1, LENGTH, config)
                : Bitmap.createBitmap(LENGTH, 1, config);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(0xffffffff);

        if (mAlpha <= 1.0f) {
            // draw linear gradient simulation
            drawGradient(canvas, mAlpha, paint);
        } else {
            // draw stacked gradient
            int i = 0;
            // Example: mAlpha 2.5 gives two full-strength draws plus one at 0.5. Each draw
            // composites over the last, building up opacity.
            final int iterations = (int)mAlpha;
            final float delta = mAlpha - iterations;
            for (; i < iterations; i++) {
                drawGradient(canvas, 1.0f, paint);
            }
            if (delta > 0) {
                drawGradient(canvas, delta, paint);
            }
        }

        return bitmap;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mFlipped) {
            // The second flip undoes the first: mirroring x to width minus x twice returns x, so
            // the canvas is restored for later drawing.
            flipGradient(canvas);
            super.onDraw(canvas);
            flipGradient(canvas);
        } else {
            super.onDraw(canvas);
        }
    }

    private void flipGradient(Canvas canvas) {
        if (mVertical) {
            canvas.scale(1, -1, 0, getHeight() * 0.5f);
        } else {
            canvas.scale(-1, 1, getWidth() * 0.5f, 0);
        }
    }

    private void drawGradient(Canvas canvas, float alpha, Paint paint) {
        // Example: alpha 0.5 gives paint alpha 128, scaling every gradient pixel's opacity by
        // half.
        paint.setAlpha(Math.round(255 * alpha));
        if (mVertical) {
            canvas.drawBitmap(HORIZONTAL_GRADIENT, 0, 0, paint);
        } else {
            canvas.drawBitmap(VERTICAL_GRADIENT, 0, 0, paint);
        }
    }
}
