/*
 * Paints a round medal badge sized to the drawable's bounds. It draws a filled disc, then a border
 * ring inset by half its stroke, then a gloss shape over one side, rotated 45 degrees about the
 * centre. The gloss is the left half of the oval, closed by a cubic curve back to the bottom, and
 * the same Path and RectF are reused on every draw. Alpha and colour filter apply only to the fill
 * and border paints, so the gloss keeps its own colour.
 */
package com.velnenor.lifelog.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;

import com.velnenor.lifelog.R;

public class MedalBadgeDrawable extends Drawable {

    private static final int STROKE_WIDTH_DP = 2;
    private static final int GLOSS_ROTATION = 45;
    private static final float GLOSS_INNER_ARC_MULTIPLIER = 0.2f;

    private final RectF mRectF = new RectF();
    private final Path mPath = new Path();
    private final Paint mFillPaint = new Paint();
    private final Paint mStrokePaint = new Paint();
    private final Paint mGlossPaint = new Paint();

    public MedalBadgeDrawable(Context context, int fillColor, int strokeColor) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        mFillPaint.setAntiAlias(true);
        mFillPaint.setColor(fillColor);
        mFillPaint.setStyle(Paint.Style.FILL);

        mStrokePaint.setAntiAlias(true);
        mStrokePaint.setColor(strokeColor);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeWidth(STROKE_WIDTH_DP * metrics.density);

        mGlossPaint.setColor(ContextCompat.getColor(context, R.color.challenge_medal_badge_gloss_color));
    }

    @Override
    public void draw(Canvas canvas) {
        // The size comes from getBounds(), not the canvas, which may be the whole window.
        final int width = getBounds().width();
        final int height = getBounds().height();
        final float halfWidth = width / 2f;
        final float halfHeight = height / 2f;

        // draw the filling
        canvas.drawCircle(halfWidth, halfHeight, halfWidth, mFillPaint);
        // draw the border
        float strokeWidth = mStrokePaint.getStrokeWidth() / 2.f;
        canvas.drawCircle(halfWidth, halfHeight, halfWidth - strokeWidth, mStrokePaint);

        // rewind clears the previous draw's path but keeps its storage for reuse.
        mPath.rewind();
        mRectF.set(0, 0, width, height);
        // Starts at 90 degrees (bottom) and sweeps 180 degrees clockwise through the left edge to
        // 270 (top). This traces the left half of the oval, and the path ends at the top centre.
        mPath.addArc(mRectF, 90f, 180f);
        // Runs from the top centre back to the bottom centre with control points (halfWidth, 0)
        // and (0.2 * width, halfHeight). This bows the inner edge left, so the gloss is a crescent
        // narrower than the half disc. For a 100px badge the second control point is (20, 50).
        mPath.cubicTo(halfWidth, 0, width * GLOSS_INNER_ARC_MULTIPLIER, halfHeight, halfWidth, height);
        mPath.close();

        // save/restore keeps the rotation from affecting later drawing on the shared canvas.
        canvas.save();
        canvas.rotate(GLOSS_ROTATION, halfWidth, halfHeight);
        canvas.drawPath(mPath, mGlossPaint);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        mFillPaint.setAlpha(alpha);
        mStrokePaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mFillPaint.setColorFilter(colorFilter);
        mStrokePaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Always reports translucent, whatever alpha has been set.
        return PixelFormat.TRANSLUCENT;
    }
}
