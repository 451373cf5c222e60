/*
 * Wraps a software recognizer and passes its activity changes on to any number of
 * ActivityChangedListeners. While enabled, this object is registered as the recognizer's
 * ActivityStatusListener, and each change it receives is forwarded to every listener. Enable and
 * disable add and remove that registration. Suspend and restart are forwarded only while enabled.
 * A new config's rate is handed to the recognizer through setRate, and the methods that touch the
 * recognizer's state lock on this object.
 */
package com.velnenor.lifelog.logger.physical;

import android.content.Context;

import com.velnenor.lifelog.logger.AbstractLogger;
import com.velnenor.lifelog.logger.LoggerConfig;
import com.velnenor.lifelog.logger.LoggerInitListener;
import com.velnenor.lifelog.logger.LoggerType;
import com.velnenor.lifelog.logger.util.DebugLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PhysicalLogger extends AbstractLogger implements ActivityStatusListener {

    private PhysicalLoggerConfig mConfig;
    private SoftwarePhysicalActivityLogger mPhysicalActivityLogger;
    /**
     * Copy-on-write list, so onActivityStatusChanged can iterate a snapshot while listeners are
     * added or removed from other threads.
     */
    private List<ActivityChangedListener> mChangedListeners = new CopyOnWriteArrayList<>();
    private boolean mEnabled = false;

    /**
     * Constructs a physical activity logger.
     */
    public PhysicalLogger(Context context, LoggerInitListener listener) {
        super(context, listener);
        // Initialization is reported as succeeded as soon as the software logger is constructed;
        // no failure path is dispatched here.
        mPhysicalActivityLogger = new SoftwarePhysicalActivityLogger(context);
        dispatchInitSucceeded();
        setDefaultConfig();
    }

    @Override
    public void destroy() {
        mChangedListeners.clear();
        synchronized (this) {
            mPhysicalActivityLogger.destroy();
            mEnabled = false;
        }
    }

    private void setDefaultConfig() {
        // Rate 2 matches the software logger's own starting rate, so the default needs no setRate
        // call.
        mConfig = new PhysicalLoggerConfig(2);
    }

    /**
     * Registers activity changed listener to receive activity changed callback interface
     * @param listener the listener to be added
     * @throws IllegalArgumentException if specified listener is null
     */
    public void addActivityChangedListener(ActivityChangedListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException();
        }
        // The contains check keeps one listener from being notified twice for a single change.
        if (!mChangedListeners.contains(listener)) {
            mChangedListeners.add(listener);
        }
    }

    /**
     * Removes previously registered activity changed listener
     * @param listener the listener to be removed
     * @throws IllegalArgumentException if specified listener is null
     */
    public void removeActivityChangedListener(ActivityChangedListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException();
        }
        if (mChangedListeners.contains(listener)) {
            mChangedListeners.remove(listener);
        }
    }

    @Override
    public LoggerType getType() {
        return LoggerType.PHYSICAL;
    }

    /**
     * Gets the implemented mechanism of physical logger grouping
     * @return physical type recognition logic
     */
    public PhysicalLoggerType getPhysicalType() {
        synchronized (this) {
            return mPhysicalActivityLogger.getPhysicalLoggerType();
        }
    }

    @Override
    public boolean isEnabled() {
        synchronized (this) {
            return mEnabled;
        }
    }

    @Override
    public boolean enable() {
        synchronized (this) {
            // Repeated enable calls do nothing and still return true; registering this object as
            // the first listener is what starts the sensor.
            if (!mEnabled) {
                DebugLog.d("");
                mPhysicalActivityLogger.registerListener(this);
                mEnabled = true;
            }
            return true;
        }
    }

    @Override
    public void disable() {
        synchronized (this) {
            if (mEnabled) {
                DebugLog.d("");
                mPhysicalActivityLogger.unregisterListener(this);
                mEnabled = false;
            }
        }
    }

    @Override
    public void suspend() {
        synchronized (this) {
            // While disabled this logger is not registered with the recognizer, so there is
            // nothing of its own to suspend or restart.
            if (mEnabled) {
                mPhysicalActivityLogger.suspend();
            }
        }
    }

    @Override
    public void restart() {
        synchronized (this) {
            if (mEnabled) {
                mPhysicalActivityLogger.restart();
            }
        }
    }

    @Override
    public void setConfig(LoggerConfig<?> config) {
        // The cast throws ClassCastException for any other config type; the new rate takes effect
        // only when the sensor is next started.
        mConfig = (PhysicalLoggerConfig) config;
        synchronized (this) {
            mPhysicalActivityLogger.setRate(mConfig.get());
        }
    }

    @Override
    public LoggerConfig<?> getConfig() {
        return mConfig;
    }

    @Override
    public boolean flush() {
        synchronized (this) {
            // Nothing is flushed here; the result only reports whether the logger is enabled.
            return mEnabled;
        }
    }

    @Override
    public void onActivityStatusChanged(PhysicalActivityType activity) {
        // Runs on the software logger's handler thread, because that logger posts its status
        // changes through its callback handler.
        for (ActivityChangedListener listener: mChangedListeners) {
            listener.onActivityChanged(activity);
        }
    }

    public interface ActivityChangedListener {

        /**
         * Called when device activity status changed.
         *
         * @param type - the new activity type
         */
        void onActivityChanged(PhysicalActivityType type);
    }

}
