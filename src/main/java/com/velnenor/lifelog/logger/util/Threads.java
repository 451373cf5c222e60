/*
 * Holds string constants used as thread names, gathered in one place; the private constructor
 * keeps the class from being instantiated.
 */
package com.velnenor.lifelog.logger.util;

/**
 * Name constants for Threads.
 */
public class Threads {
    public static final String SYSTEM_STATE_OBSERVER = "system-state-observer";
    public static final String SCREEN_OBSERVER = "screen-observer";
    public static final String APPLICATION_LOGGER = "application-logger";
    public static final String PERMISSION_GRANTED_OBSERVER = "permission-granted-observer";
    public static final String USER_PRESENT_OBSERVER = "user-present-observer";
    public static final String SMARTWEAR_FETCHER_HANDLER = "smartwear-fetcher-handler";
    public static final String SMARTWEAR_OBSERVER_HANDLER = "smartwear-fetcher-handler";

    private Threads() {
        // hidden
    }
}
