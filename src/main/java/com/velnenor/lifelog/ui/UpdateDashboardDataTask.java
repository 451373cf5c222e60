/*
 * Computes the current value of every stored goal for one day window on a background thread, then
 * hands the results, as tile updates, to the dashboard handler on the main thread. The activity
 * and handler are held through weak references, so the task does not keep them alive, and each is
 * checked again before use. Heart rate goals take the last reading in the window. Sleep goals use
 * a window shifted back twelve hours. All other goals are measured up to the earlier of the window
 * end and the current time.
 */
package com.velnenor.lifelog.ui;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.velnenor.lifelog.model.GoalWrapper;
import com.velnenor.lifelog.model.HeartRateData;
import com.velnenor.lifelog.model.Tile;
import com.velnenor.lifelog.model.Tile.Update;
import com.velnenor.lifelog.provider.ContentHandler;
import com.velnenor.lifelog.service.GoalChecker;
import com.velnenor.lifelog.ui.dashboard.DashboardHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Async task to retrieve the latest data for the respective tiles.
 */
public class UpdateDashboardDataTask extends AsyncTask<Void, Void, List<Update> > {

    private WeakReference<Activity> mActivityWeakReference;

    private WeakReference<DashboardHandler> mDashboardHandlerWeakReference;

    /**
     * Window bounds in epoch milliseconds, fixed at construction.
     */
    private final long mStartTime;

    private final long mEndTime;

    /**
     * @param activity the calling activity
     * @param dashboardHandler the calling dashboardHandler. Do not call dashboardHandler methods from doInBackground since it
     *                           may run on a different thread.
     * @param startTime start time of desired calender day
     * @param endTime end time of desired calender day
     */
    public UpdateDashboardDataTask(Activity activity,
                                   DashboardHandler dashboardHandler,
                                   long startTime,
                                   long endTime) {
        super();
        mActivityWeakReference = new WeakReference<Activity>(activity);
        mDashboardHandlerWeakReference = new WeakReference<DashboardHandler>(dashboardHandler);
        mStartTime = startTime;
        mEndTime = endTime;
    }

    @Override
    protected List<Update>  doInBackground(Void... arg0) {
        Context context = null;
        Activity activity = mActivityWeakReference.get();
        List<Update> updates = null;
        // Returns null when the activity is gone or the task was cancelled, which onPostExecute
        // treats as nothing to deliver.
        if (activity != null && !isCancelled()) {
            context = activity.getApplicationContext();
            ContentHandler contentHandler = new ContentHandler(context);
            HeartRateData heartData;
            // Read once before the loop and shared by every body effort goal.
            heartData = contentHandler.getLastHeartRateReadingBetween(mStartTime, mEndTime);
            List<GoalWrapper> goals = contentHandler.getAllGoals();
            updates = new ArrayList<Tile.Update>();

            for (GoalWrapper wrapper : goals) {
                // Checked for each goal so that a cancelled task stops without finishing the loop.
                if (isCancelled()) {
                    return null;
                }

                switch (wrapper.getActivityType()) {
                    case BODYEFFORT:
                        // -1 stands for no heart rate reading in the window.
                        wrapper.setCurrentValue(heartData != null ? heartData.getHeartRateBPM() : -1);
                        break;
                    case SLEEP:
                        long offset = TimeUnit.HOURS.toMillis(12); // The sleep day is shifted by 12 hours.
                        // Example: a window from midnight to midnight becomes noon of the previous
                        // day to noon of this day.
                        long startTimeOffset = mStartTime - offset;
                        long endTimeOffset = mEndTime - offset;
                        GoalChecker.updateGoalWrapper(startTimeOffset, endTimeOffset,
                                wrapper, context , true);
                        break;
                    default:
                        // Clamping to the current time keeps a window for today from reaching past
                        // now.
                        long endTime = System.currentTimeMillis();
                        GoalChecker.updateGoalWrapper(mStartTime, Math.min(mEndTime, endTime),
                                wrapper, context , true);
                        break;
                }
                // The final flag is true only for goals whose target is above zero.
                updates.add(new Tile.Update(wrapper.getActivityType().getType(),
                        wrapper.getGoalObj().getGoal(), wrapper.getCurrentValue(),
                        wrapper.getGoalObj().getGoal() > 0));
            }
        }
        return updates;
    }

    @Override
    protected void onPostExecute(List<Update> updates) {
        Activity activity;
        DashboardHandler dashboardHandler;

        activity = mActivityWeakReference.get();
        dashboardHandler = mDashboardHandlerWeakReference.get();
        boolean isActivityOk = activity != null && ! activity.isFinishing();
        boolean isResultOk = updates != null && !isCancelled();
        boolean isHandlerOk = dashboardHandler != null && ! dashboardHandler.isDestroyed();

        // Delivers only when all three checks hold: the activity is live and not finishing, the
        // result is non-null and not cancelled, and the handler is not destroyed.
        if (isActivityOk && isResultOk && isHandlerOk) {
            dashboardHandler.scheduleProgressUpdate(updates);
        }
    }
}
