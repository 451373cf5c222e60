package com.velnenor.lifelog.logger.notification;

/**
 * This holds all the notification Id in the {@link com.velnenor.lifelog.logger.LoggerHostService}.
 */
public class NotificationId {

    /**
     * The resident notification id for keeping the service resident.
     */
    public static final int RESIDENT_NOTIFICATION_ID = 1;

    /**
     * The life bookmark notification id, separate from the resident notification id.
     */
    public static final int LIFE_BOOKMARK_NOTIFICATION_ID = RESIDENT_NOTIFICATION_ID + 1;

    /**
     * Notification Id specific for cancelable dialog will appear in status bar
     */
    public static final int CANCELABLE_NOTIFICATION_ID = LIFE_BOOKMARK_NOTIFICATION_ID + 1;

    /**
     * Notification Id for stamina mode
     */
    public static final int STAMINA_MODE_NOTIFICATION_ID = CANCELABLE_NOTIFICATION_ID + 1;
}
