package com.velnenor.flix.components;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.velnenor.flix.components.input.Touchable;
import com.velnenor.flix.debug.FlixConfiguration;
import com.velnenor.flix.debug.Logx;

import java.util.ArrayList;

/**
 * Touch area component. Collects touch events and notifies its {@link Listener}s.
 */
public class TouchArea extends Component implements Touchable {

    /** Flag for using default touch slop, equivalent to using {@link ViewConfiguration}. */
    public static final int DEFAULT_TOUCH_SLOP = -1;

    /** Flag for using default long press delay, equivalent to using {@link ViewConfiguration}. */
    public static final int DEFAULT_LONG_PRESS_DELAY = -1;

    /** The touch area was released. */
    public static final int TOUCH_RELEASE = 0;
    /** The touch area was touched. */
    public static final int TOUCH_PRESS = 1;
    /** The touch area was dragged. */
    public static final int TOUCH_DRAG = 2;
    /** The touch area was dragged within the touch slop. */
    public static final int TOUCH_DRAG_WITHIN_TOUCH_SLOP = 3;
    /** The touch area was long pressed. */
    public static final int TOUCH_LONG_PRESS = 4;
    /** The touch area was touched outside area (only triggers when tracking enabled). */
    public static final int TOUCH_EXIT = 5;
    /** The touch area was touched inside area (only triggers when tracking enabled). */
    public static final int TOUCH_ENTER = 6;
    /** The touch was canceled. */
    public static final int CANCEL = 15;
    /** The hovering was stopped. */
    public static final int HOVER_EXIT = 16;
    /** The hovering was started. */
    public static final int HOVER_ENTER = 17;
    /** The area was hovered. */
    public static final int HOVER_DRAG = 18;

    /** A timer that triggers long press events. */
    protected LongPressRunnable mLongPressRunnable;
    /** Left touch padding. */
    protected float mPadLeft;
    /** Top touch padding. */
    protected float mPadTop;
    /** Right touch padding. */
    protected float mPadRight;
    /** Bottom touch padding. */
    protected float mPadBottom;
    /** The squared max distance to trigger touch-drag-within-touch-slop. */
    protected int mTouchSlopSq;
    /** The delay in milliseconds to trigger long press events. */
    protected long mLongPressDelay;
    /* Switches for what events to notify */
    /** True to enable touch events. */
    protected boolean mTouchEnabled;
    /** True to notify for touch outside the area. */
    protected boolean mTrackTouchFromOutside;
    /** True to track touch dragging in and out of the area. */
    protected boolean mTrackDragging;
    /** True to enable long press events. */
    protected boolean mLongPressEnabled;
    /** List of touch area listeners that will be notified when touches occur. */
    protected ArrayList<Listener> mTouchAreaListeners;
    /** First X coordinate of a touch sequence. */
    protected float mPressedX;
    /** First Y coordinate of a touch sequence. */
    protected float mPressedY;
    /** Previous checked X coordinate of a touch sequence. */
    protected float mPreviousX;
    /** Previous checked Y coordinate of a touch sequence. */
    protected float mPreviousY;
    /** Current checked X coordinate of a touch sequence. */
    protected float mCurrentX;
    /** Current checked Y coordinate of a touch sequence. */
    protected float mCurrentY;
    /** True for touch events that start inside the collision area. */
    protected boolean mTouchingInside;
    /* States for the current touch event */
    /** True when the pressed (first) point in a touch sequence is still inside touch slop. */
    protected boolean mWithinTouchSlop;
    /** True if currently handling events (dragging). */
    protected boolean mHandlingEvents;
    /** True if currently long pressing. */
    protected boolean mLongPressing;
    /** True if the last hovered was inside the collision area. */
    protected boolean mHoveringInside;
    /** Temporarily used to avoid calculations (since we need to calculate for the "inside" result,
     * but also pass back transformation values). */
    protected float[] mLocalLatest;
    /** Extra temporary floats, used for calculating bounding boxes. */
    protected float[] mTempFloats;

    /**
     * Creates a touch area connected to the given scene.
     * @param scene The scene this component will be part of.
     */
    public TouchArea(Scene scene) {
        super(scene);
        init(scene);
    }

    /**
     * Creates a touch area connected to the given scene with the specified dimensions.
     * @param scene The scene this component will be part of.
     * @param width The width of the area to touch.
     * @param height The height of the area to touch.
     */
    public TouchArea(Scene scene, float width, float height) {
        super(scene);
        setSize(width, height);
        init(scene);
    }

    /** Common initialization. */
    private void init(Scene scene) {
        mLocalLatest = new float[2];
        setTouchEnabled(true);
        // The slop is resolved once here. A later change of context does not update it unless
        // setTouchSlop is called again.
        setTouchSlop(DEFAULT_TOUCH_SLOP);
        setLongPressDelay(DEFAULT_LONG_PRESS_DELAY);
        // Note: Need to keep the calculated transform matrix for the hit tests.
        setKeepUpdatedTransformMatrix(true);
        prepareForDrawing();
    }

    /**
     * Sets whether to enable touch events to this area, enabled by default.
     * @param enabled True to enable touch.
     */
    public final void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    /**
     * Checks whether this area is touch enabled.
     * @return True if touch is enabled.
     */
    public boolean isTouchEnabled() {
        return mTouchEnabled;
    }

    /**
     * Sets the touch padding symmetrically, as in outside the hard-set area size.
     * @param padding The padding to apply in all directions.
     */
    public final void setTouchPadding(float padding) {
        setTouchPadding(padding, padding, padding, padding);
    }

    /**
     * Sets the touch padding individually, as in outside the hard-set area size.
     * @param left The padding to apply on the left edge.
     * @param top The padding to apply on the top edge.
     * @param right The padding to apply on the right edge.
     * @param bottom The padding to apply on the bottom edge.
     */
    public final void setTouchPadding(float left, float top, float right, float bottom) {
        mPadLeft = left;
        mPadTop = top;
        mPadRight = right;
        mPadBottom = bottom;
    }

    /**
     * Sets the slop used when calculating if touch drags are done or canceled. If left at the
     * default for this component, the value will be fetched from the current context
     * {@link ViewConfiguration}, which defaults to 20 if the context is not available.
     * @param slop The touch slop to use, in pixels.
     */
    public final void setTouchSlop(int slop) {
        if (slop == DEFAULT_TOUCH_SLOP) {
            if (hasContext()) {
                slop = ViewConfiguration.get(mScene.getContext()).getScaledTouchSlop();
            } else {
                // Without a context the fallback is 20, stored as 400.
                slop = 20;
            }
        }
        // The slop is stored squared so that move checks can compare squared distances without a
        // square root. For example, a slop of 8 is stored as 64. Other negative values clamp to 0,
        // so any movement at all leaves the slop.
        mTouchSlopSq = slop < 0 ? 0 : slop * slop;
    }

    /**
     * Sets whether long press events are enabled for this area.
     * @param enabled True to enable long press events.
     */
    public final void setLongPressEnabled(boolean enabled) {
        // Repeating the current value does nothing, so the existing runnable and any pending long
        // press are kept.
        if (enabled != mLongPressEnabled) {
            if (!enabled) {
                // Cancel before the runnable reference is dropped, so a posted runnable can still
                // be removed from the backend.
                cancelLongPress();
            }
            mLongPressEnabled = enabled;
            // Enabling creates a fresh runnable, and disabling releases it.
            mLongPressRunnable = enabled ? new LongPressRunnable() : null;
        }
    }

    /**
     * Sets the delay used when calculating when to trigger long press events. If left
     * at the default for this component, the value will be fetched from
     * {@link ViewConfiguration} when testing for a long click.
     * @param delay The long press delay to use, in milliseconds.
     */
    public final void setLongPressDelay(long delay) {
        // -1 is stored as is and resolved at each press.
        mLongPressDelay = delay;
    }

    /**
     * Sets whether touch events outside the collision area will trigger events anyway.
     * @param enabled True to track touches cross-area, false to only track
     * touches if they start within this area.
     */
    public final void setTrackTouchFromOutside(boolean enabled) {
        mTrackTouchFromOutside = enabled;
    }

    /**
     * Sets whether touch events will strive to make enter/exit touch events in response to
     * touches dragged in and out of the area.
     * @param enabled True to notify about dragging in and out of the area.
     */
    public final void setTrackTouchDragging(boolean enabled) {
        mTrackDragging = enabled;
    }

    /**
     * Checks whether this area is currently being touched. If, say, touch events happen
     * outside this component {@link #setTrackTouchFromOutside(boolean)} will determine the
     * resulting value.
     * @return True if the first touch in a touch sequence occurred in this area.
     */
    public boolean isTouched() {
        return mTouchingInside;
    }

    /**
     * Checks whether this area is currently being hovered.
     * @return True if this area is currently hovered.
     */
    public boolean isHovered() {
        return mHoveringInside;
    }

    /**
     * Checks whether that last event is within the touch slop.
     * @return True if the slop is still used to trigger drag or long click events.
     * @see #setTouchSlop(int)
     */
    public boolean isWithinTouchSlop() {
        return mWithinTouchSlop;
    }

    /**
     * Gets the currently used touch slop of this area.
     * @return The slop that determines how much you can move your finger before it is considered
     * an active touch drag event instead of a click.
     * @see #isWithinTouchSlop()
     */
    public int getTouchSlop() {
        // Reverses the squaring, for example sqrt(400) = 20. A clamped negative slop reads back as
        // 0.
        return (int) Math.round(Math.sqrt(mTouchSlopSq));
    }

    /**
     * @return The total distance from the first pointer down point on the x axis.
     */
    public float getTouchDistanceX() {
        return mCurrentX - mPressedX;
    }

    /**
     * @return The total distance from the first pointer down point on the y axis.
     */
    public float getTouchDistanceY() {
        return mCurrentY - mPressedY;
    }

    /**
     * @return The last distance between pointer down coordinates on the x axis.
     */
    public float getTouchDeltaX() {
        return mCurrentX - mPreviousX;
    }

    /**
     * @return The last distance between pointer down coordinates on the y axis.
     */
    public float getTouchDeltaY() {
        return mCurrentY - mPreviousY;
    }

    /**
     * @return The current touched X coordinate of the active touch sequence, as given by the
     * motion event.
     */
    public float getTouchX() {
        return mCurrentX;
    }

    /**
     * @return The current touched Y coordinate of the active touch sequence, as given by the
     * motion event.
     */
    public float getTouchY() {
        return mCurrentY;
    }

    /**
     * Cancels the current touch gesture. This will prevent the touch movements from sending
     * long click, dragging or release events until a new touch gesture is started. If a long click
     * is imminent, it is canceled.
     */
    public void abortTouchGesture() {
        cancelLongPress();
        // No release or cancel is notified, and later moves and the release are ignored until a
        // new ACTION_DOWN.
        mHandlingEvents = false;
        mTouchingInside = false;
    }

    /**
     * Adds the given listener.
     * @param listener The listener to add.
     */
    public void addTouchAreaListener(Listener listener) {
        if (mTouchAreaListeners == null) {
            mTouchAreaListeners = new ArrayList<Listener>(2);
        }
        mTouchAreaListeners.add(listener);
    }

    /**
     * If the listener has been added to this component, and has not yet been removed,
     * it will be removed.
     * @param listener The listener to remove.
     */
    public void removeTouchAreaListener(Listener listener) {
        if (mTouchAreaListeners != null) {
            mTouchAreaListeners.remove(listener);
        }
    }

    /**
     * Removes all of the added listeners.
     */
    public void clearTouchAreaListeners() {
        if (mTouchAreaListeners != null) {
            mTouchAreaListeners.clear();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handling = false;
        if (mTouchEnabled) {
            final int act = event.getActionMasked();
            // Only ACTION_DOWN can start a sequence. Moves and releases are ignored unless a
            // previous down was handled, or after abortTouchGesture.
            if (mHandlingEvents || act == MotionEvent.ACTION_DOWN) {
                final float x = event.getX();
                final float y = event.getY();
                // Previous and current are shifted on every accepted event so the delta getters
                // cover the last two events. On a handled down, the previous values are reset to
                // the press point below, so the first delta is zero.
                mPreviousX = mCurrentX;
                mPreviousY = mCurrentY;
                mCurrentX = x;
                mCurrentY = y;

                switch (act) {
                    case MotionEvent.ACTION_DOWN:
                        // Check if inside component
                        if (mTrackTouchFromOutside) {
                            // As we want to track touches from outside,
                            // always handle the event and perform hit-testing
                            mTouchingInside = transformToLocalCoordinates(
                                    x + 0.5f, y + 0.5f, true, mLocalLatest);
                            // With outside tracking, the whole sequence is handled even when it
                            // starts outside. mTouchingInside only records where it started.
                            mHandlingEvents = true;
                        } else {
                            mTouchingInside = transformToLocalCoordinates(
                                    x + 0.5f, y + 0.5f, false, mLocalLatest);
                            // Without outside tracking, a sequence that starts outside is dropped
                            // entirely, including its later moves and release.
                            mHandlingEvents = mTouchingInside;
                        }
                        if (mHandlingEvents) {
                            mPressedX = x;
                            mPressedY = y;
                            mPreviousX = x;
                            mPreviousY = y;
                            mWithinTouchSlop = true;
                            // Start long press events if enabled
                            if (mLongPressEnabled) {
                                mLongPressing = true;
                                // The default delay of -1 is resolved to the ViewConfiguration
                                // timeout at each press, not when the delay is set.
                                long longPressDelay = mLongPressDelay != DEFAULT_LONG_PRESS_DELAY ?
                                        mLongPressDelay : ViewConfiguration.getLongPressTimeout();
                                // mLongPressRunnable is non-null here because setLongPressEnabled
                                // creates it whenever mLongPressEnabled becomes true.
                                mScene.getBackend().postRunnableDelayed(
                                        mScene, mLongPressRunnable, longPressDelay);
                            }
                            // Only the press notification decides whether ACTION_DOWN is reported
                            // as handled.
                            handling = notifyTouch(TOUCH_PRESS, mTouchingInside, event);
                            if (FlixConfiguration.sDebugEnabled
                                    && (ComponentDebug.sDebugRenderAllBorders
                                    || (mDebug != null && mDebug.mRenderBorders))) {
                                // Log the touched component
                                if (handling) {
                                    Logx.d("ComponentDebug: Touched: " + this);
                                }
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Any pending long press is removed before notifying, so it cannot fire
                        // after the release or cancel.
                        cancelLongPress();
                        // Note: Send release events all-the-time, even outside the area
                        final boolean wasTouchedInside = mTouchingInside;
                        mTouchingInside = false;
                        handling = notifyTouch(act == MotionEvent.ACTION_CANCEL ?
                                CANCEL : TOUCH_RELEASE, wasTouchedInside, event);
                        // Cleared after notifying, so further events are ignored until the next
                        // ACTION_DOWN.
                        mHandlingEvents = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Once a move leaves the slop, the flag stays false for the rest of the
                        // sequence. Only the next ACTION_DOWN sets it back to true.
                        if (mWithinTouchSlop) {
                            final float deltaX = x - mPressedX;
                            final float deltaY = y - mPressedY;
                            // The comparison is strict, so a distance exactly equal to the slop
                            // stays within it. With a slop of 8 (64 squared), a move of (6, 6)
                            // gives 72 > 64 and leaves the slop.
                            if (deltaX * deltaX + deltaY * deltaY > mTouchSlopSq) {
                                cancelLongPress();
                                mWithinTouchSlop = false;
                            }
                        }
                        if (mTrackDragging) {
                            // Projects even when outside, so mLocalLatest follows the finger for
                            // the drag notification below. Without drag tracking, moves do not
                            // update mLocalLatest, and drags carry the coordinates from the last
                            // hit test.
                            final boolean insideEach = transformToLocalCoordinates(
                                    x + 0.5f, y + 0.5f, true, mLocalLatest);
                            if (!mTouchingInside) {
                                if (insideEach) {
                                    mTouchingInside = true;
                                    // We need to notify ourselves that we enter
                                    notifyTouch(TOUCH_ENTER, true, null);
                                }
                            } else {
                                if (!insideEach) {
                                    mTouchingInside = false;
                                    notifyTouch(TOUCH_EXIT, true, null);
                                }
                            }
                        }
                        // A drag is notified on every move, whether inside or outside. Its result
                        // is what the move reports.
                        handling = notifyTouch(mWithinTouchSlop ? TOUCH_DRAG_WITHIN_TOUCH_SLOP :
                                TOUCH_DRAG, mTouchingInside, event);
                        break;
                    default:
                        break;
                }
            }
        }
        return handling;
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        boolean handling = false;
        if (mTouchEnabled) {
            final int act = event.getActionMasked();
            final float x = event.getX();
            final float y = event.getY();
            // Unlike touch, the hover hit test uses the raw point. It always projects, so
            // mLocalLatest is updated for every hover event.
            final boolean insideEach = transformToLocalCoordinates(x, y, true, mLocalLatest);

            // A system ACTION_HOVER_ENTER or ACTION_HOVER_EXIT changes the state whatever the hit
            // test says. Hover moves change it only when the point crosses the area edge.
            if (!mHoveringInside) {
                if (insideEach && act == MotionEvent.ACTION_HOVER_MOVE) {
                    mHoveringInside = true;
                    // We need to notify ourselves that we enter
                    handling = notifyHover(HOVER_ENTER, true, null);
                } else if (act == MotionEvent.ACTION_HOVER_ENTER) {
                    mHoveringInside = true;
                    handling = notifyHover(HOVER_ENTER, true, event);
                }
            } else {
                if (!insideEach && act == MotionEvent.ACTION_HOVER_MOVE) {
                    mHoveringInside = false;
                    // We need to notify ourselves that we exit
                    handling = notifyHover(HOVER_EXIT, true, null);
                } else if (act == MotionEvent.ACTION_HOVER_EXIT) {
                    mHoveringInside = false;
                    handling = notifyHover(HOVER_EXIT, true, event);
                }
            }
            // The drag result on a hover move replaces any enter or exit result computed above.
            if (act == MotionEvent.ACTION_HOVER_MOVE) {
                handling = notifyHover(HOVER_DRAG, mHoveringInside, event);
            }
        }
        return handling;
    }

    /**
     * Notifies the touch to this component and all touch listeners using
     * {@link #onTouch(int, boolean, float, float, MotionEvent)}.
     * @param type The type of touch to pass to event callbacks.
     * @param inside True if the event occurred inside the area, false if outside.
     * @param event The motion event that is being propagated.
     * @return True if this, or any listener, called for consuming the event.
     */
    protected boolean notifyTouch(int type, boolean inside, MotionEvent event) {
        // Notify ourselves
        boolean handling = onTouch(type, inside, mLocalLatest[0], mLocalLatest[1], event);
        // This component is notified first, then every listener. The |= operator does not
        // short-circuit, so all listeners are called even after one returns true.
        final ArrayList<Listener> list = mTouchAreaListeners;
        // The size is read once, so listeners added during this loop are not called in this pass.
        // A null list means no listeners.
        final int size = list != null ? list.size() : 0;
        for (int i = 0; i < size; i++) {
            //noinspection ConstantConditions
            handling |= list.get(i).onTouch(
                    this, type, inside, mLocalLatest[0], mLocalLatest[1], event);
        }
        return handling;
    }

    /**
     * Notifies the hover to this component and all touch listeners using
     * {@link #onHover(int, boolean, float, float, MotionEvent)}.
     * @param type The type of touch to pass to event callbacks.
     * @param inside True if the event occurred inside the area, false if outside.
     * @param event The motion event that is being propagated.
     * @return True if this, or any listener, called for consuming the event.
     */
    protected boolean notifyHover(int type, boolean inside, MotionEvent event) {
        // Notify ourselves
        boolean handling = onHover(type, inside, mLocalLatest[0], mLocalLatest[1], event);
        // Same order and handling rules as notifyTouch.
        final ArrayList<Listener> list = mTouchAreaListeners;
        final int size = list != null ? list.size() : 0;
        for (int i = 0; i < size; i++) {
            //noinspection ConstantConditions
            handling |= list.get(i).onHover(
                    this, type, inside, mLocalLatest[0], mLocalLatest[1], event);
        }
        return handling;
    }

    /**
     * Event callback specifically for a touch event that has occurred in this component area
     * including enter and exit events if tracking touch dragging.
     * @param type The type of touch. One of {@link TouchArea#TOUCH_PRESS},
     * {@link TouchArea#TOUCH_DRAG}, {@link TouchArea#TOUCH_LONG_PRESS} or
     * {@link TouchArea#TOUCH_RELEASE}.
     * @param inside True if the event occurred inside the area, false if outside (only happens
     * when tracking touches from outside or touch dragging).
     * @param x The local area X where the event occurred.
     * @param y The local area Y where the event occurred.
     * @param event The raw motion event that is being propagated.
     * @return True if the event was handled by this component, or false (default) to allow
     * the event to be given to others.
     */
    public boolean onTouch(int type, boolean inside, float x, float y, MotionEvent event) {
        return false;
    }

    /**
     * Event callback specifically for a hover event that has occurred in this component area
     * including enter and exit events.
     * @param type The type of hovering. One of {@link TouchArea#HOVER_ENTER},
     * {@link TouchArea#HOVER_EXIT} or {@link TouchArea#HOVER_DRAG}.
     * @param inside True if the event occurred inside the area, false if outside.
     * @param x The local X coordinate of the hover event.
     * @param y The local Y coordinate of the hover event.
     * @param event The raw motion event that is being propagated.
     * @return True if the event was handled by this component, or false (default) to allow
     * the event to be given to others.
     */
    public boolean onHover(int type, boolean inside, float x, float y, MotionEvent event) {
        return false;
    }

    /**
     * Tests whether the given point is within the touch area, including touch padding.
     * @param x The x coordinate.
     * @param y The y coordinate.
     * @return True if this (x,y) is within the touch rectangle (properly transformed).
     */
    public boolean contains(float x, float y) {
        // Passing null performs only the hit test and leaves mLocalLatest unchanged.
        return transformToLocalCoordinates(x, y, false, null);
    }

    /**
     * Transforms the given point into the local coordinate system of this component,
     * taking into account touch padding.
     * @param x Point X coordinate to project, in parent coordinate system.
     * @param y Point Y coordinate to project, in parent coordinate system.
     * @param projectIfOutside If true, the local coordinates are also calculated for points
     * outside the collision area.
     * @param localCoords The array to hold the returned coordinates in, can
     * be null if only the return value is desired.
     * @return True if the given point is within the touch area.
     */
    public boolean transformToLocalCoordinates(float x, float y,
            boolean projectIfOutside, float[] localCoords) {
        final boolean result;
        // With a transform matrix the padded rectangle is projected through it. Otherwise the area
        // is treated as an axis-aligned box at the drawn position.
        if (mTransformMatrix != null) {
            // Project onto the transformed area
            result = projectPointOnArea(x, y, projectIfOutside, localCoords);
        } else {
            if (mScaled) {
                // Padding is scaled along with the size. For example, with drawnLeft 100, padLeft
                // 10, scaling 2, width 50 and padRight 5, left is 80 and right is 100 + 55 * 2 =
                // 210.
                final float left = mDrawnLeft - mPadLeft * mScalingX;
                final float top = mDrawnTop - mPadTop * mScalingY;
                final float right = mDrawnLeft + (mWidth + mPadRight) * mScalingX;
                final float bottom = mDrawnTop + (mHeight + mPadBottom) * mScalingY;
                // All four edges are inclusive.
                result = x >= left && y >= top && x <= right && y <= bottom;
                // When the point is outside and projection is not requested, localCoords keeps its
                // previous contents.
                if (localCoords != null && (projectIfOutside || result)) {
                    // Adding the scaled padding back gives (x - drawnLeft) / scaling. With the
                    // numbers above, x = 80 maps to -10, inside the padding and left of local 0.
                    localCoords[0] = (x - left - mPadLeft * mScalingX) / mScalingX;
                    localCoords[1] = (y - top - mPadTop * mScalingY) / mScalingY;
                }
            } else {
                final float left = mDrawnLeft - mPadLeft;
                final float top = mDrawnTop - mPadTop;
                final float right = mDrawnLeft + mWidth + mPadRight;
                final float bottom = mDrawnTop + mHeight + mPadBottom;
                result = x >= left && y >= top && x <= right && y <= bottom;
                if (localCoords != null && (projectIfOutside || result)) {
                    // Equivalent to x - drawnLeft, so points in the padding give negative values
                    // or values beyond the size.
                    localCoords[0] = x - left - mPadLeft;
                    localCoords[1] = y - top - mPadTop;
                }
            }
        }
        return result;
    }

    /**
     * Projects the given point onto the transformed collision area and returns
     * the coordinates in area coordinate space (based on actual area size).
     * @param x Point X coordinate to project.
     * @param y Point Y coordinate to project.
     * @param multiplyDimensions If true, the given point outside collision area will be
     * projected as well.
     * @param localCoords The array to hold the returned projected coordinates, or null if no
     * projection will be done.
     * @return True if the given point was inside the collision area.
     */
    protected boolean projectPointOnArea(float x, float y,
            boolean multiplyDimensions, float[] localCoords) {
        boolean contained;
        final float width = mWidth;
        final float height = mHeight;

        // Eight floats hold the x and y of four transformed corners. The array is allocated once
        // and reused.
        if (mTempFloats == null) {
            mTempFloats = new float[8];
        }
        ComponentTransform.transformRectangle(0 - mPadLeft, 0 - mPadTop,
                width + mPadRight, height + mPadBottom, mTransformMatrix, mTempFloats);

        // && binds tighter than ||, so the bounding-box check is skipped only when projection is
        // requested for outside points and an output array exists. Otherwise the bounding box
        // works as a quick reject before the exact projection.
        if (multiplyDimensions && localCoords != null ||
                    ComponentTransform.intersectPointWithBoundingRect(x, y, mTempFloats, 0, 8)) {
            // projectPointOnRectangle writes its result into mTempFloats, overwriting the corners.
            // Any later projection must therefore transform the rectangle again first.
            contained = ComponentTransform.projectPointOnRectangle(x, y,
                    mTempFloats[0], mTempFloats[1], mTempFloats[2], mTempFloats[3],
                    mTempFloats[4], mTempFloats[5], mTempFloats);
            if (localCoords != null && (multiplyDimensions || contained)) {
                // Re-project onto the unpadded area to get the local coordinates
                if (mPadLeft != 0 || mPadTop != 0 || mPadRight != 0 || mPadBottom != 0) {
                    ComponentTransform.transformRectangle(0, 0, width, height,
                            mTransformMatrix, mTempFloats);
                    ComponentTransform.projectPointOnRectangle(x, y,
                            mTempFloats[0], mTempFloats[1], mTempFloats[2], mTempFloats[3],
                            mTempFloats[4], mTempFloats[5], mTempFloats);
                }

                // The first two temp values are multiplied by the area size, so 0 and width/height
                // mark the unpadded edges. Points in the padding or outside give values below 0 or
                // above the size.
                localCoords[0] = mTempFloats[0] * (width - 0);
                localCoords[1] = mTempFloats[1] * (height - 0);
            }
        } else {
            contained = false;
        }
        return contained;
    }

    /** Cancels the pending long press event and removes it from the scene backend. */
    protected void cancelLongPress() {
        // The flag guards the removal, so nothing is removed unless a long press was posted and
        // has not been cancelled yet.
        if (mLongPressing) {
            mLongPressing = false;
            mScene.getBackend().removeRunnable(mScene, mLongPressRunnable);
        }
    }

    @Override
    protected void drawSelf(Canvas canvas, DrawingState parentState) {
        super.drawSelf(canvas, parentState);
        if (FlixConfiguration.sDebugEnabled
                && (ComponentDebug.sDebugRenderAllBorders
                || (mDebug != null && mDebug.mRenderBorders))) {
            // Draws the unpadded area together with the padded touch bounds.
            ComponentDebug.renderFilledBorder(
                    canvas, 0, 0, mWidth, mHeight,
                    -mPadLeft, -mPadTop, mWidth + mPadRight, mHeight + mPadBottom, 0x7F00FFFF);
            if (isTouched()) {
                ComponentDebug.renderFilledRect(canvas, 0, 0, mWidth, mHeight, 0x3FFFFF7F);
            }
        }
    }

    /**
     * Converts an individual event type to a printable text string.
     * @param eventType One of the static event types passed into
     * {@link Listener#onTouch(TouchArea, int, boolean, float, float, MotionEvent)}.
     * @return A textual string representation of the supplied event type.
     */
    static public String eventToString(int eventType) {
        switch (eventType) {
            case TouchArea.TOUCH_RELEASE:
                return "TOUCH_RELEASE";
            case TOUCH_PRESS:
                return "TOUCH_PRESS";
            case TOUCH_DRAG:
                return "TOUCH_DRAG";
            case TouchArea.TOUCH_DRAG_WITHIN_TOUCH_SLOP:
                return "TOUCH_DRAG_WITHIN_TOUCH_SLOP";
            case TouchArea.TOUCH_LONG_PRESS:
                return "TOUCH_LONG_PRESS";
            case TOUCH_EXIT:
                return "TOUCH_EXIT";
            case TOUCH_ENTER:
                return "TOUCH_ENTER";
            case HOVER_ENTER:
                return "HOVER_ENTER";
            case HOVER_EXIT:
                return "HOVER_EXIT";
            case HOVER_DRAG:
                return "HOVER_DRAG";
            default:
                return "UNKNOWN_TOUCH_EVENT";
        }
    }

    /** Listener for touch related events as an alternative to subclassing TouchArea. */
    public interface Listener {
        /**
         * Callback for touch type events.
         * @param area The {@link TouchArea} being touched.
         * @param type The type of touch. One of {@link TouchArea#TOUCH_PRESS},
         * {@link TouchArea#TOUCH_DRAG}, {@link TouchArea#TOUCH_LONG_PRESS},
         * {@link TouchArea#TOUCH_EXIT} or {@link TouchArea#TOUCH_RELEASE}.
         * @param inside True if the area event occurred inside the area, false if outside.
         * @param x The local area X where the event occurred.
         * @param y The local area Y where the event occurred.
         * @param event The {@link MotionEvent} that describes this touch.
         * @return True if the event was handled.
         */
        boolean onTouch(TouchArea area, int type, boolean inside, float x, float y,
                MotionEvent event);
        /**
         * Callback for hover events.
         * @param area The {@link TouchArea} being hovered over.
         * @param type The type of hovering. One of {@link TouchArea#HOVER_ENTER},
         * {@link TouchArea#HOVER_EXIT} or {@link TouchArea#HOVER_DRAG}.
         * @param inside True if the area event occurred inside the area, false if outside.
         * @param x The local area X where the event occurred.
         * @param y The local area Y where the event occurred.
         * @param event The {@link MotionEvent} that describes this hover.
         * @return True if the event was handled.
         */
        boolean onHover(TouchArea area, int type, boolean inside, float x, float y,
                MotionEvent event);

        /** Convenience class for implementing the listener interface with a default behavior. */
        abstract class Adapter implements Listener {
            @Override
            public boolean onTouch(TouchArea area, int type, boolean inside, float x, float y,
                    MotionEvent event) {
                return false;
            }
            @Override
            public boolean onHover(TouchArea area, int type, boolean inside, float x, float y,
                    MotionEvent event) {
                return false;
            }
        }
    }

    /** Runnable implementation that triggers a long press event after a set time. */
    protected class LongPressRunnable implements Runnable {
        @Override
        public void run() {
            // The long press carries a null event, the current inside state and the local
            // coordinates from the last hit test. Only cancelLongPress keeps it from firing after
            // the gesture.
            notifyTouch(TouchArea.TOUCH_LONG_PRESS, mTouchingInside, null);
        }
    }

}
