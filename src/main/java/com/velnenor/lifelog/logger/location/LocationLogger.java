package com.velnenor.lifelog.logger.location;

import android.content.Context;
import android.location.Location;

/**
 * Base class of Location loggers, which notifies events to the listener.
 */
public abstract class LocationLogger {

    /** Possible error code of onInitFailed. */
    public static final int ERROR_INITIALIZE = 1;

    /** Listener. */
    protected LocationLoggerListener mListener;

    /** The context. */
    protected Context mContext;

    /**
     * @param context the context.
     * @param listener the listener to be called when events occurred in logger.
     */
    public LocationLogger(Context context, LocationLoggerListener listener) {
        // The listener may be null. Every dispatch method then drops its event without error.
        mContext = context;
        mListener = listener;
    }

    protected void dispatchInitSucceeded() {
        if (mListener != null) {
            mListener.onInitSucceeded(this);
        }
    }

    protected void dispatchInitFailed(int errorCode) {
        if (mListener != null) {
            mListener.onInitFailed(this, errorCode);
        }
    }

    protected void dispatchFlushLocation() {
        if (mListener != null) {
            mListener.onFlushLocation();
        }
    }

    protected void dispatchLocationFlushed(Location location) {
        if (mListener != null) {
            mListener.onLocationFlushed(location);
        }
    }

    /**
     * priority is one of the LocationRequest constants, 100 or 102.
     */
    protected void dispatchLocationChanged(Location location, int priority) {
        if (mListener != null) {
            mListener.onLocationChanged(location, priority);
        }
    }

    /**
     * The trace strings are free text and only go to the listener.
     */
    protected void dispatchPowerTrace(String trace) {
        if (mListener != null) {
            mListener.onPowerTrace(trace);
        }
    }

    /**
     * Enables the function of this client to start the sampling operations.
     *
     * @return true if the function is enabled.
     */
    public abstract boolean enable();

    /**
     * Disables the function of this client to stop sampling operations.
     */
    public abstract void disable();

    /**
     * Flush the Location.<br/>
     * If the client is enabled, the location changes will be notified along with the
     * event onLocationFlushed.
     *
     * @return true if the flush was requested.
     */
    public abstract boolean flush();

    /**
     * Check if the client is enabled or disabled.
     *
     * @return true if the client is enabled.
     */
    public abstract boolean isEnabled();

    /**
     * Releases the resources of this client.
     */
    public abstract void destroy();

    /**
     * Set the location request config.
     *
     * @param config the config.
     */
    public abstract void setConfig(LocationLoggerConfig<?> config);

    /**
     * Return current config.
     *
     * @return the config, which is used to log.
     */
    public abstract LocationLoggerConfig<?> getConfig();

    /**
     * Return the type of this client.
     *
     * @return the type.
     */
    public abstract LocationLoggerType getType();

    /**
     * Stop power saving.
     */
    public abstract void stopPowerSaving();

    /**
     * Begin power saving.
     */
    public abstract void startPowerSaving();

    /**
     * Restart Location logging.
     */
    public abstract void restart();

    /**
     * Suspend Location logging.
     */
    public abstract void suspend();
}
