package com.velnenor.lifelog.logger.util;

/**
 * Wake locks used in the life logging service
 */
public class WakeLocks {

    /**
     * Each value is a tag string that identifies one wake lock use.
     */
    public static final String SMARTWARE_FETCH = "smartware-fetch";

    public static final String STEP_COUNTER = "step-counter";

    public static final String GPS_LOCATION_MANAGER = "gps-location-manager";

    // Static class
    private WakeLocks() {
        // Do not instantiate
    }
}
