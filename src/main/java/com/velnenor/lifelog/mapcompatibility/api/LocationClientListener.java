package com.velnenor.lifelog.mapcompatibility.api;

import android.location.Location;

import com.google.android.gms.common.ConnectionResult;

/**
 * Listener to monitor request state and location updates changes in location
 * client level
 */
public interface LocationClientListener {
    /**
     * Monitor connection established or disconnected
     *
     * @param connectionResult result of the connection change
     */
    void onConnectionChanged(ConnectionResult connectionResult);

    /**
     * Monitor location client released
     */
    void onClientDisabled();

    /**
     * Monitor client ready for location updates
     */
    void onClientEnabled();

    /**
     * Report location changed indication
     *
     * @param location {@link Location} instance
     */
    void onLocationChanged(Location location);
}
