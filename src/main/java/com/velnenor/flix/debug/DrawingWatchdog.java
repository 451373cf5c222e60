package com.velnenor.flix.debug;

import android.os.Debug;
import android.os.SystemClock;

/**
 * Detects update/draw hangs above a certain duration and
 * logs the duration time as well as stack traces and
 * method traces.
 */
public class DrawingWatchdog implements Runnable {

    private final long mAllowedHangDuration;
    private final long mStackTraceInterval;
    private String mMethodTraceFilesPrefix;
    private int mMethodTraceIndex;
    private int mStackTraceLength;
    private int mUpdatesToWaitBeforeWatching;
    /**
     * mUpdateTime, mHanged, mHangDuration, mPaused and mUpdateCount are shared between the watched
     * thread and the worker, and are only accessed while holding mHangLock.
     */
    private long mUpdateTime;
    private long mHangDuration;
    private boolean mHanged;
    private boolean mPaused;
    private int mUpdateCount;
    private Thread mThread;
    private Thread mMainThread;
    private final Object mHangLock = new Object();

    /**
     * Create watchdog that produces warnings when one update/draw cycle is too long.
     * The warning is a short message followed by a stack trace.
     *
     * @param allowedHangDuration The longest update/draw cycle that is allowed.
     */
    public DrawingWatchdog(long allowedHangDuration) {
        this(allowedHangDuration, 0L);
    }

    /**
     * Create watchdog that produces warnings when one update/draw cycle is too long.
     * The warning is a short message followed by a stack trace.
     * If stackTraceInterval is > 0, stack trace is produced during the time of the hang
     * at every stackTraceInterval ms.
     *
     * @param allowedHangDuration The longest update/draw cycle that is allowed.
     * @param stackTraceInterval Interval at which the stack traces are collected, or 0 to disable.
     */
    public DrawingWatchdog(long allowedHangDuration, long stackTraceInterval) {
        this(allowedHangDuration, stackTraceInterval, null);
    }

    /**
     * Create watchdog that produces warnings when one update/draw cycle is too long.
     * The warning is a short message followed by a stack trace.
     * If methodTraceFilesPrefix is not null, a method trace file is produced
     * for the duration of the hang.
     *
     * @param allowedHangDuration The longest update/draw cycle that is allowed.
     * @param methodTraceFilesPrefix Prefix of method trace files that are collected during
     *            the time of the hang, or null to disable.
     */
    public DrawingWatchdog(long allowedHangDuration, String methodTraceFilesPrefix) {
        this(allowedHangDuration, 0L, methodTraceFilesPrefix);
    }

    /**
     * Create watchdog that produces warnings when one update/draw cycle is too long.
     * The warning is a short message followed by a stack trace.
     * If stackTraceInterval is > 0, stack trace is produced during the time of the hang
     * at every stackTraceInterval ms.
     * If methodTraceFilesPrefix is not null, a method trace file is produced
     * for the duration of the hang.
     *
     * @param allowedHangDuration The longest update/draw cycle that is allowed.
     * @param stackTraceInterval Interval at which the stack traces are collected, or 0 to disable.
     * @param methodTraceFilesPrefix Prefix of method trace files that are collected during
     *            the time of the hang, or null to disable.
     */
    public DrawingWatchdog(long allowedHangDuration, long stackTraceInterval,
            String methodTraceFilesPrefix) {
        mAllowedHangDuration = allowedHangDuration;
        mStackTraceInterval = stackTraceInterval;
        mStackTraceLength = Integer.MAX_VALUE;
        mMethodTraceFilesPrefix = methodTraceFilesPrefix;
        mUpdatesToWaitBeforeWatching = 3;
        // Stack traces are taken from the constructing thread, so the watchdog has to be
        // constructed on the thread that calls update().
        mMainThread = Thread.currentThread();
    }

    /**
     * Changes the maximum length of stack traces produced.
     *
     * Per default, they are as long as possible.
     */
    public void setStackTraceLength( int rows ) {
        mStackTraceLength = rows;
    }

    /**
     * The number of beginning update cycles which will be ignored.
     *
     * The default is 3.
     */
    public void setUpdatesToWaitBeforeWatching(int updatesToWait) {
        mUpdatesToWaitBeforeWatching = updatesToWait;
    }

    /**
     * Starts the thread and resets the watchdog.
     */
    public void start() {
        synchronized(this) {
            if( mThread != null ) {
                // Restarting interrupts the previous worker; that thread then fails the identity
                // check in run() because mThread already refers to the new one.
                stop();
            }
            synchronized (mHangLock) {
                // The update count is reset, so the first mUpdatesToWaitBeforeWatching updates
                // after each start are not watched.
                mUpdateCount = 0;
            }
            mThread = new Thread(this);
            // A daemon thread does not keep the process alive.
            mThread.setDaemon(true);
            mThread.start();
        }
    }

    /**
     * Stops the thread.
     */
    public void stop() {
        synchronized(this) {
            if( mThread != null ) {
                mThread.interrupt();
            }
        }
    }

    /**
     * Pauses watchdog.
     */
    public void pause() {
        synchronized (mHangLock) {
            mPaused = true;
        }
    }

    /**
     * Resumes watchdog.
     */
    public void resume() {
        synchronized (mHangLock) {
            mPaused = false;
            mHangLock.notifyAll();
        }
    }

    /**
     * Marks the last update cycle.
     * Call this at the end of every update call.
     */
    public void update() {
        synchronized (mHangLock) {
            if( mHanged ) {
                mHanged = false;
                // The hang duration runs from the previous update to this one; notifyAll wakes the
                // worker waiting for mHanged to clear.
                mHangDuration = SystemClock.uptimeMillis() - mUpdateTime;
                mHangLock.notifyAll();
            }
            mUpdateTime = SystemClock.uptimeMillis();
            mUpdateCount++;
        }
    }

    /**
     * Worker thread that checks if the main thread is currently hanging.
     */
    @Override
    public void run() {
        try {
            synchronized(this) {
                // This check runs under the same monitor as start(), so a worker that was
                // interrupted before reaching it exits without watching. The identity check
                // rejects direct calls to run().
                if (Thread.interrupted())
                    return;

                if(Thread.currentThread() != mThread)
                    throw new IllegalStateException("run() must not be called explicitly.");
            }

            while (!Thread.interrupted()) {
                synchronized (mHangLock) {
                    if (mPaused) {
                        while (mPaused) {
                            // wait() releases mHangLock, so resume() can take the lock, clear
                            // mPaused and notify.
                            mHangLock.wait();
                        }
                        // After a pause the clock restarts, so time spent paused is not counted as
                        // a hang.
                        mUpdateTime = SystemClock.uptimeMillis();
                    }
                }

                boolean hanged;
                synchronized (mHangLock) {
                    // A hang means enough updates have been seen and more than
                    // mAllowedHangDuration ms have passed since the last one; e.g. with 100 ms
                    // allowed, last update at 1000 and now 1150, this counts as a hang.
                    mHanged = mUpdateCount >= mUpdatesToWaitBeforeWatching
                            && SystemClock.uptimeMillis() > mUpdateTime +
                            mAllowedHangDuration;
                    hanged = mHanged;
                }

                if (hanged) {
                    Logx.Short.w("DrawingWatchdog: Detected hang above allowed duration of " +
                            mAllowedHangDuration + " ms:");
                    logStackTrace( mMainThread, mStackTraceLength );
                    if( mMethodTraceFilesPrefix != null ) {
                        // The index is incremented before use, so the first file is the prefix
                        // followed by 1.
                        Debug.startMethodTracing( mMethodTraceFilesPrefix + ++mMethodTraceIndex );
                    }
                    long hangDuration = 0;

                    if( mStackTraceInterval <= 0 ) {
                        synchronized (mHangLock) {
                            // With no interval, the worker blocks until update() clears mHanged;
                            // mHangDuration has been set by then.
                            while( mHanged ) {
                                mHangLock.wait();
                            }
                            hangDuration = mHangDuration;
                        }
                    } else {
                        boolean hanging = true;
                        while( hanging ) {
                            // This branch only runs with an interval above 0, so wait never gets
                            // 0, which would mean waiting with no timeout.
                            long stackTraceInterval = mStackTraceInterval;
                            synchronized(mHangLock) {
                                if( mHanged ) {
                                    mHangLock.wait(stackTraceInterval);
                                }
                                hanging = mHanged;
                                hangDuration = mHangDuration;
                            }
                            if( hanging ) {
                                long hangTime;
                                synchronized(mHangLock) {
                                    hangTime = SystemClock.uptimeMillis() - mUpdateTime;
                                }
                                Logx.Short.v();
                                Logx.Short.v("DrawingWatchdog: Stack trace during hang, after " + hangTime + " ms:");
                                logStackTrace( mMainThread, mStackTraceLength );
                            }
                        }
                    }
                    if( mMethodTraceFilesPrefix != null ) {
                        Debug.stopMethodTracing();
                        Logx.Short.w("DrawingWatchdog: Wrote method trace file /sdcard/" + mMethodTraceFilesPrefix +
                                mMethodTraceIndex + ".trace");
                    }
                    Logx.Short.w("DrawingWatchdog: Detected hang was " + hangDuration + " ms");
                    Logx.Short.v();
                    Logx.Short.v();
                }

                // The check is polled once per allowed duration, so a hang is reported between
                // about one and two allowed durations after the last update. An interrupt during
                // sleep or wait ends the thread.
                Thread.sleep(mAllowedHangDuration);
            }
        } catch (InterruptedException e) {
            // Stop thread.
        }
    }

    /**
     This returns the Thread object for the indicated threadName, if it
     exists. Otherwise, it returns null.
     */
    private static Thread findThreadByName( String threadName ) {

        ThreadGroup group = Thread.currentThread().getThreadGroup();
        while( group.getParent() != null ) {
            group = group.getParent();
        }

        int activeThreadCount = group.activeCount() * 2;
        Thread[] threads = new Thread[activeThreadCount];
        int numThreads = group.enumerate(threads, true );
        // enumerate drops threads that do not fit, so a full array may be truncated; the array is
        // doubled until there is room to spare.
        while( numThreads == threads.length ) {
            // there's more threads than we had room for
            threads = new Thread[ threads.length * 2 ];
            numThreads = group.enumerate(threads, true );
        }

        for( Thread t : threads ) {
            if( t != null && t.getName().equals(threadName) ) {
                return t;
            }
        }
        return null;
    }

    /**
     Logs the stack trace of the indicated thread
     */
    private static void logStackTrace( Thread thread, int rows ) {

        Logx.Short.v("Thread " + thread.getName());

        StackTraceElement[] stackTrace = thread.getStackTrace();
        // rows caps the trace length; the default of Integer.MAX_VALUE prints the whole trace.
        int numRows = Math.min( rows, stackTrace.length );
        for( int sti = 0; sti< numRows; ++sti ) {
            final StackTraceElement stackTraceElement = stackTrace[sti];
            Logx.Short.v( "\tat " + stackTraceElement );
        }
    }
}
