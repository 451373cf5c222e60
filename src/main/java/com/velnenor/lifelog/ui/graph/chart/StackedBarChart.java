/*
 * Draws stacked bar charts by laying each data series' segment on top of the segments of the
 * series before it. setData gives every series a position array of four floats per bar and marks
 * the cache invalid. onDraw then recomputes all positions only while the cache is invalid, which
 * is on every animation frame. It paints each series in its own colour and adds value labels once
 * the animation passes a threshold. When the data has an axis, the x labels are placed at the bar
 * centres of the first series.
 */
package com.velnenor.lifelog.ui.graph.chart;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.model.chart.ChartData;
import com.velnenor.lifelog.model.chart.DataSeries;

/**
 * Class used for rendering stacked bar charts
 */
public class StackedBarChart extends BarChartBase {
    /**
     * Hides the base class value of 10, so value labels inside stacked segments get 15 pixels of
     * padding.
     */
    private static final int VALUE_PADDING_VERTICAL = 15;

    private final Paint mBarPaint = new Paint();
    private final Paint mAxisPaint = new Paint();
    private ChartData mData;

    /**
     * Creates a stacked bar chart view initialized with attributes used when
     * the view was inflated.
     *
     * @param context
     *            the current context for the view.
     * @param attrs
     *            the attributes of the XML node.
     */
    public StackedBarChart(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        final Resources resources = getResources();
        final int axisTextSize = resources.getDimensionPixelSize(R.dimen.graph_view_text_size);
        final int axisTextColor = ContextCompat.getColor(context,
                R.color.black_alpha_54);

        mAxisPaint.setAntiAlias(true);
        mAxisPaint.setColor(axisTextColor);
        mAxisPaint.setTextSize(axisTextSize);
        mAxisPaint.setTextAlign(Paint.Align.CENTER);

        mBarPaint.setAntiAlias(true);
    }

    /**
     * Creates a stacked bar chart view with default attributes.
     *
     * @param context
     *            the current context for the view.
     * @see #StackedBarChart(Context, AttributeSet)
     */
    public StackedBarChart(final Context context) {
        this(context, null);
    }

    @Override
    protected int getBarCount() {
        // Zero when no data is set, because the base bar-width calculation divides by this count.
        return mData != null ? mData.getValuesPerDataSeries() : 0;
    }

    @Override
    public void setData(final ChartData data) {
        mData = data;
        // Each series gets a fresh array sized for all its values, so arrays from earlier data are
        // replaced rather than reused.
        for (DataSeries ds : mData.getDataSeries()) {
            setCache(ds, new float[ds.size() * FLOATS_PER_POINT]);
        }
        invalidateCache();
    }

    @Override
    protected void onDraw(final Canvas canvas) {

        if (mData == null || mData.isEmpty()) {
            return;
        }

        final int availableWidth = getAvailableWidth();
        final int chartHeight = getChartHeight();
        // The y of the zero line; bar coordinates are negative offsets upward from here.
        final int offsetToChartBottom = chartHeight + getPaddingTop();
        final int offsetToXAxisBottom = getAvailableHeight() + getPaddingTop();
        final int barSpacing = getSpacing();
        final float barWidth = getBarWidth(availableWidth, barSpacing);
        final float maxValue = mData.getMaxValue();
        // Bars are drawn as vertical lines, so the stroke width is the bar width.
        mBarPaint.setStrokeWidth(barWidth);

        final float animationProgress = getAnimationProgress();

        if (!isCacheValid()) {
            final int paddingStart = getPaddingStart();
            final int barCount = mData.getValuesPerDataSeries();
            for (int i = 0; i < barCount; i++) {
                final float barHorizontalPos = getBarXPosition(paddingStart, i, barWidth, barSpacing);
                float barStart = 0;
                for (DataSeries ds : mData.getDataSeries()) {
                    final float value = ds.getValue(i);
                    // One pixel is always added, so a zero value still shows a thin segment. For
                    // example, chartHeight 200, progress 1, value 30 and max 60 give 1 + 100 =
                    // 101.
                    final float barHeight = 1 + Math.round(
                            chartHeight * animationProgress * value / maxValue
                            );
                    addBar(getCache(ds), i, barHorizontalPos, barHeight, barStart);
                    // The next series starts where this segment ended, which is what stacks the
                    // segments for the same bar index.
                    barStart += barHeight;
                }
            }
            setCacheValid();
        }

        // Series are painted in list order, each in its own colour, so later series sit above
        // earlier ones.
        for (DataSeries ds : mData.getDataSeries()) {
            mBarPaint.setColor(ds.getColor());
            drawBars(canvas, offsetToChartBottom, getCache(ds), mBarPaint);

            if (animationProgress >= DRAW_TEXT_PROGRESS_THRESHOLD) {
                drawBarValues(canvas, ds, offsetToChartBottom, mAxisPaint);
            }
        }

        if (mData.hasAxis()) {
            // Only draw the x axis labels if the data has an axis
            drawXAxis(canvas, getCache(mData.getDataSeries(0)), mData.getXAxisLabels(), offsetToXAxisBottom,
                        getTextHeight(mAxisPaint), mAxisPaint);
        }
    }

    /**
     * Writes each segment's value just below the segment's top edge, and only when the value is
     * positive and the segment is taller than the text height plus padding.
     */
    private void drawBarValues(final Canvas canvas, final DataSeries ds, final int offsetToChartBottom, final Paint paint) {

        moveCanvasOriginTo(canvas, 0, offsetToChartBottom);

        final float[] cache = getCache(ds);
        final int valueCount = ds.size();
        final int textHeight = getTextHeight(paint);
        final int padding = VALUE_PADDING_VERTICAL;

        for (int i = 0; i < valueCount; i++) {
            final float value = ds.getValue(i);
            float y0 = Math.abs(getBarPositionValue(cache, i, Y0));
            float y1 = Math.abs(getBarPositionValue(cache, i, Y1));
            // y0 and y1 are the segment's bottom and top measured upward, so this difference is
            // the segment height.
            float height = Math.round(y1 - y0);
            // With a text height of 12 and a padding of 15, a label needs a segment taller than 27
            // pixels.
            if (value > 0 && height > textHeight + padding) {
                final String textToRender = ds.getValueString(i);
                final float textX = getBarPositionValue(cache, i, X0);
                // Starts from the top edge, which is -y1 in canvas coordinates, and moves the text
                // baseline down by its height plus padding so the label sits inside the segment.
                final float textY = -y1 + textHeight + padding;
                canvas.drawText(textToRender, textX, textY, paint);
            }
        }

        restoreCanvas(canvas);
    }

}
