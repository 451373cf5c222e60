/*
 * Paints a filled oval, rectangle or rounded rectangle one pixel inside the view's bounds, then
 * lets the image view draw its content over it. The shape is read once from attributes in the
 * constructor and cannot change afterward. The fill color starts as the view's solid color and is
 * replaced by any later setBackgroundColor call, which repaints nothing by itself and leaves the
 * real background untouched.
 */
package com.velnenor.lifelog.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.velnenor.lifelog.R;

public class ShapedImageView extends AppCompatImageView {

    private static final int SHAPE_OVAL = 0;

    private static final int SHAPE_RECTANGLE = 1;

    private static final int SHAPE_RECTANGLE_ROUNDED = 2;

    private static final int DEFAULT_SHAPE = SHAPE_RECTANGLE_ROUNDED;

    /**
     * Inset in pixels kept clear on every side of the drawn shape.
     */
    private static final int PADDING = 1;

    private final Paint mPaint;

    private final RectF mRect;

    private final int mShape;

    private final int mRadius;

    public ShapedImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShapedImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        mPaint = new Paint();
        // Initial fill color, used until setBackgroundColor supplies another.
        mPaint.setColor(getSolidColor());
        mPaint.setAntiAlias(true);

        mRect = new RectF();
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LegendColorStyleable);
        // Index 0 of the styleable selects the shape; when the attribute is absent the rounded
        // rectangle is used.
        mShape = a.getInteger(0, DEFAULT_SHAPE);
        a.recycle();

        mRadius = getResources().getDimensionPixelOffset(R.dimen.default_rounded_corner_radius);
    }

    /**
     * Does not call super, so the view keeps whatever background it already had and the color only
     * affects the shape drawn on the next onDraw.
     */
    @Override
    public void setBackgroundColor(final int color) {
        // intercept attempts at setting the background color; the shape is drawn with this color instead
        mPaint.setColor(color);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // Shared by both rectangle shapes; the oval computes its own geometry.
        mRect.set(PADDING, PADDING, getWidth() - PADDING, getHeight() - PADDING);

        switch (mShape) {
            case SHAPE_OVAL:
                final int centerX = getWidth() / 2;
                final int centerY = getHeight() / 2;
                // Example: a 100x60 view gives center (50, 30) and radius min(50, 30) - 1 = 29, so
                // the circle fits the shorter side with the same one-pixel inset.
                final int radius = Math.min(centerX, centerY) - PADDING;
                canvas.drawCircle(centerX, centerY, radius, mPaint);
                break;
            case SHAPE_RECTANGLE:
                canvas.drawRect(mRect, mPaint);
                break;
            case SHAPE_RECTANGLE_ROUNDED:
                canvas.drawRoundRect(mRect, mRadius, mRadius, mPaint);
                break;
            // Any other shape value leaves nothing behind the image.
            default:
        }
        // Called after the shape so the image is drawn on top of it.
        super.onDraw(canvas);
    }
}
