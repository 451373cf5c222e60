/*
 * Turns each system state callback from SystemStateObserver into one NotificationActionType and
 * passes it to the NotificationHandlerManager given at construction, which decides how the
 * notification changes.
 */
package com.velnenor.lifelog.logger;

import com.velnenor.lifelog.logger.notification.NotificationActionType;
import com.velnenor.lifelog.logger.notification.NotificationHandlerManager;
import com.velnenor.lifelog.logger.observer.SystemStateObserver;

/**
 * Notifier for notification update based on SystemStateObserver.
 *
 * Adapt to SystemStateListener function.
 */

public class Notifier implements SystemStateObserver.SystemStateListener {

    /**
     * Held for the object's lifetime and used by every callback, so a null manager here fails only
     * when the first state change arrives.
     */
    private final NotificationHandlerManager mNotificationHandleManager;

    public Notifier(NotificationHandlerManager notificationHandleManager) {
        mNotificationHandleManager = notificationHandleManager;
    }

    @Override
    public void onProviderStatusChanged() {
        updateNotification(NotificationActionType.LOCATION_STATE_CHANGED);
    }

    @Override
    public void onNetworkAvailabilityChange() {
        updateNotification(NotificationActionType.NETWORK_STATE_CHANGED);
    }

    @Override
    public void onLanguageChanged() {
        updateNotification(NotificationActionType.LANGUAGE_STATE_CHANGED);
    }

    @Override
    public void onAirplaneModeChanged() {
        updateNotification(NotificationActionType.AIRPLANE_MODE_CHANGED);
    }

    /**
     * Single forwarding point, so all four callbacks reach the manager the same way.
     */
    private void updateNotification(NotificationActionType actionType) {
        mNotificationHandleManager.update(actionType);
    }
}
