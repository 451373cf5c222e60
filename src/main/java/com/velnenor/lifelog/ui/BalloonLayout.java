/*
 * FrameLayout whose background is drawn from three nine-patch pieces laid side by side: a left
 * piece, an optional arrow piece and a right piece. The arrow type comes from a layout attribute
 * and the arrow position from setArrowX. On every draw, dispatchDraw splits the width at that
 * position and paints the pieces before the children.
 */
package com.velnenor.lifelog.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.velnenor.lifelog.R;

public class BalloonLayout extends FrameLayout {

    /**
     * Values of the arrow type attribute read in parseAttrs; 0, the default, means no arrow.
     */
    private static final int NO_ARROW = 0;
    private static final int TOP_ARROW = 1;
    private static final int BOTTOM_ARROW = 2;

    private int mArrowType;
    private NinePatchDrawable mTopArrowNinePatchDrawable;
    private NinePatchDrawable mBottomArrowNinePatchDrawable;
    private NinePatchDrawable mLeftNinePatchDrawable;
    private NinePatchDrawable mRightNinePatchDrawable;
    private int mArrowWidth;
    private int mArrowHalfWidth;
    private int mArrowX;

    public BalloonLayout(Context context) {
        super(context);

        initialize();
    }

    public BalloonLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize();
        parseAttrs(context, attrs);
    }

    /**
     * @see android.widget.FrameLayout(android.content.Context, android.util.AttributeSet, int)
     */
    public BalloonLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initialize();
        parseAttrs(context, attrs);
    }

    private void initialize() {
        mLeftNinePatchDrawable = (NinePatchDrawable) getResources().getDrawable(
                R.drawable.balloon_left);

        mTopArrowNinePatchDrawable = (NinePatchDrawable) getResources().getDrawable(
                R.drawable.balloon_arrow_top);

        mBottomArrowNinePatchDrawable = (NinePatchDrawable) getResources().getDrawable(
                R.drawable.balloon_arrow_bottom);

        mRightNinePatchDrawable = (NinePatchDrawable) getResources().getDrawable(
                R.drawable.balloon_right);

        // Arrow width comes from the top arrow image and is used for both arrow types; half of it
        // centers the arrow on mArrowX.
        mArrowWidth = mTopArrowNinePatchDrawable.getIntrinsicWidth();
        mArrowHalfWidth = mArrowWidth / 2;
    }

    private void parseAttrs(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BalloonLayoutStyleable);
        // Reads the first attribute of BalloonLayoutStyleable and defaults to NO_ARROW when the
        // layout does not set it.
        mArrowType = a.getInt(0, 0);
        a.recycle();

        initialize();
    }

    /**
     * The value is in this layout's own coordinates and is used on the next draw; this setter does
     * not request one.
     */
    public void setArrowX(int x) {
        mArrowX = x;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        final int width = getWidth();
        final int height = getHeight();

        int leftDrawableLeftPosition = 0;
        // Left piece ends half an arrow before mArrowX, e.g. mArrowX 200 with arrow width 40 gives
        // left 0 to 180, arrow 180 to 220 and right 220 to the full width.
        int leftDrawableRightPosition = mArrowX - mArrowHalfWidth;
        // The left piece is never narrower than 30 pixels: mArrowX 40 gives 20, which is raised to
        // 30, so the arrow spans 30 to 70 and is no longer centered on 40.
        if (leftDrawableRightPosition <= 30) {
            leftDrawableRightPosition = 30;
        }
        mLeftNinePatchDrawable.setBounds(leftDrawableLeftPosition, 0, leftDrawableRightPosition,
                height);

        int arrowDrawableLeftPosition;
        int arrowDrawableRightPosition;
        NinePatchDrawable arrowNinePatchDrawable = null;
        // Top and bottom arrows differ only in image and both span the full height. With no arrow
        // the right piece starts where the left one ends, and an unknown type starts it at 0
        // across the whole width.
        switch (mArrowType) {
            case TOP_ARROW:
                arrowDrawableLeftPosition = leftDrawableRightPosition;
                arrowDrawableRightPosition = arrowDrawableLeftPosition + mArrowWidth;
                arrowNinePatchDrawable = mTopArrowNinePatchDrawable;
                arrowNinePatchDrawable.setBounds(arrowDrawableLeftPosition, 0,
                        arrowDrawableRightPosition, height);
                break;
            case BOTTOM_ARROW:
                arrowDrawableLeftPosition = leftDrawableRightPosition;
                arrowDrawableRightPosition = arrowDrawableLeftPosition + mArrowWidth;
                arrowNinePatchDrawable = mBottomArrowNinePatchDrawable;
                arrowNinePatchDrawable.setBounds(arrowDrawableLeftPosition, 0,
                        arrowDrawableRightPosition, height);
                break;
            case NO_ARROW:
                arrowDrawableRightPosition = leftDrawableRightPosition;
                break;
            default:
                arrowDrawableRightPosition = 0;
        }

        mRightNinePatchDrawable.setBounds(arrowDrawableRightPosition, 0, width, height);

        mLeftNinePatchDrawable.draw(canvas);

        if (arrowNinePatchDrawable != null) {
            arrowNinePatchDrawable.draw(canvas);
        }

        mRightNinePatchDrawable.draw(canvas);
        // Children are drawn last so they appear above the balloon pieces.
        super.dispatchDraw(canvas);
    }
}
