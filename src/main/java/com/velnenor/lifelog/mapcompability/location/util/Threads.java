package com.velnenor.lifelog.mapcompability.location.util;

/**
 * Threads names list of location module.
 */
public class Threads {

    /**
     * Holds only name constants and is never instantiated.
     */
    private Threads() {
    }

    /** Name of GMS package replaced observer thread */
    public static final String GMS_PACKAGE_OBSERVER = "gms-package-observer";

    /** Location manager thread name */
    public static final String LOCATION_MANAGER = "location-manager";
}
