package com.velnenor.lifelog.activityengine.analytics;

/**
 * Is used to describe the main reason why the event has happened
 * @see Event
 */
public enum EventAction {
    /**
     * These are distinct constants even where names differ only by tense, such as CREATE and
     * CREATED or ENABLED and DISABLED.
     */
    RESIZED,
    ADDED,
    ACHIEVED,
    ENABLED,
    FLING,
    LOGIN,
    LOGOUT,
    ERROR,
    DISABLED,
    UPDATE,
    CHANGE,
    EDIT,
    DELETE,
    CLICK,
    LONG_CLICK,
    EXTERNAL_LAUNCH,
    PINCH,
    CREATE,
    CREATED,
    LINK,
    UPLOAD,
    PULL,
    SWIPE,
    REPORT,
    START,
    OPEN,
    ALLOW,
    DENY,
    REQUESTED,
    RECEIVED,
    SHOWN,
    HIDDEN,
    DISMISSED,
    TIME_OUT,
    VIEW,
    SHARE,
    SUCCESS,
    FAILED,
}
