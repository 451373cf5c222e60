package com.velnenor.lifelog.activityengine.engine.motiondetector;

/**
 * Gets notified upon detected motion.
 */
public interface MotionDetectorListener {

    /**
     * This method is called when motion has been detected.
     */
    void onMotionDetected();
}
