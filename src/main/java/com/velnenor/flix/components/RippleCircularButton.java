package com.velnenor.flix.components;

import android.graphics.Bitmap;

import com.velnenor.flix.util.U;

/**
 * Button with a circular ripple effect. The ripple effect gets clipped to a
 * circle whose size is relative to the button size, and the touch field
 * follows the same circle.
 */
public class RippleCircularButton extends RippleButton {

    /**
     * How large the circular mask area is compared to the button size.
     */
    public static final float DEFAULT_CIRCLE_SIZE = (float) Math.sqrt(2.0);

    /**
     * The default button size.
     */
    protected static final float DEFAULT_SIZE = U.xdpi(168f, 0.2f);

    /**
     * If changing circle size, we need to resize the clip and ripple and finger touch padding too.
     * Keep track of the relation between the button size and circle size.
     */
    private float mCircleSizeFactor;

    /**
     * Create a new RippleCircularButton with default size and a white ripple color.
     *
     * @param scene The scene.
     */
    public RippleCircularButton(Scene scene) {
        this(scene, DEFAULT_SIZE, DEFAULT_SIZE, DEFAULT_CIRCLE_SIZE, -1);
    }

    /**
     * Create a new RippleCircularButton with default size,
     * custom circle size and a white ripple color.
     *
     * @param scene The scene.
     * @param circleSizeFactor The relation between circle mask size and button size.
     */
    public RippleCircularButton(Scene scene, float circleSizeFactor) {
        this(scene, DEFAULT_SIZE, DEFAULT_SIZE, circleSizeFactor, -1);
    }

    /**
     * Create a new RippleCircularButton with default size,
     * default circle size and a specific ripple color.
     *
     * @param scene The scene.
     * @param rippleColorArgb The color of the ripple as an integer in ARGB format.
     */
    public RippleCircularButton(Scene scene, int rippleColorArgb) {
        this(scene, DEFAULT_SIZE, DEFAULT_SIZE, DEFAULT_CIRCLE_SIZE, rippleColorArgb);
    }

    /**
     * Create a new RippleCircularButton with a specific size, a default circle size
     * and a white ripple color.
     *
     * @param scene The scene.
     * @param width The width of the button.
     * @param height The height of the button.
     */
    public RippleCircularButton(Scene scene, float width, float height) {
        this(scene, width, height, DEFAULT_CIRCLE_SIZE, -1);
    }

    /**
     * Create a new RippleCircularButton with a specific size,
     * a default circle size and a specific ripple color.
     *
     * @param scene The scene.
     * @param width The width of the button.
     * @param height The height of the button.
     * @param rippleColorArgb The color of the ripple as an integer in ARGB format.
     */
    public RippleCircularButton(Scene scene, float width, float height, int rippleColorArgb) {
        this(scene, width, height, DEFAULT_CIRCLE_SIZE, rippleColorArgb);
    }

    /**
     * Create a new RippleCircularButton with a specific size, custom circle size
     * and a white ripple color.
     *
     * @param scene The scene.
     * @param width The width of the button.
     * @param height The height of the button.
     * @param circleSizeFactor The relation between circle mask size and button size.
     */
    public RippleCircularButton(Scene scene, float width, float height, float circleSizeFactor) {
        this(scene, width, height, circleSizeFactor, -1);
    }

    /**
     * Create a new RippleCircularButton with a specific size, custom circle size
     * and a specific ripple color.
     *
     * @param scene The scene.
     * @param width The width of the button.
     * @param height The height of the button.
     * @param circleSizeFactor The relation between circle mask size and button size.
     * @param rippleColorArgb The color of the ripple as an integer in ARGB format.
     */
    public RippleCircularButton(Scene scene, float width, float height,
            float circleSizeFactor, int rippleColorArgb) {
        // The superclass constructor calls the setSize override while mCircleSizeFactor is still
        // 0. The ripple and inner button are then sized 0 × 0 until setCircleSizeFactor below
        // corrects them.
        super(scene, width, height, rippleColorArgb);

        // The ripple circle grows to 3 times the larger side of the ripple area, e.g. 300 for a
        // 100 × 100 mask, instead of the default √2.
        getRipple().setCircleExpansion(3f);

        setCircleSizeFactor(circleSizeFactor);
    }

    /**
     * Set a custom circle mask size relative to button size.
     *
     * @param factor The relation between circle mask size and button size.
     */
    public void setCircleSizeFactor(float factor) {
        // The factor must be stored first, because the setSize call below reads it.
        mCircleSizeFactor = factor;
        // The mask is built at the rounded scaled size, e.g. 168 × 168 with factor √2 gives 238 ×
        // 238; resizeRipple later sets its exact size.
        setMask(new CircleImage(getScene(), Math.round(mWidth * factor), Math.round(mHeight * factor)));
        // Reapplies the current size so the ripple, mask and touch area pick up the new factor.
        setSize(mWidth, mHeight);
    }

    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);

        float maskWidth = width * mCircleSizeFactor;
        float maskHeight = height * mCircleSizeFactor;

        // This must come after super.setSize, which sizes the ripple to the whole button; that
        // would otherwise overwrite the circle size.
        resizeRipple(maskWidth, maskHeight);

        // Set the finger touch padding outside of the circle mask to be the same as the
        // visible background when not pressed.
        getButton().setSize(maskWidth, maskHeight);
        // The mask size plus both paddings always equals the button size. For 168 with factor √2:
        // inner 237.6, padding -34.8 per side, and 237.6 - 69.6 = 168.
        float xPadding = (width - maskWidth) * 0.5f;
        float yPadding = (height - maskHeight) * 0.5f;
        getButton().setTouchPadding(xPadding, yPadding, xPadding, yPadding);
    }

    /**
     * The circular mask image.
     */
    private static class CircleImage extends Image {

        /**
         * Create a new circular mask image.
         *
         * @param scene The scene.
         * @param width The width of the image.
         * @param height The height of the image.
         */
        public CircleImage(Scene scene, float width, float height) {
            super(scene);

            // Auto-sizing is off and the size is set before the bitmap, because the cache key and
            // the created bitmap both read mWidth and mHeight.
            setAutoSizeToBitmap(false);

            setSize(width, height);

            setCircleBitmap();
        }

        /**
         * Set the circle as the bitmap for the component.
         */
        private void setCircleBitmap() {
            // Masks of the same rounded size share one cached bitmap, keyed by getCacheKey.
            Bitmap b = getResourceFromCache(mScene);
            if (b != null) {
                setBitmap(b);
            } else {
                setBitmap(createCircleBitmap(mWidth, mHeight));
                cacheBitmap();
            }
        }

        @Override
        protected Object getCacheKey() {
            // Sizes are rounded in the key, e.g. 237.6 × 237.6 becomes "238,238";
            // setCircleSizeFactor passes rounded sizes, so the key matches the bitmap.
            return "flix#MaterialRippleCircle@"
                    + Math.round(mWidth) + "," + Math.round(mHeight);
        }

        /**
         * Create the circle bitmap for the circular mask.
         *
         * @param width The width of the bitmap.
         * @param height The height of the bitmap.
         * @return The circular mask as a bitmap.
         */
        private static Bitmap createCircleBitmap(float width, float height) {
            // The circle only serves as a bitmap source here and is never added as a child.
            Circle circle = new Circle(null, width, height);
            return circle.createBitmap();
        }

    }

}
