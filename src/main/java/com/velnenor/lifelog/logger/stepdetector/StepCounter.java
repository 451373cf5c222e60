package com.velnenor.lifelog.logger.stepdetector;

import com.velnenor.lifelog.activityengine.stepdetector.Steps;
import java.util.UUID;

/**
 * Interface between logger and step counter implementations that sets a callback listener and
 * does session start and stop of the step counter
 */
public interface StepCounter {

    /**
     * Sets the callback listener
     *
     * @param callback the callback listener
     */
    void setListener(StepCounterCallback callback);

    /**
     * Allows doing resource allocation of any kind, from counting amount of sessions to perhaps
     * adding a sensor listener. Must be called before starting sessions.
     */
    void start();

    /**
     * Start a session, can use the UUID to identify the session.
     * Normally called together with starting and stopping the walking session
     *
     * @param sessionUUID a UUID that is used to identify the session
     */
    void sessionStart(UUID sessionUUID);

    /**
     * Ends a session and return the number of steps that the session counted.
     * Normally called together with starting and stopping the walking session
     *
     * @param sessionUUID a UUID that is used to identify the session
     * @return the number of steps
     */
    Steps sessionEnd(UUID sessionUUID);

    /**
     * Stops the stepcounter and releases its resources.
     */
    void stop();
}
