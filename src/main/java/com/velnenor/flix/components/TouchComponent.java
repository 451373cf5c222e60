package com.velnenor.flix.components;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.velnenor.flix.components.input.TouchDispatcher;
import com.velnenor.flix.components.input.Touchable;
import com.velnenor.flix.util.SharedBoolean;

/**
 * Component that can dispatch and receive touch events to any descendant.
 * @see #setConsumeTouchEvents(boolean)
 */
public class TouchComponent extends Component implements TouchDispatcher, Touchable {

    /** Flag for consuming touch events and preventing fall-through. */
    protected boolean mConsumeTouchEvents;
    /** Flag for whether to dispatch touch events to descendants or not. */
    protected boolean mTouchToDescendantsEnabled;
    /** Flag for delaying the touch enable/disable until the current gesture is finished. */
    protected boolean mTouchToggleAfterGesture;
    /** True while touching. */
    protected boolean mTouching;
    /** The shared boolean for enabling and disabling touch events. */
    protected SharedBoolean mTouchEnabled;

    /**
     * Constructor.
     * @param scene The scene in which this component is part of.
     */
    public TouchComponent(Scene scene) {
        super(scene);
        setTouchToDescendantsEnabled(true);
        mTouchEnabled = new SharedBoolean(SharedBoolean.AND);
        enableTouch();
    }

    /**
     * Sets if this component will consume all touch events, meaning that fall-through will
     * not be allowed to siblings or further to parents.
     * @param consume True to consume and thus prevent touch fall-through, default false.
     */
    public void setConsumeTouchEvents(boolean consume) {
        mConsumeTouchEvents = consume;
    }

    /**
     * Checks if this component is consuming all touch events, thus preventing fall-through
     * where appropriate.
     * @return True if all touch events will be consumed, false if fall-through is allowed.
     */
    public boolean isConsumingTouchEvents() {
        return mConsumeTouchEvents;
    }

    /**
     * Sets whether touch should be dispatched to descendants. This is enabled by default.
     * @param enabled True to enable dispatching touch events to descendants, else false.
     */
    public void setTouchToDescendantsEnabled(boolean enabled) {
        mTouchToDescendantsEnabled = enabled;
    }

    /**
     * Checks whether this component will try to dispatch touch events to its descendants.
     * @return True if dispatching to descendants is enabled, else false.
     * @see #setTouchToDescendantsEnabled(boolean)
     */
    public boolean isTouchToDescendantsEnabled() {
        return mTouchToDescendantsEnabled;
    }

    /**
     * Disables all touch events to this component.
     * @see #enableTouch()
     */
    public void disableTouch() {
        disableTouch(null, false);
    }

    /**
     * Disables all touch events to this component, for a specific client.
     * @param client The touch client requesting touch being disabled, for the component to be
     * disabled overall all clients have to disable touches.
     * @see #enableTouch(Object)
     */
    public void disableTouch(String client) {
        disableTouch(client, false);
    }

    /**
     * Disables all touch events to this component, for a specific client.
     * If the current gesture is not allowed to finish, touching is cancelled immediately.
     * @param client The touch client requesting touch being disabled, for the component to be
     * disabled overall all clients have to disable touches.
     * @param allowCurrentGesture True will allow the currently ongoing touch gesture to be
     * finished (and then touching will be disabled), false will cancel touching immediately.
     * @see #enableTouch(Object, boolean)
     */
    public void disableTouch(Object client, boolean allowCurrentGesture) {
        // Force a touch cancel if the current gesture is not allowed to finish
        if (!allowCurrentGesture) {
            cancelTouch();
        }

        final boolean stillEnabled = mTouchEnabled.set(client, false);
        // Each call replaces any pending delayed toggle. The flag is only set while a gesture is
        // marked as ongoing.
        mTouchToggleAfterGesture = !stillEnabled && allowCurrentGesture && mTouching;
    }

    /**
     * Enables all touch events to this component.
     * @see #disableTouch()
     */
    public void enableTouch() {
        enableTouch(null, false);
    }

    /**
     * Enables all touch events to this component, for a specific client.
     * @param client The client that is enabling touch events, for the component to be enabled
     * overall all clients have to enable touches.
     * @see #disableTouch(String)
     */
    public void enableTouch(Object client) {
        enableTouch(client, false);
    }

    /**
     * Enables all touch events to this component, for a specific client.
     * @param client The client that is enabling touch events, for the component to be enabled
     * overall all clients have to enable touches.
     * @param afterCurrentGesture True will enable touching after the currently ongoing touch
     * gesture is finished, false will enable touch immediately.
     * @see #disableTouch(Object, boolean)
     */
    public void enableTouch(Object client, boolean afterCurrentGesture) {
        final boolean nowEnabled = mTouchEnabled.set(client, true);
        // Same rule as disableTouch, for a delayed enable.
        mTouchToggleAfterGesture = nowEnabled && afterCurrentGesture && mTouching;
    }

    /**
     * Checks whether the specified client currently has touches enabled.
     * @param client A client to be used for disabling touch.
     * @see #disableTouch(String)
     */
    public boolean isTouchEnabled(String client) {
        return mTouchEnabled.get(client);
    }

    /**
     * Checks whether this component is enabling touch events.
     * @return If touch is enabled.
     * @see #enableTouch()
     * @see #disableTouch()
     */
    public boolean isTouchEnabled() {
        return mTouchEnabled.get();
    }

    /**
     * Checks whether touch is enabled and also update the delayed toggling,
     * if configured.
     * @param event The motion event to process.
     * @return If touching is currently enabled (including delayed toggle).
     */
    private boolean updateTouchEnabled(MotionEvent event) {
        boolean touchEnabled;
        final int act = event.getActionMasked();
        if (isTouchEnabled()) {
            // Touch is enabled but a delayed enable is pending, so the rest of the current gesture
            // stays blocked, including its final up or cancel. The flag is then cleared so the
            // next gesture gets through.
            if (mTouchToggleAfterGesture) {
                touchEnabled = false;
                if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) {
                    mTouchToggleAfterGesture = false;
                }
            } else {
                touchEnabled = true;
            }
        } else {
            // Touch is disabled but a delayed disable is pending, so the current gesture runs to
            // completion, including its up or cancel. The flag is then cleared and later gestures
            // are blocked.
            if (mTouchToggleAfterGesture) {
                if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) {
                    mTouchToggleAfterGesture = false;
                    touchEnabled = true;
                } else {
                    touchEnabled = true;
                }
            } else {
                touchEnabled = false;
            }
        }
        return touchEnabled;
    }

    /**
     * Cancels any ongoing touch event.
     */
    public void cancelTouch() {
        cancelTouch(this);
    }

    /**
     * Cancels any ongoing touch event for the given component.
     * @param to The component that should get the cancel event.
     */
    public void cancelTouch(Component to) {
        final long time = SystemClock.uptimeMillis();
        // A synthetic cancel at (0, 0) timestamped now. It is recycled right after dispatch, so
        // receivers must not keep a reference to it.
        final MotionEvent event = MotionEvent.obtain(time, time, MotionEvent.ACTION_CANCEL,
                0.0f, 0.0f, 0);
        dispatchTouchEventTo(to, event);
        event.recycle();
    }

    /**
     * Dispatches the touch event to all children, if enabled, and then to itself.
     * @param event The motion event passed from above in the scene graph.
     * @return True if any component did consume/handle the event, or if this component
     * consumes all touch events.
     */
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean consumed = false;
        // When touch is disabled, neither the children nor this component see the event.
        if (updateTouchEnabled(event)) {
            // && binds tighter than ||. Children are tried first, from the last child to the
            // first, and this component only gets the event if no child consumed it.
            consumed = mTouchToDescendantsEnabled && dispatchTouchEventToChildren(this, event) ||
                    dispatchTouchEventToSelf(this, event);
        }
        // A consuming component reports true even while touch is disabled, which blocks
        // fall-through in both cases.
        return consumed || mConsumeTouchEvents;
    }

    /**
     * Dispatches the hover event to all children, if enabled, and then to itself.
     * @param event The motion event passed from above in the scene graph.
     * @return True if any component did consume/handle the event, or if this component
     * consumes all touch events.
     */
    public boolean dispatchHoverEvent(MotionEvent event) {
        boolean consumed = false;
        // Hover checks only the overall enabled state. Delayed toggles never apply to it.
        if (isTouchEnabled()) {
            consumed = mTouchToDescendantsEnabled && dispatchHoverEventToChildren(this, event) ||
                    dispatchHoverEventToSelf(this, event);
        }
        return consumed || mConsumeTouchEvents;
    }

    /**
     * Dispatches the passed touch event to the given component and all of its descendants.
     * Components that can receive touch events will receive them as long as they are visible
     * and not culled.
     * @param to The component to dispatch to.
     * @param event The event to dispatch.
     * @return True if touch was consumed.
     */
    public boolean dispatchTouchEventTo(Component to, MotionEvent event) {
        boolean consumed;
        // Plain components are walked here. Dispatchers handle their own subtree through
        // onDispatchTouchEvent, so they are not descended into from this method.
        if (!(to instanceof TouchDispatcher)) {
            final int nbrChildren = to.getNbrChildren();
            // From the last child to the first, stopping at the first child that consumes.
            for (int i = nbrChildren - 1; i >= 0; i--) {
                final Component child = to.getChild(i);
                // An invisible or culled child is skipped together with its entire subtree.
                if (child.mSetToVisible && !child.mCulled) {
                    if (dispatchTouchEventTo(child, event)) {
                        return true;
                    }
                }
            }
            // A plain component gets the event itself only when none of its children consumed it.
            consumed = to instanceof Touchable && ((Touchable) to).onTouchEvent(event);
        } else {
            consumed = ((TouchDispatcher) to).onDispatchTouchEvent(event);
        }
        return consumed;
    }

    /**
     * Dispatches the given touch event to the children of the given component.
     * @param dispatcher The component that will do the dispatching.
     * @param event The event to dispatch.
     * @return True if any component did consume/handle the event.
     */
    public boolean dispatchTouchEventToChildren(Component dispatcher, MotionEvent event) {
        final int nbrChildren = dispatcher.getNbrChildren();
        for (int i = nbrChildren - 1; i >= 0; i--) {
            final Component child = dispatcher.getChild(i);
            if (child.mSetToVisible && !child.mCulled) {
                if (dispatchTouchEventTo(child, event)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Dispatches the given touch event to itself.
     * @param dispatcher The component that will do the dispatching, e.g. this.
     * @param event The event to dispatch.
     * @return True if any component did consume/handle the event.
     */
    public boolean dispatchTouchEventToSelf(Component dispatcher, MotionEvent event) {
        return dispatcher instanceof Touchable && ((Touchable) dispatcher).onTouchEvent(event);
    }

    /**
     * Dispatches the passed hover event to the given component and all of its descendants.
     * Components that can receive touch events will receive them as long as they are visible
     * and not culled.
     * @param to The component to dispatch to.
     * @param event The event to dispatch.
     * @return True if hover was consumed.
     */
    public boolean dispatchHoverEventTo(Component to, MotionEvent event) {
        if (!(to instanceof TouchDispatcher)) {
            final int nbrChildren = to.getNbrChildren();
            for (int i = nbrChildren - 1; i >= 0; i--) {
                final Component child = to.getChild(i);
                if (child.mSetToVisible && !child.mCulled) {
                    if (dispatchHoverEventTo(child, event)) {
                        return true;
                    }
                }
            }
        } else {
            // For hover, a dispatcher that did not consume is then offered the event as a
            // Touchable. The touch path does not do this.
            if (((TouchDispatcher) to).onDispatchHoverEvent(event)) {
                return true;
            }
        }
        return to instanceof Touchable && ((Touchable) to).onHoverEvent(event);
    }

    /**
     * Dispatches the given hover event to the children of the given component.
     * @param dispatcher The component that will do the dispatching.
     * @param event The event to dispatch.
     * @return True if any component did consume/handle the event.
     */
    public boolean dispatchHoverEventToChildren(Component dispatcher, MotionEvent event) {
        final int nbrChildren = dispatcher.getNbrChildren();
        for (int i = nbrChildren - 1; i >= 0; i--) {
            final Component child = dispatcher.getChild(i);
            if (child.mSetToVisible && !child.mCulled) {
                if (dispatchHoverEventTo(child, event)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Dispatches the given hover event to itself.
     * @param dispatcher The component that will do the dispatching, e.g. this.
     * @param event The event to dispatch.
     * @return True if any component did consume/handle the event.
     */
    public boolean dispatchHoverEventToSelf(Component dispatcher, MotionEvent event) {
        return dispatcher instanceof Touchable && ((Touchable) dispatcher).onHoverEvent(event);
    }

    @Override
    public boolean onDispatchTouchEvent(MotionEvent event) {
        return dispatchTouchEvent(event);
    }

    @Override
    public boolean onDispatchHoverEvent(MotionEvent event) {
        return dispatchHoverEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // By default a TouchComponent does not handle its own touch or hover events. Only a
        // subclass override changes that.
        return false;
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        return false;
    }
}
