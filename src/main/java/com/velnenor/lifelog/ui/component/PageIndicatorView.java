/*
 * Draws a horizontal row of filled white dots, one per page, with the dot at the highlighted index
 * at full radius and the rest at half. Callers set the count and index with
 * setCountAndHighlightIndex and then call refresh, which posts one redraw after half of a
 * transition duration read from resources. onMeasure takes the offered width and one dot diameter
 * plus vertical padding as height, and onDraw spaces the dots from those sizes.
 */
package com.velnenor.lifelog.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.velnenor.lifelog.R;

/**
 * A page indicator view consists of few round objects positioned
 * one by one and reflecting amount of objects being
 * in viewpager. The highlighted object is drawn with the full radius,
 * the others with half of it.
 */
public class PageIndicatorView extends View {

    private int mDuration;
    private int mCount;
    private float mRadius;
    private float mMargin;
    private int mWidthSize, mHeightSize;
    private Paint mPaintSelected;
    private Paint mPaint;
    private Handler mHandler;
    private int mIndex = 0;
    /**
     * Posted by refresh; it only asks for a redraw, so onDraw uses whatever count and index are
     * current when it runs.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    };


    public PageIndicatorView(Context context) {
        super(context);
        init(context);
    }

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PageIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidthSize = MeasureSpec.getSize(widthMeasureSpec);
        // The radius is cast to int before doubling, so a 4.5 px radius gives 8 px plus the
        // vertical padding.
        mHeightSize = (int) mRadius * 2 + getPaddingBottom() + getPaddingTop();

        setMeasuredDimension(mWidthSize, mHeightSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Starts at half the width left over after all diameters and gaps; e.g. width 100 with
        // three dots of radius 5 and margin 10 gives (100 - 30 - 20) / 2 = 25, and the centers
        // fall at 25, 45 and 65.
        float dX = (mWidthSize - mCount * 2 * mRadius - (mCount - 1) * (mMargin)) / 2;
        float dY = mHeightSize / 2f;
        for (int i = 0; i < mCount; ++i) {
            if (i == mIndex) {
                canvas.drawCircle(dX, dY, mRadius, mPaintSelected);
            } else {
                canvas.drawCircle(dX, dY, mRadius / 2, mPaint);
            }
            dX += mRadius * 2 + mMargin;
        }
    }

    public void setCountAndHighlightIndex(int count, int highlightedIndex) {
        mCount = count;
        // An out-of-range index keeps the previous highlight while the count still changes;
        // nothing is redrawn until refresh runs.
        if (highlightedIndex >= 0 && highlightedIndex < mCount) {
            mIndex = highlightedIndex;
        }
    }

    public void refresh() {
        // Dropping any pending runnable first makes rapid calls collapse into a single redraw,
        // timed from the last call.
        mHandler.removeCallbacks(mRunnable);
        mHandler.postDelayed(mRunnable, mDuration / 2);
    }

    private void init(Context context) {
        mRadius = context.getResources().getDimension(R.dimen.page_indicator_radius);
        mMargin = context.getResources().getDimension(R.dimen.page_indicator_margin);
        mDuration = context.getResources().getInteger(R.integer.login_fragment_transition_duration);

        mPaintSelected = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintSelected.setStyle(Paint.Style.FILL);
        mPaintSelected.setColor(Color.WHITE);

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.WHITE);

        mHandler = new Handler();
        refresh();
    }
}
