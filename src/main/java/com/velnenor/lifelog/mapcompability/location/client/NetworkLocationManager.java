/*
 * Runs network-provider location updates with only start, cancel and refresh, with no suspend or
 * restart alarms and no status listeners. requestUpdates and cancelRequest toggle mStarted under
 * the lock on this. onConfigurationChanged calls updateRequest when the interval differs. Client
 * callbacks are forwarded unchanged through the inherited dispatch methods.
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

/**
 * {@link AbstractLocationManager} that provides periodic updates based on the network location.
 * <p>The this implementation does not have the same mechanisms as the {@link GpsLocationManager}
 */
public class NetworkLocationManager extends AbstractLocationManager implements LocationClientListener {

    /**
     * Configuration for the location updates.
     */
    public static final String KEY_INTERVAL = "android_location_interval";

    private static final String THREAD_NAME = "location-manager";

    /**
     * The default uses the GPS fallback interval constant, the same one GpsLocationManager uses.
     */
    private long mIntervalMillis =
            LocationProviderConfiguration.Time.GOOGLE_FALLBACK_GPS_POSITION_INTERVAL.toMillis();

    private boolean mStarted = false;

    /**
     * Constructor.
     *
     * @param context the context.
     */
    public NetworkLocationManager(Context context) {
        super(context, THREAD_NAME);
    }

    @Override
    public void destroy() {
        super.destroy();
        // Do nothing
    }

    @Override
    protected AbstractLocationClient createLocationClient(Context context) {
        return new NetworkLocationClient(context);
    }

    @Override
    protected Bundle createDefaultConfig(Context context) {
        Bundle config = new Bundle();

        // The field is reset along with the Bundle, so both agree. A later config with the same
        // interval then does not trigger updateRequest.
        mIntervalMillis =
                LocationProviderConfiguration.Time.GOOGLE_FALLBACK_GPS_POSITION_INTERVAL.toMillis();
        config.putLong(KEY_INTERVAL, mIntervalMillis);

        return config;
    }

    @Override
    protected void onConfigurationChanged(Bundle config) {
        boolean needsUpdate = false;
        if (config.containsKey(KEY_INTERVAL)) {
            long intervalMillis = config.getLong(KEY_INTERVAL);
            if (mIntervalMillis != intervalMillis) {
                mIntervalMillis = intervalMillis;
                needsUpdate = true;
            }
        }

        // Remove updates if the client is already started and the config changed.
        if (needsUpdate) {
            updateRequest();
        }
    }

    @Override
    public void requestUpdates() {
        DebugLog.time("");
        synchronized (this) {
            // A repeated call while started is a no-op and does not register the client twice.
            if (!mStarted) {
                mClient.requestUpdates(mConfig, this, mHandlerThread.getLooper());
                mStarted = true;
            }
        }
    }

    @Override
    public void cancelRequest() {
        DebugLog.time("");
        synchronized (this) {
            // Cancelling when not started does nothing.
            if (mStarted) {
                mClient.removeUpdates();
                mStarted = false;
            }
        }
    }

    @Override
    public void updateRequest() {
        DebugLog.time("");
        synchronized (this) {
            // Updates that are not running need no refresh. A later requestUpdates reads the
            // current mConfig anyway.
            if (mStarted) {
                // Removing before requesting again replaces the running request with one built
                // from the current mConfig, on the same handler looper.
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
        // Locations pass straight through, with no timer handling as in GpsLocationManager.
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
