/*
 * Builds an explicit intent that opens a day screen in another app's package, passing the day of
 * the given time as year, month and day extras. Nothing is started here; the caller launches the
 * returned intent.
 */
package com.velnenor.lifelog.utils;

import android.content.ComponentName;
import android.content.Intent;

import java.util.Calendar;

/**
 * Utility class to sports logger launching.
 */
public class AriakeUtils {

    private static final String ARIAKE_PACKAGE_NAME = "com.draratro.smarttennissensor";
    private static final String ARIAKE_CLASS = "com.draratro.smarttennissensor.app.DayTopActivity";
    private static final String ARIAKE_ACTION = "com.draratro.motionshot.action.import.TENNIS";
    private static final String ARIAKE_EXTRA_YEAR =
            "com.draratro.smarttennissensor.app.DayTopActivity.extra.YEAR";
    private static final String ARIAKE_EXTRA_MONTH =
            "com.draratro.smarttennissensor.app.DayTopActivity.extra.MONTH";
    private static final String ARIAKE_EXTRA_DAY =
            "com.draratro.smarttennissensor.app.DayTopActivity.extra.DAY";

    /**
     * Get intent for start SmartTennis application
     * @param timeInMillis the time to open Ariake
     * @return launch intent
     */
    public static Intent getLaunchIntent(long timeInMillis) {
        Intent i = new Intent();
        i.setPackage(ARIAKE_PACKAGE_NAME);
        i.setComponent(new ComponentName(ARIAKE_PACKAGE_NAME, ARIAKE_CLASS));
        i.setAction(ARIAKE_ACTION);
        // The fields come from the default time zone, so the day can differ from the UTC date of
        // the same instant; MONTH is zero-based, so a time in March gives 2.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        i.putExtra(ARIAKE_EXTRA_YEAR, calendar.get(Calendar.YEAR));
        i.putExtra(ARIAKE_EXTRA_MONTH, calendar.get(Calendar.MONTH));
        i.putExtra(ARIAKE_EXTRA_DAY, calendar.get(Calendar.DATE));
        return i;
    }
}
