package com.velnenor.lifelog.ui.graph;

import com.velnenor.lifelog.activityengine.sleep.SleepState;
import com.velnenor.lifelog.logger.model.SleepData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Represent a sleep session.
 */

public class SleepSession {
    // Id of the session.
    public final int mSessionId;
    // The start time of the session.
    public long mStartTime;
    // The end time of the session.
    public long mEndTime;
    // True if the session has SB sleep data, false otherwise.
    public boolean mHasSmartBandData;
    // The sleep session data.
    public final List<SleepSegment> mSleepSegmentList = new ArrayList<>();

    private SleepSession(int sessionId, long startTime, long endTime,
            boolean hasSmartBandData, List<SleepSegment> sleepSegmentList) {
        mSessionId = sessionId;
        mStartTime = startTime;
        mEndTime = endTime;
        mHasSmartBandData = hasSmartBandData;
        // The given segments are copied into this session's own list, whose reference never
        // changes.
        mSleepSegmentList.addAll(sleepSegmentList);
    }

    /**
     * Update the session with a new specified span.
     * The update should only be possible for sessions created manually.
     *
     * @param start The start time of the updated session.
     * @param end The end time of the updated session.
     */
    public void updateSpan(long start, long end) {
        mStartTime = start;
        mEndTime = end;
        // A new span discards existing segments and the flag, and refills the session with one
        // MANUAL segment per minute.
        mHasSmartBandData = false;
        mSleepSegmentList.clear();
        mSleepSegmentList.addAll(createSleepTypeData(SleepState.MANUAL, start, end));
    }

    /**
     * Create a SleepSession from the SleepData object.
     *
     * @param sleepData Sleep data to be used to create SleepSession.
     * @return The created SleepSession object.
     */
    public static SleepSession from(SleepData sleepData, int id) {
        long startTime = sleepData.getStartTime();
        long endTime = sleepData.getEndTime();
        long millisPerMinute = TimeUnit.MINUTES.toMillis(1);

        List<SleepSegment> typeList = new ArrayList<>();
        SleepState currentType = null;

        long valueEnd = startTime;
        boolean hasSmartBandData = false;
        int[] sleepTypes = sleepData.getSleepState();
        // Each array entry covers one minute from startTime, and consecutive equal states merge
        // into one segment. For example, LIGHT, LIGHT, DEEP gives LIGHT for 2 minutes, then DEEP
        // for 1. Segment ends follow the array length, not sleepData's end time.
        for (int sleepType : sleepTypes) {
            SleepState state = SleepState.valueOf(sleepType);
            // currentType starts as null, so the first entry always opens a new segment.
            if (currentType != state) {
                currentType = state;
                long valueStart = valueEnd;
                valueEnd += millisPerMinute;
                typeList.add(new SleepSegment(currentType, valueStart, valueEnd));
            } else {
                valueEnd += millisPerMinute;
                typeList.get(typeList.size() - 1 ).mEndTime += millisPerMinute;
            }

            // If the sleep state is AWAKE, LIGHT, DEEP we assume SB data exists
            switch (state) {
                case AWAKE:
                case LIGHT:
                case DEEP:
                    hasSmartBandData = true;
                // AWAKE, LIGHT and DEEP fall through into the empty default. Any other state
                // leaves the flag unchanged.
                default:
            }
        }
        return new SleepSession(id, startTime, endTime, hasSmartBandData, typeList);
    }

    /**
     * Create a SleepSession with the specified sleepType, startTime and endTime.
     *
     * @param type The sleep state for the session.
     * @param startTime The start time of the session.
     * @param endTime The end time of the sesion.
     * @return The created SleepSession object.
     */
    public static SleepSession from(int id, SleepState type, long startTime, long endTime) {
        List<SleepSegment> sleepSegmentData = createSleepTypeData(type, startTime, endTime);
        return new SleepSession(id, startTime, endTime, false, sleepSegmentData);
    }

    private static List<SleepSegment> createSleepTypeData(SleepState type, long startTime, long endTime) {
        List<SleepSegment> typeList = new ArrayList<>();
        long millisPerMinute = TimeUnit.MINUTES.toMillis(1);

        // The count rounds up, so a partial last minute still gets a full one-minute segment. For
        // example, 90 s gives 2 segments, the last ending 30 s after endTime. If endTime is not
        // after startTime, no segments are created.
        int count = (int) Math.ceil((double)(endTime - startTime) / millisPerMinute);
        long valueStart = startTime;
        for (int i = 0; i < count; i++) {
            long valueEnd =  valueStart + millisPerMinute;
            typeList.add(new SleepSegment(type, valueStart, valueEnd));
            valueStart = valueEnd;
        }
        return typeList;
    }
}
