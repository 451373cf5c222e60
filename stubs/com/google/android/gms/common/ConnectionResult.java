// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult: the outcome
// of connecting a GoogleApiClient, an error code and an optional resolution.
package com.google.android.gms.common;

import android.app.PendingIntent;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
    public static final int NETWORK_ERROR = 7;
    public static final int INTERRUPTED = 15;

    private final int mErrorCode;
    private final PendingIntent mResolution;

    public ConnectionResult(int errorCode) {
        this(errorCode, null);
    }

    public ConnectionResult(int errorCode, PendingIntent resolution) {
        mErrorCode = errorCode;
        mResolution = resolution;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return isSuccess() ? null : codeName(mErrorCode);
    }

    public boolean hasResolution() {
        return mErrorCode != SUCCESS && mResolution != null;
    }

    public PendingIntent getResolution() {
        return mResolution;
    }

    public boolean isSuccess() {
        return mErrorCode == SUCCESS;
    }

    static String codeName(int code) {
        switch (code) {
            case SUCCESS: return "SUCCESS";
            case SERVICE_MISSING: return "SERVICE_MISSING";
            case SERVICE_VERSION_UPDATE_REQUIRED: return "SERVICE_VERSION_UPDATE_REQUIRED";
            case SERVICE_DISABLED: return "SERVICE_DISABLED";
            case NETWORK_ERROR: return "NETWORK_ERROR";
            case INTERRUPTED: return "INTERRUPTED";
            default: return "UNKNOWN_ERROR_CODE(" + code + ")";
        }
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + codeName(mErrorCode) + ", resolution=" + mResolution + "}";
    }
}
