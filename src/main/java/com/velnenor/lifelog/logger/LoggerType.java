package com.velnenor.lifelog.logger;

/**
 * Type of the logger
 */
public enum LoggerType {
    /**
     * Each log manager acts on only its own type in onInitFailed.
     */
    PHYSICAL, APPLICATION, SMARTWEAR, PEDOMETER
}
