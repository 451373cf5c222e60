package com.velnenor.lifelog.logger.physical;

/**
 * A type of physical activity grouping mechanism
 */
public enum PhysicalLoggerType {

    /**
     * Software implementation for recognizing physical activity
     */
    SOFTWARE,

    /**
     * Hardware implementation: the device's activity recognition sensor
     */
    HARDWARE,

    /**
     * No implementation (stub mode)
     */
    NONE
}
