/*
 * Categories for analytics events; EventFactory puts each constant's name() into an event's
 * category field, so renaming a constant changes the reported category text.
 */
package com.velnenor.lifelog.logger.analytics;

public enum EventCategory {
    DATASOURCE,
    ACCOUNT,
    LOGCAT,
    NOTIFICATION,
    EXCEPTIONS,
    AUTHENTICATION,
    INTERACTABLE,
    TILES,
    ACTIVITIES,
    WIDGET,
    CARD,
    DATA_LOGS,
    CONFIGURATION,
    MUSIC,
    PHOTO_AND_VIDEO,
    JOURNEYVIEW,
    GRAPHVIEW,
    SHARING,
    APPLICATION,
    DRAWER,
    RUNTIME_PERMISSION,
    RUNTIME_PERMISSION_DIALOG,
    SESSIONS_ACCUMULATED,
    SESSIONS_SEGMENT,
    REWARD,
    BOOKMARK,
    LOCATIONS,
    CHALLENGES,
    DATA_GET,
    INTRODUCTION,
    TIME,
    OUT_OF_BOX,
    EXPERIMENT
}
