package com.velnenor.lifelog.logger.smartwear.swr30;

import com.velnenor.lifelog.logger.smartwear.AbstractActivity;

/**
 * Activity data
 */
public class Swr30Activity extends AbstractActivity {

    /**
     * In case of no data.
     */
    public static final int NO_DATA = -1;

    /**
     * NO_DATA (-1) marks a value that was never set. Callers test for it before writing floors or
     * step logs.
     */
    private int mPrimaryData;
    private int mSecondaryData;

    /**
     * Create Swr30Activity.
     */
    Swr30Activity() {
        // The type also starts as NO_DATA. Any field absent from stored values keeps it.
        super(NO_DATA);
        mPrimaryData = NO_DATA;
        mSecondaryData = NO_DATA;
    }

    /**
     * Create Swr30Activity.
     *
     * @param type          Activity type.
     * @param primaryData   Primary data for the activity.
     * @param secondaryData Secondary data for the acitivty.
     */
    public Swr30Activity(int type, int primaryData, int secondaryData) {
        super(type);
        mPrimaryData = primaryData;
        mSecondaryData = secondaryData;
    }

    /**
     * Sets the primary data.
     *
     * @param data Primary data.
     */
    public void setPrimaryData(int data) {
        mPrimaryData = data;
    }

    /**
     * Gets the primary data.
     *
     * @return Primary data.
     */
    public int getPrimaryData() {
        return mPrimaryData;
    }

    /**
     * Sets the secondary data.
     *
     * @param data Secondary data.
     */
    public void setSecondaryData(int data) {
        mSecondaryData = data;
    }

    /**
     * Gets the secondary data.
     *
     * @return Secondary data.
     */
    public int getSecondaryData() {
        return mSecondaryData;
    }
}
