/*
 * Draws a bar chart in which each index stacks one segment per data series, with optional x-axis
 * labels, dashed hint lines and value texts. setData allocates a position cache per series and
 * invalidates it. onDraw then lays out segments and hints into those caches once per invalidation.
 * It draws the axis, bars and hints, and once the animation passes a threshold it also draws the
 * value and per-bar labels. Vertical positions are heights above the data baseline, where each
 * drawing helper moves the canvas origin.
 */
package com.velnenor.lifelog.ui.graph.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.model.chart.ChartData;
import com.velnenor.lifelog.model.chart.DataSeries;
import com.velnenor.lifelog.model.chart.Hint;
import com.velnenor.lifelog.utils.AnimUtils;

/**
 * <p>
 * This is a simple bar chart.
 * <p>
 * It supports multiple {@link DataSeries} which are stacked per bar. Labels set with
 * {@link #setPerBarLabels(String[])} are drawn at the last data series set by the client using
 * {@link #setData(ChartData)}.
 * <p>
 * {@link Hint}s can be added to the bar chart. Each hint is drawn as a dashed line across the
 * chart with its label above the line.
 */
public class BarChart extends BarChartBase {

    // Space between a hint line and its label
    private static final int HINT_TEXT_PADDING = 10;

    private final Path mPath = new Path();

    private final Paint mAxisPaint = new Paint();

    private final Paint mValuePaint = new Paint();

    private final Paint mHintLinePaint = new Paint();

    private final Paint mBarPaint = new Paint();

    /**
     * Dark text color for labels drawn outside a bar; mValueColorLight is used for labels that fit
     * inside one.
     */
    private final int mValueColorDark;

    private final int mValueColorLight;

    private final int mTextHeight;

    private String[] mPerBarLabels;

    private ChartData mData;

    private Chart.Orientation mValueOrientation = Chart.Orientation.VERTICAL;

    public BarChart(final Context context) {
        this(context, null);
    }

    public BarChart(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        final int textSize = getResources().getDimensionPixelSize(R.dimen.graph_view_text_size);

        mValueColorDark = ContextCompat.getColor(context, R.color.black_alpha_87);
        mValueColorLight = Color.WHITE;

        mBarPaint.setAntiAlias(true);

        // The axis paint copies the bar paint's anti-aliasing, and the value paint in turn copies
        // the axis paint, differing only in right alignment.
        mAxisPaint.set(mBarPaint);
        mAxisPaint.setTextSize(textSize);
        mAxisPaint.setColor(mValueColorDark);
        mAxisPaint.setTextAlign(Paint.Align.CENTER);

        mValuePaint.set(mAxisPaint);
        mValuePaint.setTextAlign(Paint.Align.RIGHT);

        mHintLinePaint.setAntiAlias(true);
        mHintLinePaint.setStyle(Paint.Style.STROKE);
        mHintLinePaint.setPathEffect(new DashPathEffect(new float[]{10.0f, 10.0f}, 0.0f));
        mHintLinePaint.setColor(mValueColorDark);
        mHintLinePaint.setTextSize(textSize);
        mHintLinePaint.setTextAlign(Paint.Align.CENTER);

        mTextHeight = getTextHeight(mAxisPaint);
    }

    @Override
    public void setData(final ChartData data) {
        mData = data;

        for (DataSeries series : mData.getDataSeries()) {
            // Each series gets a fresh array of FLOATS_PER_POINT floats per value, and
            // invalidating the cache makes the next onDraw fill them.
            setCache(series, new float[series.size() * FLOATS_PER_POINT]);
        }

        invalidateCache();
    }

    /**
     * Adds a label per bar. The labels are drawn at the last data series.
     *
     * @param labels the labels per bar to be drawn
     */
    public void setPerBarLabels(String[] labels) {
        // The array is copied, so later changes by the caller do not alter the labels; it needs at
        // least one label per bar, since drawPerBarValues indexes it by bar.
        mPerBarLabels = labels.clone();
    }

    @Override
    protected int getBarCount() {
        return mData != null ? mData.getValuesPerDataSeries() : 0;
    }

    public void setValueOrientation(Chart.Orientation valueOrientation) {
        mValueOrientation = valueOrientation;
    }

    @Override
    protected void onDraw(final Canvas canvas) {

        if (mData == null || mData.isEmpty()) {
            return; // Nothing to draw right now.
        }

        final int width = getAvailableWidth();
        // dataHeight, from the chart height, is the baseline the bars grow up from; xAxisHeight
        // uses the full available height and is passed to drawXAxis.
        final int dataHeight = getChartHeight() + getPaddingTop();
        final int xAxisHeight = getAvailableHeight() + getPaddingTop();

        final int spacing = getSpacing();
        final float barWidth = getBarWidth(width, spacing);

        final float progress = getAnimationProgress();

        // Positions are recomputed only when the cache was invalidated; otherwise the cached bars
        // are drawn again as they were.
        if (!isCacheValid()) {
            layoutBarsAndHints(spacing, barWidth, progress);
            setCacheValid();
        }

        if (mData.hasAxis()) {
            // Axis labels take their x positions from the first series, as every series shares the
            // same bar x for an index.
            float[] cache = getCache(mData.getDataSeries(0));
            drawXAxis(canvas, cache, mData.getXAxisLabels(), xAxisHeight, mTextHeight, mAxisPaint);
        }

        // The stroke width is set to the bar width, so each bar is drawn at that thickness.
        mBarPaint.setStrokeWidth(barWidth);

        for (DataSeries series : mData.getDataSeries()) {
            mBarPaint.setColor(series.getColor());
            drawBars(canvas, dataHeight, getCache(series), mBarPaint);
        }

        if (mData.hasHints()) {
            for (Hint hint : mData.getHints()) {
                drawHintLine(canvas, dataHeight, progress, hint, mHintLinePaint);
            }
        }

        // Text is drawn only once the animation progress reaches DRAW_TEXT_PROGRESS_THRESHOLD, so
        // labels do not show over bars that are still growing.
        if (progress >= DRAW_TEXT_PROGRESS_THRESHOLD) {
            for (DataSeries series : mData.getDataSeries()) {
                if (series.hasValueStrings()) {
                    drawDataSeriesValues(canvas, series, dataHeight, mValuePaint);
                }
            }
            if (mPerBarLabels != null) {
                // Per-bar labels use the last series' positions, the top segment of each stack.
                drawPerBarValues(canvas, mData.getDataSeries(mData.getDataSeriesCount() - 1),
                        mPerBarLabels, dataHeight, mValuePaint);
            }
        }
    }

    private void layoutBarsAndHints(final int spacing, final float barWidth, final float progress) {
        int textSpace = 0;
        if (mData.hasHints()) {
            // With hints, one text line plus padding above and below it (text height + 20 px) is
            // taken off the bar height, leaving room for hint labels.
            textSpace = mTextHeight + HINT_TEXT_PADDING * 2;
        }

        final int dataMaxHeight = getChartHeight() - textSpace;
        final int x = getPaddingStart();

        float max = mData.getMaxValue();
        int size = mData.getValuesPerDataSeries();

        for(int index = 0; index < size; index++) {
            float value;
            float barX = getBarXPosition(x, index, barWidth, spacing);
            float barHeight;
            float barBottom = 0f;

            for (DataSeries series : mData.getDataSeries()) {
                value = series.getValue(index);

                barHeight = getBarHeight(dataMaxHeight, value, max, progress);
                // One pixel is added so even a zero value leaves a segment; e.g. heights of 30 and
                // 20 px become 31 and 21, spanning 0 to 31 and 31 to 52.
                barHeight += 1.0f;

                addBar(getCache(series), index, barX, barHeight, barBottom);

                // The next series' segment starts where this one ends, stacking upward.
                barBottom += barHeight;
            }

            Hint hint = mData.getHint(index);
            if (hint != null) {
                // A hint for this index sits at the bar's x and at the top of its whole stack.
                hint.setX(barX);
                hint.setY(barBottom);
            }
        }
    }

    private void drawHintLine(final Canvas canvas, final int dataHeight, final float progress,
            final Hint hint, final Paint paint) {
        moveCanvasOriginTo(canvas, 0, dataHeight);
        // Alpha fades in with the animation, e.g. progress 0.5 gives 127.
        paint.setAlpha((int) AnimUtils.lerp(0, 255, progress));

        final int xAxisMinX = getPaddingStart();
        final int xAxisMaxX = getAvailableWidth();

        // Negated because canvas y grows downward while hint y is a height above the baseline.
        final float xAxisY = -hint.getY();

        mPath.rewind();
        mPath.moveTo(xAxisMinX, xAxisY);
        mPath.lineTo(xAxisMaxX, xAxisY);
        canvas.drawPath(mPath, paint);

        paint.setAlpha((int) AnimUtils.lerp(0, 255, progress));
        final int hintTextPadding = HINT_TEXT_PADDING;
        canvas.drawText(hint.getLabel(), hint.getX(), xAxisY - hintTextPadding, paint);

        restoreCanvas(canvas);
    }

    private void drawDataSeriesValues(Canvas canvas, DataSeries set, int dataHeight, Paint paint) {
        moveCanvasOriginTo(canvas, 0, dataHeight);

        if(Chart.Orientation.VERTICAL.equals(mValueOrientation)) {
            // Rotating by -90 degrees turns the canvas x axis upward, so text drawn along it runs
            // bottom to top beside the bar.
            canvas.rotate(-90f);
        }

        final int size = getBarCount();

        float[] cache = getCache(set);

        for (int index = 0; index < size; index++) {
            if (set.getValue(index) > 0f) {
                final String value = set.getValueString(index);
                drawTextWithOrientation(canvas, cache, index, value, paint);
            }
        }
        restoreCanvas(canvas);
    }

    private void drawPerBarValues(Canvas canvas, DataSeries set, String[] labels, int dataHeight,
            Paint paint) {
        moveCanvasOriginTo(canvas, 0, dataHeight);

        if(Chart.Orientation.VERTICAL.equals(mValueOrientation)) {
            canvas.rotate(-90f);
        }

        final int size = getBarCount();

        float[] cache = getCache(set);

        for (int index = 0; index < size; index++) {
            // No value check here: every bar gets its label, so labels must hold getBarCount()
            // entries.
            drawTextWithOrientation(canvas, cache, index, labels[index], paint);
        }
        restoreCanvas(canvas);
    }

    private void drawTextWithOrientation(Canvas canvas, float[] cache, int index, String value,
            Paint paint) {
        // Slot 0 of a bar's cache entry gives its x and slot 3 the y used for its label.
        final float x = getBarPositionValue(cache, index, 0);
        final float y = getBarPositionValue(cache, index, 3);

        if(Chart.Orientation.VERTICAL.equals(mValueOrientation)) {
            drawVerticalText(canvas, x, y, value, paint);
        } else {
            drawHorizontalText(canvas, x, y, value, paint);
        }
    }

    private void drawVerticalText(Canvas canvas, float x, float y, String value, Paint paint) {
        // In the rotated canvas x and y swap roles: the bar's height, Math.abs(y), becomes the
        // draw x, and the bar x moved by half the text height becomes the draw y, centering the
        // text on the bar.
        final float xAdjusted = x + mTextHeight / 2.0f;
        final float yv = Math.abs(y);
        final float w = paint.measureText(value);

        boolean fitsInside = fitsInsideBar(Chart.Orientation.VERTICAL, w, y);
        final float xOffset = getLabelToBarPadding(Chart.Orientation.VERTICAL, w, fitsInside);

        final Paint.Align align = paint.getTextAlign();
        int color = paint.getColor();

        paint.setTextAlign(Paint.Align.RIGHT);
        // Light text inside the colored bar, dark text when the label is placed outside.
        paint.setColor(fitsInside ? mValueColorLight : mValueColorDark);

        canvas.drawText(value, yv + xOffset, xAdjusted, paint);

        // Alignment and color are restored because the same paint serves the following labels.
        paint.setTextAlign(align);
        paint.setColor(color);
    }

    private void drawHorizontalText(Canvas canvas, float x, float y, String value, Paint paint) {
        // For horizontal labels the fit test uses the text height, since the text runs across the
        // bar rather than along it.
        boolean fitsInside = fitsInsideBar(Chart.Orientation.HORIZONTAL, mTextHeight, y);
        final float yOffset = getLabelToBarPadding(Chart.Orientation.HORIZONTAL, mTextHeight,
                fitsInside);

        final Paint.Align align = paint.getTextAlign();
        int color = paint.getColor();

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(fitsInside ? mValueColorLight : mValueColorDark);

        canvas.drawText(value, x, y + yOffset, paint);

        paint.setTextAlign(align);
        paint.setColor(color);
    }
}
