package com.velnenor.lifelog.logger.location;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationListener;

/**
 * Listener for location messages from providers.
 */
public interface LocationProviderListener extends LocationListener {

    /**
     * Called when connection changes.
     * @param result the new connection result
     */
    void onProviderConnectionChanged(ConnectionResult result);
}
