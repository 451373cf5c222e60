package com.velnenor.flix.components;

import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * Draw a circle component in the scene.
 */
public class Circle extends Component {

    /** Color of the circle. */
    protected int mArgb;

    /** Angles of the circle as in the API of Canvas. */
    protected float mStartAngle, mEndAngle;

    /** To have an elliptic circle. */
    protected RectF mOvalRect;


    /**
     * Create a simple white circle through an oval geometry. It's possible to create a circle arc
     * if start and end angles are not equal. All figures are drawn smoothed.
     *
     * @param scene the scene for the circle
     */
    public Circle(Scene scene) {
        this(scene, 0, 0, 0xffffffff);
    }

    /**
     * Create a simple circle through an oval geometry. It's possible to create a circle arc if
     * start and end angles are not equal. All figures are drawn smoothed.
     *
     * @param scene the scene for the circle
     * @param argb the color of the circle
     */
    public Circle(Scene scene, int argb) {
        this(scene, 0, 0, argb);
    }

    /**
     * Create a simple white circle through an oval geometry. It's possible to create a circle arc
     * if start and end angles are not equal. All figures are drawn smoothed.
     *
     * @param scene the scene for the circle
     * @param w the width of the circle
     * @param h the height of the circle
     */
    public Circle(Scene scene, float w, float h) {
        this(scene, w, h, 0xffffffff);
    }

    /**
     * Create a simple circle through an oval geometry. It's possible to create a circle arc if
     * start and end angles are not equal. All figures are drawn smoothed.
     *
     * @param scene the scene for the circle
     * @param w the width of the circle
     * @param h the height of the circle
     * @param argb the color of the circle
     */
    public Circle(Scene scene, float w, float h, int argb) {
        super(scene);
        // Kept ahead of setColor, which writes the color into mPaint through updateAlpha.
        prepareForDrawing();

        setSize(w, h);
        setColor(argb);
    }

    @Override
    protected void updateAlpha(float alpha) {
        super.updateAlpha(alpha);
        // update alpha to paint
        final int a = Math.round((mArgb >>> 24) * alpha);
        mPaint.setColor((a << 24) | (mArgb & 0x00ffffff));
    }

    /**
     * Set circle color.
     *
     * @param argb the color of the circle
     */
    public void setColor(int argb) {
        mArgb = argb;
        updateAlpha(mAlpha);
    }

    /**
     * Set circle color using RGB.
     *
     * @param rgb the color of the circle
     */
    public void setColorRgb(int rgb) {
        setColor(0xff000000 | rgb);
    }

    /**
     * Get circle color.
     *
     * @return the color of the circle
     */
    public int getColor() {
        return mArgb;
    }

    /**
     * Set a circle arc. To have a full circle the two angles must be equal.
     */
    public void setArc(float startAngle, float endAngle) {
        mStartAngle = startAngle;
        mEndAngle = endAngle;
        // The oval rect is needed for drawArc; it takes the current size, and setSize keeps it in
        // sync afterwards because it is no longer null.
        if (mOvalRect == null) {
            mOvalRect = new RectF();
        }
        mOvalRect.set(0, 0, mWidth, mHeight);
    }

    @Override
    public void setSize(float w, float h) {
        super.setSize(w, h);
        // A rect is only made for non-square sizes, or refreshed once it exists, for example after
        // setArc.
        if (w != h || mOvalRect != null) {
            if (mOvalRect == null) {
                mOvalRect = new RectF();
            }
            mOvalRect.set(0, 0, mWidth, mHeight);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mStartAngle != mEndAngle) {
            // The sweep is end minus start, e.g. 30 to 120 gives 90 degrees. useCenter true draws
            // a filled wedge.
            canvas.drawArc(mOvalRect, mStartAngle, mEndAngle - mStartAngle, true, mPaint);
        } else {
            if (mWidth != mHeight && mOvalRect != null) {
                canvas.drawOval(mOvalRect, mPaint);
            } else {
                // Square case: the radius is half the width, centred in the component.
                canvas.drawCircle(mWidth * 0.5f, mHeight * 0.5f, (mWidth * 0.5f), mPaint);
            }
        }
    }

}
