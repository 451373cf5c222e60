package com.velnenor.lifelog.logger.notification;

/**
 * A handler class for creating, cancelling and updating notification regarding on the
 * {@link com.velnenor.lifelog.logger.notification.NotificationActionType}
 */
public interface NotificationHandler {

    /**
     * Clear notification instance and cancel from the status bar.
     */
    void clear();

    /**
     * Update notification info and re-display it in the status bar.
     *
     * @param actionType the action type triggered for the notification.
     * @param time a saved time.
     * @param tickerText specify whether the ticker has newly occurred
     */
    void update(NotificationActionType actionType, long time, boolean tickerText);
}
