/*
 * Shrinks the height measure spec to the drawable's intrinsic height plus vertical padding before
 * the standard image-view measuring runs.
 */
package com.velnenor.lifelog.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

/**
 * Image view that limits its height to the drawable's intrinsic height plus the vertical padding.
 */
public class SquishyImageView extends AppCompatImageView {

    public SquishyImageView(Context context) {
        this(context, null);
    }

    public SquishyImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SquishyImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final Drawable drawable = getDrawable();
        // Without a drawable the incoming spec is passed on unchanged.
        if (drawable != null) {
            final int paddingHeight = getPaddingTop() + getPaddingBottom();
            final int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
            final int desiredHeight = drawable.getIntrinsicHeight() + paddingHeight;

            // Only shrinks: a spec already at or below the desired height passes through. Example:
            // a 48px drawable with 8px top and bottom padding under a 200px spec becomes AT_MOST
            // 64. An EXACTLY spec larger than that also turns into AT_MOST.
            if (heightSize > desiredHeight) {
                heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(desiredHeight, View.MeasureSpec.AT_MOST);
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
