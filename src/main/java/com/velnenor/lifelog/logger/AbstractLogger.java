package com.velnenor.lifelog.logger;

import android.content.Context;

/**
 * Abstract logger class that is to be used
 * for different types of logger implementations.
 */
public abstract class AbstractLogger implements Logger {

    /** Context */
    protected Context mContext;

    /** Listener for posting callbacks on */
    protected LoggerInitListener mInitListener;

    /**
     * Constructor of the Logger implementation
     * @param context android context
     * @param initHandler for posting callbacks on
     */
    public AbstractLogger(Context context, LoggerInitListener initHandler) {
        // Both are stored as given, without null checks, and subclasses read them directly.
        mContext = context;
        mInitListener = initHandler;
    }

    /**
     * Tells the init listener that this logger is ready, as LocationLogger does for its listener.
     */
    protected void dispatchInitSucceeded() {
        if (mInitListener != null) {
            mInitListener.onInitSucceeded(this);
        }
    }

}
