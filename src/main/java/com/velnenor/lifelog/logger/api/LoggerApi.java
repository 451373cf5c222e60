package com.velnenor.lifelog.logger.api;

/**
 * Holds only constants for intent actions and extra keys. The private constructor means it is
 * never instantiated.
 */
public final class LoggerApi {

    /**
     * Prefix for the logger actions. The hint-permission action does not use it, and the
     * flush-completed action's value ends in UPLOAD_COMPLETED, not FLUSH_COMPLETED.
     */
    private static final String LOGGER_INTENT_BASE =
            "com.velnenor.lifelog.logger.intent.action";

    /**
     * Extra that indicates if the sessions should be kept after the flush.
     */
    public static final String EXTRA_KEEP_SESSIONS = "keep_sessions";

    /** Action to trigger logger to flush current sessions */
    public static final String ACTION_DEACTIVATE =
            LOGGER_INTENT_BASE + ".DEACTIVATE";

    /** Action triggered when the sleep is detected */
    public static final String ACTION_SLEEP_DETECTED =
            LOGGER_INTENT_BASE + ".SLEEP_DETECTED";

    public static final String EXTRA_SLEEP_START_TIME = "sleep_start";
    public static final String EXTRA_SLEEP_END_TIME = "sleep_end";

    /** Action triggered when the logger is done with flushing data */
    public static final String ACTION_FLUSH_COMPLETED =
            LOGGER_INTENT_BASE + ".UPLOAD_COMPLETED";

    /** Action triggered when hint permissions are granted */
    public static final String ACTION_HINT_PERMISSION_GRANTED
            = "com.velnenor.lifelog.intent.action.HINT_PERMISSION_GRANTED";

    private LoggerApi() {
        // prevent instantiation
    }

}
