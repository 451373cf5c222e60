package com.velnenor.lifelog.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a rounded rect of a given color.
 *
 */
public class ColorSplash extends View {
    /**
     * Pixels, not dp.
     */
    private static final int CORNER_RADIUS = 8;
    private final RectF mRect = new RectF();
    private final Paint mPaint = new Paint();

    public ColorSplash(Context context) {
        this(context, null);
    }

    public ColorSplash(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorSplash(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Starts with View's solid color, which is 0 unless a subclass overrides it.
        mPaint.setColor(getSolidColor());
        mPaint.setAntiAlias(true);
    }

    @Override
    public void setBackgroundColor(int color) {
        // Recolors the rounded rect instead of setting a background drawable, and asks for a
        // redraw so the new color shows.
        mPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rebuilt on every draw so the rect follows the current size.
        mRect.set(0f, 0f, getWidth(), getHeight());
        canvas.drawRoundRect(mRect, CORNER_RADIUS, CORNER_RADIUS, mPaint);
    }
}
