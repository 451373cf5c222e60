/*
 * Holds a start and end time in milliseconds, with -1 marking a time that has not been set. The
 * two-argument constructor only logs bad ranges and keeps the values, while the setters reject
 * negative times with an exception.
 */
package com.velnenor.lifelog.wear;

import android.util.Log;

public class Timestamp {

    private static final String TAG = Timestamp.class.getSimpleName() + "-wear";
    private static final long INVALID_TIMESTAMP = -1;

    protected long mStartTime = INVALID_TIMESTAMP;
    protected long mEndTime = INVALID_TIMESTAMP;

    public Timestamp() {
        // nothing to do
    }

    public Timestamp(long startTime, long endTime) {
        mStartTime = startTime;
        mEndTime = endTime;
        if (mStartTime < 0 || mEndTime < 0) {
            Log.e(TAG, "Time should be positive value");
        }
        if (mStartTime > mEndTime) {
            Log.e(TAG, "Start time should not be after end time");
        }
    }

    /**
     * The duration is added directly to the start, so it must be in milliseconds too; start 1000
     * and duration 500 give end 1500.
     */
    public Timestamp(long startTime, int duration) {
        this(startTime, startTime + duration);
    }

    public void setStartTime(long time) {
        if (time < 0) {
            throw new IllegalArgumentException("time should be positive value");
        }
        mStartTime = time;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public void setEndTime(long time) {
        if (time < 0) {
            throw new IllegalArgumentException("time should be positive value");
        }
        mEndTime = time;
    }

    public long getEndTime() {
        return mEndTime;
    }

    /**
     * Throws while either time still holds the -1 marker, as after the no-argument constructor.
     */
    public int getDuration() {
        if (mStartTime == INVALID_TIMESTAMP || mEndTime == INVALID_TIMESTAMP) {
            throw new IllegalStateException("start time or end time is invalid");
        }
        return (int) (mEndTime - mStartTime);
    }

    /**
     * Compares only the two times, so a null argument throws a NullPointerException.
     */
    public boolean timestampEquals(Timestamp timestamp) {
        long startTime = timestamp.getStartTime();
        long endTime = timestamp.getEndTime();
        if (mStartTime == startTime && mEndTime == endTime) {
            // start time and end time are the same.
            return true;
        }
        return false;
    }
}
