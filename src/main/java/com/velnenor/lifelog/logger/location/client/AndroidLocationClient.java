/*
 * Wraps one android.location.LocationManager provider, named by the subclass, as a location
 * client. requestUpdates merges optional Bundle overrides with the subclass defaults and registers
 * this object with the system manager on the caller's looper. The system callbacks then relay to
 * the single stored listener, with status codes turned into ConnectionResult values. A started
 * flag, guarded by this object's monitor, makes repeated start and stop calls harmless.
 */
package com.velnenor.lifelog.logger.location.client;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresPermission;

import com.google.android.gms.common.ConnectionResult;
import com.velnenor.lifelog.logger.location.api.AbstractLocationClient;
import com.velnenor.lifelog.logger.location.api.LocationClientListener;
import com.velnenor.lifelog.logger.location.api.LocationProviderStatus;
import com.velnenor.lifelog.logger.util.DebugLog;

/**
 * Android location client, i.e. abstraction of either NetworkProvider or GPSProvider
 */
public abstract class AndroidLocationClient extends AbstractLocationClient implements LocationListener {

    public static final String KEY_INTERVAL = "android_location_interval";
    public static final String KEY_DISTANCE = "android_interval_distance";

    protected LocationManager mLocationManager;
    protected String mProviderName;
    protected LocationClientListener mLocationListener;

    /**
     * Guarded by this; true between a registration and the next removeUpdates.
     */
    private boolean mStarted = false;

    protected AndroidLocationClient(Context context, String providerName) {
        super(context);
        mProviderName = providerName;
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void destroy() {
        removeUpdates();
    }

    protected abstract long getInterval();

    protected abstract float getDistance();

    @Override
    public String getName(){
        return mProviderName;
    }

    @RequiresPermission(anyOf = {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"})
    @Override
    public void requestUpdates(Bundle config, @NonNull LocationClientListener listener,
        @NonNull Looper looper) {
        DebugLog.time("" + config);

        if (listener == null) {
            throw new IllegalArgumentException("listener should not be null");
        }

        long interval = getInterval();
        float distance = getDistance();

        // Keys missing from the bundle keep the defaults. For example, a GpsLocationClient config
        // holding only KEY_INTERVAL 5000 gives an interval of 5000 ms and a distance of 0 m.
        if (config != null) {
            interval = config.getLong(KEY_INTERVAL, interval);
            distance = config.getFloat(KEY_DISTANCE, distance);
        }

        requestUpdates(interval, distance, listener, looper);
    }

    private void requestUpdates(long interval, float distance, LocationClientListener handler,
        @NonNull Looper looper) {
        synchronized (this) {
            // A second call while started is ignored entirely, including its interval, distance
            // and listener; call removeUpdates first to change them.
            if (!mStarted) {
                mLocationListener = handler;
                // The listener is stored before registering, so callbacks that arrive right after
                // registration find it.
                mLocationManager.requestLocationUpdates(mProviderName, interval, distance, this, looper);
                mStarted = true;
            }
        }
    }

    @Override
    public void removeUpdates() {
        DebugLog.time("");
        synchronized (this) {
            if (mStarted) {
                mLocationManager.removeUpdates(this);
                // Cleared so that callbacks already queued on the looper are dropped by the
                // dispatch helpers' null check.
                mLocationListener = null;
                mStarted = false;
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        dispatchLocationChanged(location);
    }

    @Override
    public void onProviderDisabled(String provider) {
        dispatchClientDisabled();
    }

    @Override
    public void onProviderEnabled(String provider) {
        dispatchClientEnabled();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // LocationProvider status codes map to the AVAILABLE, OUT_OF_SERVICE or
        // TEMPORARY_UNAVAILABLE results; any other code yields UNDEFINED, which carries
        // SERVICE_MISSING.
        dispatchConnectionChanged(LocationProviderStatus.translate(status));
    }

    /**
     * Each dispatch helper reads the listener under the lock but calls it outside, so other
     * threads calling requestUpdates or removeUpdates are not blocked while the listener runs.
     */
    private void dispatchConnectionChanged(ConnectionResult connectionResult) {
        LocationClientListener listener = null;
        synchronized (this) {
            if (mLocationListener != null) {
                listener = mLocationListener;
            }
        }
        if (listener != null) {
            listener.onConnectionChanged(connectionResult);
        }
    }

    private void dispatchClientEnabled() {
        LocationClientListener listener = null;
        synchronized (this) {
            if (mLocationListener != null) {
                listener = mLocationListener;
            }
        }
        if (listener != null) {
            listener.onClientEnabled();
        }
    }

    private void dispatchClientDisabled() {
        LocationClientListener listener = null;
        synchronized (this) {
            if (mLocationListener != null) {
                listener = mLocationListener;
            }
        }
        if (listener != null) {
            listener.onClientDisabled();
        }
    }

    private void dispatchLocationChanged(Location location) {
        LocationClientListener listener = null;
        synchronized (this) {
            if (mLocationListener != null) {
                listener = mLocationListener;
            }
        }
        if (listener != null) {
            listener.onLocationChanged(location);
        }
    }

}
