package com.velnenor.lifelog.logger.smartwear;

import com.velnenor.lifelog.activityengine.logging.Logger;

/**
 * Handles Start and end Timestamp for Smart wear.
 */
public class Timestamp {

    private static final long INVALID_TIMESTAMP = -1L;

    private long mEndTime = INVALID_TIMESTAMP;
    private long mStartTime = INVALID_TIMESTAMP;

    /**
     * Constructor, Initializes Start time and end time.
     *
     * @param startTime the start time.
     * @param endTime the end time.
     */
    public Timestamp(long startTime, long endTime) {
        this.mStartTime = startTime;
        this.mEndTime = endTime;
        // Invalid values are only logged, not rejected, so the object can still hold a negative
        // time or a start after its end.
        if (mStartTime < 0 || mEndTime < 0) {
            Logger.e("Time should be positive value");
        }
        if (mStartTime > mEndTime) {
            Logger.e("Start time should not be after end time");
        }
    }

    /**
     * constructor, Initializes object with start time and duration.
     *       end time = start time + duration
     * @param startTime the start time.
     * @param duration the duration.
     */
    public Timestamp(long startTime, int duration) {
        this(startTime, duration + startTime);
    }

    /**
     * Constructor, Initializes object with all minus one.
     */
    public Timestamp() {
    }

    /**
     * Set the start time.
     *
     * @param startTime the start time.
     */
    public void setStartTime(long startTime) {
        // Unlike the constructor, the setters throw on negative input. They do not check start
        // against end.
        if (startTime < 0) {
            throw new IllegalArgumentException("time should be positive value");
        }
        mStartTime = startTime;
    }

    /**
     * Get the start time.
     *
     * @return the start time.
     */
    public long getStartTime() {
        return mStartTime;
    }

    /**
     * Set the end time.
     *
     * @param endTime the end time.
     */
    public void setEndTime(long endTime) {
        if (endTime < 0) {
            throw new IllegalArgumentException("time should be positive value");
        }
        mEndTime = endTime;
    }

    /**
     * Get the end time.
     *
     * @return the end time.
     */
    public long getEndTime() {
        return mEndTime;
    }

    /**
     * Get the duration.
     *
     * @return duration the duration.
     */
    public int getDuration() {
        if (mStartTime == INVALID_TIMESTAMP || mEndTime == INVALID_TIMESTAMP) {
            throw new IllegalStateException("start time or end time is invalid");
        }
        // The difference is narrowed to int, so it is only exact for spans up to Integer.MAX_VALUE
        // ms, about 24.8 days.
        return (int) (mEndTime - mStartTime);
    }

    /**
     * Is timestamp equal.
     *
     * @param timestamp the timestamp.
     * @return result of the comparison.
     */
    public boolean timestampEquals(Timestamp timestamp) {
        long startTime = timestamp.getStartTime();
        long endTime = timestamp.getEndTime();
        return (this.mStartTime == startTime) && (this.mEndTime == endTime);
    }
}
