package com.velnenor.lifelog.wear.stepdetector;

public interface StepCounterCallback {
    /**
     * Receives the latest step chunk together with a running total.
     */
    void onStepsChanged(Steps steps, int totalSteps);
}
