package com.velnenor.lifelog.activityengine.engine.location;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationListener;

/**
 * A single interface to represent the <code>ConnectionCallbacks, OnConnectionFailedListener, LocationListener</code>
 * interfaces.
 * <P/>
 * This gives us the chance to communicate with the receiver in a progressive way.
 */
public interface LocationClientListener extends LocationListener {
    /**
     * A method to represent the interfaces onConnected/ConnectionCallbacks, onConnectionFailed/OnConnectionFailedListener.
     *
     * @param connectionResult
     *         containing the result either success or failed
     */
    void onConnectionChanged(final ConnectionResult connectionResult);
}
