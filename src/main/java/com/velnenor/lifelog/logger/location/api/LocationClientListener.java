package com.velnenor.lifelog.logger.location.api;

import android.location.Location;

import com.google.android.gms.common.ConnectionResult;

/**
 * Listener for location client events.
 */
public interface LocationClientListener {

    /**
     * Called on location client data changed
     * @param location contains latitude, longitude, speed, altitude, time, ...
     */
    void onLocationChanged(Location location);

    /**
     * Called on client enabled / services switched on
     */
    void onClientEnabled();

    /**
     * Called on client disabled / service switched off
     */
    void onClientDisabled();

    /**
     * Called when connection status of the service has changed
     * @param connectionResult contains result status code (such as disconnected)
     */
    void onConnectionChanged(ConnectionResult connectionResult);
}
