/*
 * Reads whether sleep logging is enabled off the main thread and hands the result to a listener on
 * the main thread. The context and the listener are both held weakly so the task does not keep
 * them alive. A collected context yields false, and a collected listener gets no callback.
 */
package com.velnenor.lifelog.sleep;

import android.content.Context;
import android.os.AsyncTask;

import com.velnenor.lifelog.logger.SleepLoggingHelper;

import java.lang.ref.WeakReference;

public class SleepLoggingEnabledAsyncTask extends AsyncTask<Void, Void, Boolean> {

    private final WeakReference<Context> mContextWeak;

    private final WeakReference<SleepLoggingEnabledListener> mSleepLoggingEnabledListenerWeak;

    public SleepLoggingEnabledAsyncTask(Context context, SleepLoggingEnabledListener sleepLoggingEnabledListener) {
        this.mContextWeak = new WeakReference<>(context);
        this.mSleepLoggingEnabledListenerWeak = new WeakReference<>(sleepLoggingEnabledListener);
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        Context context = mContextWeak.get();
        return context != null ? SleepLoggingHelper.isSleepLoggingEnabled(context) : false;
    }

    @Override
    protected void onPostExecute(Boolean sleepLoggedEnabled) {
        SleepLoggingEnabledListener listener = mSleepLoggingEnabledListenerWeak.get();
        if (listener != null) {
            listener.onTaskCompleted(sleepLoggedEnabled);
        }
    }
}
