package com.velnenor.flix.components;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.velnenor.flix.debug.FlixConfiguration;
import com.velnenor.flix.debug.FlixUsageWarnings;

/**
 * A component that draws a drawable, either given directly or loaded from Android resources.
 * The image is scaled to match the component size.
 */
public class DrawableImage extends Component {
    protected boolean mAutoSizeToDrawable;
    protected Drawable mDrawable;

    /**
     * Creates an instance with no image.
     * @param scene The scene to which this component should be added.
     */
    public DrawableImage(Scene scene) {
        this(scene, (Drawable) null);
    }

    /**
     * Creates an instance that renders the given drawable.
     * @param scene The scene to which this component should be added.
     * @param drawable The drawable to render.
     */
    public DrawableImage(Scene scene, Drawable drawable) {
        super(scene);
        // Autosize is turned on before the drawable is set, so a drawable given here also sizes
        // the component.
        prepareForDrawing();
        setAutoSizeToDrawable(true);
        setDrawable(drawable);
    }

    /**
     * Creates an instance that will decode a resource drawable from Android resources.
     * @param scene The scene to which this component should be added.
     * @param resId The resource ID.
     */
    public DrawableImage(Scene scene, int resId) {
        super(scene);
        prepareForDrawing();
        setAutoSizeToDrawable(true);
        setDrawable(resId);
    }

    /**
     * Sets the drawable instance to use.
     * <p>
     * If {@link #setAutoSizeToDrawable(boolean)} is enabled,
     * {@link #setSizeToDrawable()} will be called automatically.
     * @param drawable The drawable object to set.
     */
    public void setDrawable(Drawable drawable) {
        mDrawable = drawable;
        if (mAutoSizeToDrawable) {
            if (mDrawable != null) {
                setSizeToDrawable();
            } else {
                // With autosize on, clearing the drawable collapses the component to 0 x 0.
                setSize(0, 0);
            }
        }
        // Keeps the new drawable's bounds matching the current component size.
        updateImageBounds();
    }

    /**
     * Sets the drawable to use by loading it from Android resources.
     * <p>
     * If {@link #setAutoSizeToDrawable(boolean)} is enabled,
     * {@link #setSizeToDrawable()} will be called automatically.
     * @param resId The resource id to load.
     */
    public void setDrawable(int resId) {
        // 0 is never a valid Android resource id and is treated as "no image".
        if (resId == 0) {
            setDrawable((Drawable) null);
        } else {
            // Checked before the scene's context is used to load the resource.
            assertContext();
            Resources resources = mScene.getContext().getResources();
            setDrawable(decodeResource(resources, resId, 0));
        }
    }

    /**
     * Returns the used drawable.
     * @return The used drawable object.
     */
    public Drawable getDrawable() {
        return mDrawable;
    }

    /**
     * Adjusts the size of this component to match the natural size of the used drawable.
     * The image might then be scaled to fit the component size. If this has been set
     * to automatic, this method will be called automatically when a drawable is set.
     */
    public void setSizeToDrawable() {
        // Requires a non-null drawable.
        setSize(mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());
    }

    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);
        // Every size change re-fits the drawable, so the image always scales to the component.
        updateImageBounds();
    }

    /**
     * Sets whether the component size should follow the size of the drawable.
     * @param autoSize To enable automatic setting of component size to match
     * the natural width and height of any loaded drawable.
     */
    public void setAutoSizeToDrawable(boolean autoSize) {
        mAutoSizeToDrawable = autoSize;
    }

    protected void updateImageBounds() {
        if (mDrawable != null) {
            // Bounds are the component size rounded to whole pixels, for example 10.5 x 3.4
            // becomes 11 x 3.
            mDrawable.setBounds(0, 0, Math.round(mWidth), Math.round(mHeight));
        }
    }

    @Override
    public void updateAlpha(float alpha) {
        super.updateAlpha(alpha);
        if (mDrawable != null) {
            // Values that would round to zero are treated as fully transparent.
            if (alpha < 0.0019607844f) {
                mDrawable.setAlpha(0);
            } else {
                // The alpha is scaled to 0..255 with rounding, for example 0.5 becomes 128.
                mDrawable.setAlpha(Math.round(255 * alpha));
            }
        }
    }

    @Override
    public void prepareForDrawing() {
        mPreparedForDrawing = true;
        // Marks the component as opaque content that must be drawn.
        mTransparent = false;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mDrawable != null) {
            mDrawable.draw(canvas);
        } else if (FlixConfiguration.sDebugEnabled) {
            FlixUsageWarnings.ComponentWarnings.drawNull(this);
        }
    }

    /**
     * Decode a resource drawable with the provided requested density. If the requested density
     * is 0, use the default density.
     *
     * @param res The resources from which to retrieve the drawable.
     * @param id The drawable identifier with a resource.
     * @param density The requested density.
     * @return a drawable object associated to a particular resource ID.
     */
    @SuppressWarnings("deprecation")
    protected Drawable decodeResource(Resources res, int id, int density) {
        Drawable drawable = null;
        // A density of 0 means the resources' default density.
        if (density != 0) {
            drawable = res.getDrawableForDensity(id, density);
        } else {
            drawable = res.getDrawable(id);
        }

        // A null result becomes an exception naming the id in hex.
        if (drawable == null) {
            throw new IllegalArgumentException(
                    "Invalid drawable resource: 0x" + Integer.toHexString(id));
        }

        return drawable;
    }

    @Override
    public String toShortString() {
        return super.toShortString() + ": " + mDrawable;
    }
}
