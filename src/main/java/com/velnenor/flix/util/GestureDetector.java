/*
 * Tracks one pointer as a small state machine. A down arms the press, starts a velocity tracker,
 * keeps a copy of the down event and posts a long-press check. A move past the slop switches to
 * dragging, an up reports swipe, release and click, and a cancel resets. Listeners are notified
 * from a copy of the list, so they can add or remove themselves during a callback. clear ends
 * every gesture by removing the pending long press and recycling the tracker and the event copy.
 */
package com.velnenor.flix.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import java.util.ArrayList;

/**
 * Turns touch events into gestures: press, drag, swipe (a release while moving fast enough),
 * click, long press, secondary (mouse) click, release and cancel. Dragging starts once the pointer
 * leaves the touch slop along an enabled axis; a swipe is reported before the release.
 */
public class GestureDetector {

    /**
     * Gesture callbacks. Coordinates are those of the events; drag deltas and swipe velocities
     * (pixels per second) are zero along a disabled axis.
     */
    public interface GestureListener {
        void onPress(float x, float y, MotionEvent sourceEvent);

        void onDrag(float x, float y, float dx, float dy, MotionEvent sourceEvent);

        void onSecondaryClick(float x, float y, MotionEvent sourceEvent);

        void onDraggingStarted(float dx, float dy);

        void onReleased();

        void onCanceled();

        void onSwipe(float x, float y, float vx, float vy, MotionEvent sourceEvent);

        void onClick(float x, float y, MotionEvent sourceEvent);

        /**
         * @return true to consume the long press, so the release makes no click.
         */
        boolean onLongPress(float x, float y, MotionEvent sourceEvent);
    }

    protected final ArrayList<GestureListener> mListeners = new ArrayList<GestureListener>(2);
    /**
     * Bound to the main looper, so the long-press check runs on the main thread whichever thread
     * creates the detector.
     */
    protected final Handler mHandler = new Handler(Looper.getMainLooper());
    protected final int mTouchSlop;
    protected final int mMinFlingVelocity;
    protected final int mMaxFlingVelocity;
    protected final long mLongPressTimeout;

    protected boolean mHorizontalDraggingEnabled = true;
    protected boolean mVerticalDraggingEnabled = true;

    protected VelocityTracker mVelocityTracker;
    protected boolean mPressed;
    protected boolean mDragging;
    /**
     * Set when any listener consumes the long press; the release that follows then makes no click.
     */
    protected boolean mLongPressed;
    protected float mDownX, mDownY, mLastX, mLastY;
    /**
     * A copy owned by the detector and recycled in clear, so the long-press check can still pass
     * it on after the original event is reused.
     */
    protected MotionEvent mDownEvent;

    protected final Runnable mLongPressRunnable = new Runnable() {
        @Override
        public void run() {
            // The state is checked again because the press may have turned into a drag since the
            // check was posted.
            if (mPressed && !mDragging) {
                for (GestureListener listener : snapshot()) {
                    // OR-ed so that one listener returning true is enough, while every listener is
                    // still called.
                    mLongPressed |= listener.onLongPress(mDownX, mDownY, mDownEvent);
                }
            }
        }
    };

    public GestureDetector(Context context) {
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        mLongPressTimeout = ViewConfiguration.getLongPressTimeout();
    }

    public void addGestureListener(GestureListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeGestureListener(GestureListener listener) {
        mListeners.remove(listener);
    }

    public void setHorizontalDraggingEnabled(boolean enabled) {
        mHorizontalDraggingEnabled = enabled;
    }

    public void setVerticalDraggingEnabled(boolean enabled) {
        mVerticalDraggingEnabled = enabled;
    }

    private GestureListener[] snapshot() {
        return mListeners.toArray(new GestureListener[mListeners.size()]);
    }

    /**
     * @return true while a gesture is going on.
     */
    public boolean onTouchEvent(MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A secondary-button down is reported at once and leaves the press state as it
                // was, so with no press under way the moves and up that follow return false.
                if ((event.getButtonState() & MotionEvent.BUTTON_SECONDARY) != 0) {
                    for (GestureListener listener : snapshot()) {
                        listener.onSecondaryClick(x, y, event);
                    }
                    return true;
                }
                // Drops any gesture left over, e.g. when an up or cancel never arrived, before a
                // new one is set up.
                clear();
                mVelocityTracker = VelocityTracker.obtain();
                mVelocityTracker.addMovement(event);
                mPressed = true;
                mDownX = mLastX = x;
                mDownY = mLastY = y;
                mDownEvent = MotionEvent.obtain(event);
                // Posted now and removed by dragging or clear, so it fires only if the pointer
                // stays pressed without dragging for the whole timeout.
                mHandler.postDelayed(mLongPressRunnable, mLongPressTimeout);
                for (GestureListener listener : snapshot()) {
                    listener.onPress(x, y, event);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mPressed) {
                    return false;
                }
                mVelocityTracker.addMovement(event);
                if (!mDragging) {
                    float dx = mHorizontalDraggingEnabled ? x - mDownX : 0;
                    float dy = mVerticalDraggingEnabled ? y - mDownY : 0;
                    // Only movement along an enabled axis counts against the slop.
                    if (dx * dx + dy * dy > mTouchSlop * mTouchSlop) {
                        mDragging = true;
                        mHandler.removeCallbacks(mLongPressRunnable);
                        for (GestureListener listener : snapshot()) {
                            listener.onDraggingStarted(dx, dy);
                        }
                    }
                }
                // Also runs on the event that crossed the slop, so the first drag delta is
                // measured from the down position and covers the whole slop distance.
                if (mDragging) {
                    float dx = mHorizontalDraggingEnabled ? x - mLastX : 0;
                    float dy = mVerticalDraggingEnabled ? y - mLastY : 0;
                    mLastX = x;
                    mLastY = y;
                    for (GestureListener listener : snapshot()) {
                        listener.onDrag(x, y, dx, dy, event);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!mPressed) {
                    return false;
                }
                mVelocityTracker.addMovement(event);
                if (mDragging) {
                    // Pixels per second, capped at the maximum fling velocity.
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                    float vx = mHorizontalDraggingEnabled ? mVelocityTracker.getXVelocity() : 0;
                    float vy = mVerticalDraggingEnabled ? mVelocityTracker.getYVelocity() : 0;
                    // A swipe needs the faster enabled axis above the minimum fling velocity; the
                    // slower axis may be anything.
                    if (Math.max(Math.abs(vx), Math.abs(vy)) > mMinFlingVelocity) {
                        for (GestureListener listener : snapshot()) {
                            listener.onSwipe(x, y, vx, vy, event);
                        }
                    }
                }
                // Worked out before clear resets the flags it reads.
                boolean click = !mDragging && !mLongPressed;
                // Reset before the callbacks, so the detector is idle by the time listeners hear
                // of the release.
                clear();
                for (GestureListener listener : snapshot()) {
                    listener.onReleased();
                }
                if (click) {
                    for (GestureListener listener : snapshot()) {
                        listener.onClick(x, y, event);
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (!mPressed) {
                    return false;
                }
                clear();
                for (GestureListener listener : snapshot()) {
                    listener.onCanceled();
                }
                return true;
            default:
                // Other actions, such as a second pointer, are accepted while a press is under way
                // and declined otherwise.
                return mPressed;
        }
    }

    private void clear() {
        mHandler.removeCallbacks(mLongPressRunnable);
        mPressed = false;
        mDragging = false;
        mLongPressed = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        if (mDownEvent != null) {
            mDownEvent.recycle();
            mDownEvent = null;
        }
    }
}
