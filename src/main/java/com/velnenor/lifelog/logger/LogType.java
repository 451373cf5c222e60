package com.velnenor.lifelog.logger;

/**
 * Enumerator for the different types of logs of the service.
 */
public enum LogType {
    /**
     * Location type.
     */
    LOCATION,
    /**
     * Physical activity type.
     */
    PHYSICAL_ACTIVITY,
    /**
     * Application type.
     */
    APPLICATION,
    /**
     * Smartwear type.
     */
    SMARTWEAR
}
