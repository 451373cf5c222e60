/*
 * Holds one step chunk: a fixed start time and step count and an end time that can still be
 * changed.
 */
package com.velnenor.lifelog.wear.stepdetector;

/**
 * Container class for step data
 */
public class Steps {

    private final long mStartTime;
    private final int mNumberOfSteps;
    private long mEndTime;

    public Steps(long startTime, long endTime, int nbrOfSteps) {
        mStartTime = startTime;
        mEndTime = endTime;
        mNumberOfSteps = nbrOfSteps;
    }

    public int getNumberOfSteps() {
        return mNumberOfSteps;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public void setEndTime(long endTime) {
        mEndTime = endTime;
    }

    /**
     * Clamped at zero, so start 5000 with end 3000 gives 0 rather than -2000.
     */
    public long getDuration() {
        return Math.max(mEndTime - mStartTime, 0);
    }

    public long getEndTime() {
        return mEndTime;
    }

    @Override
    public String toString() {
        return "Number of steps : " + mNumberOfSteps +
                " start " + mStartTime +
                " end " + mEndTime +
                " duration " + getDuration();
    }
}
