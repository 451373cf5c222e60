/*
 * Computes progress toward each stored goal from the synced activity data in a time window, and
 * runs two background tasks around that computation. GoalCheckerTask loads every goal, measures
 * today's progress through updateGoalWrapper, moves each reached goal's notification status on,
 * writes changed goals back and refreshes the goal notification. GoalNotificationDismissTask marks
 * goals as dismissed. updateGoalWrapper picks a data source by activity type, sums minutes, steps
 * or calories into a running total and records when that total first met the target. Physical data
 * reads go through a static cache that every caller shares, keyed on the requested window.
 */
package com.velnenor.lifelog.service;

import android.content.Context;
import android.os.AsyncTask;

import com.velnenor.lifelog.activityengine.sleep.SleepState;
import com.velnenor.lifelog.logger.model.ApplicationData;
import com.velnenor.lifelog.logger.model.MusicData;
import com.velnenor.lifelog.logger.model.PhysicalData;
import com.velnenor.lifelog.logger.model.SleepData;
import com.velnenor.lifelog.model.ActivityDataHolder;
import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.model.GoalLevel;
import com.velnenor.lifelog.model.GoalWrapper;
import com.velnenor.lifelog.model.User;
import com.velnenor.lifelog.provider.ContentHandlerFactory;
import com.velnenor.lifelog.provider.SyncDataHandler;
import com.velnenor.lifelog.utils.DataBlacklist;
import com.velnenor.lifelog.utils.DataUtils;
import com.velnenor.lifelog.utils.NotificationUtils;
import com.velnenor.lifelog.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GoalChecker {

    /**
     * End of the window whose physical data is held in sCachedPhysDataList; a new request's end
     * may differ from it by up to two seconds and still reuse the list.
     */
    private static long sCachedEndOfPeriod;

    /**
     * Start of the cached window; unlike the end, a new request's start must match it exactly.
     */
    private static long sCashedStartOfPeriod;

    /**
     * Physical data for the cached window, created on first use and only read or replaced inside
     * the synchronized getPhysicalData.
     */
    private static List<PhysicalData> sCachedPhysDataList;

    /**
     * Perform a goal check in background
     * @param context The context
     */
    public static void checkGoals(Context context) {
        // Each call starts a new task, so the check, its database writes and the notification
        // update all run off the calling thread.
        new GoalCheckerTask(context).execute();
    }

    /**
     * Dismiss the goal notifications of activity types provided.
     * @param context the context
     * @param activityTypes Activity Type that matches with ActivityType Enum.
     */
    public static void dismissGoals(Context context, String... activityTypes) {
        // First clear them from the notification directly, then remove them in background.
        // This makes them disappear from the notification with no delay.
        NotificationUtils.updateGoalNotificationIfEnabled(context, null);
        // The background task persists the dismissal, so a later check on the same day leaves
        // these notifications hidden.
        new GoalNotificationDismissTask(context).execute(activityTypes);
    }

    /**
     * Check total to the day we want to check goals.
     * @param fromTime The time stamp optional to start from. must be from day we are checking,
     * @param toTime The day to check goals
     * @param goalWrapper The goals to check
     * @param context The context
     */
    public static void updateGoalWrapper(long fromTime, long toTime, GoalWrapper goalWrapper,
            Context context) {
        // Without force, a goal with no target skips all data reads and is stored with value zero.
        updateGoalWrapper(fromTime, toTime, goalWrapper, context, false);
    }

    /**
     * Check total to the day we want to check goals.
     * @param fromTime The time stamp optional to start from
     * @param toTime The day to check goals.
     * @param goalWrapper The goals to check
     * @param context The context
     * @param force if true, the value is calculated even when no goal target is set.
     */
    public static void updateGoalWrapper(long fromTime, long toTime, GoalWrapper goalWrapper,
            Context context, boolean force) {
        // These keep their defaults if the goal has no target and force is off, or if the activity
        // type is null; the three setters at the end then store value zero, no reached time and
        // not reached.
        float newValue = 0f;
        long reachedTime = 0;
        int target = goalWrapper.getGoalObj().getGoal();
        boolean goalReached = false;
        if (target != 0 || force) {
            SyncDataHandler dataHandler = ContentHandlerFactory.getSyncDataHandler(context);

            ActivityType activity = goalWrapper.getActivityType();
            if (activity != null) {
                switch (activity) {
                case SLEEP:
                    List<ActivityDataHolder<SleepData>> sleepData =
                            dataHandler.getSleepData(fromTime, toTime);
                    for (ActivityDataHolder<SleepData> sleepDataHolder : sleepData) {
                        SleepData sleep = sleepDataHolder.getActivityData();
                        long startTime = sleep.getStartTime();
                        long endTime = sleep.getEndTime();
                        long current;
                        // A record that sticks out of the window on either side is walked minute
                        // by minute, one sleep state per minute from its start; for example a
                        // record starting at 23:30 with fromTime at midnight skips its first 30
                        // states, and the walk stops once current reaches toTime. A record wholly
                        // inside the window uses its own slept-minutes total instead.
                        if (fromTime > startTime || toTime < endTime) {
                            // Count only the non-awake minutes inside the period
                            current = sleep.getStartTime();
                            for (int state : sleep.getSleepState()) {
                                if (current >= toTime) {
                                    break;
                                }
                                if (current >= fromTime && SleepState.valueOf(state) != SleepState
                                        .AWAKE) {
                                    newValue++;
                                }
                                current += TimeUnit.MINUTES.toMillis(1);
                            }
                        } else { //If we get all sleep use helper method
                            newValue += sleep.getMinutesSlept();
                            // For a wholly included record the candidate reached time is its end,
                            // while in the walked branch it is the minute where the walk stopped.
                            current = sleep.getEndTime();
                        }
                        // The reached time is taken only the first time the running total meets
                        // the target, so later records in the list do not move it.
                        if (newValue >= target && !goalReached) {
                            goalReached = true;
                            reachedTime = current;
                        }
                    }
                    break;
                case STEPS:
                    List<PhysicalData> walkPhysDataList =
                            getPhysicalData(dataHandler, fromTime, toTime);
                    for (PhysicalData physData : walkPhysDataList) {
                        long start = physData.getStartTime();
                        long end = physData.getEndTime();
                        // The record's own bounds and the window are passed to
                        // DataUtils.getIncludedDataValue, which decides how much of the step count
                        // is added.
                        newValue += DataUtils.getIncludedDataValue(physData.getTotalStepCount(),
                                start, end, fromTime, toTime);
                        // Steps use GoalLevel.translate to decide completion, unlike the other
                        // types, which compare the running total with the target directly.
                        boolean isGoalMet = GoalLevel.translate(target, newValue).equals
                                (GoalLevel.COMPLETE);
                        if (isGoalMet && !goalReached) {
                            goalReached = true;
                            reachedTime = physData.getEndTime();
                        }
                    }
                    break;
                case CALORIES:
                    List<PhysicalData> burnedPhysDataList =
                            getPhysicalData(dataHandler, fromTime, toTime);

                    User user = User.getUser(context);
                    float perHourCals = user.getHourlyBaseCalorieBurn();
                    // Base burn over the whole period, in minutes times calories per minute
                    newValue = ((toTime - fromTime) / (float) TimeUnit.MINUTES.toMillis(1)) *
                            (perHourCals / 60f);
                    // When base burn alone meets the target, the reached time is the window end,
                    // and the loop below cannot move it because goalReached is already true.
                    if (newValue >= target) {
                        goalReached = true;
                        reachedTime = toTime;
                    }
                    for (PhysicalData physData : burnedPhysDataList) {
                        long end = physData.getEndTime();
                        long start = physData.getStartTime();
                        // Active calories from each overlapping record are added on top of the
                        // base value.
                        newValue += DataUtils.getIncludedDataValue(physData.getTotalAEECalories(),
                                start, end, fromTime, toTime);
                        if (newValue >= target && !goalReached) {
                            reachedTime = physData.getEndTime();
                            goalReached = true;
                        }
                    }
                    break;
                case MUSIC:
                    List<MusicData> musicDataList = dataHandler.getMusicData(fromTime, toTime);
                    for (MusicData musicData : musicDataList) {
                        long end = musicData.getEndTime();
                        // Clamping the start to fromTime keeps the part of a session begun before
                        // the window out of the total; dividing by one minute's milliseconds turns
                        // the duration into minutes.
                        long start = Math.max(musicData.getStartTime(), fromTime);
                        newValue += DataUtils.getIncludedDataDuration(start,
                                end, fromTime, toTime) /
                                (float) TimeUnit.MINUTES.toMillis(1);
                        if (newValue >= target && !goalReached) {
                            reachedTime = musicData.getEndTime();
                            goalReached = true;
                        }
                    }

                    // Music goals also count time spent in apps of the music type, adding to the
                    // same running total, so either source can complete the goal; packages in
                    // DataBlacklist are skipped.
                    List<ApplicationData> appMusicDataList =
                            dataHandler.getApplicationData(fromTime,
                                    toTime, activity.getType(), false);
                    for (ApplicationData appData : appMusicDataList) {
                        if (!DataBlacklist.containsPackage(appData.getPackageName())) {
                            long end = appData.getEndTime();
                            long start = Math.max(appData.getStartTime(), fromTime);
                            newValue += DataUtils.getIncludedDataDuration(start,
                                    end, fromTime, toTime) /
                                    (float) TimeUnit.MINUTES.toMillis(1);
                            if (newValue >= target && !goalReached) {
                                reachedTime = appData.getEndTime();
                                goalReached = true;
                            }
                        }
                    }
                    break;
                case BOOKS:
                case WATCH:
                case PHOTO:
                case BROWSING:
                case GAME:
                case ENTERTAINMENT:
                case COMMUNICATION:
                    // All application data is fetched with no type filter, and each entry counts
                    // only if ActivityType.getActivityType maps it to the goal's activity.
                    List<ApplicationData> appDataList =
                            dataHandler.getApplicationData(fromTime,
                                    toTime, null, false);
                    for (ApplicationData appData : appDataList) {
                        if (activity == ActivityType.getActivityType(appData)) {
                            long end = appData.getEndTime();
                            long start = Math.max(appData.getStartTime(), fromTime);
                            newValue += DataUtils.getIncludedDataDuration(start,
                                    end, fromTime, toTime) /
                                    (float) TimeUnit.MINUTES.toMillis(1);
                            if (newValue >= target && !goalReached) {
                                reachedTime = appData.getEndTime();
                                goalReached = true;
                            }
                        }

                    }
                    break;

                default:
                    // Every other activity type counts minutes of the physical data records that
                    // map to that type, read through the shared cache.
                    List<PhysicalData> physicalDataList =
                            getPhysicalData(dataHandler, fromTime, toTime);
                    for (PhysicalData physicalData : physicalDataList) {
                        if (activity == ActivityType.getActivityType(physicalData)) {
                            long end = physicalData.getEndTime();
                            long start = Math.max(physicalData.getStartTime(), fromTime);
                            newValue += DataUtils.getIncludedDataDuration(start,
                                    end, fromTime, toTime) /
                                    (float) TimeUnit.MINUTES.toMillis(1);
                            if (newValue >= target && !goalReached) {
                                reachedTime = physicalData.getEndTime();
                                goalReached = true;
                            }
                        }
                    }
                    break;


                }
            }
        } else { // invalid goal
            goalReached = false;
        }
        // Even when force computed a value for a goal with no target, the reached time is stored
        // as zero and the goal as not reached.
        goalWrapper.setCurrentValue(newValue);
        goalWrapper.setReachedTime(target != 0 ? reachedTime : 0);
        goalWrapper.setGoalReached(target != 0 && goalReached);
    }


    /**
     * Get all physical data from cursor at once.
     * cached physical data for GoalChecker
     * @param reader the SyncDataHandler
     * @return A list of physical data
     */
    private static synchronized List<PhysicalData> getPhysicalData(SyncDataHandler reader,
            long fromTime, long toTime) {
        // Synchronized because the cache fields are static and may be used by checks running on
        // different threads.
        if (sCachedPhysDataList == null) {
            sCachedPhysDataList = new ArrayList<>();
        }
        // only fetch new data on new time stamps, These are now allowed to
        // differ 2 sec this counts as the same;
        if (fromTime != sCashedStartOfPeriod || Math
                .abs(toTime - sCachedEndOfPeriod) > TimeUnit.SECONDS.toMillis(2)) {
            sCashedStartOfPeriod = fromTime;
            sCachedEndOfPeriod = toTime;
            sCachedPhysDataList.clear();
            List<ActivityDataHolder<PhysicalData>> dataList =
                    reader.getPhysicalData(fromTime, toTime, null);
            for (ActivityDataHolder<PhysicalData> physicalDataHolder : dataList) {
                sCachedPhysDataList.add(physicalDataHolder.getActivityData());
            }
        }
        //Return a new list copy of cached list, as we do not want to change cached values
        return new ArrayList<>(sCachedPhysDataList);

    }

    /**
     * Async task that checks for new goals.
     */
    private static class GoalCheckerTask extends AsyncTask<Void, Void, Void> {
        private final Context mContext;
        /**
         * Goals whose notification status changed during this run and must be written back to the
         * database.
         */
        private final List<GoalWrapper> mGoalsToUpdate = new ArrayList<>();
        /**
         * Goals whose notification should be shown, including ones already showing whose status
         * did not change.
         */
        private final List<GoalWrapper> mGoalsToNotify = new ArrayList<>();

        private GoalCheckerTask(Context context) {
            mContext = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            SyncDataHandler dataHandler = ContentHandlerFactory.getSyncDataHandler(mContext);
            List<GoalWrapper> goalWrappers = dataHandler.getAllGoals();
            for (GoalWrapper goalWrapper : goalWrappers) {
                // Goals without a positive target are skipped and keep their stored values.
                if (goalWrapper.getGoalObj().getGoal() > 0) {
                    checkGoal(goalWrapper);
                }
            }
            // The notification is rebuilt only when at least one goal changed status; goals that
            // were already showing are then included from mGoalsToNotify, but on their own they do
            // not cause a rebuild.
            if (hasUpdatedNotifications()) {
                NotificationUtils.updateGoalNotificationIfEnabled(mContext, mGoalsToNotify);

            }
            if (mGoalsToUpdate.size() > 0) {
                dataHandler.updateGoals(mGoalsToUpdate);
            }
            return null;
        }

        /**
         * A goal is added to mGoalsToUpdate only after its reached time was found positive, so
         * this returns true whenever that list is non-empty.
         */
        private boolean hasUpdatedNotifications() {
            for (GoalWrapper goalWrapper : mGoalsToUpdate) {
                if (goalWrapper.getReachedTime() > 0) {
                    return true;
                }
            }
            return false;
        }

        void checkGoal(GoalWrapper goalWrapper) {
            // Progress is measured from the start of today up to now.
            long current = System.currentTimeMillis();
            long startOfCurrentDate = TimeUtils.getStartOfDay(current);
            // Read before updateGoalWrapper overwrites it, so updateGoal can tell whether the
            // previous reach came before today.
            long lastReachedTimeOfGoal = goalWrapper.getReachedTime();
            GoalChecker.updateGoalWrapper(startOfCurrentDate, current, goalWrapper, mContext);

            if (updateGoal(goalWrapper, lastReachedTimeOfGoal)) {
                mGoalsToNotify.add(goalWrapper);
            }
        }

        /**
         * Updates the status of the goal based on the goals reached time and
         * last reached time of goal
         * @param goal the goal to set value for
         */
        private boolean updateGoal(GoalWrapper goal, long lastReach) {
            // A goal not reached in today's window returns false and keeps its status.
            if (goal.getReachedTime() > 0) {
                switch (goal.getNotificationStatus()) {
                case 1: // showing
                    return true;
                // The dismiss task stores the dismissal moment as the reached time, so while that
                // moment is still today the goal stays hidden; once the previous reach lies before
                // today's start, the goal is shown again.
                case 2: // dismissed
                    // Check if this is a new day
                    long time = System.currentTimeMillis();
                    long startOfDay = TimeUtils.getStartOfDay(time);
                    if (lastReach < startOfDay) {
                        goal.setNotificationStatus(1);
                        mGoalsToUpdate.add(goal);
                        return true;
                    }
                    break;
                case 0: // pending
                    // Goal has been created but we have not yet notified the user
                    goal.setNotificationStatus(1);
                    mGoalsToUpdate.add(goal);
                    return true;
                // Any status other than 0, 1 or 2 throws, which ends the check for all remaining
                // goals.
                default:
                    throw new IllegalStateException("Unknown goal status " +
                            goal.getNotificationStatus());
                }
            }
            return false;
        }
    }

    /**
     * Async task that dismisses goal notifications.
     */
    private static class GoalNotificationDismissTask extends AsyncTask<String, Void, Void> {
        private final Context mContext;

        private GoalNotificationDismissTask(Context context) {
            mContext = context;
        }

        @Override
        protected Void doInBackground(String... activityTypes) {
            SyncDataHandler dataHandler = ContentHandlerFactory.getSyncDataHandler(mContext);

            List<GoalWrapper> goalsToUpdate = new ArrayList<>();
            for (String activityType : activityTypes) {
                // Activity types with no stored goal are skipped.
                GoalWrapper dismissedGoalWrapper = dataHandler.getGoalFromActivityType(activityType);
                if (dismissedGoalWrapper != null) {
                    // Setting time so that the notifications do not show again today
                    dismissedGoalWrapper.setReachedTime(System.currentTimeMillis());
                    // Mark as dismissed
                    dismissedGoalWrapper.setNotificationStatus(2);
                    goalsToUpdate.add(dismissedGoalWrapper);
                }
            }
            // This runs even when no goal was found, passing an empty list.
            dataHandler.updateGoals(goalsToUpdate);
            return null;
        }
    }

}
