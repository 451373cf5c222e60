/*
 * Base view for animated charts: a subclass receives its model through setData and draws it in
 * onDraw, using padding-adjusted sizes and the canvas helpers here. startAnimation drives a 0-to-1
 * progress value and calls handleAnimationUpdate on every frame, so a subclass that overrides it
 * can redraw with the new progress. Callers of moveCanvasOriginTo must pair it with restoreCanvas,
 * because only the former saves canvas state.
 */
package com.velnenor.lifelog.ui.graph.chart;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.util.AttributeSet;
import android.view.View;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.model.chart.ChartData;
import com.velnenor.lifelog.model.chart.DataSeries;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class for a chart using a model and has the capability of performing
 * enter animations.
 */
public abstract class Chart extends View {

    /**
     * Shared progress cut-off for late details such as labels: at 0.99 they stay hidden, and from
     * 0.995 on they are drawn.
     */
    protected static final float DRAW_TEXT_PROGRESS_THRESHOLD = 0.995f;
    /**
     * One cached array per series; setCache for a series that is already stored replaces its
     * array.
     */
    private final Map<DataSeries, float[]> mCaches = new HashMap<>();
    /**
     * Starts at 0, so until startAnimation runs, a subclass that scales by it draws nothing
     * visible.
     */
    private float mProgress;

    /**
     * The direction bars (and their value labels) run in.
     */
    public enum Orientation {
        VERTICAL,
        HORIZONTAL
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);

        // TODO: This should probably be a style attribute.
        final Resources res = getResources();
        // Vertical padding uses the medium margin and horizontal padding the large one, applied to
        // both sides.
        final int vertPadding = res.getDimensionPixelOffset(
                R.dimen.default_margin_medium);
        final int horPadding = res.getDimensionPixelOffset(
                R.dimen.default_margin_large);
        setPadding(horPadding, vertPadding, horPadding, vertPadding);
    }

    public Chart(Context context) {
        this(context, null);
    }

    protected void setCache(DataSeries series, float[] cache) {
        mCaches.put(series, cache);
    }

    protected float[] getCache(DataSeries series) {
        return mCaches.get(series);
    }

    /**
     * Height inside the top and bottom padding; subclasses size their drawing from this, not from
     * getHeight.
     */
    protected int getAvailableHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    protected int getAvailableWidth() {
        return getWidth() - getPaddingStart() - getPaddingEnd();
    }

    /**
     * Saves before translating, so the matching restoreCanvas undoes the translation.
     */
    protected static void moveCanvasOriginTo(Canvas canvas, int x, int y) {
        canvas.save();
        canvas.translate(x, y);
    }

    /**
     * Scales about the view's centre, so 0 collapses the drawing to a point and 1 leaves it
     * unchanged. It does not save state itself.
     */
    protected void scaleCanvas(Canvas canvas, float scale) {
        canvas.scale(scale, scale, getWidth() / 2f, getHeight() / 2f);
    }

    protected static void restoreCanvas(Canvas canvas) {
        canvas.restore();
    }

    protected float getAnimationProgress() {
        return mProgress;
    }

    /**
     * Called on every animator frame after mProgress is updated; the default does nothing, so
     * subclasses override it to invalidate.
     */
    protected void handleAnimationUpdate() {

    }

    public abstract void setData(ChartData data);

    /**
     * Each call builds a new animator that runs progress from 0 to 1 over 500 ms, decelerating
     * towards the end.
     */
    public void startAnimation() {
        final ValueAnimator animator = new ValueAnimator();
        animator.setFloatValues(0f, 1f);
        animator.setDuration(500);
        animator.setInterpolator(new LinearOutSlowInInterpolator());

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mProgress = (float) animation.getAnimatedValue();
                handleAnimationUpdate();
            }
        });

        animator.start();
    }
}
