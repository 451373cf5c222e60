/*
 * Base client for a single platform LocationManager provider, named by the subclass, which
 * forwards provider callbacks to one LocationClientListener. requestUpdates takes interval and
 * distance from the subclass defaults unless the config bundle overrides them, then registers this
 * object with LocationManager once until removeUpdates. mStarted and mLocationListener are changed
 * under the object's lock. Each dispatch method copies the listener under that lock and calls it
 * after releasing it, so an event arriving after removeUpdates finds no listener and is dropped.
 */
package com.velnenor.lifelog.mapcompability.location.client;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.RequiresPermission;

import com.google.android.gms.common.ConnectionResult;
import com.velnenor.lifelog.logger.util.DebugLog;
import com.velnenor.lifelog.mapcompatibility.api.AbstractLocationClient;
import com.velnenor.lifelog.mapcompatibility.api.LocationClientListener;
import com.velnenor.lifelog.mapcompatibility.api.LocationProviderStatus;

public abstract class AndroidLocationClient extends AbstractLocationClient implements LocationListener {
    // The key to the long data that specifies the minimum time interval between location updates
    public static final String KEY_INTERVAL = "android_location_interval";
    // The key to the float data that specifies minimum displacement between location updates
    public static final String KEY_DISTANCE = "android_interval_distance";
    /**
     * Obtained once from the context in the constructor, and used for both registering and
     * unregistering this object.
     */
    protected LocationManager mLocationManager;
    protected String mProviderName;
    protected LocationClientListener mLocationListener;
    /**
     * True from a successful registration until removeUpdates. A second requestUpdates while
     * started is ignored, together with its new interval, distance and listener.
     */
    private boolean mStarted = false;

    protected AndroidLocationClient(Context context, String providerName) {
        super(context);
        this.mProviderName = providerName;
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void destroy() {
        // Only unregisters, so destroying a client that was never started does nothing.
        removeUpdates();
    }

    @Override
    public String getName() {
        return mProviderName;
    }

    @RequiresPermission(anyOf = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})
    @Override
    public void requestUpdates(Bundle config, LocationClientListener listener, Looper looper) {
        // The string concatenation logs "null" when no config is given.
        DebugLog.time("" + config);

        if (listener == null) {
            throw new IllegalArgumentException("listener should not be null");
        }

        long interval = getInterval();
        float distance = getDistance();
        // Each key is read separately with the subclass default as fallback. For example, a bundle
        // holding only KEY_INTERVAL = 5000 yields interval 5000 and the subclass's distance; a
        // null bundle yields both defaults.
        if (config != null) {
            interval = config.getLong(KEY_INTERVAL, interval);
            distance = config.getFloat(KEY_DISTANCE, distance);
        }
        requestUpdates(interval, distance, listener, looper);
    }

    private void requestUpdates(long interval, float distance, LocationClientListener listener,
                                Looper looper) {

        synchronized (this) {
            if (!mStarted) {
                // The listener is stored before registering, so callbacks that arrive right after
                // registration already find it.
                this.mLocationListener = listener;
                // Callbacks for this registration are delivered on the given looper's thread.
                mLocationManager.requestLocationUpdates(mProviderName, interval, distance, this,
                        looper);
                mStarted = true;
            }
        }
    }

    @Override
    public void removeUpdates() {
        DebugLog.time("");
        synchronized (this) {
            if (mStarted) {
                // Unregistering comes before clearing the listener, and the lock keeps dispatch
                // methods from reading a half-updated state.
                mLocationManager.removeUpdates(this);
                mLocationListener = null;
                mStarted = false;
            }
        }
    }

    protected abstract long getInterval();

    protected abstract float getDistance();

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
        // The provider's integer status is turned into a ConnectionResult by
        // LocationProviderStatus.translate, so listeners see the same type the fused client sends.
        dispatchConnectionChanged(LocationProviderStatus.translate(status));
    }

    private void dispatchConnectionChanged(ConnectionResult connectionResult) {
        // Same pattern as the other dispatchers: the listener is read under the lock and called
        // outside it, so listener code never runs while this object is locked.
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
