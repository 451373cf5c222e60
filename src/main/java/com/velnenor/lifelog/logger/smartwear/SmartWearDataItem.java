package com.velnenor.lifelog.logger.smartwear;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.velnenor.lifelog.activityengine.engine.SourceInfo;
import com.velnenor.lifelog.activityengine.engine.model.ActivityType;
import com.velnenor.lifelog.activityengine.stepdetector.Steps;
import com.velnenor.lifelog.logger.SleepState;

/**
 * The data which is identical for all types of wearable data.
 * Necessary interface for all wearable data.
 */
public interface SmartWearDataItem {

    /**
     * NO_DATA returned by method in case no integer value is possible
     *         to be returned directly.
     */
    int NO_DATA = -1;

    /**
     * Return the timestamp for wearable data.
     * @return Timestamp timestamp belongs to wearable data.
     */
    Timestamp getTimestamp();

    /**
     * Return the Source information.
     * @return SourceInfo from which wearable data is coming.
     */
    SourceInfo getSourceInfo();

    /**
     * Return the start time of the wearable data.
     * @return the start time in millis.
     */
    long getStartTime();

    /**
     * Return the end time of the wearable data.
     * @return the end time in millis.
     */
    long getEndTime();

    /**
     * Return the activity type.
     * @return The activity type based on the session.
     */
    @NonNull
    ActivityType getActivityType();

    /**
     * Return sleep state for the wearable data.
     * @return The sleep type.
     */
    @NonNull
    SleepState getSleepState();

    /**
     * Return Steps available for wearable data only if available.
     * @return Steps Steps for the account, or null if steps not available for the user.
     */
    @Nullable
    Steps getSteps();

    /**
     * returns the Id of the data item.
     * @return id of the DataItem.
     */
    long getId();
}
