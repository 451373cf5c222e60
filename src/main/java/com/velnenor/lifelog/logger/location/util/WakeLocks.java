/*
 * Wake lock tags that reuse the matching names from Threads, so a lock and its thread share one
 * name.
 */
package com.velnenor.lifelog.logger.location.util;

public class WakeLocks {
    public static final String FUSED_LOCATION_CLIENT = Threads.FUSED_LOCATION_CLIENT;
    public static final String GPS_LOCATION_MANAGER = Threads.GPS_LOCATION_MANAGER;

    private WakeLocks() {
        // Disable construction
    }
}
