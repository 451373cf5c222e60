/*
 * Draws a debug badge naming an adapter position and how long the item took to create, over a
 * translucent fill of the whole canvas. The constructor builds the two strings, sets up the paints
 * and measures the text heights once, so draw only lays out. draw picks a two-line layout when the
 * canvas is tall enough and a one-line layout otherwise.
 */
package com.velnenor.lifelog.ui.recyclerview.debug;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;

/**
 * A {@link Drawable} which shows the adapter position and creation time.
 */
public class DebugDrawable extends Drawable {
    private static final int BASE_COLOR = 0x34495e;

    private static final int BAD_COLOR = 0xffe74c3c;

    private static final int WARNING_COLOR = 0xfff1c40f;

    private static final int ITEM_PADDING = 8;

    private static final int TEXT_SIZE_SMALL = 12;

    private static final int TEXT_SIZE = 16;

    private static final int PADDING = 3;

    private static final int RADIUS = 3;

    private static final int THRESHOLD_BAD = 7;

    private static final int THRESHOLD_WARNING = 3;

    private static final int RECT_COLOR;

    private static final int TEXT_COLOR;

    private static final int BACKGROUND_COLOR;

    private static final float DENSITY;

    private static final float mRadius;

    private static final float mPadding;

    static {
        RECT_COLOR = 0xff34495e;
        TEXT_COLOR = 0xdeffffff;
        // BASE_COLOR has no alpha byte, so OR-ing in 0x44 gives the translucent 0x4434495e.
        BACKGROUND_COLOR = BASE_COLOR | 0x44000000;
        // System display metrics are used because the density-scaled radius and padding are set
        // once per class load, before any Context exists.
        DENSITY = Resources.getSystem().getDisplayMetrics().density;
        mRadius = RADIUS * DENSITY;
        mPadding = PADDING * DENSITY;
    }

    private final Paint sTextPaint = new Paint();

    private final Paint sTextSmallPaint = new Paint();

    private final Paint sRectPaint = new Paint();

    private final String mText;

    private final String mDuration;

    private final int mTextHeight;

    private final int mSmallTextHeight;

    /**
     * Construct a new {@link DebugDrawable DebugDrawable}.
     *
     * @param position the adapter position which the item is at
     * @param duration the duration it took to create the item
     */
    public DebugDrawable(int position, long duration) {
        // Adding a char to a String concatenates, so position 5 gives "#5".
        mText = '#' + String.valueOf(position);

        // A duration of 0 is shown as "<1ms"; 12 would give "12ms".
        if (duration == 0) {
            mDuration = "<1ms";
        } else {
            mDuration = String.valueOf(duration) + "ms";
        }

        sTextPaint.setAntiAlias(true);
        sTextPaint.setDither(true);
        sTextPaint.setColor(TEXT_COLOR);
        sTextPaint.setTextAlign(Paint.Align.CENTER);
        sTextPaint.setTextSize(TEXT_SIZE * DENSITY);

        // Copying the large paint keeps anti-aliasing, dither, colour and centre alignment, so
        // only size and colour change here.
        sTextSmallPaint.set(sTextPaint);
        sTextSmallPaint.setTextSize(TEXT_SIZE_SMALL * DENSITY);

        // For example, 4ms falls below 7 but reaches 3, so it is drawn in the warning colour; 2ms
        // keeps the normal text colour.
        if (duration >= THRESHOLD_BAD) {
            sTextSmallPaint.setColor(BAD_COLOR);
        } else if (duration >= THRESHOLD_WARNING) {
            sTextSmallPaint.setColor(WARNING_COLOR);
        } else {
            sTextSmallPaint.setColor(TEXT_COLOR);
        }

        sRectPaint.set(sTextPaint);
        sRectPaint.setColor(RECT_COLOR);

        Rect textBounds = new Rect();
        sTextPaint.getTextBounds(mText, 0, mText.length(), textBounds);
        mTextHeight = textBounds.height();

        Rect textSmallBounds = new Rect();
        sTextSmallPaint.getTextBounds(mDuration, 0, mDuration.length(), textSmallBounds);
        mSmallTextHeight = textSmallBounds.height();
    }

    @Override
    public void draw(Canvas canvas) {
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        float centerX = width / 2F;
        float centerY = height / 2F;
        // Ascent is negative, so subtracting the mean of descent and ascent gives the baseline
        // that centres a large-text line on the canvas.
        float textY = (height / 2F) - ((sTextPaint.descent() + sTextPaint.ascent()) / 2F);

        canvas.drawColor(BACKGROUND_COLOR);

        // ITEM_PADDING is not density-scaled, so the stacked layout needs both text heights plus
        // 16 raw pixels.
        if (canvas.getHeight() >= mTextHeight + mSmallTextHeight + ITEM_PADDING * 2) {
            // The longer string sets the badge width and is measured with the large paint even
            // when it is the duration.
            String dummyText = mText.length() > mDuration.length() ? mText : mDuration;

            float halfWidth = (sTextPaint.measureText(dummyText) / 2F) + mPadding;
            float halfHeight = ((mTextHeight + mSmallTextHeight) / 2F) + mPadding + ITEM_PADDING * 2;

            drawBadgeBackground(canvas, centerX, centerY, halfWidth, halfHeight);

            // The number sits half its height plus 4px above the centred baseline, and the
            // duration sits just as far below it.
            canvas.drawText(mText, centerX, textY - (mTextHeight / 2F) - 4, sTextPaint);
            canvas.drawText(mDuration, centerX, textY + (mSmallTextHeight / 2F) + 4, sTextSmallPaint);
        } else {
            // The two spaces in this string leave room for the gap between the number and the
            // duration.
            String dummyText = mText + "  " + mDuration;
            float halfWidth = (sTextPaint.measureText(dummyText) / 2F) + mPadding;
            float halfHeight = (mTextHeight / 2F) + mPadding;

            drawBadgeBackground(canvas, centerX, centerY, halfWidth, halfHeight);

            float smallTextY =
                    (height / 2F) - ((sTextSmallPaint.descent() + sTextSmallPaint.ascent()) / 2F);

            float centerOffset = sTextPaint.measureText(mText)
                    - (sTextSmallPaint.measureText(mDuration) / 2F);

            // Right-aligning the number and left-aligning the duration places them on either side
            // of the centre, 16px from it, and both are shifted left by centerOffset.
            sTextPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(mText, centerX - ITEM_PADDING * 2 - centerOffset, textY, sTextPaint);

            sTextSmallPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(mDuration, centerX + ITEM_PADDING * 2 - centerOffset, smallTextY,
                            sTextSmallPaint);
        }
    }

    private void drawBadgeBackground(Canvas canvas, float centerX, float centerY, float halfWidth,
                                     float halfHeight) {
        // The float-coordinate drawRoundRect overload needs API 21, so older platforms get a
        // square-cornered rectangle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            canvas.drawRoundRect(centerX - halfWidth, centerY - halfHeight, centerX +
                                 halfWidth, centerY + halfHeight, mRadius, mRadius, sRectPaint);
        } else {
            canvas.drawRect(centerX - halfWidth, centerY - halfHeight, centerX +
                            halfWidth, centerY + halfHeight, sRectPaint);
        }
    }

    /**
     * Alpha and colour filters are ignored; the colours are fixed.
     */
    @Override
    public void setAlpha(int i) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        // Translucent because the background fill carries partial alpha.
        return PixelFormat.TRANSLUCENT;
    }
}
