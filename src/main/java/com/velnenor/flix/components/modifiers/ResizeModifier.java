package com.velnenor.flix.components.modifiers;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentListeners;

/**
 * Resizes or rescales the graphic size of a component to match the size of another component.
 * <p>
 * Sizes set at construction time and repositioned when this or the source component's
 * bounds changes.
 */
public class ResizeModifier extends ComponentModifier {

    /**
     * Any other mode value makes apply change nothing.
     */
    public static final int MODE_RESIZE = 1;
    public static final int MODE_RESCALE = 2;

    protected final int mMode;

    protected float mScalingX;
    protected float mScalingY;
    protected float mOffsetX;
    protected float mOffsetY;
    protected boolean mToFit;
    protected boolean mOverflow;
    protected boolean mWidthEnabled;
    protected boolean mHeightEnabled;

    protected ComponentListeners.BoundsChangeListener mBoundsChangeListener;

    /**
     * Constructs a new modifier.
     */
    public ResizeModifier() {
        this(null, MODE_RESIZE);
    }

    /**
     * Constructs a new modifier.
     *
     * @param mode Specify the type of resizing operation to proceed with, one of: MODE_RESIZE
     * to change the size to the actual coordinates, MODE_RESCALE to change the scaling instead.
     */
    public ResizeModifier(int mode) {
        this(null, mode);
    }

    /**
     * Constructs a new modifier.
     *
     * @param target The target component to modify.
     */
    public ResizeModifier(Component target) {
        this(target, MODE_RESIZE);
    }

    /**
     * Constructs a new modifier.
     *
     * @param target The target component to modify.
     * @param mode Specify the type of resizing operation to proceed with, one of: MODE_RESIZE
     * to change the size to the actual coordinates, MODE_RESCALE to change the scaling instead.
     */
    public ResizeModifier(Component target, int mode) {
        super(target);

        mMode = mode;

        // By default both axes match the source size 1:1.
        setSizeScaling(1.0f, 1.0f);
        setWidthEnabled(true);
        setHeightEnabled(true);

        mBoundsChangeListener = new ComponentListeners.BoundsChangeListener() {
            @Override
            public void onSizeChanged(Component component, float width, float height) {
                // Uses the size from the event instead of reading it back from the source.
                apply(width, height);
            }
        };
    }

    /**
     * Sets the scalings.
     *
     * @param scalingX x scaling.
     * @param scalingY y scaling.
     */
    public void setSizeScaling(float scalingX, float scalingY) {
        mScalingX = scalingX;
        mScalingY = scalingY;
    }

    /**
     * Sets the offsets.
     *
     * @param offsetX x offset.
     * @param offsetY y offset.
     */
    public void setSizeOffset(float offsetX, float offsetY) {
        mOffsetX = offsetX;
        mOffsetY = offsetY;
    }

    /**
     * Sets this modifier to make its target size fit certain proportions of another
     * component's size.
     *
     * @param toFit True if size should be set to fit, false if size should be set to match
     * @param overflow True to extend the boundaries to avoid gaps, false to avoid overflow
     * (does not apply unless to fit is true)
     */
    public void setSizeToFit(boolean toFit, boolean overflow) {
        mToFit = toFit;
        mOverflow = overflow;
    }

    /**
     * Enables or disables width resizing.
     *
     * @param enabled True to enable width resizing, false otherwise.
     */
    public void setWidthEnabled(boolean enabled) {
        mWidthEnabled = enabled;
    }

    /**
     * Enables or disables height resizing.
     *
     * @param enabled True to enable height resizing, false otherwise.
     */
    public void setHeightEnabled(boolean enabled) {
        mHeightEnabled = enabled;
    }

    @Override
    protected void onAddedTo(Component component) {
        apply();
        // Sized once now. Afterward only size changes of the target (the source) trigger a resize,
        // not changes of the modified component.
        getTarget().getListeners().addListener(mBoundsChangeListener);
    }

    @Override
    protected void onRemovedFrom(Component component) {
        getTarget().getListeners().removeListener(mBoundsChangeListener);
    }

    @Override
    public void apply(float amount) {
        // getTarget is the component being measured. getComponent is the one being resized.
        Component source = getTarget();
        float width = source.getWidth();
        float height = source.getHeight();
        apply(width, height);
    }

    protected void apply(float width, float height) {
        Component target = getComponent();
        float scaledWidth;
        if (mWidthEnabled) {
            // Example: scaling 0.5 and offset 10 on a 200 px wide source gives 110.
            scaledWidth = mScalingX * width + mOffsetX;
        } else {
            // A disabled axis keeps its current size, so only the other axis changes.
            scaledWidth = target.getWidth();
        }
        float scaledHeight;
        if (mHeightEnabled) {
            scaledHeight = mScalingY * height + mOffsetY;
        } else {
            scaledHeight = target.getHeight();
        }

        if (mMode == MODE_RESIZE) {
            if (mToFit) {
                // mOverflow only has an effect on this path, when fitting.
                target.setSizeToFit(scaledWidth, scaledHeight, mOverflow);
            } else {
                target.setSize(scaledWidth, scaledHeight);
            }
        } else if (mMode == MODE_RESCALE) {
            if (mToFit) {
                target.setScalingToFit(scaledWidth, scaledHeight, mOverflow);
            } else {
                target.setScalingToSize(scaledWidth, scaledHeight);
            }
        }
    }
}
