package com.velnenor.lifelog.model;

/**
 * POJO data how the stress week summary needs it.
 */
public class StressSummary {

    /**
     * Public final fields, set once in the constructor. No check is made that the percentages add
     * up to 100.
     */
    public final int mHighStressPercentage;
    public final int mLowStressPercentage;
    public final int mMediumStressPercentage;
    public final int mRecoveryStressPercentage;
    public final long mLatestMeasureFrom;
    public final long mLatestMeasureTo;
    public final int mLatestMeasureValue;

    /**
     * Create a new summary POJO for Stress Week Summary.
     * @param highStressPercentage Percentage of week high stress.
     * @param mediumStressPercentage Percentage of week medium stress.
     * @param lowStressPercentage Percentage of week low stress.
     * @param recoveryStressPercentage Percentage of week recovery stress.
     * @param latestMeasureFrom From time for the latest stress measurement.
     * @param latestMeasureTo To time for the latest stress measurement.
     * @param latestMeasureValue Stress value for the latest stress measurement.
     */
    public StressSummary(int highStressPercentage,
                         int mediumStressPercentage,
                         int lowStressPercentage,
                         int recoveryStressPercentage,
                         long latestMeasureFrom,
                         long latestMeasureTo,
                         int latestMeasureValue) {

        // Parameters run high, medium, low, recovery, which differs from the field declaration
        // order. Callers must follow the parameter order.
        mHighStressPercentage = highStressPercentage;
        mMediumStressPercentage = mediumStressPercentage;
        mLowStressPercentage = lowStressPercentage;
        mRecoveryStressPercentage = recoveryStressPercentage;
        mLatestMeasureFrom = latestMeasureFrom;
        mLatestMeasureTo = latestMeasureTo;
        mLatestMeasureValue = latestMeasureValue;
    }
}
