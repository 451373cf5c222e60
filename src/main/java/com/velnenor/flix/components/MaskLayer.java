package com.velnenor.flix.components;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;

/**
 * A layer that uses the alpha of the mask to determine the alpha of the content.
 * This is done by setting the masks transfer mode to {@link android.graphics.PorterDuff.Mode#DST_IN}, this is the
 * default behavior.
 * <p>
 * Only one mask is allowed per layer. The transfer mode can still be changed to create other effects.
 */
public class MaskLayer extends DrawingLayer {

    /**
     * DST_IN keeps the already drawn content only where the mask is opaque, scaled by the mask's
     * alpha. One instance is shared by all layers.
     */
    protected static final PorterDuffXfermode DEFAULT_XFER_MODE =
            new PorterDuffXfermode(PorterDuff.Mode.DST_IN);

    protected boolean mMaskEnabled;
    protected float mMaskOrder;
    protected Component mMask;
    protected Xfermode mMaskXferMode;

    /**
     * Creates a new mask layer with auto clipping enabled.
     * @param scene the scene to use the new layer in.
     */
    public MaskLayer(Scene scene) {
        this(scene, 0, 0, true);
    }

    /**
     * Creates a new mask layer.
     * @param scene the scene to use the new layer in.
     * @param clip true if auto clipping should be enabled, false otherwise.
     */
    public MaskLayer(Scene scene, boolean clip) {
        this(scene, 0, 0, clip);
    }


    /**
     * Creates a new mask layer with a certain size. Auto clipping is enabled by default.
     * @param scene the scene to use the new layer in.
     * @param width initial scene width of the layer.
     * @param height initial scene height of the layer.
     */
    public MaskLayer(Scene scene, float width, float height) {
        this(scene, width, height, true);
    }

    /**
     * Creates a new mask layer with a certain size.
     * @param scene the scene to use the new layer in.
     * @param width initial scene width of the layer.
     * @param height initial scene height of the layer.
     * @param clip true if auto clip should be enabled, false otherwise.
     */
    public MaskLayer(Scene scene, float width, float height, boolean clip) {
        super(scene, width, height, clip);

        mMaskEnabled = true;
        setMaskXferMode(DEFAULT_XFER_MODE);
        // Positive infinity sorts the mask after all content, so it is drawn last. A mask drawn
        // first would have nothing to cut.
        setMaskOrder(Float.POSITIVE_INFINITY);
        setOrderingEnabled(true);  // The mask will be sorted to the end of this layer.
    }

    /**
     * Sets the enabled state of the MaskLayer and the mask.
     * @param enabled true if the mask should be enabled.
     */
    public void setMaskEnabled(boolean enabled) {
        mMaskEnabled = enabled;
        updateMaskVisibility();
    }

    /**
     * Update the enabled state of the MaskLayer and the mask.
     */
    protected void updateMaskVisibility() {
        // Disabling the mask also disables the whole layer, not just the mask.
        setEnabled(mMaskEnabled);

        if (mMask != null) {
            mMask.setVisible(mMaskEnabled);
        }
    }

    /**
     * Sets the transfer mode of the mask. This dictates how the content layer should be clipped against
     * the mask component.
     *
     * @param mode the transfermode to use when rendering the mask component
     * @see android.graphics.Paint#setXfermode(android.graphics.Xfermode)
     * @see android.graphics.PorterDuffXfermode
     */
    public void setMaskXferMode(Xfermode mode) {
        mMaskXferMode = mode;
        if (mMask != null) {
            mMask.getPaint().setXfermode(mode);
        }
    }

    /**
     * Set the rendering order of the mask component. The mask order should not be set to -infinity since this
     * will make the mask rendered first and thus not visible in the mask layer.
     * @param order the rendering order of the mask.
     */
    public void setMaskOrder(float order) {
        mMaskOrder = order;
        if (mMask != null) {
            mMask.setOrder(order);
        }
    }

    /**
     * @return the order of the mask component.
     */
    public float getMaskOrder() {
        return mMaskOrder;
    }

    /**
     * Set an image as mask component.
     * @param mask the mask component to set.
     */
    public void setMask(Image mask) {
        setMaskComponent(mask);
    }

    /**
     * Set a ninepatch image as mask component.
     * @param mask the mask component to set.
     */
    public void setMask(NinePatchImage mask) {
        setMaskComponent(mask);
    }

    /**
     * Sets the mask component.
     * @param mask the mask component to set.
     */
    public void setMaskComponent(Component mask) {
        // Setting the same mask again does nothing.
        if (mask != mMask) {
            if (mMask != null) {
                // The old mask is removed, so the layer never holds more than one.
                removeChild(mMask);
            }

            mMask = mask;

            if (mMask != null) {
                // The mask must not belong to another parent.
                if (mMask.getParent() != null) {
                    throw new IllegalStateException("Mask cannot already have a parent.");
                }
                super.addChild(mMask);

                // Reapplies the stored mode and order so settings made before setMask() also apply
                // to the new mask.
                setMaskXferMode(mMaskXferMode); // Apply the transfer mode to the new mask
                setMaskOrder(mMaskOrder); // Apply the order to the new mask
            }
            // Keeps the new mask's visibility in line with the enabled state; this also runs when
            // the mask is set to null.
            updateMaskVisibility();
        }
    }

    /**
     * The mask component used in the layer.
     * @return the used mask component.
     */
    public Component getMask() {
        return mMask;
    }
}
