package com.velnenor.lifelog.ui.graph;

import com.velnenor.lifelog.activityengine.sleep.SleepState;

/**
 * Represent a sleep segment.
 */
public class SleepSegment {
    // The sleep state for the segment.
    public final SleepState mType;
    // The start time of the segment.
    public final long mStartTime;
    // The end time of the segment.
    public long mEndTime;

    public SleepSegment(SleepState type, long startTime, long endTime) {
        mType = type;
        mStartTime = startTime;
        // mEndTime is mutable so SleepSession.from can extend the last segment one minute at a
        // time.
        mEndTime = endTime;
    }
}
