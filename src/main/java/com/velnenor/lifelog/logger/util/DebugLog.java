package com.velnenor.lifelog.logger.util;

import android.util.Log;

/**
 * Convenience class for debug output using the debug function. Debug messages
 * are by default disabled.
 */
public class DebugLog {

    /**
     * SELF counts frames from buildMessage: 0 is buildMessage, 1 the private three-argument
     * overload, 2 the public method, 3 its caller.
     */
    private static final class StackIndex {
        /**
         * Holds only while every public method calls the private overload directly; an extra
         * wrapper layer would report the wrong caller.
         */
        public static final int SELF = 3;
    }

    /**
     * While false, d, i, v and w return 0 without building a message; e is unaffected.
     */
    private static final boolean LOG_ENABLED = false;

    private static final String TAG = "Lifelog-Logger";

    private DebugLog() {
    }

    /**
     * Produces "SimpleClass#method()-[line]: message", e.g. caller com.a.Foo.bar at line 42 with
     * "hi" gives "Foo#bar()-[42]: hi".
     */
    private static String buildMessage(final String message, final int idx) {

        // Get information about the calling methods.
        // The element at index zero holds information about this method, the
        // element at index one holds information about the calling method, two
        // holds that method info etc.
        final Throwable ex = new Throwable();
        // Throws ArrayIndexOutOfBoundsException if the stack is shallower than idx.
        final StackTraceElement element = ex.getStackTrace()[idx];

        // Extract target class, method and line number.
        final String targetClass = element.getClassName();
        String target;
        // Only the package is stripped, so a nested class keeps its "Outer$Inner" form.
        final int pos = targetClass.lastIndexOf(".");
        if (pos != -1) {
            target = targetClass.substring(pos + 1);
        } else {
            target = targetClass;
        }
        target += "#" + element.getMethodName() + "()" + "-[" + element.getLineNumber() + "]";

        // Build the message
        String msg = target;
        // A null or empty message logs just the caller location, with no trailing ": ".
        if (message != null && !message.isEmpty()) {
            msg += ": " + message;
        }

        return msg;
    }

    /**
     * Print the current time with an optional message.
     *
     * @param msg The optional message.
     * @return <code>0</code> if the message was not logged, the number of bytes written otherwise
     *         (see {@link Log#println(int, String, String)}).
     */
    public static int time(final String msg) {

        // Formatted in the device's default time zone.
        final String time = TimestampFormatter.toIso8601(System.currentTimeMillis());
        // Null and empty messages both log only the timestamp.
        if (msg == null) {
            return d(TAG, time, StackIndex.SELF);
        } else if (!msg.isEmpty()) {
            return d(TAG, time + " - " + msg, StackIndex.SELF);
        } else {
            return d(TAG, time, StackIndex.SELF);
        }
    }

    /**
     * Send a {@link #d}ebug log message.
     *
     * @param msg The message to log.
     * @return <code>0</code> if the message was not logged, the number of bytes written otherwise
     *         (see {@link Log#println(int, String, String)}).
     */
    public static int d(final String msg) {
        // Must call the three-argument overload directly so StackIndex.SELF still points at the
        // caller.
        return d(TAG, msg, StackIndex.SELF);
    }

    /**
     * Send a {@link #d}ebug log message.
     *
     * @param tag A tag identifying the log message.
     * @param msg The message to log.
     * @return <code>0</code> if the message was not logged, the number of bytes written otherwise
     *         (see {@link Log#println(int, String, String)}).
     */
    public static int d(final String tag, final String msg) {
        return d(tag, msg, StackIndex.SELF);
    }

    /**
     * idx is only used when logging is enabled.
     */
    private static int d(final String tag, final String msg, final int idx) {
        if (LOG_ENABLED) {
            return Log.d(tag, buildMessage(msg, idx));
        } else {
            return 0;
        }
    }

    /**
     * Send an {@link #e}rror log message.
     *
     * @param msg The message to log.
     * @return <code>0</code> if the message was not logged, the number of bytes written otherwise
     *         (see {@link Log#println(int, String, String)}).
     */
    public static int e(final String msg) {
        return e(TAG, msg, StackIndex.SELF);
    }

    /**
     * Send an {@link #e}rror log message.
     *
     * @param tag A tag identifying the log message.
     * @param msg The message to log.
     * @return <code>0</code> if the message was not logged, the number of bytes written otherwise
     *         (see {@link Log#println(int, String, String)}).
     */
    public static int e(final String tag, final String msg) {
        return e(tag, msg, StackIndex.SELF);
    }

    /**
     * Error messages are always written, regardless of LOG_ENABLED, and without the caller
     * location prefix; idx is not used.
     */
    private static int e(final String tag, final String msg, final int idx) {
        return Log.e(tag, msg);
    }

    /**
     * Send an {@link #i}nformation log message.
     *
     * @param msg The message to log.
     * @return <code>0</code> if the message was not logged, the number of bytes written otherwise
     *         (see {@link Log#println(int, String, String)}).
     */
    public static int i(final String msg) {
        return i(TAG, msg, StackIndex.SELF);
    }

    /**
     * Send an {@link #i}nformation log message.
     *
     * @param tag A tag identifying the log message.
     * @param msg The message to log.
     * @return <code>0</code> if the message was not logged, the number of bytes written otherwise
     *         (see {@link Log#println(int, String, String)}).
     */
    public static int i(final String tag, final String msg) {
        return i(tag, msg, StackIndex.SELF);
    }

    private static int i(final String tag, final String msg, final int idx) {
        if (LOG_ENABLED) {
            return Log.i(tag, buildMessage(msg, idx));
        } else {
            return 0;
        }
    }

    /**
     * Send a {@link #v}erbose log message.
     *
     * @param msg The message to log.
     * @return <code>0</code> if the message was not logged, the number of bytes written otherwise
     *         (see {@link Log#println(int, String, String)}).
     */
    public static int v(final String msg) {
        return v(TAG, msg, StackIndex.SELF);
    }

    /**
     * Send a {@link #v}erbose log message.
     *
     * @param tag A tag identifying the log message.
     * @param msg The message to log.
     * @return <code>0</code> if the message was not logged, the number of bytes written otherwise
     *         (see {@link Log#println(int, String, String)}).
     */
    public static int v(final String tag, final String msg) {
        return v(tag, msg, StackIndex.SELF);
    }

    private static int v(final String tag, final String msg, final int idx) {
        if (LOG_ENABLED) {
            return Log.v(tag, buildMessage(msg, idx));
        } else {
            return 0;
        }
    }

    /**
     * Send a {@link #w}arn log message.
     *
     * @param msg The message to log.
     * @return <code>0</code> if the message was not logged, the number of bytes written otherwise
     *         (see {@link Log#println(int, String, String)}).
     */
    public static int w(final String msg) {
        return w(TAG, msg, StackIndex.SELF);
    }

    /**
     * Send a {@link #w}arn log message.
     *
     * @param tag A tag identifying the log message.
     * @param msg The message to log.
     * @return <code>0</code> if the message was not logged, the number of bytes written otherwise
     *         (see {@link Log#println(int, String, String)}).
     */
    public static int w(final String tag, final String msg) {
        return w(tag, msg, StackIndex.SELF);
    }

    private static int w(final String tag, final String msg, final int idx) {
        if (LOG_ENABLED) {
            return Log.w(tag, buildMessage(msg, idx));
        } else {
            return 0;
        }
    }
}
