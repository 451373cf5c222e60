/*
 * Base for location providers that report to a single listener fixed at construction. Subclasses
 * implement enabling, flushing, power level and configuration, and call the two dispatch methods
 * to forward locations and connection results. Both dispatch methods do nothing when the listener
 * is null.
 */
package com.velnenor.lifelog.logger.location.api;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.common.ConnectionResult;
import com.velnenor.lifelog.logger.engine.PowerManagerListener;

/**
 * Common interface for all Location providers
 *
 * Providers report location and status (connection) information to their listener.
 */
public abstract class AbstractLocationProvider {

    protected LocationProviderListener mListener;
    protected Context mContext;

    protected AbstractLocationProvider(Context context, LocationProviderListener listener) {
        mContext = context;
        mListener = listener;
    }

    public abstract boolean enable();

    public abstract boolean flush();

    public abstract void disable();

    public abstract void destroy();

    public abstract void setPowerLevel(PowerManagerListener.PowerLevel powerLevel);

    public abstract void setConfig(AbstractLocationProviderConfig<?> config);

    public abstract boolean isEnabled();

    public abstract LocationProviderType getType();

    protected void dispatchLocationChanged(Location location) {
        if (mListener != null) {
            mListener.onLocationChanged(location);
        }
    }

    /**
     * The type is passed through unchanged, so the listener can tell GOOGLE_FUSED results from
     * GOOGLE_FALLBACK results.
     */
    protected void dispatchLocationConnectionChanged(LocationProviderType type,
                                                     ConnectionResult connectionResult) {
        if (mListener != null) {
            mListener.onProviderConnectionChanged(type, connectionResult);
        }
    }

}
