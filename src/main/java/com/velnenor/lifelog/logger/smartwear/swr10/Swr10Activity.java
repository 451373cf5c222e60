package com.velnenor.lifelog.logger.smartwear.swr10;

import com.velnenor.lifelog.logger.smartwear.AbstractActivity;

/**
 * Container class used for storing activity data.
 */
public class Swr10Activity extends AbstractActivity {

    /** Value when no data is present. */
    public final static int NO_DATA = -1;

    /**
     * Stays NO_DATA (-1) until it is set. The empty constructor also passes NO_DATA up as the
     * activity type.
     */
    private int mData = NO_DATA;

    /**
     * Constructs an empty Activity that does not contain any valid data.
     */
    Swr10Activity() {
        super(NO_DATA);
    }

    /**
     * Constructor used for setting the fields of a valid Activity.
     *
     * @param activityType the type of the activity.
     * @param data the data associated with the activity.
     */
    public Swr10Activity(int activityType, int data) {
        super(activityType);
        mData = data;
    }

    /**
     * Set the data associated with the activity.
     *
     * @param data the data
     */
    public void setData(int data) {
        mData = data;
    }

    /**
     * Get the data associated with the activity.
     *
     * @return the data
     */
    public int getData() {
        return mData;
    }
}
