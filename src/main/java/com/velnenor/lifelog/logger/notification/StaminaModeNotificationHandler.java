/*
 * Posts and cancels a notification warning that stamina or power save mode may limit logging.
 * displayNotification builds the notification first. Only when one was built does it report an
 * analytics event and post it under STAMINA_MODE_NOTIFICATION_ID. cancelNotification removes
 * whatever is posted under that same id. Building returns null when the device does not support
 * stamina, so then nothing is reported or shown.
 */
package com.velnenor.lifelog.logger.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;

import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventCategory;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.EventLabel;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.logger.R;
import com.velnenor.lifelog.logger.util.DeviceUtils;

public class StaminaModeNotificationHandler {

    /**
     * Same channel id as the status notification, so on Android O and later both share one
     * channel, which must already exist for the notification to appear.
     */
    private static final String STATUS_NOTIFICATION_CHANNEL_ID = "status_notification_channel";
    /**
     * Custom action launched when the notification is tapped; it opens something only if an
     * activity declares this action.
     */
    private static final String ACTION_STAMINA_SETTINGS =
            "com.velnenor.intent.action.STAMINA_SETTINGS";

    private final Context mContext;

    public StaminaModeNotificationHandler(Context context) {
        mContext = context;
    }

    /**
     * Cancel the currently displayed stamina notification.
     */
    public void cancelNotification() {
        ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(NotificationConstants.STAMINA_MODE_NOTIFICATION_ID);
    }

    /**
     * Display a notification which should make the user aware of the fact that
     * the stamina mode (or power save mode) is enabled, as lifelog logging might be limited.
     *
     * @param isSony whether the manufacturer is Sony or not
     */
    public void displayNotification(boolean isSony) {
        final Notification notification = createStaminaEnabledNotification();
        if (notification == null) {
            Logger.d("Notification is null.");
        } else {
            // The label only changes what analytics records; the notification content is identical
            // for both values.
            final EventLabel label = isSony ? EventLabel.STAMINA_MODE : EventLabel.POWER_SAVE_MODE;
            final Event event = EventFactory
                    .createEvent(EventCategory.NOTIFICATION, EventAction.REPORT, label);
            // One event is reported on every call, including repeated calls that merely replace a
            // notification already shown.
            Analytics.createBuilder(AnalyticService.GOOGLE)
                    .setAccountType(AccountType.CLIENT)
                    .addUserEvent(event)
                    .reportEvents();

            ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE))
                    .notify(NotificationConstants.STAMINA_MODE_NOTIFICATION_ID, notification);
        }
    }

    /**
     * Creates the actual notification displayed to the user if the stamina mode is enabled.
     *
     * @return the created notification.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Notification createStaminaEnabledNotification() {
        Notification notification = null;
        if (DeviceUtils.isStaminaSupported(mContext)) {
            final Resources resources = mContext.getResources();

            final String title = resources
                    .getString(R.string.notification_stamina_reduced_functionality_title);
            final String summary = resources
                    .getString(R.string.notification_stamina_reduced_functionality);


            // Request code 0 with FLAG_UPDATE_CURRENT makes every build reuse one pending intent
            // and refresh it, while FLAG_IMMUTABLE stops whoever sends it from altering the
            // intent.
            final PendingIntent intent = PendingIntent.getActivity(mContext, 0,
                    new Intent(ACTION_STAMINA_SETTINGS),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            final Notification.Builder builder;
            // Android O and later require a channel id, so the older constructor serves only
            // earlier versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new Notification.Builder(mContext,
                        STATUS_NOTIFICATION_CHANNEL_ID);
            } else {
                builder = new Notification.Builder(mContext);
            }

            // Auto cancel dismisses the notification once tapped, big text lets the summary expand
            // past one line, and setShowWhen(false) hides the timestamp.
            builder.setSmallIcon(R.drawable.stat_lifelog)
                    .setContentIntent(intent)
                    .setContentTitle(title)
                    .setContentText(summary)
                    .setStyle(new Notification.BigTextStyle().bigText(summary))
                    .setAutoCancel(true)
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setShowWhen(false);
            // Public visibility shows the full content on the lock screen; the version check
            // avoids the call where it does not exist.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setVisibility(Notification.VISIBILITY_PUBLIC);
            }
            notification = builder.build();
        }
        return notification;
    }
}
