package com.velnenor.lifelog.ui.graph;

import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;

import com.velnenor.lifelog.model.GoalWrapper;
import com.velnenor.lifelog.provider.ContentHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for handling goal notifications.
 */
public class GoalUtils {
    /**
     * Notification id used to dismiss steps and distance goal notifications.
     */
    public static final int NOTIFICATION_ID = 29326;

    /**
     * Removes the goal notifications and removes the shown notification from the list.
     *
     * @param context
     *         the context used to interact with the system.
     * @param activityType
     *         the goals that should be updated, and removed from the notification.
     */
    public static void dismissGoals(Context context, String... activityType) {
        // The notification is cancelled at once on the calling thread; the goal records are
        // updated later on a background thread.
        removeGoalNotifications(context);
        new GoalNotificationDismissTask(context, activityType).execute();
    }

    /**
     * Cancels the shown goal notification.
     *
     * @param context
     *         the context used to interact with the system.
     */
    public static void removeGoalNotifications(Context context) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }

    private static class GoalNotificationDismissTask extends AsyncTask<Void, Void, Void> {
        private String[] mActivityTypes;
        private Context mContext;

        private GoalNotificationDismissTask(Context context, String... activityTypes) {
            mContext = context;
            // The varargs array is cloned so changes the caller makes to it later cannot affect
            // the background update.
            mActivityTypes = activityTypes.clone();
        }

        @Override
        protected Void doInBackground(Void... params) {
            ContentHandler contentHandler = new ContentHandler(mContext);
            List<GoalWrapper> goalWrappers = new ArrayList<>();

            // Activity types with no stored goal are skipped; if none is found, updateGoals still
            // runs with an empty list.
            for (int i = 0; i < mActivityTypes.length; i++) {
                GoalWrapper goalWrapper = contentHandler.getGoalFromActivityType(mActivityTypes[i]);
                if (goalWrapper != null) {
                    goalWrapper.setReachedTime(System.currentTimeMillis());
                    // Reached time and status are set on each goal before one batched updateGoals
                    // call.
                    goalWrapper.setNotificationStatus(2);
                    goalWrappers.add(goalWrapper);
                }
            }
            contentHandler.updateGoals(goalWrappers);
            return null;
        }
    }
}
