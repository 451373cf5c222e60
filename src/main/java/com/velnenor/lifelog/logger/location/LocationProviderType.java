package com.velnenor.lifelog.logger.location;

/**
 * Possible location provider types.
 */
public enum LocationProviderType {
    /**
     * The Google Play Services {@link com.google.android.gms.location.FusedLocationProviderApi}
     */
    GOOGLE_FUSED
}
