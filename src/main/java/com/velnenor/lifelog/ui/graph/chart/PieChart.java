/*
 * Draws the first value of each data series as a pie slice, one after another clockwise from the
 * top of the circle. The enter animation scales the whole pie up from the view's centre and grows
 * each slice's sweep from zero at the same time. Percentage labels appear only near the end of the
 * animation and only on slices large enough to hold them, placed at the middle angle of each
 * slice. setData only stores the model, so the caller must start the animation or otherwise
 * invalidate the view.
 */
package com.velnenor.lifelog.ui.graph.chart;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.model.chart.ChartData;
import com.velnenor.lifelog.model.chart.DataSeries;
import com.velnenor.lifelog.utils.AnimUtils;

public class PieChart extends Chart {

    /**
     * If the value is less than 0.05f, the text will not be drawn on chart
     * stub.
     */
    private static final float DRAW_TEXT_VALUE_THRESHOLD = 0.05f;
    /**
     * Canvas angles run clockwise from 3 o'clock, so -90 starts the first slice at 12 o'clock.
     */
    private static final int START_ANGLE = -90;
    private final RectF mBounds = new RectF();
    private final Paint mChartPaint = new Paint();
    private final Paint mTextPaint = new Paint();
    /**
     * Measured once from the sample text "50%" and used to place and vertically centre every
     * label.
     */
    private final int mTextHeight;
    private ChartData mData;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);

        final Resources res = context.getResources();
        mChartPaint.setAntiAlias(true);
        mTextPaint.setAntiAlias(true);

        mTextPaint.setColor(ContextCompat.getColor(context, R.color.black_alpha_54));
        mTextPaint.setTextSize(res.getDimensionPixelSize(R.dimen.chart_pie_text_size));
        mTextPaint.setTextAlign(Paint.Align.CENTER);

        Rect bounds = new Rect();
        mTextPaint.getTextBounds("50%", 0, 3, bounds);
        mTextHeight = bounds.height();
    }

    public PieChart(Context context) {
        this(context, null);
    }

    @Override
    public void setData(ChartData data) {
        mData = data;
    }

    @Override
    protected void handleAnimationUpdate() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no model or an empty one nothing is drawn, not even the padding area.
        if (mData == null || mData.isEmpty()) {
            return;
        }

        final int width = getWidth();
        final int height = getHeight();
        final int availableWidth = getAvailableWidth();
        final int availableHeight = getAvailableHeight();
        // Integer division, so the pie fits the smaller side: an available area of 300 by 401
        // gives radius 150.
        final int radius = Math.min(availableWidth, availableHeight) / 2;
        final float animProgress = getAnimationProgress();

        // Move boundaries to (0, 0), simplifies draw and animation a lot.
        updateBounds(mBounds, radius);
        // Scales about the view centre before moving the origin there, so the pie grows outward
        // from its middle as progress goes from 0 to 1.
        scaleCanvas(canvas, animProgress);
        moveCanvasOriginTo(canvas, width / 2, height / 2);

        // Draw pie chart slices.
        float nextStartAngle = START_ANGLE;
        for (DataSeries series : mData.getDataSeries()) {
            final int color = series.getColor();
            final float value = series.getValue(0);
            // A value of 25 with a max of 100 gives a 90-degree slice at full progress and 45
            // degrees at progress 0.5. Slices close the circle only when the max equals the sum of
            // the values.
            final float sweepAngle = AnimUtils
                    .lerp(0f, value / mData.getMaxValue() * 360f, animProgress);
            mChartPaint.setColor(color);
            canvas.drawArc(mBounds, nextStartAngle, sweepAngle, true, mChartPaint);

            // Draw text if we are near the end.
            if (animProgress >= DRAW_TEXT_PROGRESS_THRESHOLD &&
                    value / mData.getMaxValue() >= DRAW_TEXT_VALUE_THRESHOLD) {
                drawText(canvas, series.getValueString(0), radius, nextStartAngle, sweepAngle,
                        mTextPaint);
            }

            // Each slice starts where the previous one ended, so slices never overlap.
            nextStartAngle += sweepAngle;
        }

        // Undoes the save made by moveCanvasOriginTo.
        restoreCanvas(canvas);
    }

    private void drawText(Canvas canvas, String text, int radius,
            float startAngle, float sweepAngle, Paint paint) {
        final float textAngle = startAngle + (sweepAngle / 2f);
        // Labels sit outside two thirds of the radius: radius 150 and text height 20 give a label
        // distance of 120 from the centre.
        final float drawRadius = radius * 2 / 3f + mTextHeight;
        final float textX = getXOnCircle(textAngle, drawRadius);
        final float textY = getYOnCircle(textAngle, drawRadius);
        // Text is drawn from its baseline, so shifting it down by half the text height centres it
        // vertically on the point.
        final float offsetY = mTextHeight / 2f;
        canvas.drawText(text, textX, textY + offsetY, paint);
    }

    /**
     * Sine and cosine in canvas coordinates, where y grows downward, match the clockwise angles
     * drawArc uses.
     */
    private float getXOnCircle(float angle, float radius) {
        return ((float) Math.cos(Math.toRadians(angle))) * radius;
    }

    private float getYOnCircle(float angle, float radius) {
        return ((float) Math.sin(Math.toRadians(angle))) * radius;
    }

    /**
     * Centred on the origin, because onDraw has already moved the canvas origin to the view
     * centre.
     */
    private static void updateBounds(RectF bounds, int radius) {
        bounds.set(-radius, -radius, radius, radius);
    }
}
