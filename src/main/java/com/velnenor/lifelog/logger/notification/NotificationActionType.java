/*
 * Names the events, such as state changes, stamina mode or removal, that drive a notification
 * update.
 */
package com.velnenor.lifelog.logger.notification;

public enum NotificationActionType {
    LOCATION_STATE_CHANGED,
    NETWORK_STATE_CHANGED,
    SERVICE_STATE_CHANGED,
    LANGUAGE_STATE_CHANGED,
    AIRPLANE_MODE_CHANGED,
    STAMINA_MODE_AFFECTS_LIFELOG,
    STAMINA_MODE_NO_AFFECT,
    ALL_NOTIFICATION_REMOVED
}
