/*
 * Paints a two-tone progress fill behind its children: with a goal, the lower part, sized by the
 * progress fraction, is dark and the rest light; without a goal, everything is light. Colors and
 * the goal flag come from setters, and setProgress clamps the fraction and requests a redraw. A
 * renderer picked once in the constructor by platform level does the painting; the pre-Lollipop
 * one first clips the canvas to a rounded rectangle using the radius read from attributes.
 */
package com.velnenor.lifelog.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.velnenor.lifelog.R;

/**
 * {@link android.widget.RelativeLayout} whose background displays the progress of some achievement
 * goal.
 */
public class TileProgressBackground extends RelativeLayout {

    private final Paint mPaint = new Paint();

    private final Renderer mRenderer;

    private int mLightColor;

    private int mDarkColor;

    private float mProgress;

    /**
     * When false, the progress value is ignored and the whole area gets the light color.
     */
    private boolean mHasGoal;

    /**
     * Corner radius in pixels from index 0 of the styleable, defaulting to 0; only the
     * pre-Lollipop renderer uses it.
     */
    private float mRadius;

    public TileProgressBackground(Context context) {
        this(context, null);
    }

    public TileProgressBackground(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TileProgressBackground(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        obtainStyledAttributes(context, attrs);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mRenderer = new DefaultRendererImpl();

        } else {
            // older platforms clip the rounded corners with a path before drawing the progress
            mRenderer = new PreLollipopRendererImpl();
        }
    }

    private void obtainStyledAttributes(Context context, AttributeSet attrs) {
        final TypedArray typedArray = context.obtainStyledAttributes(
                attrs, R.styleable.TileProgressBackground, 0, 0);
        try {
            mRadius = typedArray.getDimension(0, 0f);
        } finally {
            typedArray.recycle();
        }
    }

    /**
     * Neither this nor setHasGoal redraws, so their values appear on the next draw, such as the
     * one setProgress triggers.
     */
    public void setColors(int lightColor, int darkColor) {
        mLightColor = lightColor;
        mDarkColor = darkColor;
    }

    public void setHasGoal(boolean hasGoal) {
        mHasGoal = hasGoal;
    }

    /**
     * Clamps to [0, 1]: 1.4 becomes 1 and -0.2 becomes 0, keeping the split line inside the view.
     */
    public void setProgress(float progress) {
        mProgress = progress;
        mProgress = Math.min(1f, mProgress);
        mProgress = Math.max(0f, mProgress);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Painting before super puts the progress fill underneath the children.
        mRenderer.drawOnCanvas(canvas);
        super.dispatchDraw(canvas);
    }

    private abstract class Renderer {
        abstract void drawOnCanvas(Canvas canvas);

        void drawProgress(Canvas canvas, int viewWidth, int viewHeight) {
            if (mHasGoal) {
                // Example: height 200 and progress 0.25 give a pivot of 150, so the top 150px are
                // light and the bottom 50px dark.
                final float pivotY = viewHeight * (1 - mProgress);

                mPaint.setColor(mLightColor);
                canvas.drawRect(0, 0, viewWidth, pivotY, mPaint);

                mPaint.setColor(mDarkColor);
                canvas.drawRect(0, pivotY, viewWidth, viewHeight, mPaint);

            } else { // no goal is set, fill with light color
                mPaint.setColor(mLightColor);
                // Fills the entire current clip, which before Lollipop is the rounded path.
                canvas.drawPaint(mPaint);
            }
        }
    }

    private class DefaultRendererImpl extends Renderer {

        @Override
        public void drawOnCanvas(Canvas canvas) {
            final int w = getWidth();
            final int h = getHeight();
            drawProgress(canvas, w, h);
        }
    }

    private class PreLollipopRendererImpl extends Renderer {

        private final RectF mCornerRect = new RectF();

        private final Path mCornerPath = new Path();

        @Override
        public void drawOnCanvas(Canvas canvas) {
            final int w = getWidth();
            final int h = getHeight();

            mCornerRect.set(0, 0, w, h);

            // Rebuilt on every draw so the path follows the current size and radius.
            mCornerPath.rewind();
            mCornerPath.addRoundRect(mCornerRect, mRadius, mRadius, Path.Direction.CW);

            // The clip is not restored, so it also bounds the children that super.dispatchDraw
            // draws afterward.
            canvas.clipPath(mCornerPath);
            drawProgress(canvas, w, h);
        }
    }
}
