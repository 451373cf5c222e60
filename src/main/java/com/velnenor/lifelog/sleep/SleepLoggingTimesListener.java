/*
 * Callback that receives the start and end times of the sleep-logging interval.
 */
package com.velnenor.lifelog.sleep;

import org.joda.time.LocalTime;

public interface SleepLoggingTimesListener {

    void onTaskCompleted(LocalTime startTime, LocalTime endTime);
}
