package com.velnenor.flix.components;

import android.view.MotionEvent;

/**
 * A touch component that shows a released graphic and an optional pressed graphic,
 * depending on the pressed state of an internal Button.
 *
 * Child components
 * <ul><li>Released (image/graphics)</li>
 * <li>Pressed (image/graphics optional)</li>
 * </ul>
 */
public class StateButton extends Component implements Button.ButtonComponent, ButtonListener {

    /** Option value for {@link #setReleaseOnDrag(int)}: Never release on drag. */
    public static final int RELEASE_NEVER = 2;

    /** Option value for {@link #setReleaseOnDrag(int)}: Release on drag when pointer is outside the
     * button bounds. */
    public static final int RELEASE_OUTSIDE_BUTTON = 1;

    /** Option value for {@link #setReleaseOnDrag(int)}: Release on drag when pointer is outside the
     * touch slop. */
    public static final int RELEASE_OUTSIDE_TOUCH_SLOP = 0;

    protected Button mButton;

    protected Component mReleasedComponent;

    protected Component mPressedComponent;

    protected boolean mAutoSizeToGraphic;

    /**
     * Creates a new StateButton without any graphics.
     */
    public StateButton(Scene scene) {
        this(scene, null, null);
    }

    /**
     * Creates a new StateButton with the same graphic component for both
     * the released state <b>and</b> the pressed state.
     */
    public StateButton(Scene scene, Component graphic) {
        this(scene, graphic, null);
    }

    /**
     * Creates a new StateButton with a graphic component for the released state
     * and an optional graphic for the pressed state.
     * If the pressed graphic is null, the released graphic is used for both states.
     */
    public StateButton(Scene scene, Component released, Component pressed) {
        super(scene);
        setKeepUpdatedTransformMatrix(true);
        // The button must be set before the graphics, because setGraphics calls isPressed(), which
        // reads mButton.
        setButton(createInternalButton(scene));
        setAutoSizeToGraphic(true);
        // A null pressed graphic means the released one is used for both states, so no visibility
        // toggling happens.
        if (pressed == null) {
            setGraphic(released);
        } else {
            setGraphics(released, pressed);
        }
    }

    protected Button createInternalButton(Scene scene) {
        return new Button(scene);
    }

    /**
     * Sets the graphic component to be used by the StateButton.
     * This method is just a convenience for {@link #setGraphics} with the same graphic
     * sent as parameter for both states (released and pressed).
     */
    public void setGraphic(Component graphic) {
        setGraphics(graphic, graphic);
    }

    /**
     * Sets the graphic to be used when the StateButton respectively is in the
     * released state and pressed state.
     *
     * @param released the Component that will be drawn when the StateButton is in the
     * released state (i.e. when it is <b>not</b>
     * {@link Button#isPressed pressed}. Can be null
     * @param pressed optional Component for the pressed state, or null
     */
    public void setGraphics(Component released, Component pressed) {
        if (released != null) {
            // The old released child is swapped in place when possible, so that its position among
            // the children is kept. Otherwise the new one is appended.
            if (!replaceChild(mReleasedComponent, released)) {
                addChild(released);
            }
        } else {
            removeChild(mReleasedComponent);
        }
        // The old pressed child is removed only when it was a separate component. When it was the
        // same as the released one, it has just been replaced or removed above.
        if (mPressedComponent != mReleasedComponent) {
            removeChild(mPressedComponent);
        }
        // The pressed graphic is added only when it is a separate component, to avoid adding one
        // child twice.
        if (pressed != null && pressed != released) {
            addChild(pressed);
        }

        mReleasedComponent = released;
        mPressedComponent = pressed;

        if (mAutoSizeToGraphic) {
            if (mReleasedComponent != null) {
                setSizeTo(mReleasedComponent);
            } else {
                // With no released graphic the button shrinks to nothing. This also resizes the
                // internal touch area.
                setSize(0, 0);
            }
        }

        // Visibility is synced right away in case the button is pressed during the swap.
        updateGraphic(isPressed());
    }

    /**
     * When set, the Button will measure the Component in the
     * {@link #getGraphic graphic} state and set the size to snap to that.
     * The snap will only occur when the Graphic Component is set,
     * so if setting this to true before setting any Graphic Component
     * there will be no effect whatsoever.
     */
    public void setAutoSizeToGraphic(boolean autoSizeToGraphic) {
        mAutoSizeToGraphic = autoSizeToGraphic;
    }

    /**
     * Sets the size of the Graphic components AND the internal
     * Button component (touch/hit area).
     */
    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);
        // The internal Button is the hit area, so it must follow this size. The null check covers
        // calls made before setButton.
        if (mButton != null) {
            mButton.setSize(width, height);
        }
        if (mReleasedComponent != null) {
            mReleasedComponent.setSize(width, height);
        }
        // A pressed graphic that is the released one is skipped, because it was already handled
        // above.
        if (pressedComponentNeedsUpdate()) {
            mPressedComponent.setSize(width, height);
        }
    }

    @Override
    public void updateAlpha(float parentAlpha) {
        super.updateAlpha(parentAlpha);
        if (mReleasedComponent != null) {
            mReleasedComponent.setAlpha(parentAlpha);
        }
        // The pressed graphic is updated only when distinct, so a shared graphic is not set twice.
        if (pressedComponentNeedsUpdate()) {
            mPressedComponent.setAlpha(parentAlpha);
        }
    }

    /**
     * Set high quality on this component and the graphic components that are set.
     */
    @Override
    public void setHighQuality(boolean highQuality) {
        super.setHighQuality(highQuality);
        if (mReleasedComponent != null) {
            mReleasedComponent.setHighQuality(highQuality);
        }
        if (pressedComponentNeedsUpdate()) {
            mPressedComponent.setHighQuality(highQuality);
        }
    }

    /**
     * Get the pressed graphic component that has been set as parameter to this button,
     * NOT necessarily the current graphic that is in use.
     */
    public Component getPressedGraphic() {
        return mPressedComponent;
    }

    /**
     * Get the components that is in released state, NOT necessarily the current
     * drawn component which could be the pressed one.
     */
    public Component getReleasedGraphic() {
        return mReleasedComponent;
    }

    public Component getGraphic() {
        return mReleasedComponent;
    }

    public void setButton(Button button) {
        if (mButton != null) {
            mButton.removeButtonListener(this);
            // The old button is detached so that its callbacks no longer change this button's
            // graphics.
            removeChild(mButton);
        }
        if (button != null) {
            button.setSizeTo(this);
            button.addButtonListener(this);
            // The button is added as the first child so graphics added afterwards sit above it.
            addChildFirst(button);
        }
        mButton = button;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Button getButton() {
        return mButton;
    }

    protected void updateGraphic(boolean pressed) {
        // With one shared graphic the visibility is never toggled, so that graphic stays visible
        // in both states.
        if (mPressedComponent != mReleasedComponent) {
            if (mReleasedComponent != null) {
                mReleasedComponent.setVisible(!pressed);
            }
            if (mPressedComponent != null) {
                mPressedComponent.setVisible(pressed);
            }
        }
        Scene scene = mScene;
        // Redraws are requested only while the button is attached and visible on screen.
        if (scene != null && isVisibleOnScreen()) {
            scene.invalidateComponent(this);
        }
    }

    protected boolean pressedComponentNeedsUpdate() {
        // This is true only for a pressed graphic that exists and differs from the released one.
        return (mPressedComponent != mReleasedComponent && mPressedComponent != null);
    }

    public void onPress(Button button, float x, float y) {
        // The state is re-read from the button instead of assumed, so press and release both
        // resync from the same source.
        updateGraphic(isPressed());
    }

    public void onRelease(Button button, float x, float y) {
        updateGraphic(isPressed());
    }

    public void onClick(Button button, float x, float y) {
    }

    public void onLongPress(Button button, float x, float y) {
    }

    public void onDrag(Button button, float x, float y) {
    }

    public void onHoverEnter(Button button) {
    }

    public void onHoverExit(Button button) {
    }

    public void setEnabled(boolean enabled) {
        // This and the delegating methods below require a non-null button, so they fail after
        // setButton(null).
        mButton.setTouchEnabled(enabled);
    }

    public boolean isEnabled() {
        return mButton.isTouchEnabled();
    }

    /**
     * Delegate the Button API onto the internal Button
     */
    public void setSkipReleaseOnClick(boolean skipReleaseOnClick) {
        mButton.setReleaseOnClick(!skipReleaseOnClick);
    }

    public void setReleaseOnClick(boolean releaseOnClick) {
        mButton.setReleaseOnClick(releaseOnClick);
    }

    public void setReleaseOnLongPress(boolean releaseOnLongPress) {
        mButton.setReleaseOnLongPress(releaseOnLongPress);
    }

    /**
     * The value is one of RELEASE_NEVER, RELEASE_OUTSIDE_BUTTON or RELEASE_OUTSIDE_TOUCH_SLOP.
     */
    public void setReleaseOnDrag(int eventsToHandle) {
        mButton.setReleaseOnDrag(eventsToHandle);
    }

    public void setConsumeTouchEvents(boolean consumeTouchEvents) {
        mButton.setConsumeTouchEvents(consumeTouchEvents);
    }

    public MotionEvent getSourceEvent() {
        return mButton.getSourceEvent();
    }

    public void setTouchSlop(int touchSlop) {
        mButton.setTouchSlop(touchSlop);
    }

    public void setTouchPadding(float padding) {
        mButton.setTouchPadding(padding);
    }

    public void setTouchPadding(float left, float top, float right, float bottom) {
        mButton.setTouchPadding(left, top, right, bottom);
    }

    public final void press(float x, float y) {
        mButton.press(x, y);
    }

    public final void release(float x, float y) {
        mButton.release(x, y);
    }

    public final void click(float x, float y) {
        mButton.click(x, y);
    }

    public final void hoverEnter() {
        mButton.hoverEnter();
    }

    public final void hoverExit() {
        mButton.hoverExit();
    }

    public boolean isPressed() {
        return mButton.isPressed();
    }

    public boolean contains(float x, float y) {
        return mButton.contains(x, y);
    }

    public void addButtonListener(ButtonListener listener) {
        mButton.addButtonListener(listener);
    }

    public void removeButtonListener(ButtonListener listener) {
        mButton.removeButtonListener(listener);
    }

    /**
     * A set of callbacks for a StateButton.
     * <p>
     * These callbacks does basically the same thing as {@link ButtonListener},
     * but instead of transmitting the internal
     * {@link Button} component that represents this button, this interface
     * transmits the
     * StateButton itself.
     */
    public interface Listener extends ButtonListener {

        /**
         * Adapter class that implements the callbacks so it's possible to only
         * implement the callbacks you need.
         */
        public static class Adapter implements ButtonListener {

            /**
             * These StateButton overloads are the ones to override. The Button overloads are final
             * and only forward to them.
             */
            public void onPress(StateButton button, float x, float y) {
            }

            public void onRelease(StateButton button, float x, float y) {
            }

            public void onClick(StateButton button, float x, float y) {
            }

            public void onLongPress(StateButton button, float x, float y) {
            }

            public void onDrag(StateButton button, float x, float y) {
            }

            public void onHoverEnter(StateButton button) {
            }

            public void onHoverExit(StateButton button) {
            }

            /**
             * {@inheritDoc}
             */
            public final void onPress(Button button, float x, float y) {
                // The cast relies on the listener being attached to the internal Button of a
                // StateButton, whose parent is that StateButton. addButtonListener on StateButton
                // guarantees this, while other Buttons throw ClassCastException.
                onPress((StateButton) button.getParent(), x, y);
            }

            /**
             * {@inheritDoc}
             */
            public final void onRelease(Button button, float x, float y) {
                onRelease((StateButton) button.getParent(), x, y);
            }

            /**
             * {@inheritDoc}
             */
            public final void onClick(Button button, float x, float y) {
                onClick((StateButton) button.getParent(), x, y);
            }

            /**
             * {@inheritDoc}
             */
            public final void onLongPress(Button button, float x, float y) {
                onLongPress((StateButton) button.getParent(), x, y);
            }

            /**
             * {@inheritDoc}
             */
            public final void onDrag(Button button, float x, float y) {
                onDrag((StateButton) button.getParent(), x, y);
            }

            /**
             * {@inheritDoc}
             */
            public final void onHoverEnter(Button button) {
                onHoverEnter((StateButton) button.getParent());
            }

            /**
             * {@inheritDoc}
             */
            public final void onHoverExit(Button button) {
                onHoverExit((StateButton) button.getParent());
            }

        }

    }

}
