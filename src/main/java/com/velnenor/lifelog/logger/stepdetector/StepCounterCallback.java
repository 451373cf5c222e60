package com.velnenor.lifelog.logger.stepdetector;

import com.velnenor.lifelog.activityengine.stepdetector.Steps;

/**
 * This is the callback that is given to the StepCounter to be able to return the data for each
 * session
 */
public interface StepCounterCallback {

    /**
     * Send the number of steps for specific session since the last call with the same session id.
     * @param steps the number of steps since the last call plus start and end time
     * @param sessionUUID the hash code of the UUID that identifies the session
     */
    void onStepsChanged(final Steps steps, final int sessionUUID);
}
