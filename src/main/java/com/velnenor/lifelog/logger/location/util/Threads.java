/*
 * Names for the handler threads of the location logger's parts, kept in one place so each thread
 * has a fixed, distinct name. WakeLocks uses two of them as wake lock tags.
 */
package com.velnenor.lifelog.logger.location.util;

public class Threads {
    public static final String LOCATION_LOGGER = "location-logger";
    public static final String FUSED_LOCATION_MANAGER = "fused-location-manager";
    public static final String FUSED_LOCATION_CLIENT = "fused-location-client";
    public static final String GPS_LOCATION_MANAGER = "gps-location-manager";
    public static final String FALLBACK_LOCATION_MANAGER = "network-location-manager";
    public static final String GMS_PACKAGE_OBSERVER = "gms-package-observer";

    private Threads() {
        // Disable construction
    }
}
