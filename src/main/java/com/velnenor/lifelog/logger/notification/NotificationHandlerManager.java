package com.velnenor.lifelog.logger.notification;

import android.app.Notification;
import android.content.Context;

import com.velnenor.lifelog.activityengine.logging.Logger;

/**
 * Class for handling the different type of notifications.
 */
public class NotificationHandlerManager {
    private final StatusNotificationHandler mNotificationHandler;
    private final StaminaModeNotificationHandler mStaminaModeNotificationHandler;

    /**
     * Constructor.
     *
     * @param context context.
     */
    public NotificationHandlerManager(Context context) {
        mNotificationHandler = new StatusNotificationHandler(context);
        mStaminaModeNotificationHandler = new StaminaModeNotificationHandler(context);
    }

    /**
     * Updates the state of the the notification by comparing fetching service-, location-,
     * and notification state and the corresponding error map. If descend from higher prioritized
     * error id, an update will trigger.
     */
    public void update(NotificationActionType type) {
        // Provider and connectivity changes show the ticker. A language change only redraws the
        // text without one.
        switch (type) {
            case SERVICE_STATE_CHANGED:
            case AIRPLANE_MODE_CHANGED:
            case LOCATION_STATE_CHANGED:
            case NETWORK_STATE_CHANGED:
                mNotificationHandler.update(type, true);
                break;
            case LANGUAGE_STATE_CHANGED:
                mNotificationHandler.update(type, false);
                break;
            case STAMINA_MODE_AFFECTS_LIFELOG:
                // Always passes true, so analytics always gets the stamina label, never the
                // power-save one.
                mStaminaModeNotificationHandler.displayNotification(true);
                break;
            case STAMINA_MODE_NO_AFFECT:
                mStaminaModeNotificationHandler.cancelNotification();
                break;
            case ALL_NOTIFICATION_REMOVED:
                // Cancels the resident notification and resets the error state, so the next update
                // posts a fresh notification.
                mNotificationHandler.clear();
                mStaminaModeNotificationHandler.cancelNotification();
                break;
            default:
                Logger.d("NotificationActionType is invalid.");
                break;
        }
    }

    /**
     * Provides the notification that the foreground service should show.
     *
     * @return the notification for the foreground service.
     */
    public Notification getForegroundNotification() {
        // Never null. Falls back to a newly built no-error notification.
        return mNotificationHandler.getActiveNotification();
    }
}
