package com.velnenor.lifelog.ui.graph.chart;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.velnenor.lifelog.R;

import java.util.List;

/**
 * Base class used for rendering chart bars
 */
public abstract class BarChartBase extends Chart {

    /**
     * Additional horizontal padding needed when there is horizontal space to
     * put text as part of bar (as opposed to over bar)
     */
    protected static final int VALUE_PADDING_HORIZONTAL = 15;
    /**
     * Additional vertical padding needed when there is vertical space to put
     * text as part of bar (as opposed to over bar)
     */
    protected static final int VALUE_PADDING_VERTICAL = 10;
    /** Array with floats per line/bar */
    protected static final int FLOATS_PER_POINT = 4;
    /** Value on array for x0 */
    protected static final int X0 = 0;
    /** Value on array for y0 */
    protected static final int Y0 = 1;
    /** Value on array for x1 */
    protected static final int X1 = 2;
    /** Value on array for y1 */
    protected static final int Y1 = 3;

    /**
     * The amount of spacing between bars.
     */
    public enum Spacing {
        TINY, SMALL, MEDIUM, LARGE, EXTRA_LARGE
    }

    /**
     * Starts valid, so subclasses must call invalidateCache() once data is set, or no positions
     * are computed.
     */
    private boolean mCacheValid = true;
    private Spacing mSpacing = Spacing.SMALL;
    private final int mAxisHeight;
    private final int mBarSpacingExtraLarge;
    private final int mBarSpacingLarge;
    private final int mBarSpacingMedium;
    private final int mBarSpacingSmall;
    private final int mBarSpacingTiny;

    /**
     * Initializes a bar chart base. This constructor is used when inflating this
     * view from xml.
     *
     * @param context
     *            the current context for the view.
     * @param attrs
     *            the attributes of the XML node.
     */
    public BarChartBase(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        final Resources res = getResources();
        mAxisHeight = res.getDimensionPixelOffset(R.dimen.chart_axis_size);

        mBarSpacingExtraLarge = res.getDimensionPixelOffset(R.dimen.chart_bar_spacing_extra_large);
        mBarSpacingLarge = res.getDimensionPixelOffset(R.dimen.chart_bar_spacing_large);
        mBarSpacingMedium = res.getDimensionPixelOffset(R.dimen.chart_bar_spacing_medium);
        mBarSpacingSmall = res.getDimensionPixelOffset(R.dimen.chart_bar_spacing_small);
        mBarSpacingTiny = res.getDimensionPixelOffset(R.dimen.chart_bar_spacing_tiny);
    }

    /**
     * Initializes a bar chart base with default parameters. This constructor is
     * used when creating this view programmatically.
     *
     * @param context
     *            the current context for the view.
     */
    public BarChartBase(final Context context) {
        this(context, null);
    }

    @Override
    protected void handleAnimationUpdate() {
        // Heights depend on animation progress, so cached coordinates must be rebuilt before the
        // redraw.
        invalidateCache();
        invalidate();
    }

    /**
     * Gets the number of bars that should be drawn.
     *
     * @return the number of bars to draw
     */
    protected abstract int getBarCount();

    /**
     * Invalidates the cache, meaning that x and y values of the chart, and
     * other chart specific caches will be recalculated.
     */
    protected void invalidateCache() {
        mCacheValid = false;
    }

    /**
     * Marks the cache as valid, this will prevent values to be recalculated.
     */
    protected void setCacheValid() {
        mCacheValid = true;
    }

    /**
     * Returns if the cache is valid or not, valid means that values do not need
     * to be recalculated.
     *
     * @return true if cache is valid, and false if not
     */
    protected boolean isCacheValid() {
        return mCacheValid;
    }

    /**
     * Sets the amount of spacing between bars.
     *
     * @param spacing the amount of spacing between bars
     */
    public void setSpacing(Spacing spacing) {
        // This does not invalidate the cache or the view. Cached x positions keep the old spacing
        // until the cache is invalidated.
        mSpacing = spacing;
    }

    /**
     * Gets the amount of spacing between the bars.
     *
     * @return the amount of spacing between bars in pixels.
     */
    public int getSpacing() {
        // A null mSpacing throws NullPointerException here. The default branch is only a fallback
        // for the SMALL value.
        switch (mSpacing) {
        case TINY:
            return mBarSpacingTiny;
        case SMALL:
            return mBarSpacingSmall;
        case MEDIUM:
            return mBarSpacingMedium;
        case LARGE:
            return mBarSpacingLarge;
        case EXTRA_LARGE:
            return mBarSpacingExtraLarge;
        default:
            return mBarSpacingSmall;
        }
    }

    /**
     * Gets the height available for drawing the chart.
     *
     * @return the height of the chart used for drawing
     */
    protected int getChartHeight() {
        // The axis strip at the bottom is reserved for x labels and is not part of the bar area.
        return getAvailableHeight() - mAxisHeight;
    }

    /**
     * Helper method for getting the bar width. This should always be called when
     * drawing the chart to get the width of a bar.
     *
     * @param width
     *            the width of the chart view
     * @param horizontalSpacing
     *            the space between the bars, for examples see how mSpacing is
     *            used to calculate space between bars
     * @return the width for the bar
     */
    protected float getBarWidth(final int width, final int horizontalSpacing) {
        final int barCount = getBarCount();
        // There are barCount - 1 gaps between bars. For example, width 1000, spacing 10 and 5 bars
        // give (1000 - 40) / 5 = 192. A bar count of zero makes the float division return infinity
        // or NaN.
        final int spacingWidth = horizontalSpacing * (barCount - 1);
        final int totalBarWidth = width - spacingWidth;
        return (float)totalBarWidth / barCount;
    }

    /**
     * Calculates the bar height
     *
     * @param availableHeight
     *     The max available height to draw the bar
     * @param value
     *     This is the data value that should use to calculate the actual height
     * @param maxValue
     *     The max value that is used to calculate the bar height
     * @param animationProgress
     *     The animation progress
     * @return float
     *     The calculated height
     */
    protected static float getBarHeight(
            final int availableHeight,
            final float value,
            final float maxValue,
            final float animationProgress) {

        // Fractional values between 0 and 1 get a fixed 0.5 so they don't round to an invisible
        // bar. After scaling and rounding, 0.5 becomes 1 px at full progress. Other values are
        // rounded to a whole number before scaling. For example, value 2.4 with availableHeight
        // 200 and maxValue 10 gives 2 * 200 / 10 = 40. maxValue must be non-zero, or the float
        // division yields infinity or NaN.
        float barHeight = value > 0f && value < 1f
                ? 0.5f
                : Math.round(value) * availableHeight / maxValue;

        // Animation progress scales the height, and the result is snapped to whole pixels.
        return Math.round(barHeight * animationProgress);
    }

    /**
     * Helper method for drawing the bars.
     *
     * @param canvas
     *            the canvas on which the bars will be drawn
     * @param offsetToChartBottom
     *            the offset from top of canvas to where 0 value height of the
     *            chart should be drawn
     * @param bars
     *            the chart bars, for info about the format see addBar
     * @param barPaint
     *            the Paint used to draw the bars with.
     * @see #addBar(float[], int, float, float, float)
     */
    protected static void drawBars(
            final Canvas canvas,
            final int offsetToChartBottom,
            final float[] bars,
            final Paint barPaint) {

        // addBar stores y values as negatives, so moving the origin to the chart bottom makes bars
        // grow upward. Each bar is a single line, and the paint's stroke width gives it its
        // thickness.
        moveCanvasOriginTo(canvas, 0, offsetToChartBottom);
        canvas.drawLines(bars, barPaint);
        restoreCanvas(canvas);
    }

    /**
     * Helper method to draw the x axis
     *
     * @param canvas
     *            the canvas on which to draw
     * @param bars
     *            the bars data
     * @param labels
     *            the labels listed on the x axis
     * @param offsetToXAxisBottom
     *            the offset to the bottom of the x axis
     * @param textHeight
     *            the height of the text
     * @param paint
     *            the Paint used to draw the text with
     */
    protected static void drawXAxis(
            final Canvas canvas,
            final float[] bars,
            final List<String> labels,
            final int offsetToXAxisBottom,
            final int textHeight,
            final Paint paint) {

        // The baseline sits half a text height above the axis bottom.
        moveCanvasOriginTo(canvas, 0, offsetToXAxisBottom - textHeight / 2);

        // The bar count comes from the array length. labels must have at least that many entries,
        // or get(i) throws.
        final int barCount = bars.length / FLOATS_PER_POINT;
        for (int i = 0; i < barCount; i++) {
            final float xPosition = getBarPositionValue(bars, i, X0);
            canvas.drawText(labels.get(i), xPosition, 0, paint);
        }
        restoreCanvas(canvas);
    }

    /**
     * Helper method for adding a bar to the bar array. This is needed for
     * filling the array with values from which bar chart can be drawn with
     * {@see #drawBars}. The format is X0, Y0, X1, Y1 where x0 and x1 will have
     * the same value (the x value for bar) and y1 indicates the height of the
     * bar.
     *
     * @param bars
     *            the array into which values should be put
     * @param barIndex the index of the bar
     * @param xValueForBar the x value for the current bar we want to draw
     * @param barHeight the height for the bar
     * @param barStart the start of the bar
     */
    protected static void addBar(
            final float[] bars,
            final int barIndex,
            final float xValueForBar,
            final float barHeight,
            final float barStart) {

        bars[barIndex * FLOATS_PER_POINT + X0] = xValueForBar;
        // Canvas y grows downward, so heights above the chart bottom are negative. For example,
        // barStart 30 and barHeight 20 give Y0 -30 and Y1 -50.
        bars[barIndex * FLOATS_PER_POINT + Y0] = -barStart;
        bars[barIndex * FLOATS_PER_POINT + X1] = xValueForBar;
        bars[barIndex * FLOATS_PER_POINT + Y1] = -barStart - barHeight;
    }

    /**
     * Helper method for getting a positional value of a bar from the cache.
     *
     * @param bars    Chart bar cache.
     * @param index   The bar index. The index of the bar which the value should be retrieved for
     * @param positionName One of X0, Y0, X1 or Y1.
     *
     * @return The raw position value in float.
     */
    protected static float getBarPositionValue(
            final float[] bars,
            final int index,
            final int positionName) {

        return bars[index * FLOATS_PER_POINT + positionName];
    }

    /**
     * Helper method for getting the x value for a specific bar by index
     *
     * @param padding
     *            the padding to start the chart from
     * @param barIndex
     *            the index of the bar
     * @param barWidth
     *            the width of the bar
     * @param spacing the amount of spacing between bars
     * @return the x value of the bar for the specific index
     */
    protected static float getBarXPosition(
            final int padding,
            final int barIndex,
            final float barWidth,
            final int spacing) {

        // This returns the bar's centre, because a stroked line is centred on its x. For example,
        // padding 10, index 2, width 40 and spacing 8 give 10 + 2 * 48 + 20 = 126.
        final float previousBarsOffset = barIndex * (spacing + barWidth);
        final float halfBarWidth = barWidth / 2f;
        return padding + previousBarsOffset + halfBarWidth;
    }

    /**
     * Helper method for getting the height of the text
     *
     * @param paint the used paint for text
     * @return the height of text
     */
    protected static int getTextHeight(final Paint paint) {
        final Rect rect = new Rect();
        // Only digits are measured, so the height covers figures without descenders.
        paint.getTextBounds("1234", 0, 4, rect);
        return rect.height();
    }

    /**
     * Decides if text from a bar fits into the bar.
     * text fits inside the bar if bars height is bigger than
     * the value that is padding for text to the bar + 2 * text height
     *
     * @param orientation orientation of the chart
     * @param textHeight the height of the text
     * @param barHeight the bars height (bars value in pixels)
     * @return true if text fits, else false
     */
    protected static boolean fitsInsideBar(final Orientation orientation, final float textHeight, final float barHeight) {
        boolean fits;
        if (Orientation.VERTICAL.equals(orientation)) {
            // For example, textHeight 12 needs a bar taller than 2 * 12 + 10 = 34 px when
            // vertical, or 39 px when horizontal. Sign is ignored because stored heights are
            // negative.
            fits = (2 * textHeight) + VALUE_PADDING_VERTICAL < Math.abs(barHeight);
        } else {
            fits = (2 * textHeight) + VALUE_PADDING_HORIZONTAL < Math.abs(barHeight);
        }
        return fits;
    }

    /**
     * Calculates the padding for between label and bar.
     *
     * @param orientation chart orientation
     * @param textHeight height of text
     * @param fitsInsideBar whether the label is drawn inside the bar
     * @return the padding between bar and label
     */
    protected static float getLabelToBarPadding(final Orientation orientation, final float textHeight, final boolean fitsInsideBar) {
        float padding;
        if (Orientation.VERTICAL.equals(orientation)) {
            // The sign of the padding flips between the inside and outside cases, and the two
            // orientations use opposite signs.
            padding = fitsInsideBar ? -VALUE_PADDING_VERTICAL : textHeight + VALUE_PADDING_VERTICAL;
        } else {
            padding = fitsInsideBar ? textHeight + VALUE_PADDING_HORIZONTAL : -VALUE_PADDING_HORIZONTAL;
        }
        return padding;
    }
}
