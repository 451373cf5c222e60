package com.velnenor.lifelog.logger.engine.motiondetector;

/**
 * A listener for handling callbacks from a MotionDetector.
 */
public interface MotionDetectorListener {

    /**
     * Called by a MotionDetector when motion is detected.
     */
    void onMotionDetected();
}
