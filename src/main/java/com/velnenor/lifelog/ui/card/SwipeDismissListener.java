/*
 * Drags a view sideways under the finger and decides on release whether it leaves or springs back.
 * A VelocityTracker is obtained on ACTION_DOWN, fed every event, and recycled by reset() on UP or
 * CANCEL. While it is null, no gesture is under way and MOVE and UP are ignored. The swipe flag is
 * raised once during MOVE and decides what UP does and returns.
 */
package com.velnenor.lifelog.ui.card;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Touch listener that lets the user swipe a view sideways to dismiss it. The view follows the
 * finger and fades; released past half its width, or flung sideways, it slides out and
 * {@link #onDismiss(View)} is called. Otherwise it slides back.
 */
public class SwipeDismissListener implements View.OnTouchListener {

    /**
     * Horizontal travel, in pixels, that must be passed before the drag counts as a swipe.
     */
    private final int mSlop;
    /**
     * In pixels per second, the unit the tracker reports after computeCurrentVelocity(1000).
     */
    private final int mMinFlingVelocity;
    /**
     * Length of the slide-out and slide-back animations, taken from the platform's short animation
     * time.
     */
    private final long mAnimationTime;

    private float mDownX;
    private float mDownY;
    private boolean mSwiping;
    private VelocityTracker mVelocityTracker;

    public SwipeDismissListener(Context context) {
        ViewConfiguration vc = ViewConfiguration.get(context);
        mSlop = vc.getScaledTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        mAnimationTime = context.getResources().getInteger(
                android.R.integer.config_shortAnimTime);
    }

    /**
     * Called once the view has slid out. The view is left translated and transparent.
     */
    public void onDismiss(View view) {
    }

    @Override
    public boolean onTouch(final View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getRawX();
                mDownY = event.getRawY();
                mSwiping = false;
                mVelocityTracker = VelocityTracker.obtain();
                mVelocityTracker.addMovement(event);
                // Returning false lets a tap still reach the view's click listener.
                return false;
            case MotionEvent.ACTION_MOVE: {
                if (mVelocityTracker == null) {
                    return false;
                }
                mVelocityTracker.addMovement(event);
                float deltaX = event.getRawX() - mDownX;
                float deltaY = event.getRawY() - mDownY;
                // The swipe starts only once horizontal travel passes the slop and beats vertical
                // travel. With a slop of 24, dx 30 and dy 10 starts it, while dx 30 and dy 40 does
                // not. Once started, it is never re-checked.
                if (!mSwiping && Math.abs(deltaX) > mSlop && Math.abs(deltaY) < Math.abs(deltaX)) {
                    mSwiping = true;
                    // Keeps a scrolling parent from taking the rest of the gesture away from the
                    // swipe.
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (mSwiping) {
                    view.setTranslationX(deltaX);
                    // At least 1, so that a view not yet laid out does not divide by zero.
                    int width = Math.max(1, view.getWidth());
                    // Alpha falls linearly with the drag. With a width of 400, dx 100 gives 0.75,
                    // and dx 400 or more gives 0.
                    view.setAlpha(Math.max(0f, Math.min(1f, 1f - Math.abs(deltaX) / width)));
                    return true;
                }
                return false;
            }
            case MotionEvent.ACTION_UP: {
                if (mVelocityTracker == null) {
                    return false;
                }
                mVelocityTracker.addMovement(event);
                mVelocityTracker.computeCurrentVelocity(1000);
                float deltaX = event.getRawX() - mDownX;
                float velocityX = mVelocityTracker.getXVelocity();
                boolean dismiss = false;
                boolean right = deltaX > 0;
                if (mSwiping) {
                    // Releasing past half the width dismisses. With a width of 400, dx 250
                    // dismisses and dx 150 goes on to the velocity test.
                    if (Math.abs(deltaX) > view.getWidth() / 2f) {
                        dismiss = true;
                    } else if (Math.abs(velocityX) >= mMinFlingVelocity
                            && (velocityX > 0) == right) {
                        dismiss = true;
                    }
                }
                // Read before reset() clears it.
                boolean swiped = mSwiping;
                reset();
                if (dismiss) {
                    // Slides a full width out toward the side the finger went, then calls
                    // onDismiss once the animation ends.
                    view.animate().translationX(right ? view.getWidth() : -view.getWidth())
                            .alpha(0f).setDuration(mAnimationTime)
                            .withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    onDismiss(view);
                                }
                            });
                } else if (swiped) {
                    view.animate().translationX(0f).alpha(1f).setDuration(mAnimationTime);
                }
                // Returns false after a tap that never became a swipe, so the view's own touch
                // handling still sees the up and can click.
                return swiped;
            }
            // A cancelled swipe always animates back to rest. It never dismisses.
            case MotionEvent.ACTION_CANCEL:
                if (mSwiping) {
                    view.animate().translationX(0f).alpha(1f).setDuration(mAnimationTime);
                }
                reset();
                return false;
            default:
                return false;
        }
    }

    private void reset() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        mSwiping = false;
    }
}
