package com.velnenor.lifelog.logger.engine;

import com.velnenor.lifelog.logger.engine.model.ActivityResult;

/**
 * A listener for receiving activity detections from {@link AbstractActivityEngine}
 */

public interface ActivityDetectedListener {
    /**
     * Runs on the engine's session thread for every result except IGNORED.
     */
    void onActivityDetected(ActivityResult activityResult, long timestamp, String engine);
}
