/*
 * Writes every message both to the Android log under one configurable tag and to ScreenLog,
 * through the single log helper. The Logx methods prefix each message with the caller's simple
 * class and method name, found on the current stack; Short leaves the prefix out. Logging a
 * throwable also hands it to every registered exception handler on the calling thread.
 */
package com.velnenor.flix.debug;

import android.util.Log;

import com.velnenor.flix.components.util.ScreenLog;

import java.util.ArrayList;

/**
 * Logging helper of the toolkit. The messages of Logx are prefixed with the class and method that
 * logged them; {@link Short} logs the message as given. Everything logged is also shown by
 * {@link ScreenLog} while it is set up.
 */
public final class Logx {

    /** Receives the throwables logged through {@link #e(Throwable)} and {@link #w(Throwable)}. */
    public interface ExceptionHandler {
        void onException(Throwable throwable);
    }

    /**
     * Read on each call, so a change affects only later lines.
     */
    private static String sTag = "Flix";
    private static final ArrayList<ExceptionHandler> sExceptionHandlers =
            new ArrayList<ExceptionHandler>(2);

    private Logx() {
    }

    /**
     * Sets the tag used for all log output.
     */
    public static void setLogTag(String tag) {
        sTag = tag;
    }

    public static void addExceptionHandler(ExceptionHandler handler) {
        synchronized (sExceptionHandlers) {
            sExceptionHandlers.add(handler);
        }
    }

    /**
     * Removes every exception handler, e.g. when the activity that installed them goes away.
     */
    public static void clearExceptionHandlers() {
        synchronized (sExceptionHandlers) {
            sExceptionHandlers.clear();
        }
    }

    /**
     * The no-argument form logs an empty line with no caller prefix.
     */
    public static void v() { log(Log.VERBOSE, ""); }
    public static void v(String msg) { log(Log.VERBOSE, caller() + msg); }
    public static void d(String msg) { log(Log.DEBUG, caller() + msg); }
    public static void i(String msg) { log(Log.INFO, caller() + msg); }
    public static void w(String msg) { log(Log.WARN, caller() + msg); }
    public static void e(String msg) { log(Log.ERROR, caller() + msg); }
    public static void w(Throwable t) { log(Log.WARN, caller() + Log.getStackTraceString(t)); handle(t); }
    public static void e(Throwable t) { log(Log.ERROR, caller() + Log.getStackTraceString(t)); handle(t); }

    /**
     * The same levels without the caller prefix.
     */
    public static final class Short {
        private Short() {
        }

        public static void v() { log(Log.VERBOSE, ""); }
        public static void d() { log(Log.DEBUG, ""); }
        public static void w() { log(Log.WARN, ""); }
        public static void v(String msg) { log(Log.VERBOSE, msg); }
        public static void d(String msg) { log(Log.DEBUG, msg); }
        public static void i(String msg) { log(Log.INFO, msg); }
        public static void w(String msg) { log(Log.WARN, msg); }
        public static void e(String msg) { log(Log.ERROR, msg); }
        public static void e(Throwable t) { log(Log.ERROR, Log.getStackTraceString(t)); handle(t); }
    }

    private static void log(int priority, String msg) {
        Log.println(priority, sTag, msg);
        ScreenLog.println(msg);
    }

    private static void handle(Throwable t) {
        ExceptionHandler[] handlers;
        synchronized (sExceptionHandlers) {
            // The handlers are copied under the lock and called outside it, so a handler that adds
            // or clears handlers does not disturb the loop, and a slow handler does not hold the
            // lock.
            handlers = sExceptionHandlers.toArray(new ExceptionHandler[sExceptionHandlers.size()]);
        }
        for (ExceptionHandler handler : handlers) {
            handler.onException(t);
        }
    }

    /**
     * "Class.method(): " of the code that called Logx, found two frames above this helper.
     */
    private static String caller() {
        StackTraceElement[] trace = new Throwable().getStackTrace();
        // A trace too short to reach the caller yields no prefix.
        if (trace.length < 3) {
            return "";
        }
        // Index 0 is caller() itself, 1 the Logx method and 2 the code that called it. For Logx.d
        // called from Foo.bar this yields "Foo.bar(): ", and a nested class keeps its
        // "Outer$Inner" form.
        StackTraceElement e = trace[2];
        String cls = e.getClassName();
        return cls.substring(cls.lastIndexOf('.') + 1) + "." + e.getMethodName() + "(): ";
    }
}
