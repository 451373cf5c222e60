package com.velnenor.lifelog.logger.pedometer;

/**
 * Indicates the calculation method used for counting number of steps
 */
public enum PedometerType {
    /**
     * The hardware step detector
     */
    HARDWARE,
    /**
     * The software step counter
     */
    SOFTWARE;
}
