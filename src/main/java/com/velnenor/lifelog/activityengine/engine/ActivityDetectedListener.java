package com.velnenor.lifelog.activityengine.engine;

import com.velnenor.lifelog.activityengine.engine.model.ActivityResult;

/**
 * Listener class that receives the results from any of the installed activityEngines.
 *
 */
public interface ActivityDetectedListener {
    /**
     * Called on the end of an activity quantum. Chronological order can not be assumed
     *
     * @param activityResult The result of the activity engine
     * @param timestamp      The end of the activity quantum
     * @param engineName     The name of the engine
     */
    void onActivityDetected(ActivityResult activityResult, long timestamp, String engineName);
}
