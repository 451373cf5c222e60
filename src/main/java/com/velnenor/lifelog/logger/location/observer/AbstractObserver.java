/*
 * Base for observers that keep a started flag and a copy-on-write list of listeners of the given
 * type, with start and stop left to subclasses. destroy calls stop and then empties the list.
 * setupHandler starts a thread and binds mHandler to its looper on first use.
 */
package com.velnenor.lifelog.logger.location.observer;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.velnenor.lifelog.logger.util.HandlerThreadFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AbstractObserver<Listener> {
    protected Context mContext;
    protected boolean mStarted = false;
    protected List<Listener> mListeners = new CopyOnWriteArrayList<Listener>();
    protected String mThreadName;
    protected Handler mHandler;

    public AbstractObserver(Context context) {
        mContext = context;
    }

    public abstract void start();
    public abstract void stop();

    public boolean isStarted() {
        return mStarted;
    }

    public void addListener(Listener l) {
        if (l == null) {
            throw new IllegalArgumentException();
        }
        // Duplicates are not filtered, so a listener added twice sits in the list twice; remove
        // takes out only the first occurrence.
        mListeners.add(l);
    }

    public void removeListener(Listener l) {
        if (l == null) {
            throw new IllegalArgumentException();
        }
        mListeners.remove(l);
    }

    public void destroy() {
        stop();
        clearListeners();
    }

    private void clearListeners() {
        mListeners.clear();
    }

    /**
     * Starts the observer's thread, named mThreadName, once, and the handler on it that
     * dispatches to the listeners.
     */
    protected void setupHandler() {
        // The null check makes later calls reuse the same thread and handler; mThreadName should
        // be set by the subclass before the first call.
        if (mHandler == null) {
            HandlerThread thread = HandlerThreadFactory.createHandlerThread(mThreadName);
            thread.start();
            mHandler = new Handler(thread.getLooper());
        }
    }
}
