/*
 * A process-wide singleton registry of UncaughtExceptionListener callbacks;
 * dispatchUncaughtException calls each registered listener in the order it was added. getInstance
 * locks on the class so the instance is created lazily once, and every other method locks on the
 * instance.
 */
package com.velnenor.lifelog.logger;

import java.util.ArrayList;
import java.util.List;

public class LoggerServiceManager {
    private static volatile LoggerServiceManager sServiceManager;
    private List<UncaughtExceptionListener> mListeners = new ArrayList<>();

    private LoggerServiceManager() {
        //No instance
    }

    public synchronized static LoggerServiceManager getInstance() {
        if (sServiceManager == null) {
            sServiceManager = new LoggerServiceManager();
        }
        return sServiceManager;
    }

    public synchronized void addListener(UncaughtExceptionListener listener) {
        if (listener == null) {
            // A null listener is rejected with IllegalArgumentException. A listener that is
            // already present, as judged by equals, is not added twice.
            throw new IllegalArgumentException();
        }
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public synchronized void removeListener(UncaughtExceptionListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException();
        }

        if (mListeners.contains(listener)) {
            mListeners.remove(listener);
        }
    }

    /**
     * The lock is held while the callbacks run. A listener that adds or removes listeners from
     * inside its callback would change the list during iteration, which ArrayList answers with
     * ConcurrentModificationException.
     */
    public synchronized void dispatchUncaughtException() {
        for (UncaughtExceptionListener listener : mListeners) {
            if (listener != null) {
                listener.onUncaughtException();
            }
        }
    }

    public synchronized void clear() {
        mListeners.clear();
    }

    public interface UncaughtExceptionListener {
        void onUncaughtException();
    }
}
