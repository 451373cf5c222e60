package com.velnenor.lifelog.logger.debug.logging;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.velnenor.lifelog.logger.analytics.AnalyticsAccountType;
import com.velnenor.lifelog.logger.analytics.Event;
import com.velnenor.lifelog.logger.analytics.EventCategory;
import com.velnenor.lifelog.logger.analytics.EventFactory;
import com.velnenor.lifelog.logger.analytics.GoogleAnalyticsFactory;
import com.velnenor.lifelog.logger.debug.Config;

/**
 * Helper class for logging.
 */
public final class Logger {
    /**
     * Every message uses this tag, except those logged through e(tag, msg) with an explicit tag.
     */
    private static final String TAG = "Lifelog";

    private Logger() {
    }

    /**
     * Send string to analytics.
     *
     * @param context the context used to get the analytics manager instance.
     * @param str the string that will be sent.
     */
    public static void toAnalytics(Context context, String str) {
        // Only debug and beta flavors send anything. In other flavors the string is dropped
        // without any log line.
        if (Config.IS_DEBUG_FLAVOR || Config.IS_BETA_FLAVOR) {
            if (EventFactory.isEventActionStringSizeValid(str)) {
                Event logcatEvent = EventFactory.createEvent(EventCategory.LOGCAT, str);
                GoogleAnalyticsFactory.getManager(context, AnalyticsAccountType.CLIENT).pushEvent(logcatEvent);
            } else {
                // e() is not gated by flavor or category, so this report always reaches logcat.
                e("Following message was to large to send to Google Analytics : " + str);
            }
        }
    }

    /**
     * Send a debug message, with time difference, to Logcat.
     * @param cat the category of the log message.
     * @param msg the message that should be logged.
     * @param beforeTs used to calculate time, normally is from getUptimeMillis()
     */
    public static void d(LogcatCategory cat, String msg, long beforeTs) {
        // This needs both a debug flavor and the category enabled in LogUtils. The message string
        // is built even when it is dropped. Example: beforeTs 1000 and uptime 3500 give "took 2.5
        // secs."
        protectedDebug(Config.IS_DEBUG_FLAVOR && LogUtils.isEnabled(cat),
                TAG,
                cat.toString() + "-" + msg + ", took " +
                        ((float) (SystemClock.uptimeMillis() - beforeTs)) / 1000.0f + " secs.",
                null);
    }

    /**
     * Log the given message for the given category if the category is enabled.
     * @param cat - LogcatCategory that the message will be logged to
     * @param msg - The message to be logged
     * @param tr - The exception to be logged
     */
    public static void d(LogcatCategory cat, String msg, Throwable tr) {
        protectedDebug(Config.IS_DEBUG_FLAVOR && LogUtils.isEnabled(cat),
                TAG,
                cat.toString() + "-" + msg,
                tr);
    }

    /**
     * Log the given message for the given category if the category is enabled.
     * @param cat - LogcatCategory that the message will be logged to
     * @param msg - The message to be logged
     */
    public static void d(LogcatCategory cat, String msg) {
        protectedDebug(Config.IS_DEBUG_FLAVOR && LogUtils.isEnabled(cat),
                TAG,
                cat.toString() + "-" + msg,
                null);
    }

    /**
     * Log the given message for the given category if the category is enabled.
     * @param msg - The message to be logged
     */
    public static void d(String msg) {
        // Uncategorized debug messages are gated on DEFAULT, so that category must be enabled to
        // see them.
        protectedDebug(Config.IS_DEBUG_FLAVOR && LogUtils.isEnabled(LogcatCategory.DEFAULT),
                TAG,
                msg,
                null);
    }

    /**
     * Log the given message for the given category if the category is enabled.
     * @param msg - The message to be logged
     * @param tr - The exception to be logged
     */
    public static void d(String msg, Throwable tr) {
        protectedDebug(Config.IS_DEBUG_FLAVOR && LogUtils.isEnabled(LogcatCategory.DEFAULT),
                TAG,
                msg,
                tr);
    }

    /**
     * Send a debug message, with time difference, to Logcat.
     * @param msg the message that should be logged.
     * @param beforeTs used to calculate time, normally is from getUptimeMillis()
     */
    public static void d(String msg, long beforeTs) {
        // This has the same gating and timing format as the categorized variant, under DEFAULT.
        d(LogcatCategory.DEFAULT, msg, beforeTs);
    }

    /**
     * Send an error message to logcat.
     *
     * @param msg the message that should be logged.
     */
    public static void e(String msg) {
        e(TAG, msg);
    }

    /**
     * Log the given message for the given tag on level error.
     * @param tag - Tag for the log message
     * @param msg - The message
     */
    public static void e(String tag, String msg) {
        // Error, info and warning levels are never gated by flavor or by category.
        log(Lvl.e, tag, msg, null);
    }

    /**
     * Log the given message on level info.
     * @param msg - The message
     */
    public static void i(String msg) {
        i(msg, null);
    }

    /**
     * Log the given message on level info with the corresponding Throwable
     * @param msg - The message
     * @param tr - The exception
     */
    public static void i(String msg, Throwable tr) {
        log(Lvl.i, TAG, msg, tr);
    }

    /**
     * Log the given message on level warning.
     * @param msg - The message
     */
    public static void w(String msg) {
        log(Lvl.w, TAG, msg, null);
    }

    /**
     * Return system uptime in milliseconds.
     * Identical to calling SystemClock.uptimeMillis().
     * @return Uptime in ms.
     */
    public static long getUptimeMillis() {
        // This is the same clock that d(..., beforeTs) subtracts from, so pass its result as
        // beforeTs.
        return SystemClock.uptimeMillis();
    }

    /**
     * This overload is private and ungated. Only protectedDebug calls it, after the gate has
     * passed.
     */
    private static void d(String tag, String msg, Throwable tr) {
        log(Lvl.d, tag, msg, tr);
    }

    /**
     * This is the single place where the debug gate is applied. All public d overloads route
     * through it.
     */
    private static void protectedDebug(boolean canDebug,
                                       String tag,
                                       String msg,
                                       Throwable tr) {
        if (canDebug) {
            d(tag, msg, tr);
        }
    }

    /**
     * Each level uses the two-argument Log call when there is no Throwable, and the three-argument
     * call otherwise.
     */
    private static void log(Lvl lvl,
                            String tag,
                            String msg,
                            Throwable tr) {

        switch (lvl) {
            case d:
                if(tr == null){
                    Log.d(tag, msg);
                } else {
                    Log.d(tag, msg, tr);
                }
                break;
            case i:
                if (tr == null) {
                    Log.i(tag, msg);
                } else {
                    Log.i(tag, msg, tr);
                }
                break;
            case w:
                if (tr == null) {
                    Log.w(tag, msg);
                } else {
                    Log.w(tag, msg, tr);
                }
                break;
            case e:
                if (tr == null) {
                    Log.e(tag, msg);
                } else {
                    Log.e(tag, msg, tr);
                }
                break;
            // This is unreachable while Lvl has its four constants. A new constant throws here
            // until it gets its own case.
            default:
                throw new IllegalArgumentException("Unknown log level: " + lvl);
        }
    }

    /**
     * Valid priorities for logging.
     */
    private enum Lvl {
        d,
        i,
        w,
        e
    }
}
