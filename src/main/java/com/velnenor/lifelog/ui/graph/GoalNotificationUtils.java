package com.velnenor.lifelog.ui.graph;

import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;

import com.velnenor.lifelog.model.GoalWrapper;
import com.velnenor.lifelog.provider.ContentHandlerFactory;
import com.velnenor.lifelog.provider.SyncDataHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a utility class when it comes to handling goal notifications.
 */
public class GoalNotificationUtils {

    /**
     * Dismisses the goals for the provided activity types. The user will no longer get notified
     * about this goal what so ever.
     *
     * @param context The Context used to access resources.
     * @param activityTypes One or more activity types for the goal that should be dismissed.
     */
    public static void dismissGoals(final Context context, final String... activityTypes) {
        // The status bar notification is removed at once on the calling thread; the stored goals
        // are updated later on a background thread.
        removeGoalNotifications(context);
        final GoalNotificationDismissTask task = new GoalNotificationDismissTask(context,
                activityTypes);
        task.execute();
    }

    /**
     * Removes the goal notification from the status bar.
     *
     * @param context The Context used to access resources.
     */
    public static void removeGoalNotifications(final Context context) {
        final NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService can return null, in which case there is nothing to cancel.
        if (notificationManager != null) {
            // Must match the id used when the goal notification was posted
            notificationManager.cancel(7);
        }
    }

    /**
     * Looks up and updates the goals off the main thread.
     */
    private static class GoalNotificationDismissTask extends AsyncTask<Void, Void, Void> {

        private final Context mContext;

        private final String[] mActivityTypes;

        private GoalNotificationDismissTask(final Context context,
                final String[] activityTypes) {
            super();
            mContext = context;
            // The varargs array is copied so later changes by the caller do not reach the
            // background work.
            mActivityTypes = activityTypes.clone();
        }

        @Override
        protected Void doInBackground(final Void... params) {
            final SyncDataHandler contentHandler =
                    ContentHandlerFactory.getSyncDataHandler(mContext);

            final List<GoalWrapper> goals = new ArrayList<>();
            // Activity types without a goal are skipped; each goal found is stamped with the
            // current time and notification status 2.
            for (String activityType : mActivityTypes) {
                GoalWrapper goalWrapper = contentHandler.getGoalFromActivityType(activityType);
                if (goalWrapper != null) {
                    goalWrapper.setReachedTime(System.currentTimeMillis());
                    goalWrapper.setNotificationStatus(2);
                    goals.add(goalWrapper);
                }
            }

            // All goals found are written in one call, which runs even when none were found.
            contentHandler.updateGoals(goals);

            return null;
        }
    }
}
