package com.velnenor.lifelog.mapcompatibility.api;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.common.ConnectionResult;

/**
 * Abstract Location provider interface for location providers including Google
 * fused/fallback location providers and Baidu location provider.
 *
 * <p>
 * {@link LocationProviderListener} is called when the location provider
 * reports location updates or connection changes.
 * </p>
 */
public abstract class AbstractLocationProvider {
    /** {@link Context} to access system resources */
    protected Context mContext;

    /** {@link LocationProviderListener} to monitor location updates */
    protected LocationProviderListener mListener;

    /**
     * Create AbstractLocationProvider instance
     *
     * @param context {@link Context} to access system resources
     * @param l location provider listener
     */
    protected AbstractLocationProvider(Context context,
            LocationProviderListener l) {
        // The listener may be null; every dispatch method below checks it before calling.
        mContext = context;
        // One listener per provider; it is fixed at construction and has no setter.
        mListener = l;
    }

    /**
     * Get location provider type
     *
     * @return {@link LocationProviderType}
     */
    public abstract LocationProviderType getType();

    /**
     * Enable specific location provider.
     *
     * @return true if the provider was enabled
     */
    public abstract boolean enable();

    /**
     * Destroy all reference to location providers.
     *
     * <p>
     * The method will remove all listeners and cancel all acquired resources
     * created by location providers.
     * </p>
     */
    public abstract void destroy();

    /**
     * Disable specific location provider.
     */
    public abstract void disable();

    /**
     * Start power saving mode for specific location provider.
     */
    public abstract void startPowerSaving();

    /**
     * Stop power saving mode for specific location provider.
     */
    public abstract void stopPowerSaving();

    /**
     * Flush location if provider supports this functionality.
     *
     * @return true if the provider supports flushing
     */
    public abstract boolean flush();

    /**
     * @return true if it was enabled. Otherwise, return false.
     */
    public abstract boolean isEnabled();

    /**
     * Set new config for location provider.
     *
     * @param config config to set new configuration
     */
    public abstract void setConfig(AbstractLocationProviderConfig<?> config);

    /**
     * Call listeners to flush location
     */
    protected void dispatchFlushLocation() {
        // With no listener, flush requests and results are dropped without error.
        if (mListener != null) {
            mListener.onFlushLocation();
        }
    }

    /**
     * Call listeners to locations flushed
     *
     * @param location flushed location
     */
    protected void dispatchLocationFlushed(Location location) {
        if (mListener != null) {
            mListener.onLocationFlushed(location);
        }
    }

    /**
     * Call listener when the provider receives location updates.
     *
     * @param location new location
     */
    protected void dispatchLocationChanged(Location location) {
        // Called on whatever thread the subclass reports from; no thread switch happens here.
        if (mListener != null) {
            mListener.onLocationChanged(location);
        }
    }

    /**
     * Dispatch location provider connection changed indication to listeners
     *
     * @param type {@link LocationProviderType}
     * @param result {@link ConnectionResult}
     */
    protected void dispatchLocationConnectionChanged(LocationProviderType type,
            ConnectionResult result) {
        if (mListener != null) {
            mListener.onProviderConnectionChanged(type, result);
        }
    }
}
