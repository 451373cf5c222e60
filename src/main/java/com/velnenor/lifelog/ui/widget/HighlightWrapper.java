/*
 * Base for frame layouts that paint an effect under and over their children, with an optional
 * endless animation driving the effect. loop() creates a linear 0-to-1 animator that repeats every
 * 1.5 s; it stores each value for getLoopProgress and redraws. The animator runs only while the
 * view is attached: it is cancelled on detach and restarted on attach. dispatchDraw calls the
 * subclass's drawBackground and drawForeground on either side of the children.
 */
package com.velnenor.lifelog.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

/**
 * FrameLayout that draws a highlight behind and over the item it wraps. The highlight can run in
 * a loop; its progress goes from 0 to 1 each round.
 */
public abstract class HighlightWrapper extends FrameLayout {
    private static final long LOOP_DURATION = 1500;

    private ValueAnimator mLoop;
    private float mLoopProgress;

    public HighlightWrapper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // ViewGroups start with the no-draw flag set. Clearing it lets the view draw itself as
        // well as its children.
        setWillNotDraw(false);
    }

    /**
     * Starts the loop; each frame redraws the highlight.
     */
    void loop() {
        // A second call keeps the animator that already exists rather than creating another.
        if (mLoop != null) {
            return;
        }
        mLoop = ValueAnimator.ofFloat(0, 1);
        mLoop.setDuration(LOOP_DURATION);
        mLoop.setRepeatCount(ValueAnimator.INFINITE);
        mLoop.setInterpolator(new LinearInterpolator());
        mLoop.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mLoopProgress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        // When the view is not yet attached, onAttachedToWindow starts the loop instead.
        if (isAttachedToWindow()) {
            mLoop.start();
        }
    }

    float getLoopProgress() {
        return mLoopProgress;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // isStarted is false after the cancel in onDetachedFromWindow, so a re-attached view
        // resumes its loop, starting again from progress 0.
        if (mLoop != null && !mLoop.isStarted()) {
            mLoop.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mLoop != null) {
            mLoop.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The background is painted before the children and the foreground after them, so the
        // children sit between the two layers.
        drawBackground(canvas);
        super.dispatchDraw(canvas);
        drawForeground(canvas);
    }

    abstract void drawBackground(Canvas canvas);

    abstract void drawForeground(Canvas canvas);
}
