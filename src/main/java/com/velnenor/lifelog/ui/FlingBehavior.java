package com.velnenor.lifelog.ui;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.velnenor.lifelog.R;

/**
 * Custom @link{AppBarLayout.Behavior} to fix velocities that are too high.
 */
public class FlingBehavior extends AppBarLayout.Behavior {

    /**
     * Even when actually flinging, the scrollView might have come to a
     * complete stop before the fling is done, so we should take a look at
     * which child is the first one and make sure we catch up if 3rd or
     * higher child is at the top.
     */
    private static final int TOP_CHILD_FLING_THRESHOLD = 3;
    /**
     * Fling velocity is clamped to ±5000 in both directions. For example, -8000 becomes -5000 and
     * 7200 becomes 5000.
     */
    public static final int VELOCITY_CAP = 5000;

    private boolean isPositive;
    private boolean mScrollFromZero;
    private final int mMinimumScrollThreshold;

    public FlingBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMinimumScrollThreshold = context.getResources().getDimensionPixelOffset(
                R.dimen.dashboard_minimum_scroll_threshold);
    }

    @Override
    public boolean onNestedFling(CoordinatorLayout coordinatorLayout, AppBarLayout child,
            View target, float velocityX, float velocityY, boolean consumed) {
        // Invert velocityY if we have changed scrolling direction
        if (velocityY > 0 && !isPositive || velocityY < 0 && isPositive) {
            velocityY = velocityY * -1;
        }
        if (velocityY < 0) {
            velocityY = Math.max(-VELOCITY_CAP, velocityY);
        } else {
            velocityY = Math.min(VELOCITY_CAP, velocityY);
        }
        // This applies only to downward flings on a RecyclerView. The fling counts as consumed
        // when the first visible item's adapter position is 4 or more.
        if (target instanceof RecyclerView && velocityY < 0) {
            final RecyclerView recyclerView = (RecyclerView) target;
            // We are moving downwards
            View firstView = recyclerView.getChildAt(0);
            final int firstPos = recyclerView.getChildAdapterPosition(firstView);
            consumed = firstPos > TOP_CHILD_FLING_THRESHOLD; //see javadoc
        }
        return super.onNestedFling(coordinatorLayout, child, target, velocityX, velocityY, consumed);
    }

    /**
     * Records the scroll direction and whether the scroll started from offset zero.
     */
    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout abl, View target,
            int dx, int dy, int[] consumed) {
        isPositive = dy > 0;
        // Once set, mScrollFromZero stays true for the rest of the gesture, until
        // onStopNestedScroll clears it.
        if(getTopAndBottomOffset() == 0){
            mScrollFromZero = true;
        }
        super.onNestedPreScroll(coordinatorLayout, abl, target, dx, dy, consumed);
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target) {
        // Expand again if the scroll started at offset zero and moved less
        // than the minimum threshold
        final boolean shouldExpand = mScrollFromZero
                && Math.abs(getTopAndBottomOffset()) < mMinimumScrollThreshold;
        // Animates the bar back open when a scroll that started fully expanded moved less than the
        // threshold.
        if (shouldExpand) {
            child.setExpanded(true, true);
        }
        mScrollFromZero = false;
        super.onStopNestedScroll(coordinatorLayout, child, target);
    }
}
