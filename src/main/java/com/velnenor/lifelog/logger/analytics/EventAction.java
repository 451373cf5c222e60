/*
 * Fixed set of action verbs; EventFactory passes each constant's name() string into an event's
 * action field.
 */
package com.velnenor.lifelog.logger.analytics;

public enum EventAction {
    RESIZED,
    ADDED,
    ACHIEVED,
    ENABLED,
    FLING,
    LOGIN,
    ERROR,
    DISABLED,
    UPDATE,
    CHANGE,
    EDIT,
    DELETE,
    CLICK,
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
    TIME_OUT;
}
