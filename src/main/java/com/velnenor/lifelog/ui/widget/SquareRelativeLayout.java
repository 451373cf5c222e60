/*
 * A RelativeLayout that uses its width spec for both dimensions, so its height follows its width.
 * Through onInterceptTouchEvent it also lets one outside OnTouchListener see every touch event
 * before the children do. If the listener returns true, the layout intercepts the gesture;
 * otherwise RelativeLayout's own interception decides.
 */
package com.velnenor.lifelog.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that is as high as it is wide. A listener can watch the touch events before the
 * children get them.
 */
public class SquareRelativeLayout extends RelativeLayout {
    private OnTouchListener mInterceptListener;

    public SquareRelativeLayout(Context context) {
        this(context, null);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The listener sees every touch event first; returning true keeps the event from the children.
     */
    public void setOnInterceptTouchEventListener(OnTouchListener listener) {
        mInterceptListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Once this returns true, the rest of the gesture goes to this layout's onTouchEvent and
        // the children receive ACTION_CANCEL. The listener is not asked again during that gesture.
        if (mInterceptListener != null && mInterceptListener.onTouch(this, event)) {
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Same height-from-width measuring as SquareFrameLayout.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
