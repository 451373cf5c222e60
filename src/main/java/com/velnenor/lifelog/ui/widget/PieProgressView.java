/*
 * Draws progress as a pie inside the padded area: a foreground wedge sweeping clockwise from the
 * top, then a background wedge that fills the rest of the circle.
 */
package com.velnenor.lifelog.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;

/**
 * Circular progress view, starting at the top.
 */
public class PieProgressView extends BaseProgressView {
    /**
     * Canvas angles start at three o'clock, so -90 puts the start at the top.
     */
    private static final int DEFAULT_ANGLE_FROM = -90;
    private final RectF mOval = new RectF();

    public PieProgressView(
            final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PieProgressView(final Context context) {
        this(context, null);
    }

    public PieProgressView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // Progress is a fraction of a full turn; 0.25 gives a 90 degree wedge and leaves 270
        // degrees for the background.
        final float foregroundSize = 360.0f * getProgress();

        // If padding is not set, this rect will cover the whole view.
        mOval.set(
                getPaddingStart(), getPaddingTop(),
                getWidth() - getPaddingEnd(), getHeight() - getPaddingBottom());

        canvas.drawArc(mOval, DEFAULT_ANGLE_FROM, foregroundSize, true, mForegroundPaint);
        // Starts where the foreground wedge ends, so the two wedges together cover 360 degrees.
        canvas.drawArc(
                mOval, DEFAULT_ANGLE_FROM + foregroundSize,
                360.0f - foregroundSize, true, mBackgroundPaint);
    }
}
