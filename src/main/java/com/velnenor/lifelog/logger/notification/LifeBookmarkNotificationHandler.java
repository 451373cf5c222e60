/*
 * Shows, refreshes and removes the single status-bar notification announcing a new life bookmark.
 * update stores the bookmark time when a ticker is requested, then rebuilds the notification
 * through displayNotification and createNotification. Tapping the notification opens the bookmark
 * editor for that time, and dismissing it sends an intent to LoggerHostService. The stored time is
 * state shared across calls: clear cancels the notification and resets the time to NO_TIME, so
 * later updates without a ticker post nothing until a ticker update supplies a new time.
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

import com.velnenor.lifelog.logger.LoggerHostService;
import com.velnenor.lifelog.logger.R;
import com.velnenor.lifelog.logger.util.DebugLog;

import java.text.DateFormat;

/**
 * A handler class for creating notifications when life bookmark has been created
 */
public class LifeBookmarkNotificationHandler implements NotificationHandler {

    /** No time set */
    public static final long NO_TIME = -1l;

    private static final int REQUEST_ACTIVITY_LAUNCH = 100;

    private static final int REQUEST_SERVICE_LAUNCH = REQUEST_ACTIVITY_LAUNCH + 100;

    private Context mContext;

    /**
     * Time of the bookmark currently shown, or NO_TIME when there is none; updates that bring no
     * ticker reuse it.
     */
    private long mTimestamp = NO_TIME;

    /**
     * Constructor
     *
     * @param context the context
     */
    public LifeBookmarkNotificationHandler(Context context) {
        mContext = context;
    }

    @Override
    public void clear() {
        cancelNotification();
        mTimestamp = NO_TIME;
    }

    @Override
    public void update(NotificationActionType actionType, long timestamp, boolean neededTicker) {
        // Only ticker updates carry a new bookmark time; any other update redraws the stored one,
        // or shows nothing after clear.
        if (neededTicker) {
            mTimestamp = timestamp;
        }
        displayNotification(mTimestamp, neededTicker);
    }

    private void cancelNotification() {
        NotificationManager notificationManager =
            (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NotificationId.LIFE_BOOKMARK_NOTIFICATION_ID);
    }

    /**
     * Posting under the fixed LIFE_BOOKMARK_NOTIFICATION_ID replaces any earlier bookmark
     * notification rather than adding a second one.
     */
    private void displayNotification(long timeStamp, boolean tickerText) {
        Notification notification = createNotification(timeStamp, tickerText);
        // Null means no bookmark time is stored, so the call is only logged and any notification
        // already shown stays as it is.
        if (notification == null) {
            DebugLog.d("Notification is null.");
        } else {
            NotificationManager notificationManager = (NotificationManager) mContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(NotificationId.LIFE_BOOKMARK_NOTIFICATION_ID, notification);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Notification createNotification(long timestamp, boolean tickerText) {
        Notification notification = null;
        // With NO_TIME no notification is built and null is returned.
        if (timestamp != NO_TIME) {
            Resources res = mContext.getResources();
            String title = res.getString(R.string.notification_new_life_bookmark_from_Ellis);
            String timestampMessage = convertMillTimeToText(timestamp);
            // The ticker text wraps the formatted time in a resource string, and it is applied
            // only when tickerText is true.
            String tickerTextMessage = mContext.getString(
                    R.string.notification_new_life_bookmark_and_time_from_Ellis, timestampMessage);
            // Auto-cancel removes the notification when it is tapped; swiping it away fires the
            // delete intent instead.
            Notification.Builder builder = new Notification.Builder(mContext)
                .setSmallIcon(R.drawable.ic_stat_bookmark)
                .setContentTitle(title)
                .setContentText(timestampMessage)
                .setContentIntent(createActivationIntent(timestamp))
                .setDeleteIntent(createCancellationIntent())
                .setAutoCancel(true);
            // VISIBILITY_PUBLIC exists only from Lollipop, hence the runtime check alongside the
            // TargetApi annotation; it lets the full content show on the lock screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setVisibility(Notification.VISIBILITY_PUBLIC);
            }
            if (tickerText) {
                builder.setTicker(tickerTextMessage);
            }

            notification = builder.build();
        }
        return notification;
    }

    /**
     * Tapping launches the bookmark-edit activity with the bookmark time and a create flag;
     * FLAG_UPDATE_CURRENT overwrites the extras of an existing matching pending intent, so the
     * editor receives the latest time.
     */
    private PendingIntent createActivationIntent(long timestamp) {
        Intent intent = new Intent("com.velnenor.lifelog.logger.intent.action.EDIT_LIFE_BOOKMARK");
        intent.putExtra("time_extra", timestamp);
        intent.putExtra("create_extra", true);
        // NEW_TASK is required because the launch does not come from an activity; SINGLE_TOP
        // reuses an editor already on top, and the task is kept out of recents.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        return PendingIntent.getActivity(mContext,
                                         REQUEST_ACTIVITY_LAUNCH,
                                         intent,
                                         PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Fires when the user dismisses the notification and delivers the REMOVE_NOTIFICATION action
     * to LoggerHostService.
     */
    private PendingIntent createCancellationIntent() {
        Intent intent = new Intent(mContext, LoggerHostService.class);
        intent.setAction("com.velnenor.lifelog.logger.intent.action.REMOVE_NOTIFICATION");
		return PendingIntent.getService(mContext,
                                        REQUEST_SERVICE_LAUNCH,
                                        intent,
                                        PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Joins the locale's date format and its time format, which follows the 12/24-hour setting,
     * with a single space.
     */
    private String convertMillTimeToText(long timeInMillis) {
        StringBuilder sb = new StringBuilder();
        sb.append(getDateFormat(mContext).format(timeInMillis)).append(" ")
                .append(getTimeFormat(mContext).format(timeInMillis));
        return sb.toString();
    }

    /**
     * Both helpers wrap android.text.format.DateFormat, which returns a java.text.DateFormat for
     * the context's locale.
     */
    private DateFormat getDateFormat(Context context) {
        DateFormat mediumDateFormat =
                android.text.format.DateFormat.getDateFormat(context);
        return mediumDateFormat;
    }

    private DateFormat getTimeFormat(Context context) {
        DateFormat mediumTimeFormat =
                android.text.format.DateFormat.getTimeFormat(context);
        return mediumTimeFormat;
    }
}
