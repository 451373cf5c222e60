package com.velnenor.lifelog.activityengine.logging;

import android.os.SystemClock;
import android.util.Log;

import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventCategory;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;

/**
 * Logger util class for centralized logging to logcat and Google analytics.
 */
public final class Logger {

    /**
     * Default log tag.
     */
    private static final String TAG = "Lifelog";

    private Logger() {
    }

    /**
     * @param actionString string to send to google analytics
     */
    public static void toAnalytics(String actionString) {
        // Oversized action strings are not sent. They are logged as an error instead.
        if (EventFactory.isEventActionStringSizeValid(actionString)) {
            Event event = EventFactory.createEvent(EventCategory.LOGCAT, actionString);

            Analytics.createBuilder(AnalyticService.GOOGLE)
                    .setAccountType(AccountType.CLIENT)
                    .addUserEvent(event).reportEvents();
        } else {
            String errorMessage =
                    "Following message was to large to send to Google ReportBuilder : " + actionString;
            // The error message contains the whole oversized action string.
            e(errorMessage);
        }
    }

    /**
     * Debug message with elapsed time; debug output is currently disabled.
     * Include uptimeMillis when logging method end and subtract start time from uptimeMillis.
     *
     * @param category LogcatCategory
     * @param msg Message
     * @param startTimeMillis System start time. Output difference between start time and current time.
     */
    public static void d(LogcatCategory category, String msg, long startTimeMillis) {
        long end = SystemClock.uptimeMillis();
        // startTimeMillis must come from SystemClock.uptimeMillis. For example, a start of 1000
        // and an end of 3500 gives 2.5 secs.
        float secs = ((end - startTimeMillis) / 1000f);
        // The message string is still built on every call even though nothing is logged.
        protectedDebug(false, TAG, category.toString() + "-" + msg + ", took " + secs + " secs.", null);
    }

    /**
     * Debug message for a category; debug output is currently disabled.
     *
     * @param cat LogcatCategory.
     * @param msg Message
     * @param t Throwable item
     */
    public static void d(LogcatCategory cat, String msg, Throwable t) {
        protectedDebug(false, TAG, cat.toString() + "-" + msg, t);
    }

    /**
     * Debug message for a category; debug output is currently disabled.
     *
     * @param cat LogcatCategory.
     * @param msg Message
     */
    public static void d(LogcatCategory cat, String msg) {
        protectedDebug(false, TAG, cat.toString() + "-" + msg, null);
    }

    /**
     * Debug message; debug output is currently disabled.
     *
     * @param message Message to log
     */
    public static void d(String message) {
        protectedDebug(false, TAG, message, null);
    }

    /**
     * Debug message; debug output is currently disabled.
     *
     * @param message Message
     * @param t Throwable
     */
    public static void d(String message, Throwable t) {
        protectedDebug(false, TAG, message, t);
    }

    /**
     * Debug message with elapsed time in the default category; debug output is currently disabled.
     * Include uptimeMillis when logging method end and subtract start time from uptimeMillis.
     *
     * @param message Message to log
     * @param startTimeMillis System start time. Output difference between start time and current time.
     */
    public static void d(String message, long startTimeMillis) {
        // Messages logged this way carry the DEFAULT category prefix.
        d(LogcatCategory.DEFAULT, message, startTimeMillis);
    }

    /**
     * Error messages are sent to logcat.
     *
     * @param msg Error Message
     */
    public static void e(String msg) {
        log(Lvl.e, TAG, msg, null);
    }

    /**
     * Error messages are sent to logcat.
     *
     * @param tag Error tag
     * @param msg Logger message
     */
    public static void e(String tag, String msg) {
        log(Lvl.e, tag, msg, null);
    }

    // -------------------------------------------
    // Public methods that will always log.
    // -------------------------------------------

    /**
     * Info messages are sent to logcat.
     *
     * @param msg Information Message
     */
    public static void i(String msg) {
        // The throwable is null, so the Log.i overload without a throwable is used.
        i(msg, null);
    }

    /**
     * Info messages are sent to logcat.
     *
     * @param msg Information Message
     * @param t Throwable
     */
    public static void i(String msg, Throwable t) {
        log(Lvl.i, TAG, msg, t);
    }

    /**
     * Warnings are sent to logcat.
     *
     * @param msg Warning Message
     */
    public static void w(String msg) {
        log(Lvl.w, TAG, msg, null);
    }

    /**
     * Tag-first overload that writes at debug level. It is reached only through protectedDebug.
     */
    private static void d(String tag, String msg, Throwable t) {
        log(Lvl.d, tag, msg, t);
    }

    /**
     * Gate for all debug output. Every caller in this class passes false.
     */
    private static void protectedDebug(boolean enabled, String tag, String msg, Throwable t) {
        if (enabled) {
            d(tag, msg, t);
        }
    }

    /**
     * Dispatches to the matching android.util.Log method. The throwable overload is used only when
     * t is non-null.
     */
    private static void log(Lvl level, String tag, String message, Throwable t) {
        switch (level) {
            case d:
                if (t == null) {
                    Log.d(tag, message);
                } else {
                    Log.d(tag, message, t);
                }
                break;
            case i:
                if (t == null) {
                    Log.i(tag, message);
                } else {
                    Log.i(tag, message, t);
                }
                break;
            case w:
                if (t == null) {
                    Log.w(tag, message);
                } else {
                    Log.w(tag, message, t);
                }
                break;
            case e:
                if (t == null) {
                    Log.e(tag, message);
                } else {
                    Log.e(tag, message, t);
                }
                break;
            // Unreachable while every Lvl constant has a case. A new level needs its own case
            // above.
            default:
                throw new IllegalArgumentException("Unknown log level: " + level);
        }
    }

    /**
     * Lowercase names mirror the android.util.Log method names used in log().
     */
    private enum Lvl {
        d, i, w, e,
    }

}
