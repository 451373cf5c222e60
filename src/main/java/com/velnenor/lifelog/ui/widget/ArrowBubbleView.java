package com.velnenor.lifelog.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A view with a rectangular background and a triangle shaped pointer on the top or bottom edge.
 * The pointed edge depends on the configured pointer position of the view.
 */
public class ArrowBubbleView extends LinearLayout {
    private final Paint mPaint = new Paint();
    private final Path mPath = new Path();
    private float mRx;
    private float mRy;
    private Position mPointerPosition = Position.DOWN;
    private float mArrowSize;

    private static final int CORNER_RADIUS_DP = 4;
    /**
     * Both sizes are in dp and scaled by density in init(). Example: density 2 gives an 8 px
     * corner radius and a 16 px arrow.
     */
    private static final int ARROW_SIZE_DP = 8;

    public enum Position { UP, DOWN }

    public ArrowBubbleView(final Context context) {
        super(context);
        init();
    }

    public ArrowBubbleView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        final float density = getResources().getDisplayMetrics().density;
        mRx = CORNER_RADIUS_DP * density;
        mRy = CORNER_RADIUS_DP * density;
        mArrowSize = ARROW_SIZE_DP * density;

        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);

        // enable drawing for this ViewGroup
        setWillNotDraw(false);
        // render with a software layer
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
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

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Extra height for the arrow is added under the children. The rectangle itself keeps the
        // children's measured height.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight() + (int) mArrowSize);
    }


    @Override
    protected void dispatchDraw(final Canvas canvas) {
        // The background is always built with the arrow on the bottom edge. For UP, the canvas is
        // turned 180 degrees about the centre, which moves the arrow to the top.
        float rotation = mPointerPosition == Position.UP ? 180 : 0;

        // draw the background
        int save = canvas.save();
        // according to pointer position we rotate the view
        canvas.rotate(rotation, getWidth() / 2, getHeight() / 2);
        drawBackground(canvas); // draw background
        // revert the transformation (translate/rotate) of the canvas
        canvas.restoreToCount(save);

        // After the turn, the rectangle sits mArrowSize lower. Children are shifted by the same
        // amount so they stay inside it.
        float dy = mPointerPosition == Position.UP ? mArrowSize : 0;

        // this triggers drawing of this View's children views
        save = canvas.save();
        canvas.translate(0, dy);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(save);
    }

    private void drawBackground(final Canvas canvas) {
        float l = 0;
        float t = 0;
        float r = getWidth();
        // The bottom strip of height mArrowSize is left for the arrow.
        float b = getHeight() - mArrowSize;
        float aw = mArrowSize / 2;
        float w = r - l;
        float h = b - t;
        float widthWithoutRx = w - 2 * mRx;
        float halfWidthWithoutRx = widthWithoutRx / 2;
        float heightWithoutRy = h - 2 * mRy;

        mPath.reset();
        mPath.moveTo(r, t + mRy);
        mPath.rQuadTo(0, -mRy, -mRx, -mRy); // TR corner
        mPath.rLineTo(-widthWithoutRx, 0);
        mPath.rQuadTo(-mRx, 0, -mRx, mRy); // TL corner
        mPath.rLineTo(0, heightWithoutRy);
        mPath.rQuadTo(0, mRy, mRx, mRy); // BL corner
        // The bottom edge is split so the arrow is centred. Example: width 100, mRx 8, arrow 16
        // gives widthWithoutRx 84, so the edges are 34 + 16 + 34 = 84.
        mPath.rLineTo(halfWidthWithoutRx - aw, 0);
        mPath.rLineTo(aw, mArrowSize); // arrow
        mPath.rLineTo(aw, -mArrowSize); // arrow
        mPath.rLineTo(halfWidthWithoutRx - aw, 0);
        mPath.rQuadTo(mRx, 0, mRx, -mRy); // BR corner
        mPath.rLineTo(0, -heightWithoutRy);
        mPath.close();

        canvas.drawPath(mPath, mPaint);
    }
}
