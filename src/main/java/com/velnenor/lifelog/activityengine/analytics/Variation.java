package com.velnenor.lifelog.activityengine.analytics;

/**
 * The {@link Variation} is used to decide which ExperimentId that will be run. It will be based on
 * a
 * key-value pair where the value should be used
 */
public interface Variation {

    /**
     * @return the name of code that the google analytics experiment should use for the key
     */
    public String getName();

    /**
     * @return A value which was observed that will be used to report how many of the n-number
     * variations we have attempted with
     */
    public long getValue();

}
