package com.velnenor.lifelog.activityengine.sleep;

/**
 * The data sources used to detect sleep.
 */
public enum SensorType {

    MOTION,

    SCREEN,

    /**
     * LIGHT is the only type that isWakeUpEvent never treats as a wake-up.
     */
    LIGHT,

    CHARGING,

    USER_PRESENT,

    ALARM,

}
