package com.velnenor.lifelog.ui.graph;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.buffer.BarBuffer;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.highlight.Range;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.renderer.BarChartRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * This renderer draws a filled rounded corner tab on the top of the bars.
 */
public class TopRoundedBarChartRenderer extends BarChartRenderer {
    /**
     * Offsets of a bar's left, top, right and bottom within each group of four floats in the bar
     * buffer.
     */
    private static final int LEFT = 0;
    private static final int TOP = 1;
    private static final int RIGHT = 2;
    private static final int BOTTOM = 3;

    /**
     * The radius of the rounded corner.
     */
    private final float mRadius;

    /**
     * Draw a half circle as the rounded bar. This ignores the <code>mRadius</code>.
     */
    public static final int HALF_CIRCLE = -1;
    /**
     * Any negative radius, not just HALF_CIRCLE, selects half-circle mode.
     */
    private final boolean mDrawHalfCircle;

    /**
     * Store the predetermined index of the top of a stack.
     */
    private int[][] mTopIndexCache;

    /**
     * These are reused for every bar so the draw loop allocates nothing.
     */
    private final RectF mBuffer = new RectF();
    private final RectF mScratch = new RectF();

    /**
     * Create a renderer to draw top rounded bars.
     * @param chart          the chart containing the data to draw
     * @param animator       used for animation
     * @param viewPortHandler used for drawing, and limiting it to the viewport
     * @param radiusPx       the radius of the top corner, in pixels. Or
     *                           {@link #HALF_CIRCLE} to draw a half circle.
     */
    public TopRoundedBarChartRenderer(
            final BarDataProvider chart,
            final ChartAnimator animator,
            final ViewPortHandler viewPortHandler,
            final float radiusPx) {
        super(chart, animator, viewPortHandler);
        mRadius = radiusPx;
        mDrawHalfCircle = mRadius < 0;
    }

    @Override
    public void initBuffers() {
        super.initBuffers();

        final BarData barData = mChart.getBarData();
        final int dataSetCount = barData.getDataSetCount();

        // One array per data set, indexed by entry, holding the buffer offset of that entry's
        // topmost drawn segment. It is rebuilt whenever the buffers are re-initialised.
        mTopIndexCache = new int[dataSetCount][];
        for (int i = 0; i < mTopIndexCache.length; i++) {
            final IBarDataSet barDataSet = barData.getDataSetByIndex(i);
            mTopIndexCache[i] = new int[barDataSet.getEntryCount()];
        }
    }

    /**
     * Renders a filled rectangle with a rounded top.
     * @param c          the canvas to draw on
     * @param topRect    the rectangle to draw
     * @param scratch    a rectangle for temporary storage
     * @param radius     the radius for the top rounded bar
     * @param renderPaint    the color to fill the bar with
     * @param borderPaint    the paint for the border, or null for no border
     */
    private void drawRoundedBar(Canvas c, RectF topRect, RectF scratch, float radius, Paint renderPaint, Paint borderPaint) {
        // Zero-height bars draw nothing.
        if (topRect.height() > 0) {
            c.save();
            // The rounded rectangle is extended below the bar and clipped back to it. This rounds
            // only the top corners.
            c.clipRect(topRect);

            // The radius is capped at the bar height. Example: radius 10 on a 4px bar draws with
            // radius 4, extending 4px below before clipping.
            final float r = Math.min(radius, topRect.height());
            scratch.set(topRect);
            // Make room for rounded bar bottoms on the top rectangle
            scratch.bottom += r;

            c.drawRoundRect(scratch, r, r, renderPaint);

            if(borderPaint != null) {
                float halfStrokeWidth = borderPaint.getStrokeWidth() / 2;
                // The rectangle is inset by half the stroke width so the border stays inside the
                // clip, and the radius is reduced to match.
                scratch.inset(halfStrokeWidth, halfStrokeWidth);
                float innerRadius = r - halfStrokeWidth;
                c.drawRoundRect(scratch, innerRadius, innerRadius, borderPaint);
            }
            c.restore();
        }
    }

    /**
     * Renders a filled rectangle with a rounded top.
     * @param c          the canvas to draw on
     * @param topRect    the rectangle to draw
     * @param scratch    a rectangle for temporary storage
     * @param radius     the radius for the top rounded bar
     * @param renderPaint    the color to fill the bar with
     */
    private void drawRoundedBar(Canvas c, RectF topRect, RectF scratch, float radius, Paint renderPaint) {
        drawRoundedBar(c, topRect, scratch, radius, renderPaint, null);
    }

    /**
     * Renders a filled rectangle.
     * @param c          the canvas to draw on
     * @param bounds     the rectangle to draw
     * @param paint      the color to fill the bar with
     */
    private void drawBar(Canvas c, RectF bounds, Paint paint) {
        drawBar(c, bounds, paint, null);
    }

    private void drawBar(Canvas c, RectF bounds, Paint renderPaint, Paint borderPaint) {
        if (bounds.height() > 0) {
            c.drawRect(bounds, renderPaint);
            if(borderPaint != null) {
                // Plain segments get only their two side lines, pulled inward by half the stroke
                // width. There are no top or bottom edges, so stacked segments join seamlessly.
                float left = bounds.left + (borderPaint.getStrokeWidth() / 2);
                float right = bounds.right - (borderPaint.getStrokeWidth() / 2);

                c.drawLine(left, bounds.top, left, bounds.bottom, borderPaint);
                c.drawLine(right, bounds.top, right, bounds.bottom, borderPaint);
            }
        }
    }

    @Override
    protected void drawDataSet(Canvas c, IBarDataSet dataSet, int index) {
        final Transformer trans = mChart.getTransformer(dataSet.getAxisDependency());
        mShadowPaint.setColor(dataSet.getBarShadowColor());
        mBarBorderPaint.setColor(dataSet.getBarBorderColor());
        mBarBorderPaint.setStrokeWidth(Utils.convertDpToPixel(dataSet.getBarBorderWidth()));
        // The border paint is always configured, but it is used only for a width above zero.
        final boolean drawBarBorderEnabled = dataSet.getBarBorderWidth() > 0.f;

        final float phaseX = mAnimator.getPhaseX();
        final float phaseY = mAnimator.getPhaseY();

        final BarBuffer buffer = mBarBuffers[index];
        buffer.setPhases(phaseX, phaseY);
        buffer.setDataSet(index);
        buffer.setInverted(mChart.isInverted(dataSet.getAxisDependency()));
        buffer.setBarWidth(mChart.getBarData().getBarWidth());

        buffer.feed(dataSet);

        trans.pointValuesToPixel(buffer.buffer);

        final int[] topIndexes = mTopIndexCache[index];
        calculateTopIndexes(topIndexes, dataSet, buffer);

        final int bufferSize = buffer.size();

        if (mChart.isDrawBarShadowEnabled()) {
            // Bars ending left of the viewport are skipped, and the loop stops at the first bar
            // that starts beyond the right edge.
            for (int j = 0; j < bufferSize; j += 4) {
                if (!mViewPortHandler.isInBoundsLeft(buffer.buffer[j + RIGHT])) {
                    continue;
                }

                if (!mViewPortHandler.isInBoundsRight(buffer.buffer[j])) {
                    break;
                }

                mBuffer.set(buffer.buffer[j],
                            mViewPortHandler.contentTop(),
                            buffer.buffer[j + RIGHT],
                            mViewPortHandler.contentBottom());
                c.drawRect(mBuffer, mShadowPaint);
            }
        }

        // initialize the colors
        final boolean hasMultipleColors = dataSet.getColors().size() > 1;

        if (!hasMultipleColors) {
            mRenderPaint.setColor(dataSet.getColor());
        }

        for (int j = 0; j < bufferSize; j += 4) {
            if (!mViewPortHandler.isInBoundsLeft(buffer.buffer[j + RIGHT])) {
                continue;
            }

            if (!mViewPortHandler.isInBoundsRight(buffer.buffer[j])) {
                break;
            }

            mBuffer.set(buffer.buffer[j],
                        buffer.buffer[j + TOP],
                        buffer.buffer[j + RIGHT],
                        buffer.buffer[j + BOTTOM]);

            if (hasMultipleColors) {
                mRenderPaint.setColor(dataSet.getColor(j / 4));
            }

            // Each entry takes stackSize groups of four floats. Example: with stackSize 3, offsets
            // 0, 4 and 8 map to entry 0 and offset 12 to entry 1.
            final int i = j / (dataSet.getStackSize() * 4);

            // Only the segment recorded as the entry's top gets rounded corners; all others are
            // drawn square.
            if (topIndexes[i] == j) {
                // Draw a fancy rounded bar.
                final float radius = mDrawHalfCircle ? mBuffer.width() / 2 : mRadius;

                if (drawBarBorderEnabled) {
                    drawRoundedBar(c, mBuffer, mScratch, radius, mRenderPaint, mBarBorderPaint);
                } else {
                    drawRoundedBar(c, mBuffer, mScratch, radius, mRenderPaint);
                }
            } else {
                // Draw a regular bar.
                if (drawBarBorderEnabled) {
                    drawBar(c, mBuffer, mRenderPaint, mBarBorderPaint);
                } else {
                    drawBar(c, mBuffer, mRenderPaint);
                }
            }
        }
    }

    /**
     * For each visible entry, records the offset of its last non-empty segment in buffer order.
     * Later segments overwrite earlier ones. Entries outside the viewport keep whatever value they
     * already held.
     */
    private void calculateTopIndexes(final int[] topIndexes, final IBarDataSet dataSet, final BarBuffer buffer) {
        final int stackSize = dataSet.getStackSize();

        for (int j = 0; j < buffer.size(); j += 4) {
            if (!mViewPortHandler.isInBoundsLeft(buffer.buffer[j + RIGHT])) {
                continue;
            }

            if (!mViewPortHandler.isInBoundsRight(buffer.buffer[j])) {
                break;
            }

            float top = buffer.buffer[j + TOP];
            float bottom = buffer.buffer[j + BOTTOM];

            // Zero-height segments are never recorded, so an empty value at the top of a stack
            // leaves the rounding on the highest visible segment.
            if (Math.abs(top - bottom) > 0) {
                final int topIndex = j / (stackSize * 4);
                topIndexes[topIndex] = j;
            }
        }
    }

    @Override
    public void drawHighlighted(final Canvas c, final Highlight[] indices) {
        final BarData barData = mChart.getBarData();

        for (final Highlight high : indices) {

            final IBarDataSet set = barData.getDataSetByIndex(high.getDataSetIndex());

            if (set == null || !set.isHighlightEnabled()) {
                continue;
            }

            final BarEntry e = set.getEntryForXValue(high.getX(), high.getY());

            if (!isInBoundsX(e, set)) {
                continue;
            }

            mHighlightPaint.setColor(set.getHighLightColor());
            mHighlightPaint.setAlpha(set.getHighLightAlpha());

            // A highlight counts as stacked only when it names a stack index and the entry really
            // is stacked.
            final boolean isStack = high.getStackIndex() >= 0 && e.isStacked();

            final float y1;
            final float y2;

            if (isStack) {
                // A full-bar highlight spans from the positive sum down to the negative sum.
                if (mChart.isHighlightFullBarEnabled()) {
                    y1 = e.getPositiveSum();
                    y2 = -e.getNegativeSum();
                } else {
                    final Range range = e.getRanges()[high.getStackIndex()];
                    y1 = range.from;
                    y2 = range.to;
                }
            } else {
                y1 = e.getY();
                y2 = 0.f;
            }

            final Transformer trans = mChart.getTransformer(set.getAxisDependency());

            prepareBarHighlight(e.getX(), y1, y2, barData.getBarWidth() / 2.f, trans);

            setHighlightDrawPos(high, mBarRect);

            // Fancy rounded bar for highlight.
            final float radius = mDrawHalfCircle ? mBuffer.width() / 2 : mRadius;

            // Highlights are always drawn rounded and without a border.
            drawRoundedBar(c, mBarRect, mScratch, radius, mHighlightPaint);
        }
    }
}
