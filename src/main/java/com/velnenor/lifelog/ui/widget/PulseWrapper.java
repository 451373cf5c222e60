/*
 * Draws a white disc behind centered children, with a pulse ring that grows outward and fades as
 * the loop progress of the HighlightWrapper base advances. The constructor sets a 16 dp padding,
 * makes the paints and starts the loop. onMeasure keeps the view square, and drawBackground reads
 * the current progress each time it paints.
 */
package com.velnenor.lifelog.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

/**
 * This wrapper will draw a pulse background behind the wrapped item.
 */
public class PulseWrapper extends HighlightWrapper {
    private final int mPadding;
    private final Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPulsePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PulseWrapper(final Context context) {
        this(context, null);
    }

    public PulseWrapper(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PulseWrapper(
            final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 16 dp in pixels; at density 2 this is 32 px. It sets both the inset of the disc and how
        // far the ring can grow.
        mPadding = (int) (getResources().getDisplayMetrics().density * 16);
        setPadding(mPadding, mPadding, mPadding, mPadding);
        mBackgroundPaint.setStyle(Paint.Style.FILL);
        mBackgroundPaint.setColor(0xFFFFFFFF);
        mBackgroundPaint.setDither(true);
        // Copies the white fill settings, so the pulse paint differs only by the alpha set on each
        // draw.
        mPulsePaint.set(mBackgroundPaint);
        loop();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int max = Math.max(getMeasuredWidth(), getMeasuredHeight());
        // Makes the view a square on the larger measured side, plus the padding once more on each
        // side to leave room for the ring.
        setMeasuredDimension(max + (mPadding * 2), max + (mPadding * 2));
    }

    @Override
    protected FrameLayout.LayoutParams generateDefaultLayoutParams() {
        final FrameLayout.LayoutParams layoutParams = super.generateDefaultLayoutParams();
        // Children added without layout params are centered, so they sit in the middle of the
        // disc.
        layoutParams.gravity = Gravity.CENTER;
        return layoutParams;
    }

    @Override
    void drawBackground(final Canvas canvas) {
        final int cx = getWidth() / 2;
        final int cy = getHeight() / 2;
        final float circle = cx - mPadding;
        final float progress = getLoopProgress();
        // With 32 px padding, a 200 px wide view and progress 0.5, the disc radius is 68 px, the
        // ring radius 84 px and the ring alpha 127. At progress 0 the ring matches the disc at
        // full alpha.
        final float radius = mPadding * progress + circle;
        // Draw the background circle.
        canvas.drawCircle(cx, cy, circle, mBackgroundPaint);
        final int pulseAlpha = (int) (255 * (1.0f - progress));
        mPulsePaint.setAlpha(pulseAlpha);
        // Draw the pulse circle around the background.
        canvas.drawCircle(cx, cy, radius, mPulsePaint);
    }

    @Override
    void drawForeground(final Canvas canvas) {
        // Do not draw on top of the item.
    }
}
