package com.velnenor.lifelog.logger.connecteddevices;

import com.velnenor.lifelog.activityengine.engine.SourceInfo;
import com.velnenor.lifelog.activityengine.engine.model.ActivityType;
import com.velnenor.lifelog.activityengine.sleep.SleepState;
import com.velnenor.lifelog.activityengine.stepdetector.Steps;

/**
 * Interface that all connected device data types must implement
 */
public interface SmartWearDataItem {
    /** Value indicating no data */
    public static final int NO_DATA = -1;

    /** Get the timestamp of the data item */
    Timestamp getTimestamp();
    /** Get the id of the data item */
    long getId();
    /** Get the source info currently known for the data item */
    SourceInfo getSourceInfo();
    /** Get the known steps for this data item
     * @return Steps object or null if steps are unknown for this data type */
    Steps getSteps();
    /** Get the session start time for this data item */
    long getStartTime();
    /** Get the session end time for this data item */
    long getEndTime();
    /** Get the current sleep state for this data item */
    SleepState getSleepState();
    /** Get the current activity type for this data item. */
    ActivityType getActivityType();
}
