// Stand-in for MPAndroidChart 3.0.x's com.github.mikephil.charting.renderer.LineChartRenderer (not
// served): draws each line data set as straight segments through its points (dashed if set), the
// area below it filled down to the axis minimum if set, circles on the points, values above them,
// and for a highlight its vertical and horizontal indicator lines.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class LineChartRenderer extends DataRenderer {

    protected LineDataProvider mChart;
    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();

    public LineChartRenderer(LineDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
        mChart = chart;
        mHighlightPaint.setStyle(Paint.Style.STROKE);
        // This stub keeps this width fixed for every set, whereas MPAndroidChart sets the
        // highlight lines' width and dash from each data set when it draws them.
        mHighlightPaint.setStrokeWidth(Utils.convertDpToPixel(0.5f));
    }

    @Override
    public void initBuffers() {
    }

    /** The set's points reached by the animation, as pixel x, y pairs. */
    private float[] points(ILineDataSet set) {
        int count = (int) Math.ceil(set.getEntryCount() * mAnimator.getPhaseX());
        float[] pts = new float[count * 2];
        for (int i = 0; i < count; i++) {
            Entry e = set.getEntryForIndex(i);
            pts[i * 2] = e.getX();
            pts[i * 2 + 1] = e.getY() * mAnimator.getPhaseY();
        }
        mChart.getTransformer(set.getAxisDependency()).pointValuesToPixel(pts);
        return pts;
    }

    @Override
    public void drawData(Canvas c) {
        LineData lineData = mChart.getLineData();
        if (lineData == null) {
            return;
        }
        for (ILineDataSet set : lineData.getDataSets()) {
            if (set.getEntryCount() == 0) {
                continue;
            }
            float[] pts = points(set);
            if (pts.length == 0) {
                continue;
            }
            if (set.isDrawFilledEnabled() && pts.length >= 4) {
                float[] base = {0f, mChart.getYChartMin(set.getAxisDependency())};
                mChart.getTransformer(set.getAxisDependency()).pointValuesToPixel(base);
                mPath.reset();
                mPath.moveTo(pts[0], base[1]);
                for (int i = 0; i < pts.length; i += 2) {
                    mPath.lineTo(pts[i], pts[i + 1]);
                }
                mPath.lineTo(pts[pts.length - 2], base[1]);
                mPath.close();
                mRenderPaint.setStyle(Paint.Style.FILL);
                mRenderPaint.setPathEffect(null);
                mRenderPaint.setColor(set.getFillColor());
                mRenderPaint.setAlpha(set.getFillAlpha());
                c.drawPath(mPath, mRenderPaint);
            }
            // This stub never reads the mode, so stepped and bezier sets also draw as straight
            // segments, unlike MPAndroidChart, which draws each mode its own way.
            mPath.reset();
            mPath.moveTo(pts[0], pts[1]);
            for (int i = 2; i < pts.length; i += 2) {
                mPath.lineTo(pts[i], pts[i + 1]);
            }
            mRenderPaint.setStyle(Paint.Style.STROKE);
            mRenderPaint.setStrokeWidth(set.getLineWidth());
            mRenderPaint.setPathEffect(set.getDashPathEffect());
            mRenderPaint.setColor(set.getColor());
            c.drawPath(mPath, mRenderPaint);
            mRenderPaint.setPathEffect(null);

            if (set.isDrawCirclesEnabled()) {
                for (int i = 0; i < pts.length; i += 2) {
                    if (!mViewPortHandler.isInBoundsX(pts[i])) {
                        continue;
                    }
                    mCirclePaint.setColor(set.getCircleColor());
                    c.drawCircle(pts[i], pts[i + 1], set.getCircleRadius(), mCirclePaint);
                    if (set.isDrawCircleHoleEnabled()) {
                        mCirclePaint.setColor(set.getCircleHoleColor());
                        c.drawCircle(pts[i], pts[i + 1], set.getCircleHoleRadius(), mCirclePaint);
                    }
                }
            }
        }
    }

    @Override
    public void drawValues(Canvas c) {
        LineData lineData = mChart.getLineData();
        if (lineData == null) {
            return;
        }
        for (int s = 0; s < lineData.getDataSetCount(); s++) {
            ILineDataSet set = lineData.getDataSetByIndex(s);
            if (!set.isDrawValuesEnabled() || set.getEntryCount() == 0) {
                continue;
            }
            mValuePaint.setTextSize(set.getValueTextSize());
            float[] pts = points(set);
            float lift = set.isDrawCirclesEnabled() ? set.getCircleRadius() * 1.75f : Utils.convertDpToPixel(4f);
            for (int i = 0; i < pts.length; i += 2) {
                if (!mViewPortHandler.isInBoundsX(pts[i])) {
                    continue;
                }
                Entry e = set.getEntryForIndex(i / 2);
                drawValue(c, set.getValueFormatter(), e.getY(), e, s, pts[i], pts[i + 1] - lift,
                        set.getValueTextColor());
            }
        }
    }

    @Override
    public void drawHighlighted(Canvas c, Highlight[] indices) {
        LineData lineData = mChart.getLineData();
        for (Highlight high : indices) {
            ILineDataSet set = lineData.getDataSetByIndex(high.getDataSetIndex());
            if (set == null || !set.isHighlightEnabled()) {
                continue;
            }
            Entry e = set.getEntryForXValue(high.getX(), high.getY());
            // This stub skips only a null entry, whereas MPAndroidChart also skips entries the x
            // animation has not reached yet.
            if (e == null) {
                continue;
            }
            float[] pt = {e.getX(), e.getY() * mAnimator.getPhaseY()};
            mChart.getTransformer(set.getAxisDependency()).pointValuesToPixel(pt);
            high.setDraw(pt[0], pt[1]);
            mHighlightPaint.setColor(set.getHighLightColor());
            if (set.isVerticalHighlightIndicatorEnabled()) {
                c.drawLine(pt[0], mViewPortHandler.contentTop(), pt[0], mViewPortHandler.contentBottom(),
                        mHighlightPaint);
            }
            if (set.isHorizontalHighlightIndicatorEnabled()) {
                c.drawLine(mViewPortHandler.contentLeft(), pt[1], mViewPortHandler.contentRight(), pt[1],
                        mHighlightPaint);
            }
        }
    }
}
