/*
 * Delivers locations from a single FusedLocationManager, configured by a LocationRequest packed
 * into a Bundle. setConfig stores the request and, while started, pushes it to the manager at
 * once. enable pushes the stored request and then starts updates, so setConfig must come before
 * the first enable because mConfig starts out null. Fixes reach the provider listeners through
 * onLocationChanged, and after flush the next fix is also reported as flushed.
 */
package com.velnenor.lifelog.mapcompability.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationRequest;
import com.velnenor.lifelog.mapcompability.location.client.FusedLocationManager;
import com.velnenor.lifelog.logger.util.DebugLog;
import com.velnenor.lifelog.mapcompatibility.api.AbstractLocationProvider;
import com.velnenor.lifelog.mapcompatibility.api.AbstractLocationProviderConfig;
import com.velnenor.lifelog.mapcompatibility.api.LocationClientListener;
import com.velnenor.lifelog.mapcompatibility.api.LocationProviderListener;
import com.velnenor.lifelog.mapcompatibility.api.LocationProviderType;

/**
 * Location provider backed by {@link FusedLocationManager}.
 *
 */
public class FusedLocationLogger extends AbstractLocationProvider
        implements LocationClientListener {

    private FusedLocationManager mLocationManager;

    private FusedLocationLoggerConfig mConfig;

    private boolean mStarted = false;

    private boolean mFlushed = false;

    /* lock for mFlushed */
    private final Object mFlushLock = new Object();

    public FusedLocationLogger(Context context, LocationProviderListener listener) {
        super(context, listener);
        mContext = context;

        mLocationManager = new FusedLocationManager(mContext);
        mLocationManager.addLocationListener(this);
    }

    /**
     * Fill bundle with data table.
     *
     * @return bundle holding the location request
     */
    private Bundle getClientConfig() {
        LocationRequest request = mConfig.get();
        Bundle config = new Bundle();
        // The request travels as a Parcelable under one key.
        config.putParcelable("fused_location_request", request);
        return config;
    }

    @Override
    public void destroy() {
        // Requests are cancelled before the manager is destroyed.
        disable();
        synchronized (this) {
            mLocationManager.destroy();
        }
    }

    @Override
    public boolean enable() {
        synchronized (this) {
            if (!mStarted) {
                Bundle config = getClientConfig();
                mLocationManager.setConfig(config);
                mLocationManager.requestUpdates();
                mStarted = true;
            }
            return true;
        }
    }

    @Override
    public void disable() {
        synchronized (this) {
            if (mStarted) {
                mLocationManager.cancelRequest();
                mStarted = false;
            }
        }
    }

    @Override
    public boolean isEnabled() {
        synchronized (this) {
            return mStarted;
        }
    }

    @Override
    public LocationProviderType getType() {
        return LocationProviderType.GOOGLE_FUSED;
    }

    @Override
    public void setConfig(AbstractLocationProviderConfig<?> config) {
        // Throws ClassCastException for other config types. When not started, the new request is
        // only stored and is applied on the next enable.
        mConfig = (FusedLocationLoggerConfig) config;
        synchronized (this) {
            if (mStarted) {
                Bundle clientConfig = getClientConfig();
                mLocationManager.setConfig(clientConfig);
            }
        }
    }

    /**
     * Power saving has no effect on this provider.
     */
    @Override
    public void stopPowerSaving() {
    }

    @Override
    public void startPowerSaving() {
    }

    @Override
    public boolean flush() {
        // Returns false when not started. Otherwise it signals the flush, sets the flag so the
        // next fix is also reported as flushed, then calls updateRequest under this object's lock.
        DebugLog.time("");
        synchronized (this) {
            if (!mStarted) {
                return false;
            }
        }
        synchronized (mFlushLock) {
            dispatchFlushLocation();
            mFlushed = true;
        }
        synchronized (this) {
            mLocationManager.updateRequest();
        }
        return true;
    }

    @Override
    public void onLocationChanged(Location location) {
        DebugLog.d("LOCATION CHANGED=" + location);

        dispatchLocationChanged(location);

        // Only the first fix after a flush is reported as flushed; the flag is cleared in the same
        // locked block.
        synchronized (mFlushLock) {
            if (mFlushed) {
                dispatchLocationFlushed(location);
                mFlushed = false;
            }
        }
    }

    @Override
    public void onClientEnabled() {
    }

    @Override
    public void onClientDisabled() {
    }

    @Override
    public void onConnectionChanged(ConnectionResult result) {
        dispatchLocationConnectionChanged(getType(), result);
    }
}
