package com.velnenor.flix.components;

import android.view.MotionEvent;

import com.velnenor.flix.util.ListenerList;

/**
 * Touchable button to trigger actions.
 *
 * The release behavior of the button can be changed with the methods;
 * <ul>
 * <li>{@link #setReleaseOnClick(boolean)} : {@code true} enables</li>
 * <li>{@link #setReleaseOnLongPress(boolean)} : {@code true} enables</li>
 * <li>{@link #setReleaseOnDrag(int)}</li>
 * </ul>
 *
 * By default the button has a fixed area as given through
 * {@link Component#setSize(float, float)}. If the {@link #setInfiniteArea(boolean)
 * infinite area} is enabled every touch is handled as if it was inside the button.
 */
public class Button extends TouchArea {

    /**
     * Interface used by components to denote that they have access to a button object.
     */
    public interface ButtonComponent {

        /**
         * Get the button instance associated with this component.
         * @return The button instance.
         */
        Button getButton();
    }

    /** Release button when dragged outside the touch slop. */
    public static final int RELEASE_OUTSIDE_TOUCH_SLOP = 0;

    /** Only release button when dragged outside the button. */
    public static final int RELEASE_OUTSIDE_BUTTON = 1;

    /** Never release button, press state must be set manually. */
    public static final int RELEASE_NEVER = 2;

    /** Button listeners. */
    protected ListenerList<Object, ButtonListener> mButtonListeners;

    /** Release the button on click or long press. */
    protected boolean mReleaseOnClick, mReleaseOnLongPress;

    /** Release mode of the button on drag. */
    protected int mReleaseOnDrag;

    /** Consume touch and hover events. */
    protected boolean mConsumeEvents;

    /** The button is pressed. */
    protected boolean mPressed;

    /** Consume the click motion events. */
    protected boolean mConsumeClicks;

    /** The drag press state. */
    protected boolean mDragged;

    /** Create button with infinite touch area, false by default. */
    protected boolean mInfiniteArea;

    /** The motion event from onTouch or onHover, only set while handling the events. */
    protected MotionEvent mSourceEvent;

    /**
     * Create a button with default size. Its default behavior is to release on click, and consume
     * touch and hover events.
     *
     * @param scene The scene for the button.
     */
    public Button(Scene scene) {
        super(scene);
        init();
    }

    /**
     * Create a button fixed to the given size. Its default behavior is to release on click, and
     * consume touch and hover events.
     *
     * @param scene The scene for the button.
     * @param w The width of the button.
     * @param h The height of the button.
     */
    public Button(Scene scene, float w, float h) {
        // this(scene) runs init() first, so the default behaviors are in place before the size is
        // applied.
        this(scene);
        setSize(w, h);
    }

    /**
     * Defaults: release on click, long press and drag outside the touch slop; consume touch events
     * and clicks.
     */
    private void init() {
        // use default values according to device
        setTouchSlop(-1);

        // set some default behavior
        setReleaseOnClick(true);
        setReleaseOnLongPress(true);
        setReleaseOnDrag(RELEASE_OUTSIDE_TOUCH_SLOP);
        setConsumeTouchEvents(true);
        setConsumeClicks(true);
    }

    /**
     * Enable the button to be released on click, default is {@code true}. Does not enable/disable
     * press on click. Could be used along with other on button behavior.
     *
     * @param releaseOnClick {@code true} to release button on click.
     */
    public void setReleaseOnClick(boolean releaseOnClick) {
        mReleaseOnClick = releaseOnClick;
    }

    /**
     * Enable the button to be released on long press, default is {@code true}. Does not
     * enable/disable release on click or press on click. Could be used along with other on button
     * behavior.
     *
     * @param releaseOnLongPress {@code true} to release button on long press.
     */
    public void setReleaseOnLongPress(boolean releaseOnLongPress) {
        mReleaseOnLongPress = releaseOnLongPress;
    }

    /**
     * Change release mode of button on drag, default is
     * {@link #RELEASE_OUTSIDE_TOUCH_SLOP}.
     *
     * @param when The release mode {@link #RELEASE_OUTSIDE_TOUCH_SLOP},
     *            {@link #RELEASE_OUTSIDE_BUTTON} or {@link #RELEASE_NEVER}.
     */
    public void setReleaseOnDrag(int when) {
        mReleaseOnDrag = when;
        // Drag tracking is only turned on here, never off, so switching away from
        // RELEASE_OUTSIDE_BUTTON leaves it enabled.
        if (when == RELEASE_OUTSIDE_BUTTON) {
            setTrackTouchDragging(true);
        }
    }

    /**
     * Consume the touch and hover events that occur inside the button. If events are not consumed
     * components beneath the button could detect them. Default is {@code true}.
     *
     * @param consume {@code true} to consume touch and hover events.
     */
    public void setConsumeTouchEvents(boolean consume) {
        mConsumeEvents = consume;
    }

    /**
     * Consume clicks by changing the action of the source motion event to
     * {@code MotionEvent#ACTION_CANCEL}. Only has an effect if
     * {@link #setConsumeTouchEvents(boolean)} is false. Default is {@code true}.
     *
     * @param consume {@code true} to consume clicks.
     */
    public void setConsumeClicks(boolean consume) {
        mConsumeClicks = consume;
    }

    /**
     * Make the button area infinite, i.e. every touch is handled as if it was inside the button.
     * By enabling the infinite area the button won't leave the pressed state even if the touch is
     * moved well outside of the button area. In this mode it is important to disable some of the
     * auto release settings such as {@link #setReleaseOnClick(boolean)}.
     *
     * @param enabled {@code true} to make the button area infinite.
     */
    public void setInfiniteArea(boolean enabled) {
        // Pairs touch tracking from outside the area with the inside override in onTouch.
        setTrackTouchFromOutside(enabled);
        mInfiniteArea = enabled;
    }

    /**
     * Get the motion event that did cause the press or release. Result is only valid while inside
     * the call of the press or release interface, and will be {@code null} otherwise.
     *
     * @return The source motion event, or null if no event is being handled.
     */
    public MotionEvent getSourceEvent() {
        return mSourceEvent;
    }

    /**
     * Add button listener with null as key.
     *
     * @param listener The button listener to add.
     */
    public void addButtonListener(ButtonListener listener) {
        addButtonListener(null, listener);
    }

    /**
     * Add button listener with a given key.
     *
     * @param key The key for the listener to be able to remove it later.
     * @param listener The button listener to add.
     */
    public void addButtonListener(Object key, ButtonListener listener) {
        // Created on the first add; before that the remove methods do nothing and the notify loops
        // run zero times.
        if (mButtonListeners == null) {
            mButtonListeners = new ListenerList<Object, ButtonListener>(2);
        }
        mButtonListeners.add(key, listener);
    }

    /**
     * Remove button listener.
     *
     * @param listener The button listener to remove.
     */
    public void removeButtonListener(ButtonListener listener) {
        if (mButtonListeners != null) {
            mButtonListeners.remove(listener);
        }
    }

    /**
     * Remove button listener by key.
     *
     * @param key The listener key.
     */
    public void removeButtonListener(Object key) {
        if (mButtonListeners != null) {
            mButtonListeners.removeByKey(key);
        }
    }

    @Override
    public boolean onTouch(int action, boolean inside, float x, float y, MotionEvent source) {
        // With an infinite area every touch counts as inside, so it can click, press and long
        // press from anywhere and is consumed whenever mConsumeEvents is set.
        if (mInfiniteArea) {
            inside = true;
        }

        // set source event motion event that caused touch press/release
        mSourceEvent = source;

        switch(action) {
        case TOUCH_RELEASE:
            // Release runs before click, so listeners see onRelease then onClick. It runs even
            // when the release is outside the button.
            if (mReleaseOnClick) {
                release(mLocalLatest[0], mLocalLatest[1]);
            }

            if (inside) {
                click(mLocalLatest[0], mLocalLatest[1]);

                // Rewriting the action only matters when the event is passed on. Anything beneath
                // the button then gets a cancel instead of this up.
                if (mConsumeClicks && !mConsumeEvents) {
                    // consume the motion event through the use of ACTION_CANCEL
                    source.setAction(MotionEvent.ACTION_CANCEL);
                }
            }
            break;

        case 15:
            // Guarded by mPressed so this path never sends release callbacks for a button that is
            // not pressed.
            if (mPressed) {
                release(mLocalLatest[0], mLocalLatest[1]);
            }
            break;

        case TOUCH_PRESS:
            // Press is reported on the down, and only inside; a down outside leaves the press state
            // unchanged.
            if (inside) {
                press(mLocalLatest[0], mLocalLatest[1]);
            }
            break;

        case TOUCH_DRAG:
            // drag() notifies only the first time after a press; later moves in the same gesture
            // are silent until press() clears mDragged.
            drag(mLocalLatest[0], mLocalLatest[1]);

            // In this mode the first move beyond the touch slop releases the button and aborts the
            // rest of the gesture, so no further actions of it are handled here.
            if (mReleaseOnDrag == RELEASE_OUTSIDE_TOUCH_SLOP) {
                release(mLocalLatest[0], mLocalLatest[1]);
                abortTouchGesture();
            }
            break;

        case 5:
            // Only in RELEASE_OUTSIDE_BUTTON mode and once the touch has left the slop;
            // RELEASE_NEVER matches neither drag branch.
            if (mReleaseOnDrag == RELEASE_OUTSIDE_BUTTON && !isWithinTouchSlop()) {
                release(mLocalLatest[0], mLocalLatest[1]);
                abortTouchGesture();
            }
            break;

        case 4:
            // long press
            if (mReleaseOnLongPress) {
                // Release runs before longPress, so listeners see onRelease then onLongPress. It
                // also runs when outside.
                release(mLocalLatest[0], mLocalLatest[1]);
                abortTouchGesture();
            }
            if (inside) {
                longPress(mLocalLatest[0], mLocalLatest[1]);
            }
            break;

        default:
            break;
        }

        // reset source event motion event that caused touch press/release
        mSourceEvent = null;

        // Touches outside the button are never consumed, whatever mConsumeEvents says.
        return inside && mConsumeEvents;
    }

    @Override
    public boolean onHover(int action, boolean inside, float x, float y, MotionEvent source) {
        // set source event motion event that caused hover enter/exit event
        mSourceEvent = source;

        // Hover callbacks fire whether or not the pointer is inside; only the return value depends
        // on inside.
        switch (action) {
        case 17:
            hoverEnter();
            break;

        case 16:
            hoverExit();
            break;

        default:
            break;
        }

        // reset source event motion event that caused hover enter/exit event
        mSourceEvent = null;

        // Same consumption rule as onTouch.
        return inside && mConsumeEvents;
    }

    /**
     * Display the button in a pressed state, i.e. call {@link #onPress(float, float)}. A manual
     * press must be followed by a manual release in order to trigger the release actions.
     *
     * @param x The x position of the press, relative the top left of the button.
     * @param y The y position of the press, relative the top left of the button.
     */
    public void press(float x, float y) {
        // Clearing mDragged re-arms drag(), so the next move after this press notifies onDrag
        // again.
        mPressed = true;
        mDragged = false;
        onPress(x, y);
        // The onPress hook runs before any listener. The count stays 0 when no listener was ever
        // added.
        int nbrListeners = 0;
        if (mButtonListeners != null) {
            nbrListeners = mButtonListeners.size();
        }
        for (int i = 0; i < nbrListeners; i++) {
            mButtonListeners.get(i).onPress(this, x, y);
        }
    }

    /**
     * Release the button from the pressed state, i.e. call {@link #onRelease(float, float)}.
     *
     * The button release can be triggered manually when button is pressed or automatically. A
     * manual release can occur without any previous press.
     *
     * Automatic release occurs: At click depending on {@link #setReleaseOnClick(boolean)}. At
     * drag depending on {@link #setReleaseOnDrag(int)}. At long press depending on
     * {@link #setReleaseOnLongPress(boolean)}.
     *
     * @param x The x position of the release, relative the top left of the button.
     * @param y The y position of the release, relative the top left of the button.
     */
    public void release(float x, float y) {
        // Clears mPressed even when not pressed, so a manual release without a press still
        // notifies. mDragged is left as is.
        mPressed = false;
        onRelease(x, y);
        int nbrListeners = 0;
        if (mButtonListeners != null) {
            nbrListeners = mButtonListeners.size();
        }
        for (int i = 0; i < nbrListeners; i++) {
            mButtonListeners.get(i).onRelease(this, x, y);
        }
    }

    /**
     * Display the button in a click state, i.e. call {@link #onClick(float, float)}.
     *
     * @param x The x position of the click, relative the top left of the button.
     * @param y The y position of the click, relative the top left of the button.
     */
    public void click(float x, float y) {
        onClick(x, y);
        int nbrListeners = 0;
        if (mButtonListeners != null) {
            nbrListeners = mButtonListeners.size();
        }
        for (int i = 0; i < nbrListeners; i++) {
            mButtonListeners.get(i).onClick(this, x, y);
        }
    }

    /**
     * Display the button in a long press state, i.e. call {@link #onLongPress(float, float)}.
     *
     * @param x The x position of the long press, relative the top left of the button.
     * @param y The y position of the long press, relative the top left of the button.
     */
    public void longPress(float x, float y) {
        onLongPress(x, y);
        int nbrListeners = 0;
        if (mButtonListeners != null) {
            nbrListeners = mButtonListeners.size();
        }
        for (int i = 0; i < nbrListeners; i++) {
            mButtonListeners.get(i).onLongPress(this, x, y);
        }
    }

    /**
     * Display the button in a drag state, i.e. call {@link #onDrag(float, float)}. If the button
     * currently is in a dragged state the button will not be updated, and no call to
     * {@link #onDrag(float, float)} will be performed.
     *
     * @param x The x position of the drag, relative the top left of the button.
     * @param y The y position of the drag, relative the top left of the button.
     */
    public void drag(float x, float y) {
        // Only the first drag after a press notifies. mDragged stays true until press() resets it.
        if (!mDragged) {
            mDragged = true;
            onDrag(x, y);
            int nbrListeners = 0;
            if (mButtonListeners != null) {
                nbrListeners = mButtonListeners.size();
            }
            for (int i = 0; i < nbrListeners; i++) {
                mButtonListeners.get(i).onDrag(this, x, y);
            }
        }
    }

    /**
     * Runs the onHoverEnter hook, then each listener; no inside check is made here.
     */
    public void hoverEnter() {
        onHoverEnter();
        int nbrListeners = 0;
        if (mButtonListeners != null) {
            nbrListeners = mButtonListeners.size();
        }
        for (int i = 0; i < nbrListeners; i++) {
            mButtonListeners.get(i).onHoverEnter(this);
        }
    }

    /**
     * Runs the onHoverExit hook, then each listener; no inside check is made here.
     */
    public void hoverExit() {
        onHoverExit();
        int nbrListeners = 0;
        if (mButtonListeners != null) {
            nbrListeners = mButtonListeners.size();
        }
        for (int i = 0; i < nbrListeners; i++) {
            mButtonListeners.get(i).onHoverExit(this);
        }
    }

    /**
     * Determine if button is pressed.
     *
     * @return {@code true} if the button is pressed.
     */
    public boolean isPressed() {
        return mPressed;
    }

    /**
     * Called when the button is pressed.
     *
     * It's possible to call the methods {@link #press(float, float)}, {@link #release(float, float)}
     * {@link #click(float, float)}, {@link #drag(float, float)}, and
     * {@link #longPress(float, float)} during a button press.
     *
     * @param x the x position of the press, relative the top left of the button
     * @param y the y position of the press, relative the top left of the button
     */
    public void onPress(float x, float y) {
    }

    /**
     * Called when the button is released.
     *
     * It's possible to call the methods {@link #press(float, float)}, {@link #release(float, float)}
     * {@link #click(float, float)}, {@link #drag(float, float)}, and
     * {@link #longPress(float, float)} during a button release.
     *
     * @param x the x position of the release, relative the top left of the button
     * @param y the y position of the release, relative the top left of the button
     */
    public void onRelease(float x, float y) {
    }

    /**
     * Called when the button is clicked.
     *
     * It is valid to call the methods {@link #press(float, float)}, or {@link #release(float, float)}
     * during a button click.
     *
     * @param x the x position of the click, relative the top left of the button
     * @param y the y position of the click, relative the top left of the button
     */
    public void onClick(float x, float y) {
    }

    /**
     * Called when the button is long pressed.
     *
     * It is valid to call the methods {@link #press(float, float)} or {@link #release(float, float)}
     * during a long pressed button.
     *
     * @param x the x position of the long press, relative the top left of the button
     * @param y the y position of the long press, relative the top left of the button
     */
    public void onLongPress(float x, float y) {
    }

    /**
     * Called when a button is dragged.
     *
     * It's not possible to call the method {@link #drag(float, float)} during a button drag.
     *
     * It is valid to call the methods {@link #press(float, float)} or {@link #release(float, float)}
     * during a dragged button.
     *
     * @param x the x position of the drag, relative the top left of the button
     * @param y the y position of the drag, relative the top left of the button
     */
    public void onDrag(float x, float y) {
    }

    /**
     * Called when hovering enters the button.
     */
    public void onHoverEnter() {
    }

    /**
     * Called when hovering leaves the button.
     */
    public void onHoverExit() {
    }

}
