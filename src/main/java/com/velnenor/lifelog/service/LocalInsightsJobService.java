package com.velnenor.lifelog.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;
import android.util.Log;

import com.velnenor.lifelog.utils.LocalInsightsUtils;

/**
 * Service used to generate insights.
 */

public class LocalInsightsJobService extends JobService {

    private static final String INSIGHT_TIMESTAMP_EXTRA = "timestamp_extra";
    private static final String TAG = LocalInsightsJobService.class.getSimpleName();

    /**
     * Schedule Insights job
     * @param context The context
     * @param delayBeforeExecution minimum delay before the job runs
     * @param timeStamp to start getting days data
     */
    public static void scheduleJob(Context context, long delayBeforeExecution, long timeStamp) {
        ComponentName serviceComponent = new ComponentName(context,
                LocalInsightsJobService.class);
        // The job id is always 0, so scheduling again replaces any pending insights job.
        JobInfo.Builder builder = new JobInfo.Builder(0, serviceComponent);
        builder.setMinimumLatency(delayBeforeExecution);
        PersistableBundle bundle = new PersistableBundle();
        bundle.putLong(INSIGHT_TIMESTAMP_EXTRA, timeStamp);
        builder.setExtras(bundle);
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        if (jobScheduler != null) {
            jobScheduler.schedule(builder.build());
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d(TAG, "Local insights job started");
        // Without the extra, insights are generated for the time the job runs.
        long timestamp = params.getExtras().getLong(INSIGHT_TIMESTAMP_EXTRA, System
                .currentTimeMillis());
        doBackgroundWork(params, timestamp);
        // True tells the system the work continues on another thread until jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d(TAG, "Local insights job cancelled before completion");
        // True asks for a reschedule. The worker thread is not interrupted and may still complete.
        return true;
    }

    private void doBackgroundWork(final JobParameters params, final long timestamp) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                LocalInsightsUtils.generateInsights(getApplicationContext(), timestamp);
                // Indicate that the job is finished
                // If the job has gotten to a point where it should stop,
                // we call the jobFinished(JobParameters, boolean)
                // which lets the system know that the job is completed and should be
                // removed from the execution queue
                jobFinished(params, false);
            }
        }).start();
    }

}
