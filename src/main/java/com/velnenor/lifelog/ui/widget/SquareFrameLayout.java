/*
 * Makes a FrameLayout square by passing its width spec as the height spec as well, so the height
 * follows the width and the height it is given is ignored.
 */
package com.velnenor.lifelog.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout that is as high as it is wide.
 */
public class SquareFrameLayout extends FrameLayout {
    public SquareFrameLayout(Context context) {
        this(context, null);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For example, an EXACTLY 300 px width spec also produces a 300 px height spec.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
