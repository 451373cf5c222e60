package com.velnenor.lifelog.activityengine.wear.debug;

/**
 * Debug specific Wear constants.
 */
public class DebugWearConstants {

    /**
     * Path for setting the running threshold.
     */
    public static final String PATH_DEBUG_SET_RUNNING_THRESHOLD = "/lifelog/debug_set_running" +
            "_threshold";

    /**
     * Key used in DataItem for threshold value.
     */
    public static final String KEY_RUNNING_THRESHOLD = "key_running_threshold";


    /**
     * A preset value for the running threshold, in the same int form that setRunningThreshold
     * sends.
     */
    public static final int RUNNING_THRESHOLD_LOW = 10;

}
