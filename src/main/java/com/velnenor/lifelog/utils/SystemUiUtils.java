/*
 * Reports the heights of the status and navigation bars by delegating to Utils, and extends a
 * view's bottom padding by the navigation bar height so content can draw behind the bars.
 */
package com.velnenor.lifelog.utils;

import android.content.Context;
import android.view.View;

import com.velnenor.flix.util.Utils;

/**
 * Sizes of the system bars, for screens that draw behind them.
 */
public class SystemUiUtils {

    /**
     * The status bar height in pixels, 0 when there is none.
     */
    public static int getStatusBarHeight(Context context) {
        return Utils.getStatusBarHeight();
    }

    /**
     * The navigation bar height in pixels for the current orientation, 0 when there is none.
     */
    public static int getNavigationBarHeight(Context context) {
        return Utils.getNavigationBarHeight();
    }

    /**
     * Adds the navigation bar height to the view's bottom padding, so its last content is not
     * hidden behind the bar.
     */
    public static void addNavigationBarPadding(Context context, View view) {
        // Adds to the existing padding rather than replacing it, so calling this twice pads the
        // view twice. With a 48 px bar and 16 px of padding, the bottom padding becomes 64 px.
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(),
                view.getPaddingBottom() + getNavigationBarHeight(context));
    }
}
