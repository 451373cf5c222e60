package com.velnenor.lifelog.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Build;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Helper functions to handle {@link android.widget.TextView} behavior and appearance.
 */
public class TextViewUtils {

    /**
     * Utility class, no instantiation needed.
     */
    private TextViewUtils() {

    }

    /**
     * Calculates the max font size of a text that fits a specified width.
     *
     * @param text The text to calculate font size for.
     * @param width The max width in pixels.
     * @param paint The paint properties to size.
     * @param maxFontSize The maximum allowed font size.
     * @param minFontSize The minimum allowed font size.
     * @return The font size in pixels.
     */
    public static float scaleFontSizeToFitWidth(String text,
                                                int width,
                                                Paint paint,
                                                float maxFontSize,
                                                float minFontSize) {

        // The minimum must not exceed the maximum, and the width must be positive.
        if ((minFontSize > maxFontSize) || (width <= 0)) {
            throw new IllegalArgumentException();
        }

        if (text == null) {
            text = "";
        }

        if (paint == null) {
            paint = new Paint();
        }

        // Works on a copy so the caller's paint keeps its text size.
        Paint proccessPaint = new Paint(paint);
        float fontSize = maxFontSize;
        float lowerFontSize;
        float upperFontSize;

        proccessPaint.setTextSize(fontSize);

        // If the text fits at the maximum size, no search is needed.
        if (proccessPaint.measureText(text) <= width) {
            return fontSize;
        }

        lowerFontSize = minFontSize;
        upperFontSize = fontSize;

        // Binary search until the range is within 0.5 px. For example, max 40 and min 10 take six
        // halvings.
        while ((upperFontSize - lowerFontSize) > 0.5f) {
            fontSize = (upperFontSize + lowerFontSize) / 2;
            proccessPaint.setTextSize(fontSize);

            // Text that exactly equals the width is treated as too wide.
            if (proccessPaint.measureText(text) >= width) {
                upperFontSize = fontSize;
            } else {
                lowerFontSize = fontSize;
            }
        }

        // The lower bound is the largest size tried that fits. It starts at minFontSize, so the
        // result is never below the minimum, even when the text does not fit.
        return lowerFontSize;
    }

    /**
     * Applies a text appearance resource on a text view.
     */
    @SuppressWarnings("deprecation")
    public static void setTextAppearance(TextView textView, int resourceId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            textView.setTextAppearance(resourceId);
        } else {
            textView.setTextAppearance(textView.getContext(), resourceId);
        }
    }

    /**
     * Helper for easier conversion from DP to PX.
     */
    public static float dpToPx(Context context, float dp) {
        Resources resources = context.getResources();
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }
}
