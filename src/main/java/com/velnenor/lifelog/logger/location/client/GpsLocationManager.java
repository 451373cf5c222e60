/*
 * Runs GPS location updates in a duty cycle: updates are suspended when no fix arrives for a
 * while, and restarted after a delay. The cycle is driven by two exact wake-up alarms, suspend and
 * restart, which WakefulActionReceiver schedules and delivers back as onSuspend and onRestart on
 * the manager's looper. Two flags under the instance lock hold the state. Stopped is mStarted
 * false with mSuspended true, running is true/false, and suspended is true/true. Each fix pushes
 * the suspend alarm further out. A suspension notifies the RequestStatusListeners and arms the
 * restart alarm, and a restart re-requests updates and notifies them again.
 */
package com.velnenor.lifelog.logger.location.client;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.velnenor.lifelog.logger.location.api.AbstractLocationClient;
import com.velnenor.lifelog.logger.location.api.AbstractLocationManager;
import com.velnenor.lifelog.logger.location.api.LocationClientListener;
import com.velnenor.lifelog.logger.location.api.LocationProviderConfiguration;
import com.velnenor.lifelog.logger.util.DebugLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class is special implementation of a location manager that will be used by google location service.
 * This implementation uses GPS and need special power saving handling. It might suspend and restart requests.
 */
public class GpsLocationManager extends AbstractLocationManager implements LocationClientListener,
        WakefulActionReceiver.ActionListener {

    private static final String THREAD_NAME = "location-manager";

    /**
     * Tag for the partial wake locks the receiver holds while an alarm broadcast waits to be
     * handled on the manager's looper.
     */
    private static final String TAG_WAKE_LOCK = "gps-location-manager";

    /**
     * configuration keys
     */
    public static final String KEY_INTERVAL = "android_location_interval";
    public static final String KEY_SUSPEND_INTERVAL = "gps_suspend_interval";
    public static final String KEY_RESTART_INTERVAL = "gps_restart_interval";

    // The intervals in millis
    private long mGpsIntervalMillis = LocationProviderConfiguration.Time.GOOGLE_FALLBACK_GPS_POSITION_INTERVAL.toMillis();

    /**
     * Time without a fix after which updates are suspended; each fix re-arms the suspend alarm
     * with this delay.
     */
    private int mSuspendMillis = LocationProviderConfiguration.Time.GOOGLE_FALLBACK_GPS_TIMEOUT.toMillis();

    /**
     * Delay after a suspension before the restart alarm fires and updates are requested again.
     */
    private int mRestartMillis = LocationProviderConfiguration.Time.GOOGLE_FALLBACK_GPS_RESTART.toMillis();

    // indicator for location updates
    private boolean mStarted = false;

    // indicator for suspended location requests
    private boolean mSuspended = true;

    /**
     * Copy-on-write, so dispatch can iterate while listeners are added or removed from another
     * thread.
     */
    private List<RequestStatusListener> mStatusListeners = new CopyOnWriteArrayList<>();

    private WakefulActionReceiver mReceiver;

    public GpsLocationManager(Context context) {
        super(context, THREAD_NAME);
        // Built on the same looper that is passed to the client in request(), so alarm callbacks
        // and location callbacks run on one thread. It is registered here, before any request arms
        // an alarm.
        mReceiver = new WakefulActionReceiver(this, mHandlerThread.getLooper(), TAG_WAKE_LOCK);
        mReceiver.register(mContext);
    }

    @Override
    public void destroy() {
        // Unregistering the receiver also releases any wake locks still held for alarms whose
        // handling has not run yet.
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
        config.putLong(KEY_INTERVAL, LocationProviderConfiguration.Time.GOOGLE_FALLBACK_GPS_POSITION_INTERVAL.toMillis());
        config.putInt(KEY_SUSPEND_INTERVAL, LocationProviderConfiguration.Time.GOOGLE_FALLBACK_GPS_TIMEOUT.toMillis());
        config.putInt(KEY_RESTART_INTERVAL, LocationProviderConfiguration.Time.GOOGLE_FALLBACK_GPS_RESTART.toMillis());
        return config;
    }

    @Override
    protected void onConfigurationChanged(Bundle config) {
        boolean needsUpdate = false;

        // Keys missing from the bundle leave the current value untouched, so a partial
        // configuration changes only what it names.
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
            // updateRequest does nothing unless started and not suspended, so new values otherwise
            // take effect on the next requestUpdates or restart.
            updateRequest();
        }
    }

    /**
     * Null is rejected, and a listener already present is not added twice, so each listener gets
     * one callback per event.
     */
    public void addStatusListener(RequestStatusListener l) {
        if (l == null) {
            throw new IllegalArgumentException("listener should not be null");
        }
        if (!mStatusListeners.contains(l)) {
            mStatusListeners.add(l);
        }
    }

    public void removeStatusListener(RequestStatusListener l) {
        if (l == null) {
            throw new IllegalArgumentException("listener should not be null");
        }
        if (mStatusListeners.contains(l)) {
            mStatusListeners.remove(l);
        }
    }

    @Override
    public void requestUpdates() {
        DebugLog.time("" + mConfig);
        // Only the stopped state leads to a request; a second call while running or suspended does
        // nothing and keeps the current alarms.
        synchronized (this) {
            if (!mStarted) {
                request();
                mStarted = true;
                mSuspended = false;
            }
        }
    }

    private void request() {
        // request() also arms the suspend alarm. If no fix arrives within mSuspendMillis,
        // onSuspend will cancel these updates.
        mClient.requestUpdates(mConfig, this, mHandlerThread.getLooper());
        onUpdatesRequested();
    }

    private void onUpdatesRequested() {
        WakefulActionReceiver.registerSuspend(mContext, mSuspendMillis);
    }

    @Override
    public void cancelRequest() {
        DebugLog.time("");
        synchronized (this) {
            if (mStarted) {
                cancel();
                mStarted = false;
                mSuspended = true;
            }
        }
    }

    private void cancel() {
        mClient.removeUpdates();
        onRequestCanceled();
    }

    /**
     * Both alarms are cleared, so a stopped or suspended manager does not get a stale suspend or
     * restart later.
     */
    private void onRequestCanceled() {
        WakefulActionReceiver.unregisterSuspend(mContext);
        WakefulActionReceiver.unregisterRestart(mContext);
    }

    @Override
    public void updateRequest() {
        DebugLog.time("");
        synchronized (this) {
            // While suspended, nothing is re-requested; the new mConfig is picked up when
            // onRestart calls request().
            if (mStarted && !mSuspended) {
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
        // The pending suspend alarm is dropped and, if still running, re-armed from now. For
        // example, with mSuspendMillis 30000, a fix at 10 s moves the suspend from 30 s to 40 s.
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
            // Acts only in the suspended state, so a restart alarm left over after cancelRequest
            // or a second restart does nothing.
            if (mStarted && mSuspended) {
                request();
                mSuspended = false;
                restarted = true;
            }
        }

        if (restarted) {
            // Listeners are called after the lock is released.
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
            // cancel() also removes the restart alarm, which is why the restart is registered only
            // afterwards, below.
            if (mStarted && !mSuspended) {
                cancel();
                mSuspended = true;
                suspended = true;
            }
        }

        if (suspended) {
            dispatchUpdatesSuspended();
            // Example: a suspend at 40 s with mRestartMillis 60000 brings onRestart at about 100
            // s, and request() then arms a fresh suspend alarm.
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
     * Told when the manager's alarm cycle suspends or resumes GPS updates; both calls come on the
     * manager's looper thread.
     */
    public interface RequestStatusListener {

        public void onGpsUpdatesRestarted();

        public void onGpsUpdatesSuspended();

    }
}
