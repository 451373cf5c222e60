/*
 * Logging helper whose debug, info, verbose and warn levels are switched off by the LOG_ENABLED
 * constant, while the error level always writes. When enabled, each message is prefixed with the
 * caller's simple class name, method and line, found by indexing into a new stack trace. Public
 * one- and two-argument overloads pass into private three-argument ones that add the stack index,
 * and time puts a local ISO 8601 timestamp in front of the message.
 */
package com.velnenor.lifelog.logger.location.util;

import android.util.Log;

public class DebugLog {
    private static final boolean LOG_ENABLED = false;
    private static final String TAG = "Lifelog-Logger-Location";

    private DebugLog() {
        // Disable construction
    }

    private static final class StackIndex {
        // NOTE: dependent on the number of methods in stack
        public static final int SELF = 3;
    };

    private static String buildMessage(String msg, int stackIndex) {
        Throwable t = new Throwable();
        // Frame 0 is buildMessage, 1 the private level method, 2 the public overload or time, and
        // 3 the caller, so SELF equal to 3 holds only for exactly one public layer; an extra
        // wrapper would report the wrapper.
        StackTraceElement stackElement = t.getStackTrace()[stackIndex];

        String className = stackElement.getClassName();
        // For example "a.b.Foo" becomes "Foo"; a nested class keeps its "Outer$Inner" form, and a
        // name with no dot is kept whole.
        int pos = className.lastIndexOf(".");
        if (pos != -1) {
            className = className.substring(pos + 1);
        }
        String methodName = stackElement.getMethodName();
        int lineNumber = stackElement.getLineNumber();
        // The result looks like "Foo#bar()-[42]: text"; a null or empty msg leaves off the ":
        // text" part.
        String message = className + "#" + methodName + "()-[" + lineNumber + "]";
        if (msg != null && !msg.isEmpty()) {
            message += ": " + msg;
        }

        return message;
    }

    /**
     * Outputs stack trace to Log, using the level and tag provided.
     * @param level The priority associated with this method.
     * @param tag The Log string tag to use.
     */
    public static void printStackTrace(int level, String tag) {
        Throwable t = new Throwable();
        StackTraceElement[] stackTrace = t.getStackTrace();
        int size = stackTrace.length;
        // Starting at 1 skips printStackTrace's own frame; each remaining frame goes out as its
        // own log line at the given level.
        for (int i = 1; i < size; i++) {
            StackTraceElement e = stackTrace[i];
            String fileName = e.getFileName();
            int lineNumber = e.getLineNumber();
            String className = e.getClassName();
            String methodName = e.getMethodName();

            String msg = fileName + "(" + lineNumber + "): " + className + "#" + methodName + "()";
            Log.println(level, tag, msg);
        }
    }

    public static int time(String msg) {
        String timeLog = TimestampFormatter.toIso8601(System.currentTimeMillis());
        // Null and empty msg both log just the timestamp; otherwise the line is "timestamp - msg".
        if (msg == null) {
            return d(TAG, timeLog, StackIndex.SELF);
        } else if (!msg.isEmpty()) {
            return d(TAG, timeLog + " - " + msg, StackIndex.SELF);
        } else {
            return d(TAG, timeLog, StackIndex.SELF);
        }
    }

    public static int d(String msg) {
        return d(TAG, msg, StackIndex.SELF);
    }

    public static int d(String tag, String msg) {
        return d(tag, msg, StackIndex.SELF);
    }

    private static int d(String tag, String msg, int stackIndex) {
        int result = 0;
        // LOG_ENABLED is a compile-time false constant, so the stack walk never runs and 0 is
        // returned.
        if (LOG_ENABLED) {
            String message = buildMessage(msg, stackIndex);
            result = Log.d(tag, message);
        }
        return result;
    }

    public static int e(String msg) {
        return e(TAG, msg, StackIndex.SELF);
    }

    public static int e(String tag, String msg) {
        return e(tag, msg, StackIndex.SELF);
    }

    // Errors are always logged, without the caller header.
    private static int e(String tag, String msg, int stackIndex) {
        // Returns Log.e's result, the number of bytes written.
        return Log.e(tag, msg);
    }

    public static int i(String msg) {
        return i(TAG, msg, StackIndex.SELF);
    }

    public static int i(String tag, String msg) {
        return i(tag, msg, StackIndex.SELF);
    }

    private static int i(String tag, String msg, int stackIndex) {
        int result = 0;
        if (LOG_ENABLED) {
            String message = buildMessage(msg, stackIndex);
            // Log.i's return value is not kept, so this level returns 0 even when enabled; v and w
            // behave the same.
            Log.i(tag, message);
        }
        return result;
    }

    public static int v(String msg) {
        return v(TAG, msg, StackIndex.SELF);
    }

    public static int v(String tag, String msg) {
        return v(tag, msg, StackIndex.SELF);
    }

    private static int v(String tag, String msg, int stackIndex) {
        int result = 0;
        if (LOG_ENABLED) {
            String message = buildMessage(msg, stackIndex);
            Log.v(tag, message);
        }
        return result;
    }

    public static int w(String msg) {
        return w(TAG, msg, StackIndex.SELF);
    }

    public static int w(String tag, String msg) {
        return w(tag, msg, StackIndex.SELF);
    }

    private static int w(String tag, String msg, int stackIndex) {
        int result = 0;
        if (LOG_ENABLED) {
            String message = buildMessage(msg, stackIndex);
            Log.w(tag, message);
        }
        return result;
    }
}
