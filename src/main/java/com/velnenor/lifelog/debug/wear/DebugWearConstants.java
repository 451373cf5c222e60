/*
 * Holds the data path and key for the debug running-threshold message, plus a low threshold value
 * of 10.
 */
package com.velnenor.lifelog.debug.wear;

public class DebugWearConstants {
    public static final int RUNNING_THRESHOLD_LOW = 10;
    public static final String PATH_DEBUG_SET_RUNNING_THRESHOLD = "/lifelog/debug_set_running_threshold";
    public static final String KEY_RUNNING_THRESHOLD = "key_running_threshold";
}
