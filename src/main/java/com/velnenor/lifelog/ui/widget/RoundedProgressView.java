/*
 * Draws a horizontal progress bar clipped to a rounded rectangle inside the padding. The corner
 * radius and a circular flag come from styled attributes at construction; when circular, the ends
 * use half the view height as radius. onDraw fills the part left of the progress width with the
 * foreground paint and the rest with the background paint. After setEnabled(false) it fills only
 * with the background paint.
 */
package com.velnenor.lifelog.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.velnenor.lifelog.R;

/**
 * Progress view with rounded corners.
 */
public class RoundedProgressView extends BaseProgressView {
    private final Path mPath = new Path();
    private final RectF mClipRect = new RectF();
    private final Rect mForegroundRect = new Rect();
    private final Rect mBackgroundRect = new Rect();
    /**
     * Read by onDraw; setEnabled below stores only this flag and redraws.
     */
    private boolean mEnabled = true;
    private float mRadius;
    private boolean mIsCircular;

    public RoundedProgressView(
            final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyStyledAttributes(context, attrs, defStyleAttr);
    }

    public RoundedProgressView(
            final Context context) {
        this(context, null);
    }

    public RoundedProgressView(
            final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void applyStyledAttributes(
            final Context context, final AttributeSet attrs, final int defStyleAttr) {
        final Resources.Theme theme = context.getTheme();
        final TypedArray arr = theme.obtainStyledAttributes(
                attrs, R.styleable.RoundedProgressView, defStyleAttr, 0);
        try {
            // -1 marks a missing attribute, so any radius of 0 or more, including 0 for square
            // corners, is taken as given; otherwise the default dimension resource applies.
            final float radius = arr.getDimension(0, -1);
            if (radius >= 0) {
                mRadius = radius;
            } else {
                mRadius = getResources().getDimension(R.dimen.default_rounded_corner_radius);
            }
            // When true, the radius read above is ignored in onDraw.
            mIsCircular = arr.getBoolean(1, false);
        } finally {
            arr.recycle();
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        final int h = getHeight();
        final int w = getWidth();
        final int pl = getPaddingLeft();
        final int pt = getPaddingTop();
        final int pr = getPaddingRight();
        final int pb = getPaddingBottom();

        final float progress = getProgress();
        // Computed from the full width, not the padded one; at w = 200 and progress 0.3 the split
        // falls at x = 60.
        final int progressWidth = (int) (w * progress);

        // Inset the drawing area using the padding.
        mClipRect.set(pl, pt, w - pr, h - pb);
        mPath.rewind();
        if (mIsCircular) {
            // Half the height makes the ends semicircles; at h = 20 the radius is 10.
            final float radius = h / 2f;
            mPath.addRoundRect(mClipRect, radius, radius, Path.Direction.CW);
        } else {
            mPath.addRoundRect(mClipRect, mRadius, mRadius, Path.Direction.CW);
        }
        // The rectangles below are drawn over the full view size; the clip trims them to the
        // padded rounded shape.
        canvas.clipPath(mPath);

        mBackgroundRect.set(progressWidth, 0, w, h);
        canvas.drawRect(mBackgroundRect, mBackgroundPaint);

        if (mEnabled) {
            // draw background
            mBackgroundRect.set(progressWidth, 0, w, h);
            canvas.drawRect(mBackgroundRect, mBackgroundPaint);

            // draw indicator
            mForegroundRect.set(0, 0, progressWidth, h);
            canvas.drawRect(mForegroundRect, mForegroundPaint);
        } else {
            // draw background
            mBackgroundRect.set(0, 0, w, h);
            // A disabled bar shows no progress, only the background across the whole width.
            canvas.drawRect(mBackgroundRect, mBackgroundPaint);
        }
    }

    @Override
    public void setEnabled(final boolean enabled) {
        mEnabled = enabled;
        invalidate();
    }
}
