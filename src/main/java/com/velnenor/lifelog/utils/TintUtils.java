package com.velnenor.lifelog.utils;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * Tints images with a given color.
 */

public class TintUtils {

    /**
     * Private constructor: the class only holds static helpers and is never instantiated.
     */
    private TintUtils() {

    }

    /**
     * Tint view background with the given color.
     * @param view the view to tint
     * @param color color to tint with
     */
    public static void tintViewBackgroundWithActivityColor(View view, int color) {
        // The wrapped drawable is set back on the view so the tint shows on all API levels. A view
        // with no background passes null to wrap.
        Drawable wrappedDrawable = DrawableCompat.wrap(view.getBackground());
        DrawableCompat.setTint(wrappedDrawable, color);
        view.setBackground(wrappedDrawable);
    }

    /**
     * Tint image with the given color.
     * @param image the image to tint
     * @param color color to tint with
     */
    public static void tintImageWithActivityColor(ImageView image, int color) {
        Drawable wrappedDrawable = DrawableCompat.wrap(image.getDrawable());
        DrawableCompat.setTint(wrappedDrawable, color);
        image.setImageDrawable(wrappedDrawable);
    }

    /**
     * Tint indeterminating progress bar.
     * @param progressBar the progress bar to tint
     * @param color color to use as tint
     */
    public static void tintIndeterminateProgressBarWithColor(ProgressBar progressBar, int color) {
        Drawable wrappedDrawable = DrawableCompat.wrap(progressBar.getIndeterminateDrawable());
        DrawableCompat.setTint(wrappedDrawable, color);
        progressBar.setIndeterminateDrawable(wrappedDrawable);
    }

    /**
     * Lightens a color by a given percentage, or darkens it if the percentage is negative.
     *
     * @param color input color
     * @param lPercent shade percentage, between -1 and 1.
     * @return the shaded color
     */
    public static int shadeColor(int color, float lPercent) {
        // t is the target channel value: 255 (white) to lighten, 0 (black) to darken. Example with
        // red 100: 0.5 gives round(155 * 0.5) + 100 = 178, and -0.5 gives round(-100 * 0.5) + 100
        // = 50.
        int t;
        if (lPercent < 0) {
            t = 0;
        } else {
            t = 255;
        }

        if (lPercent < 0) {
            lPercent *= -1;
        }

        int R = Color.red(color);
        int G = Color.green(color);
        int B = Color.blue(color);

        // Alpha is always set to 255, so any transparency in the input color is dropped. Keeping
        // lPercent within -1..1 keeps each channel within 0..255.
        return Color.argb(255,
                Math.round((t - R) * lPercent) + R,
                Math.round((t - G) * lPercent) + G,
                Math.round((t - B) * lPercent) + B);
    }

}
