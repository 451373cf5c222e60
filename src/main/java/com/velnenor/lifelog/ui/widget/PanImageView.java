package com.velnenor.lifelog.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Only centers the drawable and allows horizontal translation.
 */
public class PanImageView extends AppCompatImageView {
    /**
     * The distance between the bitmap's centre and the view's centre, positive when the bitmap is
     * wider than the view.
     */
    private int mCenterOffset;

    public PanImageView(final Context context) {
        this(context, null);
    }

    public PanImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PanImageView(
            final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setImageResource(final int resId) {
        super.setImageResource(resId);
        // Any drawable set here must be a BitmapDrawable or the cast throws ClassCastException. A
        // null drawable is ignored.
        handleNewDrawable((BitmapDrawable) getDrawable());
    }

    @Override
    public void setImageDrawable(final Drawable drawable) {
        super.setImageDrawable(drawable);
        handleNewDrawable((BitmapDrawable) getDrawable());
    }

    /**
     * A drawable inflated from XML, or set in code, arrives before the view has a width, so it is
     * centred again once the view is sized.
     */
    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        handleNewDrawable((BitmapDrawable) getDrawable());
    }

    private void handleNewDrawable(final BitmapDrawable drawable) {
        if (drawable == null) {
            return;
        }
        final Bitmap bitmap = drawable.getBitmap();
        // Example: a view 400 wide and a bitmap 1000 wide give an offset of 300, so the bitmap is
        // translated by -300. Before layout the width is 0.
        final int centerView = getWidth() / 2;
        final int centerBitmap = bitmap.getWidth() / 2;
        mCenterOffset = centerBitmap - centerView;
        centerDrawable();
    }

    private void centerDrawable() {
        translateDrawableX(-mCenterOffset);
    }

    /**
     * Translate the drawable horizontally relative to its centered position.
     *
     * @param offsetX the horizontal offset of the drawable
     */
    public void panDrawableX(final float offsetX) {
        // An offset of 0 returns to the centred position, and positive values move the image
        // right.
        final float translateX = -mCenterOffset + offsetX;
        translateDrawableX(translateX);
    }

    private void translateDrawableX(final float translateX) {
        final Matrix imageMatrix = getImageMatrix();
        // setTranslate replaces the whole matrix, so any earlier scale or pan is discarded.
        imageMatrix.setTranslate(translateX, 0.0f);
        setImageMatrix(imageMatrix);
        invalidate();
    }
}
