/*
 * Drives a single fused location manager from a LocationRequest held in mConfig. enable wraps that
 * request in a Bundle, hands it to the manager and starts updates. disable cancels them, and
 * mStarted, guarded by the instance lock, makes both calls idempotent. setConfig replaces the
 * request and pushes it at once to a started manager. Each fix is passed on through
 * dispatchLocationChanged, and power level changes are only logged.
 */
package com.velnenor.lifelog.logger.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationRequest;
import com.velnenor.lifelog.logger.debug.logging.LogcatCategory;
import com.velnenor.lifelog.logger.debug.logging.Logger;
import com.velnenor.lifelog.logger.engine.PowerManagerListener;
import com.velnenor.lifelog.logger.location.api.AbstractLocationProvider;
import com.velnenor.lifelog.logger.location.api.AbstractLocationProviderConfig;
import com.velnenor.lifelog.logger.location.api.LocationClientListener;
import com.velnenor.lifelog.logger.location.api.LocationProviderListener;
import com.velnenor.lifelog.logger.location.api.LocationProviderType;
import com.velnenor.lifelog.logger.location.client.FusedLocationManager;

/**
 * Implementation of the location logger based on the Google Play Services Fused Location Provider.
 */
public class FusedLocationLogger extends AbstractLocationProvider implements LocationClientListener {
    /**
     * Null until setConfig is called, and getClientConfig reads it, so setConfig must come before
     * enable.
     */
    private FusedLocationLoggerConfig mConfig;

    private FusedLocationManager mLocationManager;

    /**
     * Guarded by the instance lock; isEnabled reports this flag rather than asking the manager.
     */
    private boolean mStarted = false;

    /**
     * Set by flush and cleared by the next fix, both under mFlushLock.
     */
    private boolean mFlushed = false;

    private final Object mFlushLock = new Object();

    public FusedLocationLogger(Context context, LocationProviderListener locListener) {
        super(context, locListener);

        // Initialize the location client
        mContext = context;
        // The manager is created once here and reused across enable and disable until destroy.
        mLocationManager = new FusedLocationManager(mContext);
        mLocationManager.addLocationListener(this);
    }

    /**
     * Encapsulate FusedLocationLoggerConfig parameters into a bundle for
     * using with FusedLocationManager
     */
    private Bundle getClientConfig() {
        LocationRequest request = mConfig.get();
        Bundle config = new Bundle();
        // The whole LocationRequest travels under this single key.
        config.putParcelable("fused_location_request", request);
        return config;
    }

    @Override
    public void destroy() {
        // Cancels any active request before the manager is torn down.
        disable();
        synchronized (this) {
            mLocationManager.destroy();
        }
    }


    @Override
    public boolean enable() {
        synchronized (this) {
            if (!mStarted) {

                // Try to connect to location services
                Bundle config = getClientConfig();
                mLocationManager.setConfig(config);
                mLocationManager.requestUpdates();
                mStarted = true;
            }
            // Returns true even when already started.
            return true;
        }
    }

    @Override
    public void disable() {
        synchronized (this) {
            if (mStarted) {
                // Disconnect the location client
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
    public void setConfig(AbstractLocationProviderConfig<?> locConfig) {
        mConfig = (FusedLocationLoggerConfig)locConfig;
        synchronized (this) {
            // While stopped the new request is only stored, and enable applies it.
            if (mStarted) {
                Bundle config = getClientConfig();
                mLocationManager.setConfig(config);
            }
        }
    }

    @Override
    public boolean flush() {
        synchronized (this) {
            // Returns false when stopped. Each of the three sections takes one lock at a time and
            // never holds both together.
            if (!mStarted) {
                return false;
            }
        }
        synchronized (mFlushLock) {
            mFlushed = true;
        }
        synchronized (this) {
            mLocationManager.updateRequest();
        }
        return true;
    }

    @Override
    public void onLocationChanged(Location location) {
        Logger.d(LogcatCategory.LOCATION, "FusedLocationLogger onLocationChanged "
                + location);
        // Dispatch runs outside both locks, and mFlushed is cleared only afterwards.
        dispatchLocationChanged(location);
        synchronized (mFlushLock) {
            if (mFlushed) {
                mFlushed = false;
            }
        }
    }

    @Override
    public void onClientEnabled() { }

    @Override
    public void onClientDisabled() { }

    @Override
    public void onConnectionChanged(ConnectionResult connectionResult) {
        // Connection results are reported under the GOOGLE_FUSED type.
        dispatchLocationConnectionChanged(getType(), connectionResult);
    }

    @Override
    public void setPowerLevel(PowerManagerListener.PowerLevel powerLevel) {
        // No request change follows, so the fused request keeps its settings at any power level.
        Logger.d(LogcatCategory.LOCATION, "FusedLocationLogger setPowerLevel "
                + powerLevel);
    }

}
