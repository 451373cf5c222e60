package com.velnenor.lifelog.activityengine.analytics;

/**
 * Categories that the {@link com.velnenor.lifelog.activityengine.analytics.Event} is associated with.
 * These are only suggested categories and any other category can be used.
 * <p></p>
 * Used to describe what primary abstraction the {@code Event} has taken place in
 * @see Event
 */
public enum EventCategory {

    /**
     * Data source
     */
    DATASOURCE,

    /**
     * Accounts and log in/out
     */
    ACCOUNT,

    /**
     * Logcat related
     */
    LOGCAT,

    /**
     * Notifications from LifeLog and other apps
     */
    NOTIFICATION,

    /**
     * Exceptions thrown
     */
    EXCEPTIONS,

    /**
     * All clickable items like menu and FAB
     */
    INTERACTABLE,

    /**
     * Tiles as such located anywhere in LifeLog
     */
    TILES,

    /**
     * The activities item in general
     */
    ACTIVITIES,

    /**
     * Widget stuff
     */
    WIDGET,

    /**
     * Cards and their operations
     */
    CARD,

    /**
     * Data logs
     */
    DATA_LOGS,

    /**
     * All the configurations, settings and preference
     */
    CONFIGURATION,

    /**
     * all music player related events
     */
    MUSIC,

    /**
     * Taking picture and videos
     */
    PHOTO_AND_VIDEO,

    /**
     * All Journey view
     */
    JOURNEYVIEW,

    /**
     * All Graph view
     */
    GRAPHVIEW,

    /**
     * Sharing and share apps
     */
    SHARING,

    /**
     * LifeLog app as whole like launched, opened, closed etc.
     */
    APPLICATION,

    /**
     * Drawer related like open, close etc.
     */
    DRAWER,

    /**
     * Run time permission when the permission has been accepted or denied by the user.
     */
    RUNTIME_PERMISSION,

    /**
     * Run time permission request that has been shown to the user.
     */
    RUNTIME_PERMISSION_DIALOG,

    /**
     * The accumulated session events.
     */
    SESSIONS_ACCUMULATED,

    /**
     * The generated session segments.
     */
    SESSIONS_SEGMENT,

    /**
     * Events related to signing in and authentication.
     */
    AUTHENTICATION,

    /**
     * Events associated with points
     * @deprecated This category should not be applied in any new code.
     */
    @Deprecated
    REWARD,

    /**
     * Events related to bookmarks
     */
    BOOKMARK,

    /**
     * Events related to locations
     */
    LOCATIONS,

    /**
     * All events associated with challenges
     */
    CHALLENGES,

    /**
     * Only events associate with getting new data points
     */
    DATA_GET,

    /**
     * Events associated with Introduction Screen
     */
    INTRODUCTION,

    /**
     * Only events associate with timer
     */
    TIME,

    /**
     * To be used when a new feature is discovered by the user
     */
    @Deprecated
    OUT_OF_BOX,

    /**
     * When the user interacts with a promotion card
     */
    PROMOTION,

    /**
     * Errors not falling under exceptions
     */
    ERROR,

    /**
     * Whenever an user is running an experimental feature
     */
    EXPERIMENT,

    /**
     * used by the user when switching tracking mode
     */
    TRACKING_MODE,

    /**
     * When an user sees feature hints.
     */
    FEATURE_HINT,

    /**
     * When an user sees feature promotions.
     */
    FEATURE_PROMOTION,

    /**
     * All interaction with the micro app.
     */
    MICRO_APP,

    /**
     * Whenever a update is displayed to the user.
     */
    UPDATE_PROMOTION,

    /**
     * Whenever something has happened wherein the user might be interested in.
     */
    INTERACTION,

    /**
     * All events associated with sleep
     */
    SLEEP,

    /**
     * Events associated with ui elements
     */
    UI,

    /**
     * Events associate with weight
     */
    WEIGHT,

    /**
     * To be used test purposes
     */
    TEST
}
