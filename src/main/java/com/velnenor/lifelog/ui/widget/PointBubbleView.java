/*
 * Draws a rounded-rectangle bubble behind its linear-layout children, with a pointer dot in an
 * extra strip below or above the bubble. The dot is a faint outer circle under an opaque inner
 * circle. onMeasure grows the height by that strip, and onSizeChanged places the rectangle and dot
 * for the new size. dispatchDraw then paints the background, turned half a turn when the pointer
 * is UP, and draws the children after it, shifted past the strip in that case. setColor and
 * setPointerPosition only store a value and invalidate, so they can be called in any order.
 */
package com.velnenor.lifelog.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Thought bubble showing useful data with a configurable background and a pointer.
 */
public class PointBubbleView extends LinearLayout {
    private static final int INNER_CIRCLE_RADIUS_DP = 3;
    private static final int OUTER_CIRCLE_RADIUS_DP = 5;
    private static final int CORNER_RADIUS_DP = 4;
    private static final int POINT_PADDING_DP = 1;
    private static final int EXTRA_SPACE_DP = 12;
    private static final int OUTER_CIRCLE_ALPHA = 51;

    private final Paint mPaint = new Paint();
    private final RectF mRectF = new RectF();
    private float mRx;
    private float mRy;
    private float mExtraSpace;
    private float mOuterCircleRadius;
    private float mInnerCircleRadius;
    private float mCircleY;
    private float mCircleX;
    private Position mPointerPosition = Position.DOWN;
    private float mPointOffset;

    public PointBubbleView(final Context context) {
        super(context);
        init();
    }

    public PointBubbleView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        final Resources resources = getResources();
        // Sizes are given in dp and multiplied by the screen density; at density 2 the strip is 24
        // px, the outer dot radius 10 px and the inner one 6 px.
        final float dipToPixels = resources.getDisplayMetrics().density;

        mRx = dipToPixels * CORNER_RADIUS_DP;
        mRy = dipToPixels * CORNER_RADIUS_DP;

        mExtraSpace = dipToPixels * EXTRA_SPACE_DP;
        mOuterCircleRadius = dipToPixels * OUTER_CIRCLE_RADIUS_DP;
        mInnerCircleRadius = dipToPixels * INNER_CIRCLE_RADIUS_DP;

        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeCap(Paint.Cap.ROUND);

        // Clears the default ViewGroup flag that marks this layout as drawing nothing of its own,
        // since it paints a bubble.
        setWillNotDraw(false);
    }

    public void setColor(final int color) {
        mPaint.setColor(color);
        invalidate();
    }

    public void setPointerPosition(final Position position) {
        mPointerPosition = position;
        invalidate();
    }

    public Position getPointerPosition() {
        return mPointerPosition;
    }

    public float getPointOffset() {
        return mPointOffset;
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // With a 24 px strip and h = 124, the bubble spans y 0 to 100, the dot sits at y = 112 in
        // the middle of the strip, and mPointOffset is 12.
        final float bubbleHeight = h - mExtraSpace;
        mRectF.set(0, 0, w, bubbleHeight);
        mCircleX = w / 2.0f;
        mCircleY = bubbleHeight + (h - bubbleHeight) / 2.0f;
        mPointOffset = h - mCircleY;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec,
                             final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();
        // The strip is added to the children's measured height; onSizeChanged takes it back off to
        // size the bubble rectangle.
        setMeasuredDimension(width, height + (int) mExtraSpace);
    }

    @Override
    protected void dispatchDraw(final Canvas canvas) {
        // When the view is not VISIBLE nothing is drawn, not even the children.
        if (getVisibility() == VISIBLE) {
            // Save the rotation
            final float rotation = mPointerPosition == Position.UP
                    ? 180
                    : 0;
            final int save = canvas.save();
            // Rotating 180 degrees about the center moves the strip and dot to the top and mirrors
            // the rectangle, so one set of coordinates serves both positions. Then, for UP only,
            // the children are drawn pushed down by the strip height so they stay inside the
            // bubble.
            canvas.rotate(rotation, getWidth() / 2, getHeight() / 2);
            // Draw the background
            drawBackground(canvas);
            // Restore the rotation
            canvas.restoreToCount(save);

            // Translate the extra space
            //noinspection PointlessArithmeticExpression
            final float translation = mPointerPosition == Position.UP
                    ? 1 * mExtraSpace
                    : 0;
            // Save the canvas
            final int translationSave = canvas.save();
            // Apply the translation to the canvas
            canvas.translate(0, translation);

            // Draw the children on the translated canvas
            super.dispatchDraw(canvas);

            // Restore the translation
            canvas.restoreToCount(translationSave);
        }
    }

    private void drawBackground(final Canvas canvas) {
        // Draw the background.
        canvas.drawRoundRect(mRectF, mRx, mRy, mPaint);
        // The outer circle is drawn at low alpha and the inner circle over it at full alpha, so
        // the outer one shows only as a faint halo.
        mPaint.setAlpha(OUTER_CIRCLE_ALPHA);
        canvas.drawCircle(mCircleX, mCircleY, mOuterCircleRadius, mPaint);

        // Alpha is set back to 0xFF, so the rectangle is drawn opaque on the next frame.
        mPaint.setAlpha(0xFF);
        canvas.drawCircle(mCircleX, mCircleY, mInnerCircleRadius, mPaint);
    }

    /**
     * Which side the pointer strip is drawn on; DOWN is the default.
     */
    public enum Position {
        UP,
        DOWN
    }
}
