/*
 * Draws a V-shaped chevron with a stroked path and rotates it around its centre by mRotation.
 * setState moves the rotation to 0 or 180 degrees, either at once or through a ValueAnimator. Each
 * step calls invalidateSelf so the host redraws with the new angle.
 */
package com.velnenor.lifelog.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Chevron drawn as a drawable that turns over when the state changes: pointing down when the
 * state is false, up when it is true.
 */
public class ExpandIndicator extends Drawable {
    /**
     * Intrinsic size and stroke width are in dp and converted with the screen density.
     */
    private static final float SIZE_DP = 24f;
    private static final float STROKE_DP = 2f;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final int mSize;

    /**
     * In degrees: 0 points down and 180 points up. Values in between are only seen mid-animation.
     */
    private float mRotation;
    private ValueAnimator mAnimator;

    public ExpandIndicator(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // Example: at density 2, the size is 48 px and the stroke is 4 px.
        mSize = (int) (SIZE_DP * density);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(STROKE_DP * density);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setColor(0xFF757575);
    }

    /**
     * Turns the chevron to the state, over this many milliseconds (0 jumps there).
     */
    public void setState(boolean state, long animationDuration) {
        float target = state ? 180f : 0f;
        if (mAnimator != null) {
            // A running turn is cancelled so two animators never write the rotation at once.
            mAnimator.cancel();
        }
        if (animationDuration <= 0) {
            mRotation = target;
            invalidateSelf();
            return;
        }
        // The animation starts from the current angle, so reversing halfway turns back from where
        // the chevron stands.
        mAnimator = ValueAnimator.ofFloat(mRotation, target);
        mAnimator.setDuration(animationDuration);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mRotation = (float) animation.getAnimatedValue();
                invalidateSelf();
            }
        });
        mAnimator.start();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float cx = b.exactCenterX();
        float cy = b.exactCenterY();
        // Each arm is a quarter of the smaller side. For 48 × 48 bounds, arm is 12, and the points
        // (12,18), (24,30) and (36,18) form a V pointing down around the centre (24,24).
        float arm = Math.min(b.width(), b.height()) / 4f;
        mPath.reset();
        mPath.moveTo(cx - arm, cy - arm / 2);
        mPath.lineTo(cx, cy + arm / 2);
        mPath.lineTo(cx + arm, cy - arm / 2);
        canvas.save();
        // Rotating 180 degrees about the centre flips the V to point up. save and restore keep the
        // rotation off anything drawn later on the canvas.
        canvas.rotate(mRotation, cx, cy);
        canvas.drawPath(mPath, mPaint);
        canvas.restore();
    }

    @Override
    public int getIntrinsicWidth() {
        return mSize;
    }

    @Override
    public int getIntrinsicHeight() {
        return mSize;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // TRANSLUCENT, since only the stroke is painted and the pixels around it stay transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
