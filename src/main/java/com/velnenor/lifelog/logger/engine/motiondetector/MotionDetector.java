package com.velnenor.lifelog.logger.engine.motiondetector;

/**
 * This is the interface used to trigger motion detection.
 */
public interface MotionDetector {

    /**
     * Requests a trigger for when motion is detected.
     * If motion is detected, the MotionDetectorListener#onMotionDetected
     * callback method will be called.
     */
    void requestTrigger();

    /**
     * Cancels a trigger for when motion is detected.
     * Use this when motion update is not needed anymore.
     * The MotionDetectorListener#onMotionDetected
     * callback will no longer be called.
     */
    void cancelTrigger();
}
