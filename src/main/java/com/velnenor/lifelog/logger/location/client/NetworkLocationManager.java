/*
 * Runs location updates from the platform network provider with one state flag and no alarms or
 * suspension. The flag, guarded by the instance lock, makes start and stop idempotent. Only the
 * interval key is tracked; when it changes while started, the client's updates are removed and
 * requested again with the current mConfig, on the manager's looper. Client callbacks are
 * forwarded unchanged to the superclass dispatch methods.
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

/**
 * This class is dummy implementation of a location manager that will be used by google location
 * service. This implementation uses network locations (aka cell tower locations). Only set
 * configuration, and start and stop requests are handled.
 */
public class NetworkLocationManager extends AbstractLocationManager implements LocationClientListener {

    private static final String THREAD_NAME = "location-manager";

    /**
     * configuration keys
     */
    public static final String KEY_INTERVAL = "android_location_interval";

    // The minimum interval in milliseconds between location updates
    private long mIntervalMillis = LocationProviderConfiguration.Time.GOOGLE_FALLBACK_GPS_POSITION_INTERVAL.toMillis();

    // indicator for location updates
    private boolean mStarted = false;

    public NetworkLocationManager(Context context) {
        super(context, THREAD_NAME);
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    @Override
    protected AbstractLocationClient createLocationClient(Context context) {
        return new NetworkLocationClient(context);
    }

    @Override
    protected Bundle createDefaultConfig(Context context) {
        Bundle config = new Bundle();
        // The field is reset together with the default bundle, so a later configuration carrying
        // the same default interval is seen as unchanged and causes no re-request.
        mIntervalMillis = LocationProviderConfiguration.Time.GOOGLE_FALLBACK_GPS_POSITION_INTERVAL.toMillis();
        config.putLong(KEY_INTERVAL, mIntervalMillis);
        return config;
    }

    @Override
    protected void onConfigurationChanged(Bundle config) {
        boolean needsUpdate = false;

        // A bundle without the key, or with an unchanged interval, leaves updates untouched.
        if (config.containsKey(KEY_INTERVAL)) {
            long intervalMillis = config.getLong(KEY_INTERVAL);
            if (mIntervalMillis != intervalMillis) {
                mIntervalMillis = intervalMillis;
                needsUpdate = true;
            }
        }

        if (needsUpdate) {
            updateRequest();
        }
    }

    @Override
    public void requestUpdates() {
        DebugLog.time("");
        synchronized (this) {
            if (!mStarted) {
                // The manager's looper is passed in, so this client's callbacks arrive on that
                // thread.
                mClient.requestUpdates(mConfig, this, mHandlerThread.getLooper());
                mStarted = true;
            }
        }
    }

    @Override
    public void cancelRequest() {
        DebugLog.time("");
        synchronized (this) {
            if (mStarted) {
                // Only a started manager removes updates; cancelling twice is a no-op.
                mClient.removeUpdates();
                mStarted = false;
            }
        }
    }

    @Override
    public void updateRequest() {
        DebugLog.time("");
        synchronized (this) {
            // While stopped, nothing is requested; the next requestUpdates uses the current
            // mConfig.
            if (mStarted) {
                mClient.removeUpdates();
                mClient.requestUpdates(mConfig, this, mHandlerThread.getLooper());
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
        dispatchLocationChanged(location);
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
}
