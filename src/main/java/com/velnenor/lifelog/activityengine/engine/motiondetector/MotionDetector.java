package com.velnenor.lifelog.activityengine.engine.motiondetector;

/**
 * Detects motion on the device.
 */
public interface MotionDetector {

    /**
     * Requests a trigger. This method activates {@link MotionDetector}.
     */
    void requestTrigger();

    /**
     * Cancels a trigger. This method deactivates {@link MotionDetector}.
     */
    void cancelTrigger();

}
