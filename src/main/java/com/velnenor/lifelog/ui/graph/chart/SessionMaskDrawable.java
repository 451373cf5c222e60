/*
 * Draws its bounds as a filled black rounded rectangle whose corner radius is set through
 * setRadius. Its pixels outside the rounded corners are left untouched, which is why it reports
 * itself as translucent. Alpha and colour filter calls do not change its output.
 */
package com.velnenor.lifelog.ui.graph.chart;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

class SessionMaskDrawable extends Drawable {

    private final Paint mPaint = new Paint();
    private final RectF mRectF = new RectF();
    private float mRadius;

    public SessionMaskDrawable() {
        mPaint.setAntiAlias(true);
        mPaint.setColor(0xFF000000);
        mPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void draw(Canvas canvas) {
        // Bounds are read on every draw, so resizing takes effect without extra calls.
        mRectF.set(getBounds());
        canvas.drawRoundRect(mRectF, mRadius, mRadius, mPaint);
    }

    public void setRadius(float radius) {
        mRadius = radius;
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

}
