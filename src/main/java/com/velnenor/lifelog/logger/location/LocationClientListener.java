package com.velnenor.lifelog.logger.location;

import android.location.Location;

import com.google.android.gms.common.ConnectionResult;

/**
 * Class providing an interface for receiving location events from a location client.
 */
public interface LocationClientListener {

    /**
     * Called whenever a new location event has been received from the client.
     *
     * @param location the new location.
     */
    void onLocationChanged(Location location);

    /**
     * Called whenever the connection state changes.
     * all the errors should be handled in logger layer.
     *
     * @param result information about failure.
     */
    void onConnectionChanged(ConnectionResult result);

    /**
     * Called when the client has been successfully enabled. Meaning it has been successfully
     * bound to the client and is ready to receive requests.
     */
    void onClientEnabled();

    /**
     * Called if application was disabled for some reason.
     */
    void onClientDisabled();
}
