package com.velnenor.lifelog.activityengine.stepdetector;

import java.util.UUID;

/**
 * Expected order is setListener and setPreferredInterval, then start, then sessionStart.
 * sessionEnd closes the session and stop closes the counter. The hardware implementation ignores
 * sessionStart before start and rejects setPreferredInterval after it.
 */
public interface StepCounter {
    /**
     * Listen to steps reported during a session
     *
     * @param callback the callback used when steps are reported
     */
    void setListener(StepCounterCallback callback);

    /**
     * Start the step counter if not already running.
     */
    void start();

    /**
     * Stop the step counter, will shut down any threads, and stop any timers started by
     * the step counter when running.
     */
    void stop();

    /**
     * Sets a preferred interval for step updates, used during sessions.
     * The interval is used to construct batching of steps in the implementation, i.e steps will
     * be delivered each interval, but no more often than that. Default interval is 60 seconds.
     * @param interval in milli seconds
     */
    void setPreferredInterval(long interval);

    /**
     * Start counting steps in a sessions. This may lead to power wakes from suspended state
     * to deliver steps periodically ({@link #setPreferredInterval(long)})
     * @param uuid of session
     */
    void sessionStart(UUID uuid);

    /**
     * End session and return recorded steps since last update.
     * Will always return Steps from last update, if session ended at exactly the time of
     * an update the last Steps could have zero duration and number of steps.
     * @param uuid of the session
     * @return Steps since last update.
     */
    Steps sessionEnd(UUID uuid);
}
