/*
 * Debug flag, off here, plus a key and path for setting a running threshold.
 */
package com.velnenor.lifelog.wear.debug;

public class DebugWearConstants {

    public static final boolean DEBUG = false;

    public static final String KEY_RUNNING_THRESHOLD = "key_running_threshold";
    public static final String PATH_DEBUG_SET_RUNNING_THRESHOLD = "/debug_set_running_threshold";

}
