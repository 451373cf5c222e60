package com.velnenor.lifelog.mapcompatibility.api;

import android.location.LocationProvider;

import com.google.android.gms.common.ConnectionResult;

/**
 * Disabled, enabled or other status of location provider.
 *
 * <p>
 * This is a user friendly {@link ConnectionResult}.
 * </p>
 */
public enum LocationProviderStatus {
    /** Successful connection result code */
    AVAILABLE(new ConnectionResult(ConnectionResult.SUCCESS, null)),

    /** Connection result code indicating the service is missing. */
    OUT_OF_SERVICE(new ConnectionResult(ConnectionResult.SERVICE_MISSING, null)),

    /** Connection result code indicating a network error occurred. */
    TEMPORARY_UNAVAILABLE(new ConnectionResult(ConnectionResult.NETWORK_ERROR, null)),

    /** Connection result code used for an unknown status. */
    UNDEFINED(new ConnectionResult(ConnectionResult.SERVICE_MISSING, null));

    /** {@link ConnectionResult} wrapper */
    private final ConnectionResult mResult;

    /**
     * Each constant holds one shared ConnectionResult, and translate() hands out that same
     * instance.
     */
    private LocationProviderStatus(ConnectionResult result) {
        mResult = result;
    }

    /**
     * Get the connection result of this status.
     *
     * @return a {@link ConnectionResult} instance.
     */
    public ConnectionResult getConnectionResult() {
        return mResult;
    }

    /**
     * Convert given location provider status code to a connection result.
     *
     * @param status status code of location provider.
     * @return translated status for applications.
     */
    public static ConnectionResult translate(int status) {
        ConnectionResult result;

        // Unknown codes fall to UNDEFINED, which carries the same SERVICE_MISSING code as
        // OUT_OF_SERVICE, so callers cannot tell the two apart by error code.
        switch (status) {
            case LocationProvider.OUT_OF_SERVICE:
                result = OUT_OF_SERVICE.mResult;
                break;
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                result = TEMPORARY_UNAVAILABLE.mResult;
                break;
            case LocationProvider.AVAILABLE:
                result = AVAILABLE.mResult;
                break;
            default:
                result = UNDEFINED.mResult;
                break;
        }

        return result;
    }
}
