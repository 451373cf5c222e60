package com.velnenor.lifelog.logger.connecteddevices;

import com.velnenor.lifelog.activityengine.logging.Logger;

/**
 * Timestamp for a session.
 */
public class Timestamp {
    /**
     * Both times start as INVALID_TIMESTAMP (-1) until they are set.
     */
    private long mStartTime = INVALID_TIMESTAMP;
    private long mEndTime = INVALID_TIMESTAMP;
    private static final long INVALID_TIMESTAMP = -1L;

    public Timestamp() {}

    public Timestamp(long startTime, long endTime) {
        mStartTime = startTime;
        mEndTime = endTime;
        // Negative or reversed times are only logged; the instance is still built with the given
        // values.
        if (mStartTime < 0 || mEndTime < 0) {
            // Error: Time should be positive
            Logger.e("Time should be positive value");
        }

        if (mStartTime > mEndTime) {
            // Error: Start time should be earlier that end time
            Logger.e("Start time should not be after end time");
        }
    }

    public Timestamp(long startTime, int durationInMilliseconds) {
        // Example: start 1000 with duration 500 gives end 1500.
        this(startTime, startTime + durationInMilliseconds);
    }

    public void setStartTime(long startTime) {
        // Unlike the constructor, the setters reject negative times. A start time later than the
        // end time is not checked here.
        if (startTime < 0) {
            throw new IllegalArgumentException("time should be positive value");
        }
        mStartTime = startTime;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public void setEndTime(long endTime) {
        if (endTime < 0) {
            throw new IllegalArgumentException("time should be positive value");
        }
        mEndTime = endTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public int getDuration() {
        // Fails if either time is still the -1 sentinel.
        if (mStartTime == INVALID_TIMESTAMP || mEndTime == INVALID_TIMESTAMP) {
            throw new IllegalStateException("start time or end time is invalid");
        }
        return (int) (mEndTime - mStartTime);
    }

    /**
     * Check if this Timestamp equals to another.
     *
     * @param otherTimestamp the instance to be compared with this object
     * @return true if equals, false otherwise
     */
    public boolean timestampEquals(Timestamp otherTimestamp) {
        long otherStartTime = otherTimestamp.getStartTime();
        long otherEndTime = otherTimestamp.getEndTime();
        // Two default-constructed instances are equal, since both hold -1 for start and end.
        return this.mStartTime == otherStartTime && this.mEndTime == otherEndTime;
    }
}
