/*
 * Draws a fixed set of filled circles at random spots that pulse in size and fade, one after
 * another, once start() is called. The constructor builds the Ball array once from dimension
 * resources. start() launches one ValueAnimator per ball, and each animator's update callback sets
 * that ball's paint alpha and scale and invalidates the view. onDraw then paints every ball at its
 * current scale.
 */
package com.velnenor.lifelog.ui.graph;

import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.velnenor.lifelog.R;

import java.util.Random;

/**
 * Draws balls that pop out and fade out shortly after when start() is called. Intended use is a
 * semi-transparent overlay of the goal reached animation.
 */
public class BallsAnimationView extends View {

    private static final int NUMBER_OF_BALLS = 10;
    /**
     * Ball i starts i * 200 ms after start(). With ten balls running 1000 ms each, the last one
     * begins at 1800 ms and ends at 2800 ms.
     */
    private static final int NEXT_BALL_DELAY =  200;
    private static final int DURATION = 1000;
    /**
     * Colors are picked by index modulo the array length, so with ten balls and six colors, balls
     * 6 to 9 reuse the first four colors.
     */
    private static final int COLORS[] = {0xef5034, 0xb32771, 0xac2bcf, 0x8dac11, 0x3a9336,
            0x0ff4d73c};

    private final Ball[] mBalls;

    public BallsAnimationView(Context context) {
        super(context);
        mBalls = initBalls(NUMBER_OF_BALLS);
    }

    public BallsAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBalls = initBalls(NUMBER_OF_BALLS);
    }

    public void start() {
        for (Ball ball : mBalls) {
            ball.startAnimation();
        }
    }

    private static class Ball {

        private static final String SCALE = "scale";
        private static final String ALPHA = "alpha";

        private final View mView;
        private final Paint mPaint;
        private final float mX;
        private final float mY;
        private final float mRadius;
        private final int mDelay;
        /**
         * This stays 0 until the ball's animator first updates, so before that onDraw draws a
         * zero-radius circle for this ball.
         */
        private float mScale;

        private Ball(View view, float x, float y, int color, float radius, int delay) {
            mView = view;
            mX = x;
            mY = y;
            mRadius = radius;
            mDelay = delay;
            mPaint = new Paint();
            mPaint.setColor(color);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setAntiAlias(true);
        }

        private void draw(Canvas canvas) {
            canvas.drawCircle(mX, mY, mScale * mRadius, mPaint);
        }

        private void startAnimation() {
            // The nine alpha keyframes are spread evenly over the 1000 ms duration and peak at
            // 0.8, which the update listener turns into a paint alpha of round(255 * 0.8) = 204.
            PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat(ALPHA, 0.0f, 0.2f, 0.6f, 0.8f,
                    0.6f, 0.4f, 0.2f, 0.2f, 0.0f);
            // The radius grows to 1.5 times its base early on, holds at 1, and ends at 0 so the
            // ball is gone when its animation finishes.
            PropertyValuesHolder scale = PropertyValuesHolder.ofFloat(SCALE, 1.0f,1.25f,1.5f, 1.25f,
                    1.0f, 1.0f, 1.0f, 1.0f, 0.0f);

            ValueAnimator ballAnimator = ValueAnimator.ofPropertyValuesHolder(alpha, scale);
            ballAnimator.setStartDelay(mDelay);
            ballAnimator.setDuration(DURATION);
            ballAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float alphaValue = (Float) animation.getAnimatedValue(ALPHA);
                    mPaint.setAlpha(Math.round(255.0f * alphaValue));
                    mScale = (Float) animation.getAnimatedValue(SCALE);
                    // Invalidating the shared host view triggers onDraw, which redraws every ball,
                    // not just this one.
                    mView.invalidate();
                }
            });

            ballAnimator.start();
        }
    }

    private Ball[] initBalls(int numberOfBalls) {
        Ball[] balls = new Ball[numberOfBalls];
        final Resources resources = getResources();
        final float ballRadius = resources.getDimensionPixelSize(R.dimen.goal_reached_ball_radius);
        final int width = resources.getDimensionPixelSize(R.dimen.goal_reached_anim_view_width_default);
        final int height = resources.getDimensionPixelSize(R.dimen.goal_reached_anim_view_height);
        // Positions come from the default dimension sizes rather than the view's measured size, so
        // x falls in 0 to width - 1 pixels whatever the layout.
        final Random random = new Random(System.currentTimeMillis());

        for (int i = 0; i < numberOfBalls; i++) {
            balls[i] = new Ball(this, random.nextInt(width), random.nextInt(height),
                    COLORS[i % COLORS.length], ballRadius, i * NEXT_BALL_DELAY);
        }
        return balls;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (Ball ball : mBalls) {
            ball.draw(canvas);
        }
    }
}
