package com.velnenor.lifelog.mapcompability.location.util;

import android.util.Log;

/**
 * Debug logger to print out log messages to LogCat.
 *
 * <p>
 * When enabled, the log message prints a header of the current class name,
 * method name in which that Log API is called, and the relative line number of
 * source code, as well as given message in its body. It looks like
 * "className#methodName()-[line number]: message".
 * </p>
 * <p>
 * The method name and class name are automatically determined for you.
 * You simply provide method parameters as normal.
 * </p>
 */
public class DebugLog {

    /**
     * When false, d, i, v and w return 0 and log nothing; e is not gated and always logs.
     */
    private static final boolean LOG_ENABLED = false;

    private static final String TAG = "Lifelog-Logger-Location";

    /**
     * Place holder of the depth of the stack of the APIs used in {@code DebugLog} method.
     */
    private final static class StackIndex {
        /**
         * Frame depth of the caller in buildMessage's stack: [0] buildMessage, [1] the private
         * d/i/v/w, [2] the public overload, [3] the caller. Any added wrapper in between needs
         * this raised.
         */
        public static final int SELF = 3;
    }

    private DebugLog() {
    }

    /**
     * Build message in the format of className#methodName()-[lineNumber]: message.
     *
     * <p>
     * The package path is removed from the class name so that only the class
     * name itself is shown.
     * </p>
     *
     * @param msg Custom message to append to the header of the current
     *            className#methodName()-[lineNumber]
     * @param stackIndex Depth of the calling frame in the stack trace
     * @return The built message to print out
     */
    private static String buildMessage(String msg, int stackIndex) {
        StringBuilder builder = new StringBuilder();

        // Info point to previous stack trace.
        final StackTraceElement[] fullStackTrace = new Throwable().getStackTrace();
        // The stack is read at call time, so every public entry point must sit at the same depth
        // for SELF to point at the caller.
        final StackTraceElement stackInfo = fullStackTrace[stackIndex];
        String callingClass = stackInfo.getClassName();

        // "com.example.Foo" becomes "Foo"; a name without a package is kept as it is.
        int lastPeriod = callingClass.lastIndexOf(".");
        if (lastPeriod != -1) {
            callingClass = callingClass.substring(lastPeriod + 1);
        }

        String callingMethod = stackInfo.getMethodName();
        // Is a negative value when the frame carries no line information.
        int lineNumber = stackInfo.getLineNumber();

        // Example header: "Foo#bar()-[42]"; ": msg" is appended only when msg is non-empty.
        builder.append(callingClass).append("#")
                .append(callingMethod).append("()-").append("[").append(lineNumber)
                .append("]");

        if (msg != null && !msg.isEmpty()) {
            builder.append(": ").append(msg);
        }

        return builder.toString();
    }

    /**
     * Log time in time stamp format and message for Log.d
     *
     * @param msg The message you would like logged.
     * @return The number of bytes written.
     */
    public static int time(String msg) {
        // Example in UTC: "1970-01-01T00:00:00.000+0000" for timestamp 0.
        String timestamp = TimestampFormatter.toIso8601(System.currentTimeMillis());
        // Null and empty messages both log the bare timestamp, with no " - " separator.
        if (msg == null) {
            return d(TAG, timestamp, StackIndex.SELF);
        } else if (msg.isEmpty()) {
            return d(TAG, timestamp, StackIndex.SELF);
        } else {
            return d(TAG, timestamp + " - " + msg, StackIndex.SELF);
        }
    }

    /**
     * Send a DEBUG log message. The message will be prepend with the
     * information about the stack trace. Only printed when logging is enabled.
     *
     * @param msg The message you would like logged.
     * @return The number of bytes written.
     */
    public static int d(String msg) {
        return d(TAG, msg, StackIndex.SELF);
    }

    /**
     * Send a DEBUG log message. The message will be prepend with the
     * information about the stack trace. Only printed when logging is enabled.
     *
     * @param tag Used to identify the source of a log message. It usually
     *            identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @return The number of bytes written.
     */
    public static int d(String tag, String msg) {
        return d(tag, msg, StackIndex.SELF);
    }

    private static int d(String tag, String msg, int stackIndex) {
        if (LOG_ENABLED) {
            return Log.d(tag, buildMessage(msg, stackIndex));
        }

        return 0;
    }

    /**
     * Send a ERROR log message.
     *
     * @param msg The message you would like logged.
     * @return The number of bytes written.
     */
    public static int e(String msg) {
        return e(TAG, msg, StackIndex.SELF);
    }

    /**
     * Send a ERROR log message.
     *
     * @param tag Used to identify the source of a log message. It usually
     *            identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @return The number of bytes written.
     */
    public static int e(String tag, String msg) {
        return e(tag, msg, StackIndex.SELF);
    }

    private static int e(String tag, String msg, int stackIndex) {
        // Ignores stackIndex and logs msg without the class/method header.
        return Log.e(tag, msg);
    }

    /**
     * Send a INFO/INFORMATION log message. The message will be prepend with the
     * information about the stack trace. Only printed when logging is enabled.
     *
     * @param msg The message you would like logged.
     * @return The number of bytes written.
     */
    public static int i(String msg) {
        return i(TAG, msg, StackIndex.SELF);
    }

    /**
     * Send a INFO/INFORMATION log message. The message will be prepend with the
     * information about the stack trace. Only printed when logging is enabled.
     *
     * @param tag Used to identify the source of a log message. It usually
     *            identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @return The number of bytes written.
     */
    public static int i(String tag, String msg) {
        return i(tag, msg, StackIndex.SELF);
    }

    private static int i(String tag, String msg, int stackIndex) {
        if (LOG_ENABLED) {
            return Log.i(tag, buildMessage(msg, stackIndex));
        }

        return 0;
    }

    /**
     * Send a VERBOSE log message. The message will be prepend with the
     * information about the stack trace. Only printed when logging is enabled.
     *
     * @param msg The message you would like logged.
     * @return The number of bytes written.
     */
    public static int v(String msg) {
        return v(TAG, msg, StackIndex.SELF);
    }

    /**
     * Send a VERBOSE log message. The message will be prepend with the
     * information about the stack trace. Only printed when logging is enabled.
     *
     * @param tag Used to identify the source of a log message. It usually
     *            identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @return The number of bytes written.
     */
    public static int v(String tag, String msg) {
        return v(tag, msg, StackIndex.SELF);
    }

    private static int v(String tag, String msg, int stackIndex) {
        if (LOG_ENABLED) {
            return Log.v(tag, buildMessage(msg, stackIndex));
        }

        return 0;
    }

    /**
     * Send a WARNING log message. The message will be prepend with the
     * information about the stack trace. Only printed when logging is enabled.
     *
     * @param msg The message you would like logged.
     * @return The number of bytes written.
     */
    public static int w(String msg) {
        return w(TAG, msg, StackIndex.SELF);
    }

    /**
     * Send a WARNING log message. The message will be prepend with the
     * information about the stack trace. Only printed when logging is enabled.
     *
     * @param tag Used to identify the source of a log message. It usually
     *            identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @return The number of bytes written.
     */
    public static int w(String tag, String msg) {
        return w(tag, msg, StackIndex.SELF);
    }

    private static int w(String tag, String msg, int stackIndex) {
        if (LOG_ENABLED) {
            return Log.w(tag, buildMessage(msg, stackIndex));
        }

        return 0;
    }

}
