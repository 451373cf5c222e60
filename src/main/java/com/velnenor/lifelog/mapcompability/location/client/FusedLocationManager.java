/*
 * Location manager that runs a FusedLocationClient on the base class's handler thread and relays
 * each of the four client callbacks to its own dispatch methods. createDefaultConfig builds a
 * high-accuracy LocationRequest, keeps it in mRequest and puts it in the bundle under a key whose
 * string matches FusedLocationClient.KEY_REQUEST, so the client reads that request.
 * onConfigurationChanged copies differing fields into mRequest and restarts the request only when
 * at least one field differed. requestUpdates, cancelRequest and updateRequest check mStarted
 * under the object's lock, so the client is asked to start at most once until cancelled.
 */
package com.velnenor.lifelog.mapcompability.location.client;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationRequest;
import com.velnenor.lifelog.logger.util.DebugLog;
import com.velnenor.lifelog.mapcompatibility.api.AbstractLocationClient;
import com.velnenor.lifelog.mapcompatibility.api.AbstractLocationManager;
import com.velnenor.lifelog.mapcompatibility.api.LocationClientListener;
import com.velnenor.lifelog.mapcompatibility.api.LocationProviderConfiguration;

/**
 * This in an implementation of {@link AbstractLocationManager} using the {@link FusedLocationClient}
 * as client.
 */
public class FusedLocationManager extends AbstractLocationManager implements LocationClientListener {
    /**
     * The name of the Handler thread that this requester works on.
     */
    private static final String THREAD_NAME = "location-manager";
    /**
     * The key to the {@code LocationRequest} parcelable data that contains the update parameters
     */
    public static final String KEY_REQUEST = "fused_location_request";
    /**
     * The request built for the default config; onConfigurationChanged compares incoming requests
     * against it and updates it field by field.
     */
    private LocationRequest mRequest;
    private boolean mStarted = false;

    public FusedLocationManager(Context context) {
        // THREAD_NAME names the handler thread whose looper is passed to the client.
        super(context, THREAD_NAME);
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    @Override
    protected AbstractLocationClient createLocationClient(Context context) {
        return new FusedLocationClient(context);
    }

    @Override
    protected Bundle createDefaultConfig(Context context) {
        final Bundle config = new Bundle();
        // Same settings as the high-accuracy branch of GoogleLocationLogger:
        // PRIORITY_HIGH_ACCURACY, the high-accuracy interval and fastest interval, and the shared
        // smallest displacement.
        mRequest = LocationRequest.create();
        mRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mRequest.setInterval(LocationProviderConfiguration.Time.GOOGLE_FUSED_POSITION_INTERVAL_HIGH_ACCURACY.toMillis());
        mRequest.setFastestInterval(LocationProviderConfiguration.Time.GOOGLE_FUSED_FASTEST_POSITION_INTERVAL_HIGH_ACCURACY.toMillis());
        mRequest.setSmallestDisplacement(LocationProviderConfiguration.Distance.GOOGLE_FUSED_POSITION_INTERVAL_METERS.toMeters());
        config.putParcelable(KEY_REQUEST, mRequest);
        return config;
    }

    @Override
    protected void onConfigurationChanged(final Bundle config) {
        boolean updateRequest = false;
        // The incoming config must hold a LocationRequest under KEY_REQUEST.
        LocationRequest request = config.getParcelable(KEY_REQUEST);

        int priority = request.getPriority();
        // Each of the four fields is compared on its own. For example, a request equal to mRequest
        // except for PRIORITY_LOW_POWER changes only the priority and still sets updateRequest.
        if (priority != mRequest.getPriority()) {
            mRequest.setPriority(priority);
            updateRequest = true;
        }

        long interval = request.getInterval();
        if (interval != mRequest.getInterval()) {
            mRequest.setInterval(interval);
            updateRequest = true;
        }

        long fastestInterval = request.getFastestInterval();
        if (fastestInterval != mRequest.getFastestInterval()) {
            mRequest.setFastestInterval(fastestInterval);
            updateRequest = true;
        }

        float displacement = request.getSmallestDisplacement();
        if (displacement != mRequest.getSmallestDisplacement()) {
            mRequest.setSmallestDisplacement(displacement);
            updateRequest = true;
        }
        // If all four fields match, nothing is restarted, so sending the same config again has no
        // effect on the client.
        if (updateRequest) {
            updateRequest();
        }
    }

    /**
     * Start requesting the client for updates if not already started.
     */

    @Override
    public void requestUpdates() {
        DebugLog.time("" + mConfig);
        synchronized (this) {
            if (!mStarted) {
                // This manager registers itself as the client's listener, and the handler thread's
                // looper is where the client's callbacks run.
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
                // Resetting mStarted here lets a later requestUpdates start the client again.
                mClient.removeUpdates();
                mStarted = false;
            }
        }
    }

    @Override
    public void updateRequest() {
        DebugLog.time("");
        synchronized (this) {
            if (mStarted) {
                // Removing first and then requesting again makes the fused client disconnect and
                // build a new connection from mConfig. When not started, nothing is sent and the
                // change waits for the next requestUpdates.
                mClient.removeUpdates();
                mClient.requestUpdates(mConfig, this, mHandlerThread.getLooper());
            }
        }
    }

    @Override
    public boolean isStarted() {
        // The read takes the same lock as the writers, so it sees their latest value.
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
    public void onConnectionChanged(ConnectionResult connectionResult) {
        dispatchConnectionChanged(connectionResult);
    }
}
