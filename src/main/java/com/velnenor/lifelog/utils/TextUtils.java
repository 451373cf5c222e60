package com.velnenor.lifelog.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * {@link TextUtils} provides helper methods for text operations.
 */
public class TextUtils {

    /**
     * Returns the maximum font size that can be used to fit a given text in a fixed width.
     *
     * @param maxFontSize must be bigger or equal to minFontSize
     * @param minFontSize must be smaller or equal to maxFontSize
     * @param width the maximum allowed size of the text after scaling
     * @param text the text to measure, if null, an empty string will be used
     * @param properties the properties of the text, if null, an empty Paint will be used
     * @throws IllegalArgumentException if {@code maxFontSize < minFontSize} or {@code width <= 0}
     */
    public static float scaleFontSizeToFitWidth(String text, int width, Paint properties,
                                                float maxFontSize, float minFontSize) {
        if (minFontSize > maxFontSize || width <= 0) {
            throw new IllegalArgumentException();
        }
        if (text == null) {
            text = "";
        }
        // Works on a copy so the caller's Paint keeps its text size.
        Paint paint = new Paint(properties != null ? properties : new Paint());
        paint.setTextSize(maxFontSize);

        // If the text already fits at the maximum font size, that size is used.
        if (!(paint.measureText(text) <= width)) {
            // Use binary search to determine the best fitting font size.
            while ((maxFontSize - minFontSize) > 0.5) {
                float suggestedFontSize = (maxFontSize + minFontSize) / 2;
                paint.setTextSize(suggestedFontSize);
                // A size that exactly reaches width counts as too big. minFontSize only moves to
                // sizes measured narrower than width, but the original minimum is returned even if
                // it does not fit.
                if (paint.measureText(text) >= width) {
                    maxFontSize = suggestedFontSize;
                } else {
                    minFontSize = suggestedFontSize;
                }
            }
            return minFontSize;
        }
        return maxFontSize;
    }

    /**
     * Utility method to convert dp to px.
     *
     * @param context Context to get resources and device specific display metrics.
     * @param dp Number of dps to convert
     * @return number of px representing {@code dp}
     */
    public static float dpToPx(Context context, float dp) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Multiplies dp by metrics.density, so 16 dp at density 2.0 gives 32 px.
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, metrics
        );
    }
}
