package com.velnenor.lifelog.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

/**
 * Display indication that more content can be found to the left or the right.
 */
public class IntroPageIndicatorView extends View {
    /**
     * 76 of 255 is about 30% opacity for unselected dots.
     */
    private static final int ALPHA_DEFAULT = 76;
    private static final int ALPHA_SELECTED = 255;

    private int mCurrentPage;
    private int mPageCount;
    private final Paint mPaint = new Paint();

    public IntroPageIndicatorView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        final int color = ContextCompat.getColor(context, android.R.color.white);
        mPaint.setAntiAlias(true);
        mPaint.setColor(color);
    }

    public IntroPageIndicatorView(final Context context) {
        this(context, null);
    }

    public void setPageCount(final int pageCount) {
        mPageCount = pageCount;
        invalidate();
    }

    public void setCurrentPage(final int currentPage) {
        mCurrentPage = currentPage;
        invalidate();
    }

    /**
     * In order to keep the dots centered, the padded width is divided into equal steps, one more
     * than the number of pages, and the dots are placed symmetrically around the center.
     *
     * @param canvas The canvas to draw on
     */
    @Override
    protected void onDraw(final Canvas canvas) {
        // Nothing is drawn with fewer than two pages.
        if (mPageCount >= 2) {
            final int w = getWidth();
            final int h = getHeight();
            final float cx = w / 2.0f;
            final float cy = h / 2.0f;
            final float dotRadius = h / 4.0f;

            // Padding only narrows the spacing. The dots stay centred on the full width, so
            // unequal start and end padding does not shift them.
            final int paddedWidth = w - getPaddingStart() - getPaddingEnd();
            // Integer division, for example a padded width of 300 with 4 pages gives a spacing of
            // 60, so the dots sit at cx ±30 and cx ±90.
            final int spacing = paddedWidth / (mPageCount + 1);

            if (mPageCount % 2 == 0) {
                // An even count puts two indexes around the center while an odd count
                // lets one index take up the center.
                for (int i = 0; i < (mPageCount / 2); i++) {
                    // With 4 pages, i = 0 pairs index 1 (left) with index 2 (right), and i = 1
                    // pairs index 0 with index 3.
                    final int leftIndex = (mPageCount - 1) / 2 - i;
                    final int rightIndex = mPageCount / 2 + i;
                    final float leftX = cx - (spacing / 2.0f) - (i * spacing);
                    final float rightX = (spacing / 2.0f) + cx + (i * spacing);
                    drawIndicatorDot(canvas, leftX, cy, dotRadius, leftIndex);
                    drawIndicatorDot(canvas, rightX, cy, dotRadius, rightIndex);
                }
            } else {
                // Draw center
                final int centerIndex = mPageCount / 2;
                drawIndicatorDot(canvas, cx, cy, dotRadius, centerIndex);

                // Draw rest of indexes
                final int count = mPageCount - 1;
                for (int i = 0; i < (count / 2); i++) {
                    // With 5 pages, the centre is index 2, and the pairs are 1/3 and then 0/4, one
                    // full spacing apart starting from the centre.
                    final int leftIndex = (count - 1) / 2 - i;
                    final int rightIndex = (mPageCount + 1) / 2 + i;
                    final float leftX = cx - spacing - (i * spacing);
                    final float rightX = spacing + cx + (i * spacing);
                    drawIndicatorDot(canvas, leftX, cy, dotRadius, leftIndex);
                    drawIndicatorDot(canvas, rightX, cy, dotRadius, rightIndex);
                }
            }
        }
    }

    private void drawIndicatorDot(
            final Canvas canvas,
            final float x,
            final float y,
            final float radius,
            final int pagePosition) {
        // The paint is shared, so alpha is set for every dot. A current page outside 0..count-1
        // leaves no dot highlighted.
        mPaint.setAlpha(pagePosition == mCurrentPage
                ? ALPHA_SELECTED
                : ALPHA_DEFAULT);
        canvas.drawCircle(x, y, radius, mPaint);
    }
}
