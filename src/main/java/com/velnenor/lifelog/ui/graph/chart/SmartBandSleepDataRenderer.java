/*
 * Draws one sleep piece whose per-stage segments are colored by type and clipped to the shape of a
 * session mask. Each render clears a view-sized scratch bitmap, draws the mask into it, paints the
 * segments with SRC_IN so they show only where the mask has pixels, then copies the bitmap onto
 * the chart canvas at the origin.
 */
package com.velnenor.lifelog.ui.graph.chart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.ui.graph.SleepSegment;

public class SmartBandSleepDataRenderer implements SleepDataRenderer {

    /**
     * One color per sleep stage, read from resources once at construction.
     */
    private final int mAwakeColor;
    private final int mLightColor;
    private final int mDeepColor;

    private final float mRadius;
    private final float mPxPerMillis;
    private final Paint mPaint = new Paint();

    /**
     * The scratch bitmap and its canvas are reused for every piece and are released by recycle.
     */
    private SessionMaskDrawable mMask;
    private Bitmap mScratchBitmap;
    private Canvas mScratchCanvas;

    /**
     * pxPerMillis must match the chart's scale and width and height must match the view, because
     * segments and the bitmap are placed in view coordinates.
     */
    public SmartBandSleepDataRenderer(Context context,
                                      float pxPerMillis,
                                      int width, int height,
                                      float radius) {
        mRadius = radius;
        mPxPerMillis = pxPerMillis;

        // Width and height must be positive or createBitmap throws; at 1080 × 1000 the ARGB_8888
        // buffer takes about 4.3 MB.
        mScratchBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mScratchCanvas = new Canvas(mScratchBitmap);

        mMask = new SessionMaskDrawable();
        mMask.setRadius(mRadius);

        mAwakeColor = ContextCompat.getColor(context, R.color.sleep_awake_color);
        mLightColor = ContextCompat.getColor(context, R.color.sleep_primary_color);
        mDeepColor = ContextCompat.getColor(context, R.color.sleep_primary_dark_color);

        mPaint.setStyle(Paint.Style.FILL);
        // SRC_IN keeps each segment color only where the mask is already drawn, using the mask's
        // alpha.
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    }

    @Override
    public void render(Canvas canvas,
                       RectF windowBounds,
                       NormalizedSleepSession session,
                       RectF sessionBounds) {
        final float top = sessionBounds.top;
        final float bottom = sessionBounds.bottom;
        // When a piece touches a window edge, the mask is pushed two radii past that edge, so the
        // mask ends shaped by mRadius fall outside the clipped window.
        final float left = sessionBounds.left
                            - (sessionBounds.left <= windowBounds.left ? mRadius * 2.f : 0);
        final float right = sessionBounds.right
                            + (sessionBounds.right >= windowBounds.right ? mRadius * 2.f : 0);

        /* Reset */
        mScratchCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        /* Draw segments to the scratch buffer */
        mMask.setBounds(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
        // The mask must be drawn before the segments, because SRC_IN needs its pixels as the
        // destination.
        mMask.draw(mScratchCanvas);

        for (SleepSegment segment : session.segments) {

            long start = segment.mStartTime;
            long end = segment.mEndTime;

            // Segment times are relative to the row start, so they map from the window's left edge
            // with the chart's scale.
            final float segmentStart = windowBounds.left + start * mPxPerMillis;
            final float segmentEnd = windowBounds.left + end * mPxPerMillis;

            // Segments lying wholly outside the window are skipped; one that just touches an edge
            // is still drawn.
            if (isWithinWindow(
                    windowBounds.left,
                    windowBounds.right,
                    segmentStart,
                    segmentEnd)) {

                mPaint.setColor(getSegmentColor(segment));
                mScratchCanvas.drawRect(segmentStart, top, segmentEnd, bottom, mPaint);
            }
        }

        // The bitmap is the size of the view, so drawing it at 0,0 puts the pieces back at their
        // view positions.
        canvas.drawBitmap(mScratchBitmap, 0, 0, null);
    }

    /**
     * After this call render would fail on the released bitmap, so the chart creates new renderers
     * before drawing again.
     */
    @Override
    public void recycle() {
        mMask = null;
        mScratchCanvas = null;
        mScratchBitmap.recycle();
        mScratchBitmap = null;
    }

    private boolean isWithinWindow(float windowStart, float windowEnd,
                                   float segmentStart, float segmentEnd) {
        return segmentEnd >= windowStart && segmentStart <= windowEnd;
    }

    private int getSegmentColor(SleepSegment segment) {
        switch (segment.mType) {
            case AWAKE:
                return mAwakeColor;
            case LIGHT:
                return mLightColor;
            case DEEP:
                return mDeepColor;

            // Segment types other than the three stages are drawn in red.
            default:
                return Color.RED;
        }
    }
}
