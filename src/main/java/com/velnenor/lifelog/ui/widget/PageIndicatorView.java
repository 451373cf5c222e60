package com.velnenor.lifelog.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.velnenor.lifelog.R;

/**
 * View to draw indication of selected page in a view pager.
 */
public class PageIndicatorView extends View {
    private final Paint mPaintSelected = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Bound to the looper of the thread constructing the view. refresh() posts its redraws here.
     */
    private final Handler mHandler = new Handler();
    private float mRadius;
    private float mMargin;
    private int mCount;
    private int mIndex = 0;
    private int mWidthSize;
    private int mHeightSize;
    private int mDuration;
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    };

    public PageIndicatorView(final Context context) {
        super(context);
        init(context);
    }

    public PageIndicatorView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PageIndicatorView(
            final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidthSize = MeasureSpec.getSize(widthMeasureSpec);
        // The cast applies before doubling: a radius of 4.5 gives 4 * 2 = 8, not 9.
        mHeightSize = (int) mRadius * 2 + getPaddingBottom() + getPaddingTop();
        // The width is the spec size whatever the spec mode.
        setMeasuredDimension(mWidthSize, mHeightSize);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // Example: width 200, 3 dots, radius 5, margin 10 gives (200 - 30 - 20) / 2 = 75 for the
        // first dot's x.
        float dX = (mWidthSize - mCount * mRadius * 2 - (mCount - 1) * mMargin) / 2;
        final float dY = mHeightSize / 2.0f;
        for (int i = 0; i < mCount; i++) {
            if (i == mIndex) {
                // The current index is a full size circle.
                canvas.drawCircle(dX, dY, mRadius, mPaintSelected);
            } else {
                // Other indexes are smaller circles.
                canvas.drawCircle(dX, dY, mRadius / 2, mPaint);
            }

            // The step is always one full diameter plus the margin, so small and large dots keep
            // the same pitch.
            dX += mRadius * 2 + mMargin;
        }
    }

    /**
     * Update the number of pages and which page is currently selected.
     *
     * @param count   The number of page indicators
     * @param current The page that will be highlighted
     */
    public void setCountAndHighlightIndex(final int count, final int current) {
        // The count changes even when the index is rejected. Nothing is redrawn here; call
        // refresh().
        mCount = count;
        // Only accept an index within the page count
        if (current >= 0 && current < mCount) {
            // An out-of-range index keeps the previous selection.
            mIndex = current;
        }
    }

    /**
     * Refresh the display of this view.
     */
    public void refresh() {
        // Removing the pending call first merges repeated refreshes into a single redraw.
        mHandler.removeCallbacks(mRunnable);
        // Delayed by half the transition duration from resources.
        mHandler.postDelayed(mRunnable, mDuration / 2);
    }

    private void init(final Context context) {
        mRadius = context.getResources().getDimension(R.dimen.page_indicator_radius);
        mMargin = context.getResources().getDimension(R.dimen.page_indicator_margin);
        mDuration = context.getResources().getInteger(R.integer.login_fragment_transition_duration);

        mPaintSelected.setStyle(Paint.Style.FILL);
        mPaintSelected.setColor(0xFFFFFFFF);

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(0xFFFFFFFF);

        refresh();
    }
}
