/*
 * Draws four round dots, evenly spaced across the width, that move up and down along a sine wave.
 * Each dot is a quarter cycle behind the one before it, and the wave repeats every second. A
 * ValueAnimator drives mProgress from 0 to 1 again and again and invalidates the view on each
 * step. The animator is created when the view is attached while visible or is made visible. It is
 * cancelled and dropped when the view is detached or hidden. onSizeChanged fixes the dot size and
 * x positions. onDraw fills in the y positions on every frame.
 */
package com.velnenor.lifelog.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class DotsLoadingView extends View {
    private static final int DOT_COUNT = 4;
    /**
     * 2π as a float, so a progress change of 1 moves the sine through one full cycle.
     */
    private static final float TWO_PI = 6.2831855F;
    private float mStrokeWidth;
    private final Paint mPaint = new Paint();
    /**
     * Interleaved x,y pairs for drawPoints. The even indices are x values set in onSizeChanged,
     * and the odd indices are y values set in onDraw.
     */
    private float[] mPoints;
    private float mProgress = 0;
    private ValueAnimator mAnimator;

    public DotsLoadingView(final Context context) {
        super(context);
        init();
    }

    public DotsLoadingView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPoints = new float[DOT_COUNT * 2];
    }

    public void setColor(final int color) {
        mPaint.setColor(color);
        invalidate();
    }

    private void loop() {
        // The null check stops a second animator from starting when attach and setVisibility both
        // call loop.
        if (mAnimator == null) {
            mAnimator = ValueAnimator.ofFloat(0, 1);
            mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(final ValueAnimator animation) {
                    mProgress = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            mAnimator.setDuration(1000);
            // A linear, restarting loop from 0 to 1 wraps without a jump, because the sine has the
            // same value at progress 0 and at progress 1.
            mAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mAnimator.setRepeatMode(ValueAnimator.RESTART);
            mAnimator.setInterpolator(new LinearInterpolator());
            mAnimator.start();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getVisibility() == VISIBLE) {
            loop();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelAnimator();
    }

    @Override
    public void setVisibility(final int visibility) {
        super.setVisibility(visibility);
        if (visibility == VISIBLE) {
            loop();
        } else {
            cancelAnimator();
        }
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldW, final int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);

        final int width = w - getPaddingStart() - getPaddingEnd();
        // The width is split into 9 equal slots: four dots and five gaps, each one stroke wide.
        // For example, 90px gives 10px.
        mStrokeWidth = width / (DOT_COUNT * 2f + 1);
        mPaint.setStrokeWidth(mStrokeWidth);

        int pointI = 0;
        // The first centre is one gap plus half a dot in from the start padding, and each later
        // centre is two strokes further on. With a 10px stroke the centres are at 15, 35, 55 and
        // 75, leaving a final 10px gap.
        float startX = getPaddingStart() + mStrokeWidth + mStrokeWidth / 2;
        for (int i = 0; i < DOT_COUNT; i++) {
            mPoints[pointI] = startX;
            pointI += 2;
            startX += mStrokeWidth * 2;
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        final int height = getHeight() - getPaddingTop() - getPaddingBottom();

        // vertical center of the content area
        final int startY = height / 2;

        // Starts at index 1 so that only the y slots are written.
        int pointI = 1;
        for (int i = 0; i < DOT_COUNT; i++) {
            // Gives phase offsets of 0, 0.25, 0.5 and 0.75.
            final float x = i / (float) DOT_COUNT;
            final float y = getY(x, mProgress);
            // The sine value from -1 to 1 is scaled by startY minus half a dot. At either extreme
            // the dot's edge just touches the edge of the padded content area.
            mPoints[pointI] = getPaddingTop() + startY + y * (startY - mStrokeWidth / 2);
            pointI += 2;
        }

        // With the round stroke cap, each point is drawn as a circle whose diameter is the stroke
        // width.
        canvas.drawPoints(mPoints, mPaint);
    }

    private float getY(final float x, final float progress) {
        return (float) Math.sin(TWO_PI * (x + progress));
    }

    private void cancelAnimator() {
        if (mAnimator != null) {
            // Listeners are removed and the field is set to null, so the next loop call builds a
            // fresh animator.
            mAnimator.cancel();
            mAnimator.removeAllUpdateListeners();
            mAnimator.removeAllListeners();
            mAnimator = null;
        }
    }
}
