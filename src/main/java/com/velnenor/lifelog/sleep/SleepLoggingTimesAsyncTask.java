/*
 * Loads the start and end times of the sleep-logging interval off the main thread and passes them
 * to a listener on the main thread.
 */
package com.velnenor.lifelog.sleep;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import com.velnenor.lifelog.logger.SleepLoggingHelper;

import java.lang.ref.WeakReference;

import org.joda.time.LocalTime;

public class SleepLoggingTimesAsyncTask extends AsyncTask<Void, Void, Pair<LocalTime, LocalTime>> {

    private final WeakReference<Context> mContextWeak;

    private final WeakReference<SleepLoggingTimesListener> mSleepLoggingTimesListenerWeak;

    public SleepLoggingTimesAsyncTask(Context context, SleepLoggingTimesListener sleepLoggingTimesListener) {
        this.mContextWeak = new WeakReference<>(context);
        this.mSleepLoggingTimesListenerWeak = new WeakReference<>(sleepLoggingTimesListener);
    }

    @Override
    protected Pair<LocalTime, LocalTime> doInBackground(Void... voids) {
        Context context = mContextWeak.get();
        // The weakly held context is passed as read, so it is null if it was collected before the
        // task ran.
        return SleepLoggingHelper.getSleepLoggingInterval(context);
    }

    @Override
    protected void onPostExecute(Pair<LocalTime, LocalTime> startAndEndTime) {
        // The listener is held weakly; if it has been collected, the result is dropped without a
        // callback.
        SleepLoggingTimesListener listener = mSleepLoggingTimesListenerWeak.get();
        if (listener != null) {
            // first is the interval start and second is its end, matching the order of the
            // listener's parameters.
            listener.onTaskCompleted(startAndEndTime.first, startAndEndTime.second);
        }
    }
}
