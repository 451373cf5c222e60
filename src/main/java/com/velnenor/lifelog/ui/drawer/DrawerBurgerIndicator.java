/*
 * Draws a three-bar menu icon centred in its bounds, sized and coloured from the theme's
 * DrawerArrowToggle style, with an optional filled accent-coloured dot near the top-right of the
 * bars. setBadgeEnabled turns the dot on or off, and setProgress shrinks it away as progress moves
 * from 0 to 0.15; both of them trigger a redraw. Alpha and colour filter are applied to both
 * paints.
 */
package com.velnenor.lifelog.ui.drawer;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;

import com.velnenor.lifelog.R;

/**
 * Burger style home as up indicator with an optional badge.
 */
class DrawerBurgerIndicator extends DrawerBadgeIndicator {
    /**
     * The badge radius in dp, which the constructor converts to pixels using the display density.
     */
    private static final float RADIUS_DP = 5.0f;

    private final Paint mIndicatorPaint;
    private final Paint mBadgePaint;
    private final Path mPath;

    private final float mBarThickness;
    private final float mBarGap;
    private final int   mSize;
    private final float mBarSize;
    private final float mRadius;
    private final float mBadgeXOffset;
    private final float mBadgeYOffset;

    private boolean mDrawBadge;
    private float mProgress;

    /**
     * DrawerBurgerIndicator 's constructor.
     * @param context The context to use.
     */
    public DrawerBurgerIndicator(Context context) {
        mPath = new Path();
        mIndicatorPaint = new Paint();
        mBadgePaint = new Paint();

        mDrawBadge = false;
        Resources resources = context.getResources();
        float density = resources.getDisplayMetrics().density;
        mRadius = RADIUS_DP * density;

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                null, R.styleable.DrawerArrowToggle, R.attr.drawerArrowStyle,
                R.style.Base_Widget_AppCompat_DrawerArrowToggle);

        mIndicatorPaint.setAntiAlias(true);
        mIndicatorPaint.setColor(typedArray.getColor(R.styleable.DrawerArrowToggle_color, 0));

        mSize = typedArray.getDimensionPixelOffset(R.styleable.DrawerArrowToggle_drawableSize, 0);
        mBarThickness = typedArray.getDimension(R.styleable.DrawerArrowToggle_thickness, 0);
        mBarGap = typedArray.getDimension(R.styleable.DrawerArrowToggle_gapBetweenBars, 0);
        // Bar length comes from an app dimension, not from the theme attributes.
        mBarSize = context.getResources().getDimension(R.dimen.drawer_toggle_bar_size);

        // The typed array is recycled only after all four theme values have been read.
        typedArray.recycle();

        mIndicatorPaint.setStyle(Paint.Style.STROKE);
        mIndicatorPaint.setStrokeJoin(Paint.Join.ROUND);
        mIndicatorPaint.setStrokeCap(Paint.Cap.SQUARE);
        mIndicatorPaint.setStrokeWidth(mBarThickness);

        mBadgePaint.setAntiAlias(true);
        mBadgePaint.setColor(ContextCompat.getColor(context, R.color.default_accent_color));
        mBadgePaint.setStyle(Paint.Style.FILL);

        // The badge centre sits one dp right of the bars' right end and at the top edge of the top
        // bar. For example, with a gap of 3px and a thickness of 2px, the top bar's centre is at
        // -5 and its top edge is at -6, which equals -(3*2+2*3)/2.
        mBadgeXOffset = mBarSize / 2f + density;
        mBadgeYOffset = -(mBarGap * 2 + mBarThickness * 3) / 2f;
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect bounds = getBounds();
        // Coordinates are relative to the bounds' centre after the translate below. The middle bar
        // lies on y = 0, and the other two sit one gap plus one thickness above and below it, each
        // running from -barSize/2 to +barSize/2.
        final float arrowEdge = -mBarSize / 2f;
        final float topBottomBarOffset = mBarGap + mBarThickness;

        mPath.rewind();
        mPath.moveTo(arrowEdge, 0f);
        mPath.rLineTo(mBarSize, 0f);
        mPath.moveTo(arrowEdge, topBottomBarOffset);
        mPath.rLineTo(mBarSize, 0f);
        mPath.moveTo(arrowEdge, -topBottomBarOffset);
        mPath.rLineTo(mBarSize, 0f);
        mPath.moveTo(0f, 0f);
        mPath.close();

        canvas.save();
        canvas.translate(bounds.centerX(), bounds.centerY());
        canvas.drawPath(mPath, mIndicatorPaint);

        // The badge shows only while progress is at most 0.15, and its radius falls linearly. For
        // example, progress 0.075 gives pro 0.5 and half of the 5dp radius, while 0.15 gives a
        // radius of zero.
        if (mDrawBadge && mProgress <= 0.15f) {
            canvas.translate(mBadgeXOffset, mBadgeYOffset);
            float pro = mProgress / 0.15f;
            float badgeRadius = mRadius * (1 - pro);
            canvas.drawCircle(0, 0, badgeRadius, mBadgePaint);
        }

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
        mIndicatorPaint.setAlpha(alpha);
        mBadgePaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mIndicatorPaint.setColorFilter(colorFilter);
        mBadgePaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setProgress(float progress) {
        // Progress is clamped to the range 0 to 1, so a value outside it draws as the nearer end.
        mProgress = Math.max(0.0f, Math.min(1.0f, progress));
        invalidateSelf();
    }

    @Override
    public void setBadgeEnabled(boolean state) {
        // Redraws only when the state actually changes.
        if (state != mDrawBadge) {
            mDrawBadge = state;
            invalidateSelf();
        }
    }
}
