/*
 * Builds HandlerThreads that, in INTERNAL release builds, report threads still running when they
 * are garbage-collected; other builds get a plain HandlerThread. In INTERNAL builds the factory
 * returns a StrictHandlerThread. That wrapper is never started itself: it forwards start, quit,
 * getLooper and its other overridden calls to an inner InternalHandlerThread, which records
 * whether its loop is running. A ThreadStillRunningException made at creation keeps the caller's
 * stack trace, and the wrapper's finalize throws it if the inner thread is still running.
 */
package com.velnenor.lifelog.logger.util;

import android.os.HandlerThread;
import android.os.Looper;

import com.velnenor.lifelog.activityengine.analytics.google.ReleaseType;
import com.velnenor.lifelog.activityengine.model.Config;

/**
 * Responsible for creating {@link HandlerThread}s which
 * depending on the build will execute threads
 * as expected, or simply fail fast.
 */
public class HandlerThreadFactory {

    private HandlerThreadFactory() {
        //hidden
    }

    /**
     * Creates a HandlerThread to be used.
     *
     * @param name name of the thread.
     * @return a new instance of HandlerThread
     */
    public static HandlerThread createHandlerThread(String name) {
        // The exception is built here so that its stack trace points at the caller of
        // createHandlerThread, not at finalization.
        return Config.RELEASE_TYPE == ReleaseType.INTERNAL
                ? new StrictHandlerThread(name, new ThreadStillRunningException(name))
                : new HandlerThread(name);
    }

    /**
     * Creates a HandlerThread to be used
     *
     * @param name name of the thread.
     * @param priority thread priority. See {@link android.os.Process#setThreadPriority(int, int)}.
     * @return a new instance of HandlerThread
     */
    public static HandlerThread createHandlerThread(String name, int priority) {
        return Config.RELEASE_TYPE == ReleaseType.INTERNAL
                ? new StrictHandlerThread(name, priority, new ThreadStillRunningException(name))
                : new HandlerThread(name, priority);
    }

    private static class InternalHandlerThread extends HandlerThread {
        /**
         * Volatile because run() writes it on the inner thread while finalize reads it on the
         * finalizer thread.
         */
        private volatile boolean mIsRunning;

        private InternalHandlerThread(String name) {
            super(name);
        }

        private InternalHandlerThread(String name, int priority) {
            super(name,priority);
        }

        @Override
        public void run() {
            try {
                // Set before super.run() starts the looper; the finally clears it when the loop
                // ends through quit(), quitSafely() or an exception.
                mIsRunning = true;
                super.run();
            } finally {
                mIsRunning = false;
            }
        }
    }

    private static class ThreadStillRunningException extends Exception {

        private ThreadStillRunningException(String threadName) {
            super("LEAKED THREAD: ThreadHandler '" + threadName
                    + "' was still running when finalize was called."
                    + "\n This exception contains the stacktrace from where the ThreadHandler was created");
        }
    }

    private static class StrictHandlerThread extends HandlerThread {
        /**
         * The thread that actually runs; the outer object only delegates to it.
         */
        private final InternalHandlerThread mInternalHandlerThread;
        private final Throwable mStackTrace;

        private StrictHandlerThread(String name, ThreadStillRunningException stackTrace) {
            super(name);
            mInternalHandlerThread = new InternalHandlerThread(name);
            mStackTrace = stackTrace;
        }

        private StrictHandlerThread(String name, int priority, ThreadStillRunningException stackTrace) {
            super(name, priority);
            mInternalHandlerThread = new InternalHandlerThread(name, priority);
            mStackTrace = stackTrace;
        }

        @Override
        public Looper getLooper() {
            // Handlers built on this looper run on the inner thread. As with
            // HandlerThread.getLooper, it returns null before start() and otherwise waits until
            // the inner looper exists.
            return mInternalHandlerThread.getLooper();
        }

        @Override
        public boolean quit() {
            return mInternalHandlerThread.quit();
        }

        @Override
        public boolean quitSafely() {
            return mInternalHandlerThread.quitSafely();
        }

        @Override
        public int getThreadId() {
            return mInternalHandlerThread.getThreadId();
        }

        @Override
        public int countStackFrames() {
            return mInternalHandlerThread.countStackFrames();
        }

        public void destroy() {
            // Thread.destroy() always threw this on Android, and newer platforms no longer have it.
            throw new UnsupportedOperationException();
        }

        @Override
        public ClassLoader getContextClassLoader() {
            return mInternalHandlerThread.getContextClassLoader();
        }

        @Override
        public long getId() {
            return mInternalHandlerThread.getId();
        }

        @Override
        public StackTraceElement[] getStackTrace() {
            return mInternalHandlerThread.getStackTrace();
        }

        @Override
        public State getState() {
            return mInternalHandlerThread.getState();
        }

        @Override
        public UncaughtExceptionHandler getUncaughtExceptionHandler() {
            return mInternalHandlerThread.getUncaughtExceptionHandler();
        }

        @Override
        public void interrupt() {
            mInternalHandlerThread.interrupt();
        }

        @Override
        public boolean isInterrupted() {
            return mInternalHandlerThread.isInterrupted();
        }

        @Override
        public void setContextClassLoader(ClassLoader cl) {
            mInternalHandlerThread.setContextClassLoader(cl);
        }

        @Override
        public void setUncaughtExceptionHandler(UncaughtExceptionHandler eh) {
            mInternalHandlerThread.setUncaughtExceptionHandler(eh);
        }

        @Override
        public String toString() {
            return mInternalHandlerThread.toString();
        }

        @Override
        public synchronized void start() {
            // Only the inner thread is started. The outer Thread never runs, so final Thread
            // methods not overridden here, such as isAlive() and join(), report on the outer
            // object.
            mInternalHandlerThread.start();
        }

        @Override
        @SuppressWarnings("deprecation")
        protected void finalize() throws Throwable {
            // The inner thread runs independently of the wrapper, so a wrapper dropped without
            // quit() or quitSafely() still has a running inner thread and takes this branch.
            if (mInternalHandlerThread.mIsRunning) {
                // Throws the exception made at creation, whose stack trace shows where the leaked
                // thread was created.
                throw mStackTrace;
            }
            // Reached only once the inner loop has ended or was never started.
            super.finalize();
        }
    }
}
