package com.velnenor.lifelog.logger.debug.logging;

/**
 * Enum that contains all of the categories that can be enabled/disabled.
 */
public enum LogcatCategory {
    /**
     * Default logging.
     */
    DEFAULT,

    /**
     * Logs related to the user profile.
     */
    USER_PROFILE,

    /**
     * Logs related to all widgets.
     */
    WIDGET,

    /**
     * Logs related to the Lifelog Logger upload process.
     */
    LOGGER_UPLOAD,

    /**
     * Analytics related logs.
     */
    GOOGLE_ANALYTICS,

    /**
     * Logs related to activity recognition.
     */
    ACTIVITIES,

    /**
     * Logs related to the PowerManagerListener.
     */
    POWER_MANAGER,

    /**
     * Logs related to server Response.
     */
    SERVER_RESPONSE,

    /**
     * Logs related to login.
     */
    LOGIN,

    /**
     * Logs related to sensor.
     */
    SENSOR,

    /**
     * Logs related to session.
     */
    SESSION,

    /**
     * Logs related to location.
     */
    LOCATION,

    /**
     * Logs related to media content.
     */
    MEDIA_CONTENT,

    /**
     * Journey view related logs.
     */
    JOURNEY_VIEW,

    /**
     * Logs related to communication with wearables.
     */
    WEAR,

    /**
     * Out of box related logs.
     */
    OUT_OF_BOX,
}
