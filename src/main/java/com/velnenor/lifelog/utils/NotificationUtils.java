package com.velnenor.lifelog.utils;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventCategory;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.EventLabel;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.model.Goal;
import com.velnenor.lifelog.model.GoalLevel;
import com.velnenor.lifelog.model.GoalWrapper;
import com.velnenor.lifelog.service.export.ExportUserDataService;
import com.velnenor.lifelog.service.notification.NotificationActionReceiver;
import com.velnenor.lifelog.ui.TimelineActivity;
import com.velnenor.lifelog.ui.graph.GraphActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Helper class for handling notifications.
 * Currently supported notifications:
 * <ul>
 * <li>Auto tracked sleep and sleep not detected
 * <li>Goal reached (only show notification if goal notifications are enabled)
 * <li>Data export status
 * </ul>
 *
 */
public class NotificationUtils {
    /*
     * Reference ID for notifications. If a notification is triggered with the same ID, it replaces the old notification.
     */
    private static final int NOTIFICATION_ID_GOAL = 7;
    /**
     * A notification posted with an existing ID replaces the old one. clearNotifications cancels
     * HOURS, GOAL and SLEEP, but not EXPORT.
     */
    private static final int NOTIFICATION_ID_HOURS = 8;
    private static final int NOTIFICATION_ID_SLEEP = 9;
    private static final int NOTIFICATION_ID_EXPORT = 10;

    /**
     * In order to manage notifications for different types
     * and to allow the user to control which notifications to allow, a
     * notification channel is created for each type. Here for example
     * goal and sleep notifications.
     */
    private static final String GOAL_NOTIFICATION_CHANNEL_ID = "goal_notification_channel";
    /**
     * These IDs must match the channels created in createNotificationChannels. From Android O
     * onward, a notification posted to a channel that was never created is not shown.
     */
    private static final String SLEEP_NOTIFICATION_CHANNEL_ID = "sleep_notification_channel";
    private static final String STATUS_NOTIFICATION_CHANNEL_ID = "status_notification_channel";
    private static final String RUNNING_NOTIFICATION_CHANNEL_ID = "running_notification_channel";

    /**
     * The large icon is a square of 320x320 pixels.
     */
    private static final int LARGE_ICON_SIZE_PX = 320; //Size of the wearable background icon

    private static final String SETTINGS_KEY_SLEEP_NOT_DETECTED_NOTIFICATION_BLOCKED_BY_USER =
            "sleep_not_detected_notification_blocked_by_user";

    private static final String SETTINGS_KEY_SLEEP_NOTIFICATION_DISABLED_BY_USER = "sleep_notification_disabled_by_user";
    private static final String SETTINGS_KEY_SLEEP_NOTIFICATION_DISMISS_COUNT = "sleep_notification_dismiss_count";

    /**
     * The sleep notifications stay enabled while the dismiss count is below this value. Counts 0,
     * 1 and 2 allow them; the third swipe-away makes the count 3 and suppresses both kinds until
     * the count is reset or the settings are cleared.
     */
    private static final int SLEEP_DISMISS_MAX = 3;

    /**
     * Takes a resource icon and a background color and creates a Bitmap
     * with the icon centered, against the given color.
     * @param resources to get resources from.
     * @param iconId of the icon to put in the middle.
     * @param backgroundColor for the large icon.
     * @return bitmap of size LARGE_ICON_SIZE_PX*LARGE_ICON_SIZE_PX
     */
    private static Bitmap createLargeNotificationIcon(
            Resources resources, int iconId, int backgroundColor) {
        Bitmap icon = BitmapFactory.decodeResource(resources, iconId);
        Bitmap bitmap = Bitmap.createBitmap(LARGE_ICON_SIZE_PX, LARGE_ICON_SIZE_PX, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        int iconWidthHalf = icon.getWidth() / 2;
        int iconHeighthHalf = icon.getHeight() / 2;

        // The icon is drawn at its decoded size, centered and not scaled to fit. A 96x96 icon
        // lands at 112..208 on both axes. An icon larger than 320 px spills past the edges and is
        // clipped. For an odd width such as 97, the half is 48 and the target width is 96, so the
        // icon is squeezed by one pixel.
        RectF iconPosition = new RectF(LARGE_ICON_SIZE_PX / 2 - iconWidthHalf,
                LARGE_ICON_SIZE_PX / 2 - iconHeighthHalf,
                LARGE_ICON_SIZE_PX / 2 + iconWidthHalf,
                LARGE_ICON_SIZE_PX / 2 + iconHeighthHalf);

        canvas.drawColor(backgroundColor);
        // A null source rectangle draws the whole icon into iconPosition, and a null paint uses
        // default drawing.
        canvas.drawBitmap(icon, null, iconPosition, null);

        return bitmap;
    }

    /**
     * If goal notifications are enabled in the settings, shows a notification if any of the goals have been reached.
     * The notification will take the user to the GraphActivity of the reached goal, or to the TimelineActivity if
     * multiple goals are reached.
     *
     * If no goals are to be shown, any old goal notification still active will be cancelled.
     *
     * @param context The context
     * @param goalWrapperList The list of goals which have been reached
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void updateGoalNotificationIfEnabled(Context context, List<GoalWrapper> goalWrapperList) {
        // A disabled setting, a null list or an empty list all cancel any goal notification still
        // showing.
        if (isGoalsNotificationEnabled(context) && goalWrapperList != null && goalWrapperList.size() != 0) {
            NotificationCompat.Builder builder = null;
            //Create a notification builder
            if (1 == goalWrapperList.size()) {
                builder = new NotificationCompat.Builder(context,GOAL_NOTIFICATION_CHANNEL_ID );
                GoalWrapper goalWrapper = goalWrapperList.get(0);
                Goal goal = goalWrapper.getGoalObj();
                Resources res = context.getResources();
                ActivityType activityType = goalWrapper.getActivityType();
                Bundle graphActivityExtra = new Bundle();
                // The bundle travels with the action; handleAction copies it onto the
                // GraphActivity intent with putExtras.
                graphActivityExtra.putString("data_type_extra", goal.getType());
                graphActivityExtra.putLong("timestamp", goalWrapper.getReachedTime());
                //Setup the pending intent that will open the graph activity when the user presses the notification.
                PendingIntent contentIntent = NotificationActionReceiver.getActionPendingIntent(context,
                        new NotificationActionReceiver.NotificationAction() {
                            @Override
                            public void handleAction(Context context, Bundle extra) {
                                Intent viewGraphIntent = new Intent(context, GraphActivity.class);
                                viewGraphIntent.putExtras(extra);
                                // Timeline is placed under Graph on the back stack, so Back from
                                // the graph screen returns to the timeline rather than leaving the
                                // app.
                                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                                Intent intent = new Intent(context, TimelineActivity.class);

                                stackBuilder.addNextIntentWithParentStack(intent);
                                stackBuilder.addNextIntent(viewGraphIntent);
                                context.startActivities(stackBuilder.getIntents());
                                sendNotificationActionToAnalytics(EventAction.CLICK, EventLabel.GOAL_REACHED);
                            }
                        }, graphActivityExtra);

                builder.setContentIntent(contentIntent);
                builder.setAutoCancel(true).setSmallIcon(activityType.getNotificationIcon())
                        .setColor(activityType.getPrimaryDarkColor())
                        .setWhen(goalWrapper.getReachedTime());
                // The level is derived from the goal target and the current value. Only COMPLETE
                // leads to a notification in either branch below.
                GoalLevel level = GoalLevel.translate(goal.getGoal(), goalWrapper.getCurrentValue());
                if(goalWrapper.supportsGoalLevels()){
                    CharSequence titleText = res.getString(R.string.app_name);
                    switch (level){
                        case COMPLETE:
                            Bitmap backgroundImage = createLargeNotificationIcon(res, activityType.getShareIcon(), activityType.getPrimaryDarkColor());

                            //Set the non expandable notification data for goal reached.
                            CharSequence[] notification_titles = res.getStringArray(R.array.goal_reached_notification_title_text_array);
                            CharSequence[] notification_contents = res.getStringArray(R.array.goal_reached_notification_content_text_array);
                            // Title and content are picked independently at random, so any title
                            // can pair with any content. Both arrays must be non-empty, because
                            // nextInt(0) throws IllegalArgumentException.
                            CharSequence contentTitle = notification_titles[new Random().nextInt(notification_titles.length)];
                            CharSequence contentText = notification_contents[new Random().nextInt(notification_contents.length)];
                            int goalValue = goal.getGoal();
                            // The chosen content string is used as a format string with exactly
                            // one argument, the formatted goal value, in the default locale. A
                            // content entry with a different placeholder count would fail or drop
                            // the value.
                            String text = String.format(Locale.getDefault(), contentText.toString(), PresentationHelper.getValue(goalValue, false));
                            //If the messages are long and doesn't fit in the notification.
                            CharSequence expandableMsgText = contentTitle + " " + text;
                            // The collapsed view shows only the random title. The expanded
                            // big-text view shows the title followed by the formatted content.
                            builder.setContentTitle(titleText).setContentText(contentTitle).setStyle(new NotificationCompat.BigTextStyle().bigText(expandableMsgText));
                            /*
                            * For Android Wear. A wearable notification will be autocreated on the host device
                            * based on the metadata of any regular notification.
                            */
                            builder.extend(
                                    new NotificationCompat.WearableExtender()
                                            .setBackground(backgroundImage));
                            sendGoalNotificationToAnalytics(activityType,
                                    GoalLevel.COMPLETE, goalWrapper.getCurrentValue(), goal.getGoal());
                            break;
                        default:
                            // A null builder skips the posting block below. For any level other
                            // than COMPLETE nothing is posted, and an earlier goal notification is
                            // left as it is rather than cancelled.
                            builder = null;
                    }

                } else {
                    if(GoalLevel.COMPLETE == level){
                        builder.setContentTitle(res.getString(R.string.goal_reached_notification_title));
                        // When the activity's unit resource is the hours string, the goal value is
                        // taken as minutes and shown as hours and minutes. Otherwise it is shown
                        // as a value with its unit.
                        builder.setContentText(activityType.getUnit(2) == R.string.hours_count_txt ?
                                TimeUtils.convertMinutesToMinutesAndHours(goal.getGoal()) : PresentationHelper.getValueWithUnit(res, goal.getGoal(), activityType));
                        Bitmap backgroundImage = createLargeNotificationIcon(res, activityType.getShareIcon(), activityType.getPrimaryDarkColor());
                        /*
                         * For Android Wear. A wearable notification will be autocreated on the host device
                         * based on the metadata of any regular notification.
                         */
                        builder.extend(
                                new NotificationCompat.WearableExtender()
                                        .setBackground(backgroundImage));
                        sendGoalNotificationToAnalytics(activityType,
                                GoalLevel.COMPLETE, goalWrapper.getCurrentValue(), goal.getGoal());
                    } else {
                        builder = null;
                    }
                }
            } else {
                builder = new NotificationCompat.Builder(context,GOAL_NOTIFICATION_CHANNEL_ID);
                //Multiple goal notifications are shown, send analytics for each one.
                for (GoalWrapper goalWrapper : goalWrapperList) {
                    // Every goal is reported as COMPLETE, whatever its actual value, with one
                    // analytics event per goal.
                    sendGoalNotificationToAnalytics(goalWrapper.getActivityType(),
                            GoalLevel.COMPLETE, goalWrapper.getCurrentValue(),  goalWrapper.getGoalObj().getGoal());
                }
                //Display two or more reached goals in a table format.
                //Setup the pending intent that will open the main Timeline screen when the notification is pressed.
                //As there are more than one goal specific screen to open, open the main screen.
                PendingIntent contentIntent = NotificationActionReceiver.getActionPendingIntent(context,
                        new NotificationActionReceiver.NotificationAction() {
                            @Override
                            public void handleAction(Context context, Bundle extra) {
                                Intent intent = new Intent(context, TimelineActivity.class);
                                // The activity is started from a receiver context rather than an
                                // Activity, which requires FLAG_ACTIVITY_NEW_TASK.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                                sendNotificationActionToAnalytics(EventAction.CLICK, EventLabel.GOAL_REACHED);
                            }
                        }, null);

                Resources res = context.getResources();
                int color = ContextCompat.getColor(context, R.color.default_primary_dark_color);
                builder.setContentTitle(res.getString(R.string.goals_reached_notification_title,
                        String.valueOf(goalWrapperList.size())))
                        .setContentText(res.getString(R.string.goals_reached_notification_expand))
                        .setSmallIcon(R.drawable.ic_stat_notify_multiple)
                        .setColor(color)
                        .setContentIntent(contentIntent)
                        .setAutoCancel(true);

                // With several goals, a generic goal icon on the default colour is used instead of
                // an activity-specific one.
                Bitmap backgroundImage = createLargeNotificationIcon(res, R.drawable.icn_goal, color);
                builder.extend(new NotificationCompat.WearableExtender()
                                .setBackground(backgroundImage));
                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                // Each reached goal adds one line with its activity title and reached time.
                for (GoalWrapper goalWrapper : goalWrapperList) {
                    inboxStyle.addLine(res.getString(R.string.goals_reached_notification_reached_at,
                            res.getString(goalWrapper.getActivityType().getTitleResId()),
                            TimeUtils.getTime(goalWrapper.getReachedTime())));
                }
                builder.setStyle(inboxStyle);
            }

            if (builder != null) {
                // Public visibility shows the full content on the lock screen. It is applied only
                // from Lollipop onward.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                }
                // Records a user dismissal. Goal dismissals are not counted toward any limit.
                builder.setDeleteIntent(NotificationActionReceiver.getActionPendingIntent(context, new NotificationActionReceiver.NotificationAction() {
                    @Override
                    public void handleAction(Context context, Bundle extra) {
                        sendNotificationActionToAnalytics(EventAction.DISMISSED, EventLabel.GOAL_REACHED);
                    }
                }, null));
                NotificationManagerCompat manager = NotificationManagerCompat.from(context);
                // The fixed ID means a new goal notification replaces the previous one, so at most
                // one goal notification exists at a time.
                manager.notify(NOTIFICATION_ID_GOAL, builder.build());
                // SHOWN is sent once per post, whether one goal or several goals are listed.
                sendNotificationActionToAnalytics(EventAction.SHOWN, EventLabel.GOAL_REACHED);
            }
        }
        else {
            cancelNotification(context, NOTIFICATION_ID_GOAL);
        }
    }

    /**
     * Shows the sleep summary for the given period, with Adjust and Confirm buttons, if sleep
     * notifications are enabled.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void createAutoSleepNotification(final Context context, long startTime, long endTime){
        // The end time is saved before the enabled check, so it is recorded even when the
        // notification is suppressed.
        SharedPreferencesHelper.saveLastAutoSleepNotificationEndTime(context, endTime);

        if(isSleepNotificationEnabled(context)) {
            //Setup strings
            String title = context.getResources().getString(R.string.notification_sleep_summary_title);
            String sleepStart = TimeUtils.getTime(startTime);
            String sleepEnd = TimeUtils.getTime(endTime);

            String message = context.getResources().getString(R.string.notification_sleep_summary_text, sleepStart, sleepEnd);
            String buttonText1 = context.getResources().getString(R.string.notification_sleep_summary_action_adjust);

            // Setup and open the GraphActivity intent from the notification action button.
            Bundle graphActivityExtra = new Bundle();
            // The same bundle feeds both the adjust button and the body. It selects the sleep
            // period for the edit screen opened below.
            graphActivityExtra.putLong("timestamp", startTime);
            graphActivityExtra.putLong("end_timestamp", endTime);
            PendingIntent pendingIntent1 = NotificationActionReceiver.getActionPendingIntent(context,
                    new NotificationActionReceiver.NotificationAction() {
                        @Override
                        public void handleAction(Context context, Bundle extra) {
                            Intent intent = new Intent(context, GraphActivity.class);
                            // The edit action opens the existing sleep period, while the
                            // not-detected notification uses the add action for the same screen.
                            intent.setAction("com.velnenor.sonymobile.activity.edit");
                            intent.putExtra("data_type_extra", ActivityType.SLEEP.getType());
                            intent.putExtras(extra);
                            TaskStackBuilder stackBuilderAdjust = TaskStackBuilder.create(context);
                            Intent timelineIntent = new Intent(context, TimelineActivity.class);
                            stackBuilderAdjust.addNextIntentWithParentStack(timelineIntent);
                            stackBuilderAdjust.addNextIntent(intent);
                            context.startActivities(stackBuilderAdjust.getIntents());
                            // Action button taps do not auto-cancel a notification; setAutoCancel
                            // only covers a tap on the body. The notification must therefore be
                            // removed explicitly here.
                            cancelNotification(context, NOTIFICATION_ID_SLEEP);
                            //Close the notification shade.
                            Intent closeNotificationShadeIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                            context.sendBroadcast(closeNotificationShadeIntent);
                            sendNotificationActionToAnalytics(
                                    EventAction.CLICK, EventLabel.SLEEP_SUMMARY, AnalyticsData.ADJUST);
                        }
                    }, graphActivityExtra);
            String buttonText2 = context.getResources().getString(R.string.notification_sleep_summary_action_confirm);

            //Simply close the notification when it's confirmed
            PendingIntent pendingIntent2 = NotificationActionReceiver.getActionPendingIntent(context,
                    new NotificationActionReceiver.NotificationAction() {
                        @Override
                        public void handleAction(Context context, Bundle extra) {
                            cancelNotification(context, NOTIFICATION_ID_SLEEP);
                            sendNotificationActionToAnalytics(EventAction.CLICK, EventLabel.SLEEP_SUMMARY,
                                    AnalyticsData.CONFIRM);
                        }
                    }, null);

            // A body tap opens the same edit screen without an explicit cancel, because
            // setAutoCancel removes the notification on that tap.
            PendingIntent pendingIntentBody = NotificationActionReceiver.getActionPendingIntent(context,
                    new NotificationActionReceiver.NotificationAction() {
                        @Override
                        public void handleAction(Context context, Bundle extra) {
                            Intent intent = new Intent(context, GraphActivity.class);
                            intent.setAction("com.velnenor.sonymobile.activity.edit");
                            intent.putExtra("data_type_extra", ActivityType.SLEEP.getType());
                            intent.putExtras(extra);
                            TaskStackBuilder stackBuilderAdjust = TaskStackBuilder.create(context);
                            Intent timelineIntent = new Intent(context, TimelineActivity.class);
                            stackBuilderAdjust.addNextIntentWithParentStack(timelineIntent);
                            stackBuilderAdjust.addNextIntent(intent);
                            context.startActivities(stackBuilderAdjust.getIntents());
                            sendNotificationActionToAnalytics(EventAction.CLICK, EventLabel.SLEEP_SUMMARY,
                                    AnalyticsData.BODY);
                        }
                    }, graphActivityExtra);

            // Showing the notification
            showSleepNotification(context, title, message, buttonText1, pendingIntent1, buttonText2, pendingIntent2,
                    pendingIntentBody, endTime, NOTIFICATION_ID_SLEEP);
        }
    }

    /**
     * Creates a notification telling that no sleep was detected
     *
     * @param context The context
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void createAutoSleepNotDetectedNotification(final Context context, long startTime, long endTime){
        // The end time is saved even when the notification is suppressed, the same as in
        // createAutoSleepNotification.
        SharedPreferencesHelper.saveLastAutoSleepNotificationEndTime(context, endTime);

        if(isSleepNotDetectedNotificationEnabled(context)) {
            //Setup strings
            String title = context.getResources().getString(R.string.notification_title_no_sleep_detected);
            String message = context.getResources().getString(R.string.notification_body_no_sleep_detected);
            String buttonText1 = context.getResources().getString(R.string.notification_button_add);

            // Setup and open the GraphActivity intent from the notification action button.
            Bundle graphActivityExtra = new Bundle();
            graphActivityExtra.putLong("timestamp", startTime);
            graphActivityExtra.putLong("end_timestamp", endTime);
            PendingIntent pendingIntent1 = NotificationActionReceiver.getActionPendingIntent(context,
                    new NotificationActionReceiver.NotificationAction() {
                        @Override
                        public void handleAction(Context context, Bundle extra) {
                            Intent intent = new Intent(context, GraphActivity.class);
                            // The add action creates a sleep entry for the period where none was
                            // detected.
                            intent.setAction("com.velnenor.sonymobile.activity.add");
                            intent.putExtra("data_type_extra", ActivityType.SLEEP.getType());
                            intent.putExtras(extra);
                            TaskStackBuilder stackBuilderAdjust = TaskStackBuilder.create(context);
                            Intent timelineIntent = new Intent(context, TimelineActivity.class);
                            stackBuilderAdjust.addNextIntentWithParentStack(timelineIntent);
                            stackBuilderAdjust.addNextIntent(intent);
                            context.startActivities(stackBuilderAdjust.getIntents());
                            cancelNotification(context, NOTIFICATION_ID_SLEEP);
                            sendNotificationActionToAnalytics(EventAction.CLICK, EventLabel.SLEEP_SUMMARY,
                                    AnalyticsData.ADD);
                        }
                    }, graphActivityExtra);
            String buttonText2 = context.getResources().getString(R.string.offline_dont_show_txt);

            //Block further notifications of this kind and close the notification
            PendingIntent pendingIntent2 = NotificationActionReceiver.getActionPendingIntent(context,
                    new NotificationActionReceiver.NotificationAction() {
                        @Override
                        public void handleAction(Context context, Bundle extra) {
                            // This blocks only the not-detected notification. Sleep summaries
                            // still follow isSleepNotificationEnabled.
                            setSleepNotDetectedNotificationBlocked(context, true);
                            cancelNotification(context, NOTIFICATION_ID_SLEEP);
                            sendNotificationActionToAnalytics(EventAction.CLICK, EventLabel.SLEEP_SUMMARY,
                                    AnalyticsData.BLOCK);
                        }
                    }, null);

            PendingIntent pendingIntentBody = NotificationActionReceiver.getActionPendingIntent(context,
                    new NotificationActionReceiver.NotificationAction() {
                        @Override
                        public void handleAction(Context context, Bundle extra) {
                            Intent intent = new Intent(context, GraphActivity.class);
                            intent.setAction("com.velnenor.sonymobile.activity.add");
                            intent.putExtra("data_type_extra", ActivityType.SLEEP.getType());
                            intent.putExtras(extra);
                            TaskStackBuilder stackBuilderAdjust = TaskStackBuilder.create(context);
                            Intent timelineIntent = new Intent(context, TimelineActivity.class);
                            stackBuilderAdjust.addNextIntentWithParentStack(timelineIntent);
                            stackBuilderAdjust.addNextIntent(intent);
                            context.startActivities(stackBuilderAdjust.getIntents());
                            sendNotificationActionToAnalytics(EventAction.CLICK, EventLabel.SLEEP_SUMMARY,
                                    AnalyticsData.BODY);
                        }
                    }, graphActivityExtra);

            // Showing the notification
            showSleepNotification(context, title, message, buttonText1, pendingIntent1, buttonText2, pendingIntent2,
                    pendingIntentBody, endTime, NOTIFICATION_ID_SLEEP);
        }
    }

    /**
     * Utility method to create and show a notification
     *
     * @param context         The context
     * @param title           The title text
     * @param message         The message text
     * @param buttonText1     The text for the first button
     * @param pendingIntent1  The pending intent for the first button
     * @param buttonText2     The text for the second button
     * @param pendingIntent2  The pending intent for the second button
     * @param pendingIntentBody The pending intent for the body of the notification
     * @param when            Timestamp when the notification is to be shown
     * @param notificationId  The ID for the notification
     */
    private static void showSleepNotification(Context context,
                                              String title,
                                              String message,
                                              String buttonText1,
                                              PendingIntent pendingIntent1,
                                              String buttonText2,
                                              PendingIntent pendingIntent2,
                                              PendingIntent pendingIntentBody,
                                              long when,
                                              int notificationId) {

        // Create base builder
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, SLEEP_NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.lifelog_launcher_notification)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.lifelog_sleep_notification_moon))
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setContentIntent(pendingIntentBody)
                .addAction(0, buttonText1, pendingIntent1)
                .addAction(0, buttonText2, pendingIntent2);

        // Handle user dismissing the notification (without tapping one of the buttons)
        PendingIntent deleteIntent = NotificationActionReceiver.getActionPendingIntent(
                context, new NotificationActionReceiver.NotificationAction() {
                    @Override
                    public void handleAction(Context context, Bundle extra) {
                        // This runs only when the user clears the notification. Action buttons
                        // remove it with cancel(), which does not send the delete intent, so
                        // confirming, adjusting, adding or blocking never counts as a dismissal.
                        increaseSleepNotificationDismissCount(context);
                        sendNotificationActionToAnalytics(EventAction.DISMISSED, EventLabel.SLEEP_SUMMARY);
                    }
                }, null);
        builder.setDeleteIntent(deleteIntent);

        // PRIORITY_HIGH applies only before Android O. From O onward the channel's importance,
        // which createNotificationChannels sets to default, decides how the notification is
        // presented.
        builder.setPriority(NotificationCompat.PRIORITY_HIGH)
                .setWhen(when)
                .setShowWhen(true)
                .setColor(ContextCompat.getColor(context, R.color.default_primary_dark_color));

        // Public visibility shows the full content on the lock screen. It is applied only from
        // Lollipop onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        }

        NotificationManager notificationManager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        if (notificationManager != null) {
            notificationManager.notify(notificationId, builder.build());
        }
        // SHOWN is reported even if the NotificationManager was null and nothing was posted.
        sendNotificationActionToAnalytics(EventAction.SHOWN, EventLabel.SLEEP_SUMMARY);
    }

    /**
     * Removes all notifications.
     * Note: this doesn't touch the settings values!
     * @param context to get the NotificationManager.
     */
    public static void clearNotifications(Context context){
        // The export notification is not cancelled here.
        cancelNotification(context, NOTIFICATION_ID_HOURS);
        cancelNotification(context, NOTIFICATION_ID_GOAL);
        cancelNotification(context, NOTIFICATION_ID_SLEEP);
    }

    /**
     * Cancelling an ID with no active notification does nothing.
     */
    private static void cancelNotification(Context context, int notificationId) {
        NotificationManager notificationManager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        if (notificationManager != null) {
            notificationManager.cancel(notificationId);
        }
    }

    /**
     * Check if goal notifications are enabled in the settings.
     *
     * @param context The context
     * @return True if goal notifications are enabled
     */
    public static boolean isGoalsNotificationEnabled(Context context) {
        // The key is repeated as a literal in clearNotificationSettings. The default of true keeps
        // goal notifications on until the user turns them off.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_key_category_notification_goal_reached", true);
    }

    /**
     * Check if sleep notifications are enabled in the settings and
     * that the notification hasn't been dismissed too many times.
     *
     * @param context The context
     * @return True if sleep notifications are enabled
     */
    public static boolean isSleepNotificationEnabled(Context context) {
        return !isSleepNotificationDisabledByUser(context) && SLEEP_DISMISS_MAX > getSleepNotificationDismissCount(context);
    }

    /**
     * Check if sleep-not-detected notifications are enabled in the settings.
     *
     * @param context The context
     * @return True if sleep-not-detected notifications are enabled
     */
    public static boolean isSleepNotDetectedNotificationEnabled(Context context) {
        // A not-detected notification needs both the general sleep conditions, meaning not
        // disabled and fewer than SLEEP_DISMISS_MAX dismissals, and the absence of the user's
        // block.
        return isSleepNotificationEnabled(context) && !(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                SETTINGS_KEY_SLEEP_NOT_DETECTED_NOTIFICATION_BLOCKED_BY_USER, false));
    }

    /**
     * Set the sleep-not-detected notification's blocked state.
     *
     * @param context The context
     */
    public static void setSleepNotDetectedNotificationBlocked(Context context, boolean blocked) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // apply() makes the value visible to later reads at once and writes it to disk in the
        // background.
        sharedPreferences.edit().putBoolean(SETTINGS_KEY_SLEEP_NOT_DETECTED_NOTIFICATION_BLOCKED_BY_USER, blocked).apply();
    }

    private static boolean isSleepNotificationDisabledByUser(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SETTINGS_KEY_SLEEP_NOTIFICATION_DISABLED_BY_USER, false);
    }

    /**
     * Method for setting the disabled state of the sleep notification
     * @param context to use to get the preference manager.
     * @param disabled boolean to set so the user preference.
     */
    public static void setSleepNotificationDisabledByUser(Context context, boolean disabled) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putBoolean(SETTINGS_KEY_SLEEP_NOTIFICATION_DISABLED_BY_USER, disabled).apply();
    }

    private static int getSleepNotificationDismissCount(Context context) {
        // A missing key, as after a reset or clear, reads as 0 dismissals.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(SETTINGS_KEY_SLEEP_NOTIFICATION_DISMISS_COUNT, 0);
    }

    private static void increaseSleepNotificationDismissCount(Context context) {
        int currentCount = getSleepNotificationDismissCount(context);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor;
        editor = preferences.edit();
        editor.putInt(SETTINGS_KEY_SLEEP_NOTIFICATION_DISMISS_COUNT, currentCount + 1);
        editor.apply();
    }

    /**
     * Removes all notification preferences for the given Context.
     *
     * @param context to get resources from.
     */
    public static void clearNotificationSettings(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // Removing the keys restores the defaults: goal notifications on, sleep notifications not
        // disabled, nothing blocked and a dismiss count of 0.
        editor.remove("pref_key_category_notification_goal_reached");
        editor.remove(SETTINGS_KEY_SLEEP_NOTIFICATION_DISABLED_BY_USER);
        editor.remove(SETTINGS_KEY_SLEEP_NOT_DETECTED_NOTIFICATION_BLOCKED_BY_USER);
        editor.remove(SETTINGS_KEY_SLEEP_NOTIFICATION_DISMISS_COUNT);
        editor.apply();
    }


    /**
     * Resets the dismiss count so that the sleep notification can be shown again.
     *
     * @param context The context
     */
    public static void resetSleepNotificationDismissCount(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        // Removing the key, rather than writing 0, has the same effect because reads default to 0.
        editor.remove(SETTINGS_KEY_SLEEP_NOTIFICATION_DISMISS_COUNT);
        editor.apply();
    }

    /**
     * Goal achievements go to the Google service with the CLIENT account type. Notification
     * actions go to the Sony service in sendNotificationActionToAnalytics.
     */
    private static void sendCompletedNotificationToAnalytics(String label, String data) {
        Event event = EventFactory.createEvent(EventCategory.NOTIFICATION, EventAction.ACHIEVED, label, data);
        Analytics.createBuilder(AnalyticService.GOOGLE)
                .addUserEvent(event)
                .setAccountType(AccountType.CLIENT)
                .reportEvents();
    }

    private static void sendGoalNotificationToAnalytics(ActivityType activityType, GoalLevel level,
                                                        float currentValue, int goalValue){
        // The label is the level name and the activity name separated by a space, such as
        // "COMPLETE " followed by the ActivityType name. The data puts the float current value
        // before the goal in parentheses: 10500 against 10000 gives "10500.0 (10000)".
        sendCompletedNotificationToAnalytics(level.name() + " " + activityType.name(), currentValue + " "
                + "(" + goalValue +")");
    }

    /**
     * The kinds of notification a screen can be opened from (see
     * NotificationService.getNotificationKindFromIntent), with the analytics label of each.
     */
    public enum NotificationKind {
        GOAL_REACHED(EventLabel.GOAL_REACHED),
        SLEEP_SUMMARY(EventLabel.SLEEP_SUMMARY),
        CARD(EventLabel.CARD_FEED_NOTIFICATION),
        CHALLENGES(EventLabel.CHALLENGES);

        private final EventLabel mLabel;

        NotificationKind(EventLabel label) {
            mLabel = label;
        }

        public EventLabel getLabel() {
            return mLabel;
        }
    }

    /**
     * Reports the action on a notification of the kind. A null kind, a screen not opened from a
     * notification, reports nothing.
     */
    public static void sendNotificationActionToAnalytics(NotificationKind kind, EventAction action) {
        if (kind != null) {
            sendNotificationActionToAnalytics(action, kind.getLabel(), null);
        }
    }

    /**
     * Enum class holding the different variants of extra data sent in
     * notification action button analytics events.
     */
    private enum AnalyticsData {
        /**
         * These strings are sent only as analytics event data, so changing one changes the value
         * reported.
         */
        BODY("com.velnenor.lifelog.notification.ACTION_BODY"),
        CONFIRM("com.velnenor.lifelog.notification.ACTION_CONFIRM"),
        ADJUST("com.velnenor.lifelog.notification.ACTION_ADJUST"),
        ADD("com.velnenor.lifelog.notification.ACTION_ADD"),
        BLOCK("com.velnenor.lifelog.notification.ACTION_BLOCKED");

        private final String mData;

        AnalyticsData(final String analyticsData) {
            this.mData = analyticsData;
        }

        public String getData() {
            return mData;
        }
    }

    /**
     * Utility method to send notification events to the analytics service
     *
     * @param action The action the user performs with the notification
     * @param label  The label describing the source of the action
     * @param data   Any extra data to send with the event
     */
    private static void sendNotificationActionToAnalytics(EventAction action, EventLabel label, AnalyticsData data) {
        // Without extra data, the factory overload without a data argument is used rather than
        // passing null.
        Event event = data != null
                ? EventFactory.createEvent(EventCategory.NOTIFICATION, action, label, data.getData())
                : EventFactory.createEvent(EventCategory.NOTIFICATION, action, label);

        Analytics.createBuilder(AnalyticService.SONY)
                .addUserEvent(event)
                .reportEvents();

        // The log line shows "data: null" when no extra data is sent.
        Logger.d(LogcatCategory.SONY_ANALYTICS, "action: " + action.name() + ", label: " + label.name() + ", data: " + (data != null ? data.getData() : null));
    }

    /**
     * Utility method to send notification events to the analytics service. No extra data is sent.
     *
     * @param action The action the user performs with the notification
     * @param label  The label describing the source of the action
     */
    private static void sendNotificationActionToAnalytics(EventAction action, EventLabel label) {
        sendNotificationActionToAnalytics(action, label, null);
    }

    /**
     * Returns a foreground notification to indicate that the
     * export data is currently running, with fixed basic parameters.
     * @param context for resources
     * @param progress to set to the notification
     * @return a Notification
     */
    public static Notification getExportProgressNotification(Context context, int progress) {
       NotificationCompat.Builder builder = new NotificationCompat.Builder(context, STATUS_NOTIFICATION_CHANNEL_ID);
        builder.setSmallIcon(R.drawable.stat_lifelog)
               .setContentTitle(context.getString(R.string.exporting_data_notification_title))
               .setPriority(NotificationCompat.PRIORITY_MAX)
               .setProgress(100, progress, false);
        return builder.build();
    }

    /**
     * Returns a foreground notification to indicate that the
     * export data is complete, and when tapped will open
     * the Android Downloads view from where the user may view the file.
     *
     * @param context for resources
     * @return a Notification
     */
    public static Notification getExportCompleteNotification(Context context) {
        PendingIntent openDownloadsPendingIntent = NotificationActionReceiver.getActionPendingIntent(
                context,
                new NotificationActionReceiver.NotificationAction() {
                    @Override
                    public void handleAction(Context context, Bundle extra) {
                        Intent intent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);

                        //Stop the service
                        Intent stopServiceIntent = new Intent(context, ExportUserDataService.class);
                        // Opening the downloads view also ends the export service.
                        context.stopService(stopServiceIntent);
                        //Close the notification shade.
                        Intent closeNotificationShadeIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                        context.sendBroadcast(closeNotificationShadeIntent);
                    }
                }, new Bundle());

        Intent stopSelfIntent = new Intent(context, ExportUserDataService.class);
        stopSelfIntent.setAction("stop_service");
        // Request code 0 with the same component and action means each call cancels the
        // PendingIntent made by any earlier call, including the one in
        // getExportFailedNotification. Only the most recently built export notification keeps a
        // working stop intent; posting under NOTIFICATION_ID_EXPORT replaces the older
        // notification anyway.
        PendingIntent stopSelfPendingIntent = PendingIntent.getService(context, 0, stopSelfIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, STATUS_NOTIFICATION_CHANNEL_ID);
        builder.setSmallIcon(R.drawable.stat_lifelog)
               .setContentTitle(context.getString(R.string.export_complete_notification_title))
               .setContentText(context.getString(R.string.export_complete_notification_body))
               .setPriority(NotificationCompat.PRIORITY_MAX)
               .setContentIntent(openDownloadsPendingIntent)
               .setDeleteIntent(stopSelfPendingIntent)
               .addAction(0, context.getString(R.string.dialog_button_open), openDownloadsPendingIntent)
               .addAction(0, context.getString(R.string.cancel_button), stopSelfPendingIntent);
        return builder.build();
    }

    private static File getDownloadsFile(){
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    /**
     * Returns a foreground notification to indicate that the
     * export data failed, and when tapped will fire the given retry intent.
     *
     * @param context for resources
     * @param startIntent to fire when the user retries the export
     * @return a Notification
     */
    public static Notification getExportFailedNotification(Context context, PendingIntent startIntent) {
        // A body tap and the Retry button both fire the caller's intent.
        PendingIntent startServicePending = startIntent;

        Intent stopSelfIntent = new Intent(context, ExportUserDataService.class);
        stopSelfIntent.setAction("stop_service");
        // This shares request code 0, component and action with the complete notification's stop
        // intent, so building either one cancels the other's PendingIntent.
        PendingIntent stopSelfPendingIntent = PendingIntent.getService(context, 0, stopSelfIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, STATUS_NOTIFICATION_CHANNEL_ID);
        builder.setSmallIcon(R.drawable.stat_lifelog)
               .setContentTitle(context.getString(R.string.export_failed_notification_title))
               .setContentText(context.getString(R.string.export_failed_notification_body))
               .setPriority(NotificationCompat.PRIORITY_MAX)
               .setContentIntent(startServicePending)
               .setDeleteIntent(stopSelfPendingIntent)
               .addAction(0, context.getString(R.string.retry_button), startServicePending)
               .addAction(0, context.getString(R.string.cancel_button), stopSelfPendingIntent);
        return builder.build();
    }

    /**
     * Push the given export notification to the notification bar.
     * <p>Example:
     * To push the current progress of export to the notification bar.
     *
     * <pre>
     *      Notification currentNotification = NotificationUtils.getExportProgressNotification(context, percentage);
     *      NotificationUtils.showExportNotification(context, currentNotification);
     *</pre>
     *
     * @param context to get the NotificationManager.
     * @param notification to show.
     */
    public static void showExportNotification(Context context, Notification notification){
        NotificationManager manager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        // All export states share one ID, so progress, complete and failed notifications replace
        // each other.
        manager.notify(NOTIFICATION_ID_EXPORT, notification);
    }

    /**
     * Create notification channels which match notification categories the
     * application supports.
     * @param context to get resources from.
     */
    public static void createNotificationChannels(Context context){
        // Channels exist only from Android O onward. Creating a channel that already exists keeps
        // the user's settings for it and does not change its importance, so a later change of
        // defaultImportance does not reach installed channels.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // All four channels start at default importance.
            int defaultImportance = NotificationManager.IMPORTANCE_DEFAULT;
            List<NotificationChannel> notificationChannels = new ArrayList<>();
            notificationChannels.add(
                    new NotificationChannel(GOAL_NOTIFICATION_CHANNEL_ID,
                            context.getString(R.string.goal_channel_name),
                            defaultImportance));
            notificationChannels.add(
                    new NotificationChannel(SLEEP_NOTIFICATION_CHANNEL_ID,
                            context.getString(R.string.sleep_channel_name),
                            defaultImportance));
            notificationChannels.add(
                    new NotificationChannel(STATUS_NOTIFICATION_CHANNEL_ID,
                            context.getString(R.string.status_channel_name),
                            defaultImportance));
            notificationChannels.add(
                    new NotificationChannel(RUNNING_NOTIFICATION_CHANNEL_ID,
                            context.getString(R.string.running_channel_name),
                            defaultImportance));

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannels(notificationChannels);
        }
    }
}
