package com.velnenor.lifelog.wear;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.velnenor.lifelog.wear.stepdetector.Steps;

/**
 * Common interface for items that can be synced to server.
 */
public interface SmartWearDataItem {
    /**
     * Shared constant -1, visible to every implementer.
     */
    static final int NO_DATA = -1;

    /**
     * Session(SmartWearDataItem) reads the type, user id, sleep state, source info and start and
     * end times, but not the id.
     */
    long getId();

    /**
     * return the timestamp of smartwear item, it may contain only start and end time of itself.
     * @return the timestamp of item
     */
    Timestamp getTimestamp();

    /**
     * Must not return null. Session stores it unchecked in a final field.
     */
    @NonNull
    PhysicalActivityType getPhysicalActivityType();

    /**
     * Session adopts this state as its own, so return UNDEFINED rather than null when unknown.
     */
    @NonNull
    SleepState getSleepState();

    /**
     * returns the steps of smartwear item, it may contain only start, end time and number
     * of steps of itself.
     * @return number of steps of item
     */
    @Nullable
    Steps getSteps();

    /**
     * returns the user id for which item is related.
     * @return the user id.
     */
    String getUserId();

    /**
     * return the information of origin device of this item.
     * @return source information of item
     */
    SourceInfo getSourceInfo();

    /**
     * returns the start time for the item
     * @return start time of item
     */
    long getStartTime();

    /**
     * returns the end time for the item
     * @return end time of item
     */
    long getEndTime();
}
