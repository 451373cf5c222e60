/*
 * Span of step counting: start and end in milliseconds with a step delta, where only the end time
 * can change after construction.
 */
package com.velnenor.lifelog.activityengine.stepdetector;

import com.velnenor.lifelog.activityengine.engine.InternalClockConverter;

public class Steps {

    private final long mStartTime;

    private long mEndTime;

    private final int mNumberOfSteps;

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

    public long getEndTime() {
        return mEndTime;
    }

    public long getDuration() {
        // Clamped at zero, so start 5000 and end 3000 give 0 instead of -2000.
        return Math.max(mEndTime - mStartTime, 0);
    }

    @Override
    public String toString() {
        return "Number of steps : " + mNumberOfSteps + " start "
                + InternalClockConverter.getHumanReadableTime(mStartTime) + " end "
                + InternalClockConverter.getHumanReadableTime(mEndTime);
    }
}
