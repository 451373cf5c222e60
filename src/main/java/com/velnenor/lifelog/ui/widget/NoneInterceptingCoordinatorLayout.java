/*
 * Coordinator layout that never intercepts touch events, so touches always reach the child views
 * instead of being taken by the layout.
 */
package com.velnenor.lifelog.ui.widget;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NoneInterceptingCoordinatorLayout extends CoordinatorLayout {
    public NoneInterceptingCoordinatorLayout(
            final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public NoneInterceptingCoordinatorLayout(
            final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public NoneInterceptingCoordinatorLayout(final Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        // Returning false without calling super means behaviors attached to the children are never
        // asked to intercept.
        return false;
    }
}
