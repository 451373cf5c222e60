package com.velnenor.lifelog.mapcompatibility.api;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Abstract class for all observers
 *
 * @param <Listener> type of listener notified by the observer
 */
public abstract class AbstractObserver<Listener> {

    /** State of the observer */
    protected boolean mStarted = false;

    /** {@link Listener} to be called if there is something change for observer */
    protected List<Listener> mListeners = new CopyOnWriteArrayList<Listener>();

    /** {@link Context} to access system resouces */
    protected Context mContext;

    /**
     * Create AbstractObserver instance
     *
     * @param context {@link Context} to access system resources
     */
    protected AbstractObserver(Context context) {
        // mStarted starts false; subclasses set it in start() and stop() under their own locking.
        mContext = context;
    }

    /**
     * Start the observer
     */
    public abstract void start();

    /**
     * Stop the observer
     */
    public abstract void stop();

    /**
     * Add listener for observer
     *
     * @param l {@link Listener}
     */
    public void addListener(Listener l) {
        if (l == null) {
            throw new IllegalArgumentException();
        }

        // No duplicate check: a listener added twice is called twice and needs two removals.
        mListeners.add(l);
    }

    /**
     * Remove listener for observer
     *
     * @param l {@link Listener}
     */
    public void removeListener(Listener l) {
        if (l == null) {
            throw new IllegalArgumentException();
        }

        mListeners.remove(l);
    }

    /**
     * Destroy observer
     */
    public void destroy() {
        // Stop runs before listeners are cleared, so a subclass stop() still sees its listeners.
        stop();

        clearListeners();
    }

    /**
     * Clear all listeners
     */
    private void clearListeners() {
        mListeners.clear();
    }
}
