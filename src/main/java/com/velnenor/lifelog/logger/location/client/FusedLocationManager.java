/*
 * Manages a single FusedLocationClient and relays its events to the listeners held by the base
 * class. The default config is a LocationRequest with high-accuracy priority, a 60000 ms interval
 * and a 30000 ms fastest interval, stored in a Bundle under KEY_REQUEST. requestUpdates and
 * cancelRequest toggle a started flag under this object's monitor, and updateRequest restarts the
 * client only when started. A new config is compared field by field with the current request and
 * restarts delivery only if something differs.
 */
package com.velnenor.lifelog.logger.location.client;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationRequest;
import com.velnenor.lifelog.logger.location.api.AbstractLocationClient;
import com.velnenor.lifelog.logger.location.api.AbstractLocationManager;
import com.velnenor.lifelog.logger.location.api.LocationClientListener;
import com.velnenor.lifelog.logger.location.api.LocationProviderConfiguration;

/**
 * Single Google FLPClient instance
 */
public class FusedLocationManager extends AbstractLocationManager implements LocationClientListener {

    private static final String THREAD_NAME = "location-manager";

    public static final String KEY_REQUEST = "fused_location_request";

    private boolean mStarted = false;
    /**
     * Assigned in createDefaultConfig during the base constructor, before this class's field
     * initializers run; giving this field an initializer would reset it afterwards.
     */
    private LocationRequest mRequest;

    public FusedLocationManager(Context context) {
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
        Bundle defaultConfig = new Bundle();

        mRequest = LocationRequest.create();
        mRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mRequest.setInterval(LocationProviderConfiguration.Time.GOOGLE_FUSED_POSITION_INTERVAL_MEDIUM_ACCURACY.toMillis());
        mRequest.setFastestInterval(LocationProviderConfiguration.Time.GOOGLE_FUSED_FASTEST_POSITION_INTERVAL_MEDIUM_ACCURACY.toMillis());

        defaultConfig.putParcelable(KEY_REQUEST, mRequest);

        return defaultConfig;
    }

    @Override
    protected void onConfigurationChanged(Bundle config) {
        // Expects the Bundle to hold a LocationRequest under KEY_REQUEST; mRequest serves as the
        // baseline of the values last applied.
        LocationRequest request = config.getParcelable(KEY_REQUEST);
        boolean needsUpdate = false;

        int priority = request.getPriority();
        if (priority != mRequest.getPriority()) {
            mRequest.setPriority(priority);
            needsUpdate = true;
        }

        // Example: with the default 60000 ms interval, a config asking for 10000 ms updates
        // mRequest and sets needsUpdate, while an identical config leaves delivery untouched.
        long interval = request.getInterval();
        if (interval != mRequest.getInterval()) {
            mRequest.setInterval(interval);
            needsUpdate = true;
        }

        long fastestInterval = request.getFastestInterval();
        if (fastestInterval != mRequest.getFastestInterval()) {
            mRequest.setFastestInterval(fastestInterval);
            needsUpdate = true;
        }

        float smallestDisplacement = request.getSmallestDisplacement();
        if (smallestDisplacement != mRequest.getSmallestDisplacement()) {
            mRequest.setSmallestDisplacement(smallestDisplacement);
            needsUpdate = true;
        }

        if (needsUpdate) {
            updateRequest();
        }
    }

    @Override
    public void requestUpdates() {
        synchronized (this) {
            if (!mStarted) {
                // Passes the whole config Bundle, from which the client reads the request under
                // its own key, plus the handler thread's looper for callbacks.
                mClient.requestUpdates(mConfig, this, mHandlerThread.getLooper());
                mStarted = true;
            }
        }
    }
    @Override
    public void cancelRequest() {
        synchronized (this) {
            if (mStarted) {
                mClient.removeUpdates();
                mStarted = false;
            }
        }
    }

    @Override
    public void updateRequest() {
        synchronized (this) {
            if (mStarted) {
                // Removing first disconnects the current connection; the next request builds a new
                // one with the request now in mConfig.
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
