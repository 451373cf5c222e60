/*
 * Posts, refreshes and removes a status notification that shows steps counted while offline.
 * update stores the latest count and reposts the notification under id 5, unless the user opted
 * out through the flag that OfflineStepsDontAskAgainService sets. clear cancels the notification
 * and resets the count. Tapping the notification opens the app's launch activity, and its single
 * action starts the opt-out service.
 */
package com.velnenor.lifelog.logger.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

import com.velnenor.lifelog.R;

public class OfflineStepsNotificationHandler {

    private static final int REQUEST_LAUNCH_APP = 100;
    private static final int REQUEST_DONT_ASK_AGAIN_SERVICE = 200;
    /**
     * On API 26 and later the notification is posted to this channel, which Android requires to be
     * registered before anything is shown.
     */
    private static final String STATUS_NOTIFICATION_CHANNEL_ID = "status_notification_channel";

    private Context mContext;
    private long mOfflineSteps = 0;

    public OfflineStepsNotificationHandler(Context context) {
        mContext = context;
    }

    public void clear() {
        cancelNotification();
        mOfflineSteps = 0;
    }

    /**
     * Reposting under the same id 5 replaces the visible notification instead of adding a second
     * one.
     */
    public void update(long offlineSteps) {
        mOfflineSteps = offlineSteps;
        displayNotification(mOfflineSteps);
    }

    private void cancelNotification() {
        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(5);
    }

    private void displayNotification(long offlineSteps) {
        // The flag is read on every post, so an opt-out applies from the next update onward; when
        // it is set nothing is posted.
        boolean dontAskAgain = PreferenceManager.getDefaultSharedPreferences(mContext)
                .getBoolean("offline_steps_notification_dont_ask_again", false);

        if (dontAskAgain) {
            return;
        }

        Notification notification = createOfflineStepsNotification(offlineSteps);
        // The builder returns null below API 21, and then nothing is posted.
        if (notification != null) {
            NotificationManager nm = (NotificationManager) mContext.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            nm.notify(5, notification);
        }
    }

    /**
     * Creates a notification showing the number of steps counted while offline.
     * @param offlineSteps Number of offline steps.
     * @return Notification object, or null below API 21.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public Notification createOfflineStepsNotification(long offlineSteps) {
        Notification notification = null;

        if (Build.VERSION.SDK_INT < 21) {
            // The notification requires API 21 or higher.
            return notification;
        }

        // The step count fills the format argument of the title string resource, e.g. 1234 steps
        // gives that resource's text with 1234 in it.
        String title = mContext.getString(R.string.offline_step_count_txt, offlineSteps);
        String contentText = mContext.getString(R.string.offline_more_info_txt);

        PendingIntent viewIntent = createLauncherPendingIntent();

        Notification.Action action = new Notification.Action.Builder(
                R.drawable.ic_notifications_off,
                mContext.getString(R.string.offline_dont_show_txt),
                createDontAskAgainPendingIntent()).build();

        final Notification.Builder notificationBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder = new Notification.Builder(mContext, STATUS_NOTIFICATION_CHANNEL_ID);
        } else {
            notificationBuilder = new Notification.Builder(mContext);
        }
        // setAutoCancel removes the notification when it is tapped, and setShowWhen(false) hides
        // its timestamp.
        notificationBuilder.setSmallIcon(R.drawable.stat_lifelog)
                .setContentIntent(viewIntent)
                .setContentTitle(title)
                .setContentText(contentText)
                .setAutoCancel(true)
                .setShowWhen(false)
                .addAction(action);

        //Android LOLLIPOP or later
        notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);

        notification = notificationBuilder.build();
        return notification;
    }

    private PendingIntent createLauncherPendingIntent() {
        PackageManager pm = mContext.getPackageManager();
        Intent startSettingsIntent = pm.getLaunchIntentForPackage(mContext.getPackageName());
        // SINGLE_TOP reuses the launch activity if it is already at the top instead of stacking
        // another copy.
        startSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return PendingIntent.getActivity(mContext, REQUEST_LAUNCH_APP, startSettingsIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent createDontAskAgainPendingIntent() {
        // Explicit intent, so the action can only start OfflineStepsDontAskAgainService.
        Intent intent = new Intent(mContext, OfflineStepsDontAskAgainService.class);
        return PendingIntent.getService(mContext, REQUEST_DONT_ASK_AGAIN_SERVICE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
