package com.velnenor.lifelog.mapcompability.location.util;

/**
 * Wake lock names of location module.
 */
public class WakeLocks {

    /**
     * Holds only name constants and is never instantiated.
     */
    private WakeLocks() {
    }

    /** Name of GPS power acquire wake lock */
    public static final String GPS_LOCATION_MANAGER = "gps-location-manager";
}
