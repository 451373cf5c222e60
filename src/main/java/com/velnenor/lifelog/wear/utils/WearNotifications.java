package com.velnenor.lifelog.wear.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.wear.WearBroadcastReceiver;
import com.velnenor.lifelog.wear.ui.ProgressCardActivity;
import com.velnenor.lifelog.wear.ui.RunningDetailsCardActivity;

/**
 * Creates notifications for running.
 */
public class WearNotifications {

    private static final String TAG = "Wear: " + WearNotifications.class.getSimpleName ();

    /** The ID that is given to the activity notification */
    private static final int PROGRESS_NOTIFICATION_ID = 1;

    /** Notification channel ID for running. */
    private static final String RUNNING_NOTIFICATION_CHANNEL_ID =
            "running_notification_channel";


    /**
     * Displays the notification to the user with relevant information.
     *
     * @param context The context.
     * @param runningDuration The duration of current running session in minutes.
     * @param goalDuration The daily goal of running in minutes.
     * @param calories Amount of calories burnt with current workout.
     * @param runningDistance The distance, in meters, of current running session.
     */
    public static void displayRunningNotification (
            Context context, int runningDuration, int goalDuration,
            int calories, int runningDistance) {
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder (context, RUNNING_NOTIFICATION_CHANNEL_ID);
        NotificationCompat.WearableExtender wearableOptions =
                new NotificationCompat.WearableExtender ();
        Resources res = context.getResources ();
        String contentTitle = getRunningCardTitle (context, runningDuration);
        String contentText = getRunningCardGoalText (context, goalDuration);
        // Holds a resolved colour value, not a resource ID. decorate fills the background bitmap
        // with it.
        int runningColorRes = ContextCompat.getColor (
                context, R.color.running_pink);
        decorate (context, builder, wearableOptions, contentTitle, contentText,
                runningColorRes);

        // The resource value is in dp and is converted to pixels below, for example 100 dp at
        // density 2.0 gives 200 px.
        int contentHeight =
                context.getResources ().getInteger (R.integer.wear_progress_card_height);
        // The card body is rendered by ProgressCardActivity. The extra keys set in
        // getProgressCardPendingIntent must match the ones it reads.
        wearableOptions.setDisplayIntent (getProgressCardPendingIntent (
                context, runningDuration, goalDuration));

        contentHeight = (int) TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP,
                contentHeight, res.getDisplayMetrics ());
        wearableOptions.setCustomContentHeight (contentHeight);

        // Add "Open in phone" action
        String openInPhoneString =
                context.getResources ().getString (R.string.open_in_phone);
        wearableOptions.addAction (
                new NotificationCompat.Action.Builder (
                        R.drawable.ic_open_in_phone,
                        openInPhoneString,
                        getOpenInPhonePendingIntent (context)).build ());

        // The second page carries the distance and calories, and uses its own display intent and
        // height.
        wearableOptions.addPage (
                createRunningDetailsPage (context, contentTitle,
                        contentText, runningColorRes,
                        runningDistance, calories, goalDuration));

        builder.extend (wearableOptions);

        // On Android 8.0 and later a notification is only shown on a channel that exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService (
                    Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel (new NotificationChannel (
                    RUNNING_NOTIFICATION_CHANNEL_ID,
                    res.getString (R.string.wear_running_notification_channel),
                    NotificationManager.IMPORTANCE_HIGH));
        }

        // Goes through displayNewNotification so that every running update shares
        // PROGRESS_NOTIFICATION_ID.
        displayNewNotification (context, builder.build ());
    }

    /**
     * Returns a PendingIntent to be executed when the "Open in phone" action is pressed.
     * @param context The context.
     * @return pending intent that broadcasts the open in phone action
     */
    private static PendingIntent getOpenInPhonePendingIntent (Context context) {
        Intent openInPhoneIntent =
                new Intent ("com.velnenor.lifelog.wear.intent.action.OPEN_IN_PHONE")
                        .setClass (context, WearBroadcastReceiver.class);
        openInPhoneIntent.putExtra ("key_activity_type", WearConstants.ACTIVITY_TYPE_RUNNING);
        // With request code 0 and FLAG_UPDATE_CURRENT, an equal intent reuses the same
        // PendingIntent and its extras are replaced by the latest ones.
        return PendingIntent.getBroadcast (context, 0, openInPhoneIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Returns the title for the card, with the correct formatting.
     *
     * @param context The context.
     * @param runningProgress The value for minutes of running.
     *
     * @return The card title.
     */
    public static String getRunningCardTitle (Context context, int runningProgress) {
        // Shared with ProgressCardActivity so that the notification title and the card title read
        // the same. Minutes are formatted as hours and minutes, then wrapped in the unit and
        // suffix strings.
        Resources res = context.getResources ();
        String durationInHours = WearUtils.formatHoursAndMinutes (runningProgress);
        String runningProgressWithUnit =
                res.getString (R.string.running_details_goal_unit, durationInHours);
        return res.getString (R.string.running_progress_suffix, runningProgressWithUnit);
    }


    /**
     * Returns the text for the card, on how much the goal is.
     *
     * @param context The context.
     * @param goal The daily goal for running in minutes.
     *
     * @return The card text.
     */
    public static String getRunningCardGoalText (Context context, int goal) {
        // Shared with ProgressCardActivity so that the goal text matches on both the notification
        // and the card.
        Resources res = context.getResources ();
        String goalInHours = WearUtils.formatHoursAndMinutes (goal);
        String runningGoalUnitString =
                res.getString (R.string.running_goal_unit, goalInHours);
        return res.getString (R.string.goal, runningGoalUnitString);
    }

    /**
     * Removes the notification that is being shown to the user of what physical activity
     * they are currently in.
     *
     * @param  context The context.
     */
    public static void removeProgressNotification (Context context) {
        // Uses the same ID that displayNewNotification posts under, so this removes whichever
        // running notification is showing.
        NotificationManagerCompat.from (context).cancel (PROGRESS_NOTIFICATION_ID);
    }

    /**
     * Decorates the notification with content texts and a background image.
     *
     * @param context The context.
     * @param builder The builder for the notification.
     * @param wearableOptions The wearable extender.
     * @param entryString The main text the notification will hold, such as a value.
     * @param contentString A text that contains specific content, such as units to a value.
     * @param resColor The background color.
     */
    private static void decorate (Context context, NotificationCompat.Builder builder,
            NotificationCompat.WearableExtender wearableOptions, String entryString,
            String contentString, int resColor) {
        builder.setContentTitle (entryString);
        builder.setContentText (contentString);
        builder.setSmallIcon (R.drawable.launcher_icn);
        builder.setPriority (Notification.PRIORITY_MAX);
        // Local-only notifications are not bridged to other devices.
        builder.setLocalOnly (true);
        final int width =
                context.getResources ().getInteger (R.integer.wear_bg_width);
        final int height =
                context.getResources ().getInteger (R.integer.wear_bg_height);
        // A new ARGB_8888 bitmap is created on every call, at 4 bytes per pixel. The integer
        // resources are used as pixels without dp conversion.
        Bitmap image = Bitmap.createBitmap (width, height,
                Bitmap.Config.ARGB_8888);
        image.eraseColor (resColor);
        wearableOptions.setBackground (image);
    }


    /**
     * Creates the intent for starting an activity with the progress card.
     * It holds the progress value and the goal value.
     *
     * @param context The context.
     * @param data The progress value, current walking time or running time.
     * @param goal The goal value, daily walking goal or running goal.
     *
     * @return PendingIntent.
     */
    private static PendingIntent getProgressCardPendingIntent (Context context,
           int data, int goal) {
        Intent progressCardIntent = new Intent (context, ProgressCardActivity.class);
        progressCardIntent.putExtra ("extra_card_progress_value", data);
        progressCardIntent.putExtra ("extra_card_goal_value", goal);

        // Request code 0 is shared with the details page intent. The target classes differ, so
        // these stay separate PendingIntents, and each update overwrites the extras of its own
        // intent.
        return PendingIntent.getActivity (context, 0,
                progressCardIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }


    /**
     * Creates a notification page for more running details.
     *
     * @param context The context
     * @param entryString The main text the notification will hold.
     * @param contentString More content text.
     * @param resColor The background color.
     * @param distance The running distance in meters.
     * @param calories Amount of calories burnt with current workout.
     * @param goal The user daily running goal in minutes.
     *
     * @return A Notification for the running details page.
     */
    private static Notification createRunningDetailsPage (
            Context context, String entryString,
            String contentString, int resColor, int distance, int calories, int goal) {
        // This page is only embedded through addPage and is never posted on its own, so the
        // builder is given no channel.
        NotificationCompat.Builder builder = new NotificationCompat.Builder (context);
        NotificationCompat.WearableExtender wearableOptions =
                new NotificationCompat.WearableExtender();
        decorate(context, builder, wearableOptions, entryString,
                contentString, resColor);

        int contentHeight =
                context.getResources ().getInteger (R.integer.wear_running_details_height);
        contentHeight = (int) TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP,
                contentHeight, context.getResources ().getDisplayMetrics ());

        // Add intent with extras
        Intent displayIntent = new Intent (context, RunningDetailsCardActivity.class);
        displayIntent.putExtra ("extra_card_running_distance_value", distance);
        // Sent as the enum ordinal. RunningDetailsCardActivity maps it back, so both sides depend
        // on the same constant order.
        int unitSystemValue =
                WearSharedPreferencesHelper.getUnitSystem (context).ordinal();
        displayIntent.putExtra("key_user_profile_unit_system",
                unitSystemValue);
        displayIntent.putExtra ("extra_card_goal_value", goal);
        displayIntent.putExtra ("extra_card_calories_value", calories);
        // FLAG_UPDATE_CURRENT replaces the distance, calories and goal extras on every refresh.
        PendingIntent displayPendingIntent = PendingIntent.getActivity (context,
                0, displayIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        wearableOptions.setDisplayIntent (displayPendingIntent);
        wearableOptions.setCustomContentHeight (contentHeight);

        // To center the cards
        wearableOptions.setGravity (Gravity.CENTER);

        builder.extend (wearableOptions);
        return builder.build ();
    }


    /**
     * Cancels any notification with the same ID before posting the new version.
     *
     * @param context The context.
     * @param notification The notification to be sent to the user.
     */
    private static void displayNewNotification (Context context,
            Notification notification) {
        NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from (context);

        // Cancelling first makes each update a fresh post instead of an in-place update of the
        // existing notification.
        notificationManager.cancel (PROGRESS_NOTIFICATION_ID);

        notificationManager.notify (PROGRESS_NOTIFICATION_ID, notification);
    }
}
