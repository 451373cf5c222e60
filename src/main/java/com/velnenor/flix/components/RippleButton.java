package com.velnenor.flix.components;

import android.os.Bundle;

import com.velnenor.flix.components.accessibility.AccessibleButtonListener;
import com.velnenor.flix.components.accessibility.AccessibleStateButton;
import com.velnenor.flix.components.util.ActivityLifeCycleListener;
import com.velnenor.flix.util.Scheduler;

import java.util.ArrayList;
import java.util.List;

/**
 * Button whose graphic is a RippleEffect. The ripple starts 100 ms after a press, and
 * RippleButtonListeners get onClickAfterRipple once a clicked ripple has faded out. Of the
 * lifecycle callbacks, only onActivityStopped does anything.
 */
public class RippleButton extends AccessibleStateButton implements ActivityLifeCycleListener {

    /**
     * Effect for showing a ripple animation when the button is pressed.
     */
    protected RippleEffect mRipple;

    /**
     * Delayed task that starts the ripple animation. The delay prevents ripples
     * on scroll gestures.
     */
    protected RippleRunnable mRippleStartTask;

    /**
     * Mask layer for supporting "no ripples outside of the button".
     */
    protected MaskLayer mMaskLayer;

    /**
     * Listener added to the ripple effect, enabling the mask while the ripple is active.
     */
    protected RippleEffect.Listener mRippleListener;

    /**
     * Set when the button was released before the delayed ripple start.
     */
    protected boolean mWaiting;

    /**
     * Keep track of extra listeners.
     */
    protected List<RippleButtonListener> mListeners;

    /**
     * Keep track of if the button has been clicked, which is used together with
     * {@link RippleButtonListener#onClickAfterRipple(RippleButton)}
     */
    protected boolean mClicked;

    /**
     * Create a new RippleButton with no size and a white ripple color.
     *
     * @param scene The scene.
     */
    public RippleButton(Scene scene) {
        // -1 is 0xFFFFFFFF as an int, which is opaque white in ARGB.
        this(scene, 0f, 0f, -1);
    }

    /**
     * Create a new RippleButton with no size and a specific ripple color.
     *
     * @param scene The scene.
     * @param rippleColorArgb The color of the ripple as an integer in ARGB format.
     */
    public RippleButton(Scene scene, int rippleColorArgb) {
        this(scene, 0f, 0f, rippleColorArgb);
    }

    /**
     * Create a new RippleButton with a specific size and a white ripple color.
     *
     * @param scene The scene.
     * @param width The width of the button.
     * @param height The height of the button.
     */
    public RippleButton(Scene scene, float width, float height) {
        this(scene, width, height, -1);
    }

    /**
     * Create a new RippleButton with a specific size and a specific ripple color.
     *
     * @param scene The scene.
     * @param width The width of the button.
     * @param height The height of the button.
     * @param rippleColorArgb The color of the ripple as an integer in ARGB format.
     */
    public RippleButton(Scene scene, float width, float height, int rippleColorArgb) {
        super(scene);

        // Make sure the graphic (ripple effect) isn't affected by the button width and height.
        setAutoSizeToGraphic(false);

        // The ripple must exist before setSize below, because the override resizes it; the mask
        // layer is still null at this point.
        mRipple = new RippleEffect(scene, width, height, rippleColorArgb);
        setGraphic(mRipple);
        setSize(width, height);
    }

    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);
        resizeRipple(width, height);
    }

    /**
     * Resize the ripple effect (and possibly the mask).
     *
     * @param width The width of the ripple effect.
     * @param height The height of the ripple effect.
     */
    protected void resizeRipple(float width, float height) {
        // Null checks let this run while the button is still being built, before the ripple or
        // mask layer exist.
        if (mRipple != null) {
            mRipple.setSize(width, height);
        }
        // The mask layer and its mask always take the same size as the ripple, so the clip shape
        // covers exactly the ripple area.
        if (mMaskLayer != null) {
            mMaskLayer.setSize(width, height);
            Component mask = mMaskLayer.getMask();
            if (mask != null) {
                mask.setSize(width, height);
            }
        }
    }

    /**
     * Set a mask image, which is used to clip out the ripple effect shape.
     * This can be useful instead of having a masked ripple button background.
     *
     * @param mask The mask. The mask will be resized to the ripple button size!
     */
    public void setMask(Image mask) {
        setMaskComponent(mask);
    }

    /**
     * Set a mask image, which is used to clip out the ripple effect shape.
     * This can be useful instead of having a masked ripple button background.
     *
     * @param mask The mask. The mask will be resized to the ripple button size!
     */
    public void setMask(NinePatchImage mask) {
        setMaskComponent(mask);
    }

    /**
     * Set a mask component, which is used to clip out the ripple effect shape.
     * This can be useful instead of having a masked ripple button background.
     *
     * @param mask The mask. The mask will be resized to the ripple button size!
     */
    public void setMaskComponent(Component mask) {
        if (mask != null) {
            // The first non-null mask wraps the ripple in a mask layer, which replaces the ripple
            // as the graphic. Later masks only swap the mask component.
            if (mMaskLayer == null) {
                // The mask layer wraps the ripple; masking is only enabled while a ripple is active.
                mMaskLayer = new MaskLayer(getScene());
                setGraphic(mMaskLayer);
                mMaskLayer.setMaskEnabled(false);
                mMaskLayer.addChild(mRipple);
                // The new layer has no size yet, so it takes the current button size here.
                resizeRipple(mWidth, mHeight);
            }
            mMaskLayer.setMaskComponent(mask);
            // The listener is created once and kept so that removeListener below can find the same
            // object.
            if (mRippleListener == null) {
                mRippleListener = new RippleEffect.Listener() {
                    @Override
                    public void onRippleStarted(RippleEffect rippleEffect) {
                        mMaskLayer.setMaskEnabled(true);
                    }

                    @Override
                    public void onRippleFinished(RippleEffect rippleEffect) {
                        mMaskLayer.setMaskEnabled(false);
                    }
                };
            }
            mRipple.addListener(mRippleListener);
        } else {
            if (mMaskLayer != null) {
                mMaskLayer.setMaskComponent(null);
                mMaskLayer.setMaskEnabled(false);
            }
            mRipple.removeListener(mRippleListener);
        }
    }

    /**
     * Get the ripple effect object (which is a separate component).
     * This is useful for customizing the ripple.
     *
     * @return Ripple effect.
     */
    public RippleEffect getRipple() {
        return mRipple;
    }

    /**
     * Stop ripple effect directly, if it's currently active.
     */
    public void abortRipple() {
        // abort() removes the ripple tasks, so onRippleFinished never fires; the mask must be
        // disabled here directly.
        mRipple.abort();
        if (mMaskLayer != null) {
            mMaskLayer.setMaskEnabled(false);
        }
    }

    /**
     * Remember that the user has pressed the button.
     */
    @Override
    public void onPress(Button button, float x, float y) {
        super.onPress(button, x, y);

        // Reset per press; a click from an earlier press must not trigger onClickAfterRipple.
        mWaiting = false;
        mClicked = false;

        // Don't show material effect when scrolling, only when clicking.
        if (null == mRippleStartTask) {
            mRippleStartTask = new RippleRunnable();
        }
        mRippleStartTask.setStartPoint(x, y);
        getScene().addDelayedTask(mRippleStartTask, 100L);
    }

    /**
     * Here we know for sure that we should end the effect.
     */
    @Override
    public void onRelease(Button button, float x, float y) {
        super.onRelease(button, x, y);

        // true means the start task was still pending (released within 100 ms). The ripple is then
        // deferred to onClick; otherwise the running ripple fades out.
        if (getScene().removeTask(mRippleStartTask)) {
            mWaiting = true;
        } else {
            mRipple.end();
        }
    }

    /**
     * If clicked, we wait for the effect to complete, then send the call to our listeners.
     */
    @Override
    public void onClick(Button button, float x, float y) {
        super.onClick(button, x, y);

        mClicked = true;

        // A quick tap released before the delay: start the ripple now at the stored press point
        // and end it at once, so a tap still shows a short ripple. mWaiting stays set until the
        // next press.
        if (mWaiting) {
            mRippleStartTask.run(); // Need this to get the x and y correct
            mRipple.end();
        }
    }

    @Override
    public void onActivityCreated() {
    }

    @Override
    public void onActivityStarted() {
    }

    @Override
    public void onActivityResumed() {
    }

    @Override
    public void onActivityPaused() {
    }

    @Override
    public void onActivityStopped() {
        // Aborting sends no finished callback, so a click whose ripple is aborted here never
        // reaches onClickAfterRipple.
        abortRipple();
    }

    @Override
    public void onActivityDestroyed() {
    }

    @Override
    public void onActivitySaveInstanceState(Bundle outState) {
    }

    @Override
    public void addButtonListener(ButtonListener listener) {
        // Either overload can receive a RippleButtonListener; both route it here so it is also
        // registered for onClickAfterRipple.
        if (listener instanceof RippleButtonListener) {
            addRippleButtonListener((RippleButtonListener) listener);
        } else {
            super.addButtonListener(listener);
        }
    }

    @Override
    public void removeButtonListener(ButtonListener listener) {
        if (listener instanceof RippleButtonListener) {
            removeRippleButtonListener((RippleButtonListener) listener);
        } else {
            super.removeButtonListener(listener);
        }
    }

    @Override
    public void addButtonListener(AccessibleButtonListener listener) {
        if (listener instanceof RippleButtonListener) {
            addRippleButtonListener((RippleButtonListener) listener);
        } else {
            super.addButtonListener(listener);
        }
    }

    @Override
    public void removeButtonListener(AccessibleButtonListener listener) {
        if (listener instanceof RippleButtonListener) {
            removeRippleButtonListener((RippleButtonListener) listener);
        } else {
            super.removeButtonListener(listener);
        }
    }

    public void addRippleButtonListener(RippleButtonListener listener) {
        // Calls the superclass directly; going through this class's override would route back here
        // and recurse.
        super.addButtonListener(listener);

        if (mListeners == null) {
            mListeners = new ArrayList<RippleButtonListener>();
            // Added once, on the first registration, and never removed; with an empty list the
            // loop does nothing.
            mRipple.addListener(new RippleEffect.Listener() {
                @Override public void onRippleStarted(RippleEffect ripple) { }

                @Override
                public void onRippleFinished(RippleEffect ripple) {
                    // Only a click since the last press counts; a press that was released without
                    // a click ends the ripple silently.
                    if (mClicked) {
                        List<RippleButtonListener> listeners = mListeners != null
                                ? new ArrayList<RippleButtonListener>(mListeners)
                                : new ArrayList<RippleButtonListener>();
                        int nbr = listeners.size();
                        for (int i = 0; i < nbr; i++) {
                            listeners.get(i).onClickAfterRipple(RippleButton.this);
                        }
                    }
                }
            });
        }
        // Duplicates are kept, so a listener added twice is called twice.
        mListeners.add(listener);
    }

    public void removeRippleButtonListener(RippleButtonListener listener) {
        super.removeButtonListener(listener);
        if (mListeners != null) {
            mListeners.remove(listener);
        }
    }

    /**
     * Delayed task that starts the ripple at the pressed point.
     */
    private class RippleRunnable implements Scheduler.Task {
        private float mStartX;
        private float mStartY;

        public void setStartPoint(float x, float y) {
            mStartX = x;
            mStartY = y;
        }

        /**
         * Synchronous start used by onClick; it does the same as the scheduled run, using the
         * stored press point.
         */
        public void run() {
            onUpdate(0);
        }

        @Override
        public boolean onUpdate(long timePassedMillis) {
            mRipple.start(mStartX, mStartY);
            return false;
        }
    }

    /**
     * Listen to that the ripple animation has finished before sending a click event.
     */
    public interface RippleButtonListener extends AccessibleButtonListener {
        /**
         * Callback that is called after the ripple animation has ended, and there has also been a click.
         * @param rippleButton The ripple button that received the press, ripple and click.
         */
        void onClickAfterRipple(RippleButton rippleButton);

        /**
         * Adapter for easy override of a single method of the RippleButtonListener interface.
         */
        static class Adapter extends AccessibleButtonListener.Adapter implements RippleButtonListener {
            @Override
            public void onClickAfterRipple(RippleButton rippleButton) { }
        }
    }

}
