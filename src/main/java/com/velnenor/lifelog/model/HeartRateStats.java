package com.velnenor.lifelog.model;

/**
 * Model representing an easy implementation of {@link HeartRateStats} to be able to easier manage
 * daily heart rate statistics, perhaps not the most accurate representation given full HR graph
 * plots
 */
public class HeartRateStats {
    private int mAverage, mMin, mMax;
    private long mFromTime, mToTime;

    public HeartRateStats(int average, int min, int max, long fromTime, long toTime) {
        this.mAverage = average;
        this.mMin = min;
        this.mMax = max;
        this.mFromTime = fromTime;
        this.mToTime = toTime;
    }

    public int getAverage() {
        return mAverage;
    }

    public int getMin() {
        return mMin;
    }

    public int getMax() {
        return mMax;
    }


    public long getFromTime() {
        return mFromTime;
    }

    public long getToTime() {
        return mToTime;
    }

    /**
     * Widens the time span to cover both stats and keeps the extreme min and max.
     */
    public void merge(HeartRateStats otherStats) {
        this.mFromTime = Math.min(mFromTime, otherStats.getFromTime());
        this.mToTime = Math.max(mToTime, otherStats.getToTime());

        this.mMin = Math.min(mMin, otherStats.getMin());
        this.mMax = Math.max(mMax, otherStats.getMax());
        // Unweighted mean of the two averages with integer division: 61 and 80 give 70, whatever
        // the length of each span.
        this.mAverage = (this.mAverage + otherStats.getAverage()) / 2;
    }
}
