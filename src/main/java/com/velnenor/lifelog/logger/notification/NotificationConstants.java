/*
 * Holds the fixed ids notifications are posted under; posting again with an id replaces that
 * notification, and cancelling by id removes it.
 */
package com.velnenor.lifelog.logger.notification;

public class NotificationConstants {
    public static final int RESIDENT_NOTIFICATION_ID = 1;
    public static final int STAMINA_MODE_NOTIFICATION_ID = 4;
    public static final int DEBUG_NOTIFICATION_ID = 999;
    public static final int GOAL_NOTIFICATION_ID = 7;
    public static final int INSIGHTS_NOTIFICATION_ID = 8;
    public static final int AUTO_SLEEP_NOTIFICATION_ID = 9;
    public static final int EXPORT_USER_DATA_NOTIFICATION_ID = 10;
}
