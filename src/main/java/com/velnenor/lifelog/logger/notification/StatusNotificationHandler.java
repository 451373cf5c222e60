package com.velnenor.lifelog.logger.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.velnenor.lifelog.logger.R;

/**
 * The status notification is the foreground notification shown while the Lifelog Engine is running
 * which may be error messages (if there are any) or just a generic Lifelog notification.
 */
public class StatusNotificationHandler {

    /**
     * Request code for the launch PendingIntent.
     */
    private static final int REQUEST_LAUNCH = 100;
    private static final String STATUS_NOTIFICATION_CHANNEL_ID = "status_notification_channel";

    private final Context mContext;
    private final ErrorNotificationItemHandler mErrorMessageHandler;
    /**
     * The last posted notification, read for the foreground service. Access goes through the
     * synchronized methods below.
     */
    private Notification mActiveNotification;

    /**
     * Constructor.
     *
     * @param context context.
     */
    public StatusNotificationHandler(Context context) {
        mContext = context;
        mErrorMessageHandler = new ErrorNotificationItemHandler(context);
    }

    /**
     * Clear internal state, including cancel of current notification.
     */
    public void clear() {
        cancelNotification();
        mErrorMessageHandler.clear();
    }

    /**
     * Cancel the current notification.
     */
    private void cancelNotification() {
        ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(NotificationConstants.RESIDENT_NOTIFICATION_ID);
    }

    /**
     * Updates the state of the the notification by comparing fetching service-, location-,
     * and notification state and the corresponding error map.
     * If descend from higher prioritized error id, an update will trigger.
     *
     * @param notificationStateChanged notification state which could be:
     *                                 LANGUAGE_STATE_CHANGED
     *                                 or LOCATION_STATE_CHANGED
     *                                 or NETWORK_STATE_CHANGED
     *                                 or SERVICE_STATE_CHANGED
     * @param neededTicker             boolean if true the notification will be shown as ticker on
     *                                 status bar.
     */
    public void update(NotificationActionType notificationStateChanged, boolean neededTicker) {
        // Any value other than the two sentinels is a string resource id.
        int newErrorId = mErrorMessageHandler.updateErrorState(notificationStateChanged);

        Notification notification;
        switch (newErrorId) {
            case ErrorNotificationItemHandler.NO_ERROR:
                notification = createNoErrorNotification();
                break;
            case ErrorNotificationItemHandler.NOT_STATE_CHANGED:
                // No change: the notification already posted stays as it is.
                notification = null;
                break;
            default:
                notification = createErrorNotification(newErrorId, neededTicker);
                break;
        }

        if (notification != null) {
            displayNotification(notification);
        }
    }

    /**
     * Display the given notification and keep it as the active one.
     *
     * @param notification notification to display.
     */
    private synchronized void displayNotification(Notification notification) {
        // Stored before posting, so getActiveNotification returns what the user sees.
        mActiveNotification = notification;
        ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(NotificationConstants.RESIDENT_NOTIFICATION_ID, notification);
    }

    /**
     * Get the current notification.
     *
     * @return the current notification (the one shown to the user).
     */
    public synchronized Notification getActiveNotification() {
        if (mActiveNotification == null) {
            // Built lazily and not posted here. Only the returned object is handed to the caller.
            mActiveNotification = createNoErrorNotification();
        }
        return mActiveNotification;
    }

    /**
     * Create the current notification, when no error is detected.
     *
     * @return the current notification.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Notification createNoErrorNotification() {
        String title = getString(R.string.notification_tray_title);
        String summary = getString(R.string.notification_tray_summary_logging);
        PendingIntent intent = createNormalPendingIntent();

        final Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(mContext,
                    STATUS_NOTIFICATION_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(mContext);
        }

        builder.setSmallIcon(R.drawable.stat_lifelog)
                .setContentIntent(intent)
                .setContentTitle(title)
                .setContentText(summary)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_MIN)
                .setShowWhen(false);
        // Above R means API 31 and later, where a foreground service notification can be delayed.
        // FOREGROUND_SERVICE_IMMEDIATE shows it at once.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }

        return builder.build();
    }

    /**
     * Create notification of a particular error.
     *
     * @param errorId     errorId.
     * @param neededTicker boolean if true the notification will be shown as ticker on status bar.
     * @return notification.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Notification createErrorNotification(int errorId, boolean neededTicker) {
        String title = getString(R.string.notification_tray_title);
        // errorId is a string resource id, so it is used directly as the text.
        String summary = getString(errorId);
        // Non-null when errorId comes from updateErrorState, which returns only ids present in the
        // error map.
        PendingIntent intent = mErrorMessageHandler.getPendingIntent(errorId);

        final Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(mContext,
                    STATUS_NOTIFICATION_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(mContext);
        }

        builder.setSmallIcon(R.drawable.stat_lifelog)
                .setContentIntent(intent)
                .setContentTitle(title)
                .setContentText(summary)
                .setStyle(new Notification.BigTextStyle().bigText(summary))
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_MIN)
                .setShowWhen(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }

        // The ticker is shown only for provider, connectivity and service changes, not for
        // language changes.
        if (neededTicker) {
            builder.setTicker(summary);
        }

        return builder.build();
    }

    /**
     * Create pending intent for launching application.
     *
     * @return intent.
     */
    private PendingIntent createNormalPendingIntent() {
        PackageManager packageManager = mContext.getPackageManager();
        // getLaunchIntentForPackage returns null when the package has no launcher activity, so
        // this requires one.
        Intent intent = packageManager.getLaunchIntentForPackage(mContext.getPackageName());
        // Reuses the activity if it is already on top instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent
                .getActivity(mContext, REQUEST_LAUNCH, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Returns a resource string. See {@link android.content.res.Resources#getString}.
     *
     * @param id Resource id.
     */
    private String getString(int id) {
        return mContext.getResources().getString(id);
    }
}
