/*
 * Callback that receives the enabled flag computed by SleepLoggingEnabledAsyncTask.
 */
package com.velnenor.lifelog.sleep;

public interface SleepLoggingEnabledListener {

    void onTaskCompleted(boolean sleepEnabled);
}
