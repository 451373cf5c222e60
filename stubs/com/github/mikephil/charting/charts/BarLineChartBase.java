// Stand-in for MPAndroidChart 3.0.x's com.github.mikephil.charting.charts.BarLineChartBase (not
// served): a chart with an x axis and a left and right y axis. From the data and the axis settings
// it computes the axis ranges and label positions and the content rectangle (offsets, extra
// offsets, room for labels), and draws grid lines, axis lines, the data, limit lines, highlights,
// values and axis labels. A tap highlights the nearest value (again: clears it) and is reported
// to the gesture listener; the zoom and drag settings are held, the stand-in does neither.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.highlight.Range;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.utils.MPPointD;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;

import java.util.Collections;
import java.util.List;

public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T> {

    protected YAxis mAxisLeft;
    protected YAxis mAxisRight;
    protected Transformer mLeftAxisTransformer;
    protected Transformer mRightAxisTransformer;
    /** Minimum offset around the content, in pixels. */
    protected float mMinOffset = Utils.convertDpToPixel(15f);

    private boolean mDoubleTapToZoomEnabled = true;
    private boolean mHighlightPerDragEnabled = true;
    private boolean mScaleXEnabled = true;
    private boolean mScaleYEnabled = true;
    private boolean mPinchZoomEnabled;
    private boolean mDragEnabled = true;

    private final Paint mGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mAxisLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLimitLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector mGestureDetector;

    public BarLineChartBase(Context context) {
        this(context, null);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
        mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
        mLeftAxisTransformer = new Transformer(mViewPortHandler);
        mRightAxisTransformer = new Transformer(mViewPortHandler);
        mGridPaint.setStyle(Paint.Style.STROKE);
        mLimitLinePaint.setStyle(Paint.Style.STROKE);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onTap(e);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (mGestureListener != null) {
                    mGestureListener.onChartDoubleTapped(e);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (mGestureListener != null) {
                    mGestureListener.onChartLongPressed(e);
                }
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (mGestureListener != null) {
                    mGestureListener.onChartFling(e1, e2, velocityX, velocityY);
                }
                return true;
            }
        });
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public YAxis getAxis(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.RIGHT ? mAxisRight : mAxisLeft;
    }

    public Transformer getTransformer(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.RIGHT ? mRightAxisTransformer : mLeftAxisTransformer;
    }

    public boolean isInverted(YAxis.AxisDependency axis) {
        return getAxis(axis).isInverted();
    }

    public float getYChartMin(YAxis.AxisDependency axis) {
        return getAxis(axis).mAxisMinimum;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        mDoubleTapToZoomEnabled = enabled;
    }

    public boolean isDoubleTapToZoomEnabled() {
        return mDoubleTapToZoomEnabled;
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        mHighlightPerDragEnabled = enabled;
    }

    public boolean isHighlightPerDragEnabled() {
        return mHighlightPerDragEnabled;
    }

    /** Sets the minimum offset around the content, in dp. */
    public void setMinOffset(float minOffset) {
        mMinOffset = Utils.convertDpToPixel(minOffset);
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleXEnabled = enabled;
        mScaleYEnabled = enabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        mScaleYEnabled = enabled;
    }

    public boolean isScaleXEnabled() {
        return mScaleXEnabled;
    }

    public boolean isScaleYEnabled() {
        return mScaleYEnabled;
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoomEnabled = enabled;
    }

    public boolean isPinchZoomEnabled() {
        return mPinchZoomEnabled;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public boolean isDragEnabled() {
        return mDragEnabled;
    }

    /** Space added to the data's x range on each side (half a bar for charts that fit bars). */
    protected float getXRangeSpace() {
        return 0f;
    }

    @Override
    public void notifyDataSetChanged() {
        if (mData == null) {
            return;
        }
        if (mRenderer != null) {
            mRenderer.initBuffers();
        }
        calcMinMax();
        calculateOffsets();
    }

    protected void calcMinMax() {
        boolean empty = mData.getEntryCount() == 0;
        float space = getXRangeSpace();
        mXAxis.calculate(empty ? 0f : mData.getXMin() - space, empty ? 0f : mData.getXMax() + space);
        calcYAxis(mAxisLeft, empty);
        calcYAxis(mAxisRight, empty);
    }

    private void calcYAxis(YAxis axis, boolean empty) {
        YAxis.AxisDependency dependency = axis.getAxisDependency();
        axis.calculate(empty ? 0f : mData.getYMin(dependency), empty ? 0f : mData.getYMax(dependency));
    }

    private boolean drawsLabels(YAxis axis) {
        return axis.isEnabled() && axis.isDrawLabelsEnabled();
    }

    private float widestLabel(YAxis axis) {
        mAxisLabelPaint.setTextSize(axis.getTextSize());
        mAxisLabelPaint.setTypeface(axis.getTypeface());
        float widest = 0f;
        for (int i = 0; i < axis.mEntries.length; i++) {
            widest = Math.max(widest, mAxisLabelPaint.measureText(axis.getFormattedLabel(i)));
        }
        return widest;
    }

    /** Places the content rectangle and maps the axes' ranges onto it. */
    public void calculateOffsets() {
        // This stub adds the minimum offset to every side on top of the extra offsets and label
        // room. MPAndroidChart instead takes the larger of the minimum offset and that sum, and it
        // leaves no label room for a y axis whose labels sit inside the chart.
        float left = mExtraLeftOffset + mMinOffset;
        float right = mExtraRightOffset + mMinOffset;
        float top = mExtraTopOffset + mMinOffset;
        float bottom = mExtraBottomOffset + mMinOffset;
        if (drawsLabels(mAxisLeft)) {
            left += widestLabel(mAxisLeft) + mAxisLeft.getXOffset() * 2;
        }
        if (drawsLabels(mAxisRight)) {
            right += widestLabel(mAxisRight) + mAxisRight.getXOffset() * 2;
        }
        if (mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled()) {
            mAxisLabelPaint.setTextSize(mXAxis.getTextSize());
            float labelHeight = Utils.calcTextHeight(mAxisLabelPaint) + mXAxis.getYOffset();
            XAxis.XAxisPosition position = mXAxis.getPosition();
            if (position == XAxis.XAxisPosition.BOTTOM || position == XAxis.XAxisPosition.BOTH_SIDED) {
                bottom += labelHeight;
            }
            if (position == XAxis.XAxisPosition.TOP || position == XAxis.XAxisPosition.BOTH_SIDED) {
                top += labelHeight;
            }
        }
        mViewPortHandler.restrainViewPort(left, top, right, bottom);
        mLeftAxisTransformer.prepareMatrixValuePx(mXAxis.mAxisMinimum, mXAxis.mAxisRange,
                mAxisLeft.mAxisMinimum, mAxisLeft.mAxisRange, mAxisLeft.isInverted());
        mRightAxisTransformer.prepareMatrixValuePx(mXAxis.mAxisMinimum, mXAxis.mAxisRange,
                mAxisRight.mAxisMinimum, mAxisRight.mAxisRange, mAxisRight.isInverted());
    }

    @Override
    protected void drawChart(Canvas canvas) {
        // Axis settings may have changed since the data was set.
        calcMinMax();
        calculateOffsets();
        drawYAxisLines(canvas, mAxisLeft, mViewPortHandler.contentLeft());
        drawYAxisLines(canvas, mAxisRight, mViewPortHandler.contentRight());
        drawXAxisLines(canvas);

        if (mRenderer != null) {
            int saveId = canvas.save();
            canvas.clipRect(mViewPortHandler.getContentRect());
            mRenderer.drawData(canvas);
            canvas.restoreToCount(saveId);
        }
        // Y-axis limit lines are always drawn over the data here, and x-axis limit lines are not
        // drawn at all. MPAndroidChart draws them before the data when drawLimitLinesBehindData is
        // set, and it draws the x axis's limit lines too.
        drawLimitLines(canvas, mAxisLeft);
        drawLimitLines(canvas, mAxisRight);
        if (mRenderer != null) {
            if (valuesToHighlight()) {
                mRenderer.drawHighlighted(canvas, mIndicesToHighlight);
            }
            mRenderer.drawValues(canvas);
        }
        drawYAxisLabels(canvas, mAxisLeft);
        drawYAxisLabels(canvas, mAxisRight);
        drawXAxisLabels(canvas);
    }

    private void drawYAxisLines(Canvas canvas, YAxis axis, float axisX) {
        if (!axis.isEnabled()) {
            return;
        }
        Transformer trans = getTransformer(axis.getAxisDependency());
        if (axis.isDrawGridLinesEnabled()) {
            mGridPaint.setColor(axis.getGridColor());
            mGridPaint.setStrokeWidth(axis.getGridLineWidth());
            for (float value : axis.mEntries) {
                float y = (float) trans.getPixelForValues(0f, value).y;
                canvas.drawLine(mViewPortHandler.contentLeft(), y, mViewPortHandler.contentRight(), y, mGridPaint);
            }
        }
        if (axis.isDrawZeroLineEnabled()) {
            // The zero line keeps whatever stroke width the grid left on the paint in this stub,
            // whereas MPAndroidChart gives it the axis's own zero line width.
            mGridPaint.setColor(axis.getZeroLineColor());
            float y = (float) trans.getPixelForValues(0f, 0f).y;
            canvas.drawLine(mViewPortHandler.contentLeft(), y, mViewPortHandler.contentRight(), y, mGridPaint);
        }
        if (axis.isDrawAxisLineEnabled()) {
            mGridPaint.setColor(axis.getAxisLineColor());
            mGridPaint.setStrokeWidth(axis.getAxisLineWidth());
            canvas.drawLine(axisX, mViewPortHandler.contentTop(), axisX, mViewPortHandler.contentBottom(), mGridPaint);
        }
    }

    private void drawXAxisLines(Canvas canvas) {
        if (!mXAxis.isEnabled()) {
            return;
        }
        if (mXAxis.isDrawGridLinesEnabled()) {
            mGridPaint.setColor(mXAxis.getGridColor());
            mGridPaint.setStrokeWidth(mXAxis.getGridLineWidth());
            for (float value : mXAxis.mEntries) {
                float x = (float) mLeftAxisTransformer.getPixelForValues(value, 0f).x;
                canvas.drawLine(x, mViewPortHandler.contentTop(), x, mViewPortHandler.contentBottom(), mGridPaint);
            }
        }
        if (mXAxis.isDrawAxisLineEnabled()) {
            mGridPaint.setColor(mXAxis.getAxisLineColor());
            mGridPaint.setStrokeWidth(mXAxis.getAxisLineWidth());
            // In this stub only TOP puts the line at the top, and BOTH_SIDED gets only the bottom
            // line. MPAndroidChart draws a top line for TOP, TOP_INSIDE and BOTH_SIDED and a
            // bottom line for BOTTOM, BOTTOM_INSIDE and BOTH_SIDED.
            float y = mXAxis.getPosition() == XAxis.XAxisPosition.TOP
                    ? mViewPortHandler.contentTop() : mViewPortHandler.contentBottom();
            canvas.drawLine(mViewPortHandler.contentLeft(), y, mViewPortHandler.contentRight(), y, mGridPaint);
        }
    }

    private void drawLimitLines(Canvas canvas, YAxis axis) {
        List<LimitLine> lines = axis.getLimitLines();
        Transformer trans = getTransformer(axis.getAxisDependency());
        for (LimitLine line : lines) {
            if (!line.isEnabled()) {
                continue;
            }
            float y = (float) trans.getPixelForValues(0f, line.getLimit()).y;
            mLimitLinePaint.setStyle(Paint.Style.STROKE);
            mLimitLinePaint.setColor(line.getLineColor());
            mLimitLinePaint.setStrokeWidth(line.getLineWidth());
            mLimitLinePaint.setPathEffect(line.getDashPathEffect());
            canvas.drawLine(mViewPortHandler.contentLeft(), y, mViewPortHandler.contentRight(), y, mLimitLinePaint);
            mLimitLinePaint.setPathEffect(null);

            String label = line.getLabel();
            if (label == null || label.isEmpty()) {
                continue;
            }
            mLimitLinePaint.setStyle(Paint.Style.FILL);
            mLimitLinePaint.setColor(line.getTextColor());
            mLimitLinePaint.setTextSize(line.getTextSize());
            mLimitLinePaint.setTypeface(line.getTypeface());
            mLimitLinePaint.setStrokeWidth(0f);
            float textHeight = Utils.calcTextHeight(mLimitLinePaint);
            LimitLine.LimitLabelPosition position = line.getLabelPosition();
            boolean leftSide = position == LimitLine.LimitLabelPosition.LEFT_TOP
                    || position == LimitLine.LimitLabelPosition.LEFT_BOTTOM;
            boolean below = position == LimitLine.LimitLabelPosition.LEFT_BOTTOM
                    || position == LimitLine.LimitLabelPosition.RIGHT_BOTTOM;
            mLimitLinePaint.setTextAlign(leftSide ? Paint.Align.LEFT : Paint.Align.RIGHT);
            float x = leftSide ? mViewPortHandler.contentLeft() + line.getXOffset()
                    : mViewPortHandler.contentRight() - line.getXOffset();
            float textY = below ? y + line.getYOffset() + textHeight : y - line.getYOffset();
            canvas.drawText(label, x, textY, mLimitLinePaint);
        }
    }

    private void drawYAxisLabels(Canvas canvas, YAxis axis) {
        if (!drawsLabels(axis)) {
            return;
        }
        mAxisLabelPaint.setTextSize(axis.getTextSize());
        mAxisLabelPaint.setTypeface(axis.getTypeface());
        mAxisLabelPaint.setColor(axis.getTextColor());
        boolean left = axis.getAxisDependency() == YAxis.AxisDependency.LEFT;
        mAxisLabelPaint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        float x = left ? mViewPortHandler.contentLeft() - axis.getXOffset()
                : mViewPortHandler.contentRight() + axis.getXOffset();
        float textHeight = Utils.calcTextHeight(mAxisLabelPaint);
        Transformer trans = getTransformer(axis.getAxisDependency());
        int count = axis.mEntries.length;
        if (!axis.isDrawTopYLabelEntryEnabled()) {
            count--;
        }
        for (int i = 0; i < count; i++) {
            float y = (float) trans.getPixelForValues(0f, axis.mEntries[i]).y;
            canvas.drawText(axis.getFormattedLabel(i), x, y + textHeight / 3f, mAxisLabelPaint);
        }
    }

    private void drawXAxisLabels(Canvas canvas) {
        if (!mXAxis.isEnabled() || !mXAxis.isDrawLabelsEnabled()) {
            return;
        }
        mAxisLabelPaint.setTextSize(mXAxis.getTextSize());
        mAxisLabelPaint.setTypeface(mXAxis.getTypeface());
        mAxisLabelPaint.setColor(mXAxis.getTextColor());
        mAxisLabelPaint.setTextAlign(Paint.Align.CENTER);
        float textHeight = Utils.calcTextHeight(mAxisLabelPaint);
        Paint.FontMetrics metrics = mAxisLabelPaint.getFontMetrics();
        XAxis.XAxisPosition position = mXAxis.getPosition();
        // Only BOTTOM, TOP and BOTH_SIDED get labels here, and the axis's label rotation angle is
        // ignored. MPAndroidChart also draws TOP_INSIDE and BOTTOM_INSIDE labels just inside the
        // content edge, and it rotates them.
        boolean bottom = position == XAxis.XAxisPosition.BOTTOM || position == XAxis.XAxisPosition.BOTH_SIDED;
        boolean top = position == XAxis.XAxisPosition.TOP || position == XAxis.XAxisPosition.BOTH_SIDED;
        int count = mXAxis.mEntries.length;
        for (int i = 0; i < count; i++) {
            float x = (float) mLeftAxisTransformer.getPixelForValues(mXAxis.mEntries[i], 0f).x;
            if (!mViewPortHandler.isInBoundsX(x)) {
                continue;
            }
            String label = mXAxis.getFormattedLabel(i);
            if (mXAxis.isAvoidFirstLastClippingEnabled() && (i == 0 || i == count - 1)) {
                float half = mAxisLabelPaint.measureText(label) / 2f;
                x = Math.max(half, Math.min(mViewPortHandler.getChartWidth() - half, x));
            }
            if (bottom) {
                canvas.drawText(label, x, mViewPortHandler.contentBottom() + mXAxis.getYOffset() - metrics.ascent,
                        mAxisLabelPaint);
            }
            if (top) {
                canvas.drawText(label, x, mViewPortHandler.contentTop() - mXAxis.getYOffset() - textHeight
                        - metrics.ascent, mAxisLabelPaint);
            }
        }
    }

    /** The parts of the data a highlight's data index counts: those of combined data, or the data. */
    private List<? extends ChartData<?>> parts() {
        if (mData instanceof CombinedData) {
            return ((CombinedData) mData).getAllData();
        }
        return Collections.singletonList(mData);
    }

    /** The highlight for the value nearest (in x, then y) a touch, or null. */
    public Highlight getHighlightByTouchPoint(float x, float y) {
        if (mData == null) {
            return null;
        }
        Highlight best = null;
        float bestDistance = Float.MAX_VALUE;
        List<? extends ChartData<?>> parts = parts();
        boolean combined = mData instanceof CombinedData;
        for (int p = 0; p < parts.size(); p++) {
            ChartData<?> part = parts.get(p);
            for (int s = 0; s < part.getDataSetCount(); s++) {
                IDataSet<? extends Entry> set = part.getDataSetByIndex(s);
                if (!set.isHighlightEnabled() || set.getEntryCount() == 0) {
                    continue;
                }
                Transformer trans = getTransformer(set.getAxisDependency());
                MPPointD values = trans.getValuesByTouchPoint(x, y);
                Entry e = set.getEntryForXValue((float) values.x, (float) values.y);
                if (e == null) {
                    continue;
                }
                MPPointD pixel = trans.getPixelForValues(e.getX(), e.getY());
                // No maximum highlight distance applies in this stub, so a tap anywhere over data
                // picks some value, whereas MPAndroidChart discards candidates farther away than
                // the chart's max highlight distance.
                float distance = (float) Math.hypot(pixel.x - x, (pixel.y - y) / 1000f);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = new Highlight(e.getX(), e.getY(), (float) pixel.x, (float) pixel.y, s,
                            stackIndex(e, (float) values.y), set.getAxisDependency());
                    if (combined) {
                        best.setDataIndex(p);
                    }
                }
            }
        }
        return best;
    }

    /** For a stacked bar, the segment holding the value (the nearest one when outside); else -1. */
    private static int stackIndex(Entry e, float value) {
        if (!(e instanceof BarEntry) || !((BarEntry) e).isStacked()) {
            return -1;
        }
        Range[] ranges = ((BarEntry) e).getRanges();
        int nearest = 0;
        float nearestDistance = Float.MAX_VALUE;
        for (int i = 0; i < ranges.length; i++) {
            if (ranges[i].contains(value)) {
                return i;
            }
            float distance = Math.min(Math.abs(ranges[i].from - value), Math.abs(ranges[i].to - value));
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = i;
            }
        }
        return nearest;
    }

    private void onTap(MotionEvent e) {
        if (mGestureListener != null) {
            mGestureListener.onChartGestureStart(e, ChartTouchListener.ChartGesture.SINGLE_TAP);
        }
        if (mHighLightPerTapEnabled) {
            Highlight high = getHighlightByTouchPoint(e.getX(), e.getY());
            Highlight current = valuesToHighlight() ? mIndicesToHighlight[0] : null;
            // Here a tap clears the highlight when the x value, data set and data index match, and
            // the stack index is not compared. MPAndroidChart's toggle also compares the stack
            // index, so tapping another segment of the same stacked bar moves the highlight to
            // that segment.
            if (high == null || (current != null && current.getX() == high.getX()
                    && current.getDataSetIndex() == high.getDataSetIndex()
                    && current.getDataIndex() == high.getDataIndex())) {
                highlightValue(null, true);
            } else {
                highlightValue(high, true);
            }
        }
        if (mGestureListener != null) {
            mGestureListener.onChartSingleTapped(e);
            mGestureListener.onChartGestureEnd(e, ChartTouchListener.ChartGesture.SINGLE_TAP);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mData == null) {
            return false;
        }
        return mGestureDetector.onTouchEvent(event);
    }
}
