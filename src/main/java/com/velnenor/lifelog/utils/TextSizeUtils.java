package com.velnenor.lifelog.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.util.TypedValue;

/**
 * Text Utility class.
 *
 */

public class TextSizeUtils {
    /**
     * Scaling the font size to fit the width.
     * Given a text, a pixel width, a paint object, and a range of acceptable font sizes,
     * returns a font size that causes the text to fit into the given width.
     * If the text fits at the maximum font size, the maximum size is returned.
     * Otherwise a binary search with a resolution of 0.5 finds the size; if the text cannot
     * be made to fit at any font size in the range, a value close to the minimum size is
     * returned.
     *
     * @param text        The input text.
     * @param targetWidth The width wanted.
     * @param properties  The paint object that contains all the defaults wanted. If null, a new
     *                    one will be created.
     * @param maxSize     The maximum text size that can be returned
     * @param minSize     The minimum text size that can be returned.
     * @return The text size that is the best one. Within the range minSize-maxSize.
     */
    public static float scaleFontSizeToFitWidth(String text, int targetWidth, Paint properties,
            float maxSize, float minSize) {
        // An inverted range has no valid answer. A width of zero or less could never be fitted.
        if (minSize > maxSize || targetWidth <= 0) {
            throw new IllegalArgumentException();
        }
        // Null text measures as empty, so it returns maxSize.
        if (text == null) {
            text = "";
        }

        Paint usePaint = properties == null ? new Paint() : properties;

        // Working on a copy keeps the caller's paint text size unchanged.
        Paint localPaint = new Paint(usePaint);

        localPaint.setTextSize(maxSize);
        if (localPaint.measureText(text) <= targetWidth) {
            return maxSize;
        }

        float step = 0.5f;
        float lowValue = minSize;
        float highValue = maxSize;

        // Invariant: highValue never fits. The loop stops when the range is 0.5 or less, e.g.
        // 20→10 takes five halvings.
        while (highValue - lowValue > step) {
            float mediumValue = (lowValue + highValue) / 2f;
            localPaint.setTextSize(mediumValue);

            // An exact width match counts as too wide here, while the maxSize check accepts it.
            if (localPaint.measureText(text) >= targetWidth) {
                highValue = mediumValue;
            } else {
                lowValue = mediumValue;
            }
        }

        // If no tried size fits, lowValue stays at minSize, which may still overflow.
        return lowValue;

    }

    /**
     * For example, 16dp at density 2.0 gives 32px.
     */
    public static float dpToPx(Context context, float dp) {
        Resources r = context.getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }
}
