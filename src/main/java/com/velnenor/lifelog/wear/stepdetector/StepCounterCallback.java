package com.velnenor.lifelog.wear.stepdetector;

public interface StepCounterCallback {
    /**
     * Receives the latest step chunk together with the hashCode of its session's UUID.
     */
    void onStepsChanged(Steps steps, int sessionId);
}
