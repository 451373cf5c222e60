/*
 * Immutable period whose duration, end minus start, is computed once at construction; a (0,0)
 * period has a duration of zero.
 */
package com.velnenor.lifelog.activityengine.sleep;

public class TimePeriod {
    private final long mStart;
    private final long mEnd;
    private final long mDuration;

    public TimePeriod(final long start, final long end) {
        mStart = start;
        mEnd = end;
        mDuration = end - start;
    }

    public long getStart() {
        return mStart;
    }

    public long getEnd() {
        return mEnd;
    }

    public long getDuration() {
        return mDuration;
    }

}
