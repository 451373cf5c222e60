/*
 * Draws a circular progress ring on top of the ImageView's own content. It first draws a full
 * background circle, then an arc from twelve o'clock whose sweep is the clamped fraction set by
 * setValues. Both passes use one stroke paint whose colour is switched between them. The stroke
 * width is 4dp converted to pixels with the display density.
 */
package com.velnenor.lifelog.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.velnenor.lifelog.R;

public class CircularProgressImageView extends ImageView {

    /**
     * In canvas angles, 0 points right and angles grow clockwise, so -90 starts the arc at the
     * top.
     */
    private static final int START_ANGLE = -90;
    private static final int STROKE_WIDTH_DP = 4;

    private final RectF mRectF = new RectF();
    private final Paint mPaint = new Paint();
    private final int mProgressColor;
    private final int mBackgroundColor;

    private float mProgress;

    public CircularProgressImageView(Context context) {
        this(context, null);
    }

    public CircularProgressImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularProgressImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mProgressColor = ContextCompat.getColor(context, R.color.default_primary_color);
        mBackgroundColor = ContextCompat.getColor(context, R.color.challenges_progress_background_color);

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(STROKE_WIDTH_DP * metrics.density);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.BEVEL);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int width = getWidth();
        final int height = getHeight();
        final float halfWidth = width / 2f;
        final float halfHeight = height / 2f;
        // Half the stroke width. Shapes are inset by this amount so the stroke, which straddles
        // its path, stays inside the view bounds.
        final float strokeWidth = mPaint.getStrokeWidth() / 2f;

        // draw the background
        mPaint.setColor(mBackgroundColor);
        canvas.drawCircle(halfWidth, halfHeight, halfWidth - strokeWidth, mPaint);

        // draw the progress
        mPaint.setColor(mProgressColor);
        mRectF.set(strokeWidth, strokeWidth, width - strokeWidth, height - strokeWidth);
        canvas.drawArc(mRectF, START_ANGLE, 360f * mProgress, false, mPaint);
    }

    public void setValues(int target, int current) {
        // Clamped to 0..1. For example, target 8 and current 6 give 0.75, a 270-degree sweep.
        // Current above target caps at a full circle, and a negative current gives an empty arc.
        // Target 0 with a positive current divides to Infinity, which clamps to 1.
        mProgress = Math.max(0f, Math.min(1f, current / (float) target));
        // Schedules a redraw so onDraw picks up the new sweep.
        invalidate();
    }
}
