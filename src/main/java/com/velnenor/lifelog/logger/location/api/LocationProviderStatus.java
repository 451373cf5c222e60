package com.velnenor.lifelog.logger.location.api;

import android.location.LocationProvider;

import com.google.android.gms.common.ConnectionResult;

/**
 * Provider specific statues, such as status from
 * Android LocationClient NetworkProvider / GPSProvider
 *
 * Should also be used by the Google FusedLocationClient in order to provide the information in
 * case Google services are not available.
 */
public enum LocationProviderStatus {
    /**
     * Each constant holds one shared ConnectionResult, and translate returns that same instance on
     * every call.
     */
    AVAILABLE(new ConnectionResult(ConnectionResult.SUCCESS, null)),
    OUT_OF_SERVICE(new ConnectionResult(ConnectionResult.SERVICE_MISSING, null)),
    TEMPORARY_UNAVAILABLE(new ConnectionResult(ConnectionResult.NETWORK_ERROR, null)),
    /**
     * Shares the SERVICE_MISSING code with OUT_OF_SERVICE, so listeners cannot tell the two apart.
     */
    UNDEFINED(new ConnectionResult(ConnectionResult.SERVICE_MISSING, null));

    private final ConnectionResult mResult;

    LocationProviderStatus(ConnectionResult connectionResult) {
        mResult = connectionResult;
    }

    public ConnectionResult getConnectionResult() {
        return mResult;
    }

    public static ConnectionResult translate(int status) {
        // Conversion from Android location client status codes
        switch(status) {
            case LocationProvider.OUT_OF_SERVICE:
                return OUT_OF_SERVICE.getConnectionResult();

            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                return TEMPORARY_UNAVAILABLE.getConnectionResult();

            case LocationProvider.AVAILABLE:
                return AVAILABLE.getConnectionResult();

            // Any status code not listed above maps to UNDEFINED.
            default:
                return UNDEFINED.getConnectionResult();

        }
    }
}
