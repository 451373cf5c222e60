/*
 * Names the log categories. LogUtils stores and looks up each one by its constant name with false
 * as the default, so renaming a constant turns its stored setting off.
 */
package com.velnenor.lifelog.activityengine.logging;

public enum LogcatCategory {
    DEFAULT,
    USER_PROFILE,
    WIDGET,
    LOGGER_UPLOAD,
    GOOGLE_ANALYTICS,
    ACTIVITIES,
    POWER_MANAGER,
    SERVER_RESPONSE,
    LOGIN,
    SENSOR,
    SESSION,
    STEPDETECTOR,
    LOCATION,
    MEDIA_CONTENT,
    JOURNEY_VIEW,
    WEAR,
    WEATHER,
    OKHTTP_CACHING,
    SMART_WEAR,
    SMARTBAND_DEVICES,
    APPLICATION_LOGGING,
    LOGGER_HOST_SERVICE,
    SLEEP_DETECTOR,
    NOTIFICATIONS,
    SONY_ANALYTICS,
    OFFLINE,
    WEIGHT,
    LOCAL_INSIGHTS,
    OUT_OF_BOX,
}
