package com.velnenor.lifelog.activityengine.stepdetector;

/**
 * The hardware counter passes the session UUID's hashCode as sessionId.
 */
public interface StepCounterCallback {
    /**
     * Will be called when steps changed.
     * @param steps delta steps since last update
     * @param sessionId id of the owning session.
     */
    void onStepsChanged(Steps steps, int sessionId);
}
