package com.velnenor.lifelog.utils;

import android.text.TextUtils;
import android.view.View;

import java.util.Locale;

/**
 * Utility to determine a text position depending on the text locale.
 */

public class TextDirectionalityUtils {

    public final static String LTR_LESS_THAN_SIGN = "< ";
    public final static String RTL_LESS_THAN_SIGN = " >";

    /**
     * Checks if the text language is RTL or not.
     *
     * @return True if the layout direction of the default locale is RTL, otherwise false.
     */
    public static boolean isRTL() {
        // Any direction other than LTR counts as RTL.
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault())
                != View.LAYOUT_DIRECTION_LTR;
    }
}
