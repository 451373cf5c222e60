package com.velnenor.lifelog.activityengine.wear;

/**
 * Wear constants.
 */
public class WearConstants {

    /**
     * Delay at which the date will be checked.
     */
    public static final int READ_SENSOR_DATA_INTERVAL = 60000;

    /**
     * Delay at which all session data will be sent to the queue.
     */
    public static final long SEND_SENSOR_DATA_INTERVAL = 15 * 60 * 1000;

    /**
     * Delay at which the service has to be restarted.
     */
    public static final int DELAY_RESTART_SERVICE_MILLIS = 20 * 1000;

    /**
     * Maximum delay to stop location collection when collecting running activity.
     */
    public static final int MAX_DELAY_STOP_LOCATION_COLLECTION_MILLIS = 5 * 60 * 1000;

    /**
     * Extra in intent to specify actions to be performed by wear service
     */
    public static final String EXTRA_WEAR_SERVICE_ACTIONS = "wear_service_intent_actions";

    /**
     * Extra in intent to open activity in phone for steps activity.
     */
    public static final int INTENT_EXTRA_OPEN_STEPS_ACTIVITY = 1;

    /**
     * Extra in intent to open activity in phone for Running activity.
     */
    public static final int INTENT_EXTRA_OPEN_RUNNING_ACTIVITY = 2;

    /**
     * Extra in intent to send the physical data to phone via DataLayer.
     */
    public static final int INTENT_EXTRA_SEND_DATA_TO_HOST = 3;

    /**
     * Intent action to open the phone activity and send a steps activity to be opened at phone.
     */
    public static final String ACTION_OPEN_IN_PHONE =
            "com.velnenor.lifelog.wear.intent.action.OPEN_IN_PHONE";

    /**
     * Intent action to signal an intent must be sent to host.
     */
    public static final String ACTION_SEND_DATA_TO_HOST =
            "com.velnenor.lifelog.wear.intent.action.SEND_DATA_TO_HOST";

    /**
     * Intent action to signal an intent must send an update of date.
     */
    public static final String ACTION_DATE_CHANGE_ALARM =
            "com.velnenor.lifelog.wear.intent.action.DATE_CHANGE_ALARM";

    /**
     * Extra and value to open physical data in phone.
     */
    public static final String KEY_RUNNING_ACTIVITY_OPEN_IN_PHONE = "Running";
    public static final String KEY_STEPS_ACTIVITY_OPEN_IN_PHONE = "Steps";

    /**
     * sendOpenActivityToPhoneApp uses this message path, and the receiving side must listen on the
     * same path.
     */
    public static final String OPEN_PHONE_ACTIVITY_MESSAGE_PATH = "/lifelog/open_phone_activity";

    /**
     * Data layer paths for data sent to the Wear app.
     */
    public static final String PATH_PHONE_INFO_MICRO_APP = "/lifelog/phone_info_micro_app";
    /**
     * Each send appends a generated id to these base paths, so the item path seen by the receiver
     * is longer than the constant.
     */
    public static final String PATH_REQUEST_FLUSH_FROM_MICRO_APP = "/lifelog/request_flush";
    public static final String PATH_SEND_STOP_MICRO_APP = "/lifelog/stop_micro_app";
    public static final String PATH_SEND_USER_PROFILE_DATA_TO_MICRO_APP = "/lifelog/user_profile_data";
    public static final String PATH_GOAL_DATA_TO_WEAR = "/lifelog/goal_to_micro_app";

    /*
     * Session strings to send
     */
    static final String PATH_SESSIONS = "/lifelog/sessions";
    /**
     * getSessionHolders reads with the same keys that sendSessionToPhoneApp writes. Renaming one
     * side alone drops every session.
     */
    static final String KEY_SESSIONS = "sessions";
    static final String KEY_SESSION = "session";
    static final String KEY_SOURCE_INFO = "source_info";

    public static final String KEY_ACTIVITY_TYPE = "key_activity_type";

    /**
     * DEFAULT_VALUE equals ACTIVITY_TYPE_STEPS, so the two cannot be told apart by value.
     */
    public static final int DEFAULT_VALUE = 0;
    public static final int ACTIVITY_TYPE_STEPS = 0;
    public static final int ACTIVITY_TYPE_RUNNING = 1;
    public static final int DEFAULT_RUNNING_THRESHOLD = 150;
    public static final int MIN_STEPS_PER_MINUTE_FOR_WALK = 40;
    public static final int MAX_STEP_COUNT_PER_MINUTE = 300;
    public static final String KEY_USER_PROFILE_WEIGHT = "user_profile_weight";
    public static final String KEY_USER_PROFILE_RUNNING_STRIDE_LENGTH = "user_profile_running_stride_length";
    public static final String KEY_USER_PROFILE_UNIT_SYSTEM = "key_user_profile_unit_system";

    /*
     * Key and information to get and send data correctly
     */
    public static final String KEY_PHYSICAL_DATA_STEPS_GOAL = "key_physical_data_steps_goal";
    public static final String KEY_PHYSICAL_DATA_WALKING_GOAL = "key_physical_data_walking_goal";
    /**
     * Unlike its neighbours, this value has no key_ prefix. Changing any of these strings changes
     * what the receiving app reads.
     */
    public static final String KEY_PHYSICAL_DATA_RUNNING_GOAL = "user_running_goal";

    /**
     * These keys are written by sendPhoneInfoToApp, one for each SourceInfo field.
     */
    public static final String KEY_PHONE_IDENTITY = "phone_identity";
    public static final String KEY_PHONE_MANUFACTURER_NAME = "phone_manufacturer";
    public static final String KEY_PHONE_MODEL = "phone_model";
    public static final String KEY_PHONE_OPERATOR_NAME = "phone_operator_name";

    /**
     * Max size for a single session payload, 80K.
     */
    static final int DATA_ITEM_PAYLOAD_MAX_SIZE = 80 * 1024;
    /**
     * This is the inclusive upper bound of the session path counter. Paths run from /session_0 to
     * /session_350, 351 in all.
     */
    static final int MAX_NO_OF_PHYSICAL_DATA_PATHS = 350;

    /*
     * Key values intended extra data
     */
    public static final String EXTRA_CARD_PROGRESS_VALUE = "extra_card_progress_value";
    public static final String EXTRA_CARD_GOAL_VALUE = "extra_card_goal_value";
    public static final String EXTRA_CARD_CALORIES_VALUE = "extra_card_calories_value";
    public static final String EXTRA_CARD_RUNNING_DISTANCE_VALUE = "extra_card_running_distance_value";
}
