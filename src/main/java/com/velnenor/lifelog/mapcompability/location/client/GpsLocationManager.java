/*
 * Runs GPS location updates that back off when no fix arrives, by suspending after a quiet period
 * and restarting after a delay. requestUpdates starts the client and arms a suspend alarm through
 * WakefulActionReceiver, and each location re-arms that alarm. When the alarm fires, onSuspend
 * stops the client and schedules a restart, and onRestart requests updates again. The flags
 * mStarted and mSuspended are guarded by the lock on this. Status listeners are told of each
 * suspend and restart, and the client callbacks are forwarded through the inherited dispatch
 * methods.
 */
package com.velnenor.lifelog.mapcompability.location.client;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.velnenor.lifelog.logger.util.DebugLog;
import com.velnenor.lifelog.mapcompatibility.api.AbstractLocationClient;
import com.velnenor.lifelog.mapcompatibility.api.AbstractLocationManager;
import com.velnenor.lifelog.mapcompatibility.api.LocationClientListener;
import com.velnenor.lifelog.mapcompatibility.api.LocationProviderConfiguration;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * {@link AbstractLocationManager} that provides periodic updates based on the GPS location.
 */
public class GpsLocationManager extends AbstractLocationManager
        implements LocationClientListener, WakefulActionReceiver.ActionListener {

    /**
     * Configuration for the location updates.
     */
    public static final String KEY_INTERVAL = "android_location_interval";

    /**
     * Configuration for the suspend mechanism. This key specifies the millis without a new
     * location after which the updates are suspended. If a new location is received the timer is
     * renewed.
     */
    public static final String KEY_SUSPEND_INTERVAL = "gps_suspend_interval";

    /**
     * Configuration for the suspend mechanism. This key specifies the millis after a suspend until
     * the updates are restarted.
     */
    public static final String KEY_RESTART_INTERVAL = "gps_restart_interval";

    private static final String THREAD_NAME = "location-manager";
    private static final String TAG_WAKE_LOCK = "gps-location-manager";

    /**
     * Each default equals the value createDefaultConfig puts in the Bundle, so applying the
     * default config changes no field and triggers no updateRequest.
     */
    private long mGpsIntervalMillis =
            LocationProviderConfiguration.Time.GOOGLE_FALLBACK_GPS_POSITION_INTERVAL.toMillis();

    /**
     * This is the quiet time in ms with no location before onSuspend stops the client. It is an
     * int because WakefulActionReceiver takes int millis.
     */
    private int mSuspendMillis =
            LocationProviderConfiguration.Time.GOOGLE_FALLBACK_GPS_TIMEOUT.toMillis();

    /**
     * This is the delay in ms after a suspend before the restart alarm calls onRestart.
     */
    private int mRestartMillis =
            LocationProviderConfiguration.Time.GOOGLE_FALLBACK_GPS_RESTART.toMillis();

    private boolean mStarted = false;
    /**
     * mSuspended starts true so that a location arriving before the first start arms no suspend
     * alarm.
     */
    private boolean mSuspended = true;

    /**
     * A copy-on-write list lets the dispatch loops iterate outside the lock while other threads
     * add or remove listeners.
     */
    private List<RequestStatusListener> mStatusListeners =
            new CopyOnWriteArrayList<RequestStatusListener>();
    private WakefulActionReceiver mReceiver;

    /**
     * Constructor.
     *
     * @param context the context.
     */
    public GpsLocationManager(Context context) {
        super(context, THREAD_NAME);

        // The receiver posts its actions to the inherited handler thread's looper, so onSuspend
        // and onRestart run on that thread.
        mReceiver = new WakefulActionReceiver(this, mHandlerThread.getLooper(), TAG_WAKE_LOCK);
        mReceiver.register(mContext);
    }

    @Override
    public void destroy() {
        super.destroy();

        mReceiver.unregister(mContext);
        mStatusListeners.clear();
    }

    @Override
    protected AbstractLocationClient createLocationClient(Context context) {
        return new GpsLocationClient(context);
    }

    @Override
    protected Bundle createDefaultConfig(Context context) {
        DebugLog.d("");
        Bundle config = new Bundle();

        long intervalMillis =
                LocationProviderConfiguration.Time.GOOGLE_FALLBACK_GPS_POSITION_INTERVAL.toMillis();
        config.putLong(KEY_INTERVAL, intervalMillis);

        int suspendMillis =
                LocationProviderConfiguration.Time.GOOGLE_FALLBACK_GPS_TIMEOUT.toMillis();
        config.putInt(KEY_SUSPEND_INTERVAL, suspendMillis);

        int restartMillis =
                LocationProviderConfiguration.Time.GOOGLE_FALLBACK_GPS_RESTART.toMillis();
        config.putInt(KEY_RESTART_INTERVAL, restartMillis);

        return config;
    }

    @Override
    protected void onConfigurationChanged(Bundle config) {
        // Only values that differ from the current fields count. For example, changing the suspend
        // time from 60000 to 90000 sets needsUpdate, but sending the same restart value again does
        // not.
        boolean needsUpdate = false;
        if (config.containsKey(KEY_INTERVAL)) {
            long intervalMillis = config.getLong(KEY_INTERVAL);
            if (mGpsIntervalMillis != intervalMillis) {
                mGpsIntervalMillis = intervalMillis;
                needsUpdate = true;
            }
        }

        if (config.containsKey(KEY_SUSPEND_INTERVAL)) {
            int suspendMillis = config.getInt(KEY_SUSPEND_INTERVAL);
            if (mSuspendMillis != suspendMillis) {
                mSuspendMillis = suspendMillis;
                needsUpdate = true;
            }
        }

        if (config.containsKey(KEY_RESTART_INTERVAL)) {
            int restartMillis = config.getInt(KEY_RESTART_INTERVAL);
            if (mRestartMillis != restartMillis) {
                mRestartMillis = restartMillis;
                needsUpdate = true;
            }
        }

        if (needsUpdate) {
            // While suspended, updateRequest does nothing, and request in onRestart picks up the
            // new values.
            updateRequest();
        }
    }

    /**
     * Add {@link RequestStatusListener} listener
     * @param listener the listener to add, must not be null.
     */
    public void addStatusListener(RequestStatusListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener should not be null");
        }

        // Duplicates are ignored, so each listener is notified once per event.
        if (!mStatusListeners.contains(listener)) {
            mStatusListeners.add(listener);
        }
    }

    /**
     * Remove {@link RequestStatusListener} listener
     * @param listener the listener to remove, must not be null.
     */
    public void removeStatusListener(RequestStatusListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener should not be null");
        }

        if (mStatusListeners.contains(listener)) {
            mStatusListeners.remove(listener);
        }
    }

    @Override
    public void requestUpdates() {
        DebugLog.time("" + mConfig);
        synchronized (this) {
            // A second call while started does nothing, so the suspend alarm is not re-armed.
            if (!mStarted) {
                request();
                mStarted = true;
                mSuspended = false;
            }
        }
    }

    private void request() {
        mClient.requestUpdates(mConfig, this, mHandlerThread.getLooper());
        onUpdatesRequested();
    }

    private void onUpdatesRequested() {
        // The suspend timer is armed at request time, so if no fix arrives within mSuspendMillis,
        // onSuspend fires.
        WakefulActionReceiver.registerSuspend(mContext, mSuspendMillis);
    }

    @Override
    public void cancelRequest() {
        DebugLog.time("");
        synchronized (this) {
            if (mStarted) {
                cancel();
                mStarted = false;
                // The flag stays true after a cancel, so a late location does not re-arm the
                // suspend alarm.
                mSuspended = true;
            }
        }
    }

    private void cancel() {
        mClient.removeUpdates();
        onRequestCanceled();
    }

    private void onRequestCanceled() {
        // Both alarms are cleared, so a pending restart cannot fire after a cancel. onSuspend
        // re-adds the restart alarm afterwards.
        WakefulActionReceiver.unregisterSuspend(mContext);
        WakefulActionReceiver.unregisterRestart(mContext);
    }

    @Override
    public void updateRequest() {
        DebugLog.time("");
        synchronized (this) {
            // Suspended updates have no running client to refresh.
            if (mStarted && !mSuspended) {
                // cancel clears both alarms, and request re-arms the suspend alarm with the
                // current mSuspendMillis.
                cancel();
                request();
            }
        }
    }

    @Override
    public boolean isStarted() {
        synchronized (this) {
            return mStarted;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // The timer is measured from the latest fix. With 60000 ms, a fix at t=0 arms t=60000, and
        // a fix at t=45000 moves the alarm to t=105000.
        WakefulActionReceiver.unregisterSuspend(mContext);

        dispatchLocationChanged(location);

        synchronized (this) {
            if (!mSuspended) {
                WakefulActionReceiver.registerSuspend(mContext, mSuspendMillis);
            }
        }
    }

    @Override
    public void onRestart() {
        boolean restarted = false;
        synchronized (this) {
            // mStarted is checked too, so a restart alarm that fires after cancelRequest is
            // ignored.
            if (mStarted && mSuspended) {
                request();
                mSuspended = false;
                restarted = true;
            }
        }

        // Listeners are called outside the lock.
        if (restarted) {
            dispatchUpdatesRestarted();
        }
    }

    private void dispatchUpdatesRestarted() {
        for (RequestStatusListener l : mStatusListeners) {
            l.onGpsUpdatesRestarted();
        }
    }

    @Override
    public void onSuspend() {
        boolean suspended = false;
        synchronized (this) {
            // This runs only while updates are actually running, so repeated suspend alarms cause
            // no double cancel.
            if (mStarted && !mSuspended) {
                cancel();
                mSuspended = true;
                suspended = true;
            }
        }

        if (suspended) {
            dispatchUpdatesSuspended();

            // With a restart time of 300000, onRestart fires five minutes after the suspend.
            WakefulActionReceiver.registerRestart(mContext, mRestartMillis);
        }
    }

    private void dispatchUpdatesSuspended() {
        for (RequestStatusListener l : mStatusListeners) {
            l.onGpsUpdatesSuspended();
        }
    }

    @Override
    public void onClientEnabled() {
        // Client events pass straight to the inherited dispatchers without touching the suspend
        // state.
        dispatchClientEnabled();
    }

    @Override
    public void onClientDisabled() {
        dispatchClientDisabled();
    }

    @Override
    public void onConnectionChanged(ConnectionResult result) {
        dispatchConnectionChanged(result);
    }

    /**
     * Simple listener that allows to monitor gps restarts and gps suspends.
     */
    public interface RequestStatusListener {

        /**
         * Called if the gps updates where started again after gps updates were suspended.
         */
        void onGpsUpdatesRestarted();

        /**
         * Called if the gps updates where suspended.
         */
        void onGpsUpdatesSuspended();
    }
}
