package com.velnenor.lifelog.mapcompatibility.api;

import android.location.Location;

import com.google.android.gms.common.ConnectionResult;

/**
 * Location provider listener
 *
 * <p>
 * The interface is used to monitor locations changes and do something
 * </p>
 */
public interface LocationProviderListener {
    /**
     * Provider is ready for location updates to be flushed.
     */
    public void onFlushLocation();

    /**
     * Last locations from each provider are flushed.
     *
     * @param location Flushed location.
     */
    public void onLocationFlushed(Location location);

    /**
     * Location provider reports location changes.
     *
     * @param location Location.
     */
    public void onLocationChanged(Location location);

    /**
     * Provider connection states are changed.
     *
     * @param type LocationProviderType
     * @param connectionResult Connection result of provider.
     */
    public void onProviderConnectionChanged(LocationProviderType type,
            ConnectionResult connectionResult);
}
