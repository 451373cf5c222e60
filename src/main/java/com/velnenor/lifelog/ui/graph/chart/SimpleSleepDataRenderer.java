/*
 * Draws a sleep session as a single rounded bar filled with the sleep primary colour. When the
 * session reaches either edge of the visible window, its bar is stretched beyond that edge so the
 * rounded end is pushed out of view.
 */
package com.velnenor.lifelog.ui.graph.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;

import com.velnenor.lifelog.R;

public class SimpleSleepDataRenderer implements SleepDataRenderer {

    private final Paint mPaint = new Paint();
    private final RectF mBounds = new RectF();
    private final float mRadius;

    public SimpleSleepDataRenderer(Context context, float radius) {
        mRadius = radius;
        final int primaryColor = ContextCompat.getColor(context, R.color.sleep_primary_color);
        mPaint.setAntiAlias(true);
        mPaint.setColor(primaryColor);
        mPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void render(Canvas canvas, RectF windowBounds, NormalizedSleepSession session,
            RectF sessionBounds) {
        // Copied into a reused field so the caller's bounds are not changed.
        mBounds.set(sessionBounds);

        // Double size, so that no rounded edge is visible on windowBounds edges.
        if (Math.round(mBounds.left) <= windowBounds.left) {
            mBounds.left -= (mRadius * 2);
        }

        if (Math.round(mBounds.right) >= windowBounds.right) {
            mBounds.right += (mRadius * 2);
        }

        canvas.drawRoundRect(mBounds, mRadius, mRadius, mPaint);
    }

    @Override
    public void recycle() {

    }
}
