/*
 * Shared constants for the wear side: intent action strings, intent extra values and names, timing
 * intervals, message paths and keys, plus default values and step-rate limits. The keys and paths
 * cover steps, running, sessions, phone identity and user profile data. Code on both ends of an
 * intent or message uses the same strings, so a changed value must change everywhere it is
 * matched.
 */
package com.velnenor.lifelog.wear.utils;

public class WearConstants {

    /**
     * Action strings are matched by exact text when an intent is delivered, so each must keep the
     * value its senders and receivers use.
     */
    public static final String ACTION_READ_SENSOR = "com.velnenor.lifelog.wear.intent.action.READ_SENSOR";

    public static final String ACTION_SEND_DATA_TO_HOST
            = "com.velnenor.lifelog.wear.intent.action.SEND_DATA_TO_HOST";

    public static final String ACTION_RESTART_SERVICE
            = "com.velnenor.lifelog.wear.intent.action.RESTART_SERVICE";

    public static final String ACTION_OPEN_IN_PHONE
            = "com.velnenor.lifelog.wear.intent.action.OPEN_IN_PHONE";

    public static final String ACTION_DATE_CHANGE_ALARM
            = "com.velnenor.lifelog.wear.intent.action.DATE_CHANGE_ALARM";

    /* Default value for sent via intent to read data */
    public static final int INTENT_EXTRA_DEFAULT_SERVICE_ACTION = 0;

    /* Value passed via intent to read data */
    public static final int INTENT_EXTRA_READ_SENSOR_DATA = 1;

    /* default value passed via the intent when opening from the Steps micro app */
    public static final int INTENT_EXTRA_OPEN_STEPS_ACTIVITY = 2;

    /* default value passed via the intent when opening from the Running micro app */
    public static final int INTENT_EXTRA_OPEN_RUNNING_ACTIVITY = 3;

    /* Value passed via intent to send data */
    public static final int INTENT_EXTRA_SEND_DATA_TO_HOST = 4;

    /* 15 minutes between sending sensor data */
    public static final long SEND_SENSOR_DATA_INTERVAL = (1000 * 60 * 15);

    /* 1 minute between reading sensors */
    public static final int READ_SENSOR_DATA_INTERVAL = (1 * 60 * 1000);

    /* 20 seconds */
    public static final int DELAY_RESTART_SERVICE_MILLIS = 20 * 1000;

    /* 5 minutes */
    public static final int MAX_DELAY_STOP_LOCATION_COLLECTION_MILLIS = 5 * 60 * 1000;

    /**
     * SummaryCardActivity falls back to this value for both summary extras, so a card launched
     * without them shows 0 steps and a zero running total.
     */
    public static final int DEFAULT_SUMMARY_VALUE = 0;

    /**
     * KEY_* strings label values passed between components; the receiving code looks up their
     * text, not the constant name.
     */
    public static final String KEY_LOCATIONS = "locations";

    public static final String KEY_TRIGGER_MICRO_APP = "trigger_micro_app";

    public static final String KEY_USER_ID = "user_id";

    public static final String KEY_STEPS = "steps";

    public static final String KEY_FROM_TIMESTAMP = "from_timestamp";

    public static final String KEY_SESSION = "session";

    public static final String KEY_SESSIONS = "sessions";

    public static final String KEY_PHONE_IDENTITY = "phone_identity";

    public static final String KEY_PHONE_OPERATOR_NAME = "phone_operator_name";

    public static final String KEY_PHONE_MODEL = "phone_model";

    public static final String KEY_PHONE_MANUFACTURER_NAME = "phone_manufacturer";

    public static final String EXTRA_WEAR_SERVICE_ACTIONS = "wear_service_intent_actions";

    public static final String KEY_SOURCE_INFO = "source_info";

    /**
     * PATH_* values are slash-prefixed path strings, separate from the KEY_* names that label
     * values inside a payload.
     */
    public static final String PATH_TRIGGER_MICRO_APP_DATA = "/triggermicroapp";

    public static final String PATH_RETRIEVE_DATA = "/retrieve_data";

    public static final String PATH_SESSIONS = "/sessions";

    public static final String PATH_STOP_MICRO_APP_DATA = "/stop_micro_app";

    public static final String PATH_PHYSICAL_DATA_TO_WEAR = "/physical_data_updated_to_wear";

    public static final String PATH_USER_PROFILE_DATA = "/user_profile_data_updated";

    /* Key to send physical data to Phone from Wear */
    public static final String KEY_STEPS_ACTIVITY_OPEN_IN_PHONE = "Steps";

    /**
     * Unlike the snake_case keys around it, this value and the steps key are plain capitalised
     * words.
     */
    public static final String KEY_RUNNING_ACTIVITY_OPEN_IN_PHONE = "Running";

    /* Key to send physical data to wear */
    public static final String KEY_PHYSICAL_DATA_STEP_GOAL = "physical_data_step_goal";

    public static final String KEY_PHYSICAL_DATA_STEPS = "physical_data_steps";

    public static final String KEY_PHYSICAL_DATA_RUNNING_GOAL = "physical_data_running_goal";

    /**
     * A zero goal default, equal in value to the other DEFAULT_* counters below.
     */
    public static final int DEFAULT_GOAL_VALUE = 0;

    public static final String KEY_USER_PROFILE_DATA = "user_profile_data";

    public static final String KEY_USER_PROFILE_WEIGHT = "user_profile_weight";

    /**
     * The stored text is user_profile_length, which does not echo the constant name, so search by
     * value when tracing where it is read.
     */
    public static final String KEY_USER_PROFILE_RUNNING_STRIDE_LENGTH = "user_profile_length";

    /**
     * Unlike its neighbours, this value carries its own key_ prefix.
     */
    public static final String KEY_USER_PROFILE_RUNNING_STRIDE_LENGTH_UNIT =
            "key_user_profile_running_stride_length_unit";

    public static final String KEY_ACTIVITY_TYPE = "key_activity_type";

    /**
     * -1 matches neither ACTIVITY_TYPE_STEPS (0) nor ACTIVITY_TYPE_RUNNING (1), so
     * SummaryCardActivity treats a missing type apart from a real one and leaves the background
     * unchanged.
     */
    public static final int DEFAULT_ACTIVITY_TYPE = -1;

    public static final int ACTIVITY_TYPE_STEPS = 0;

    public static final int ACTIVITY_TYPE_RUNNING = 1;

    public static final String EXTRA_CARD_PROGRESS_VALUE = "extra_card_progress_value";

    public static final String EXTRA_CARD_CALORIES_VALUE = "extra_card_calories_value";

    /**
     * SummaryCardActivity reads this and the running summary as int extras; a value stored under
     * another type is ignored and the default is used.
     */
    public static final String EXTRA_CARD_SUMMARY_STEPS = "extra_card_summary_steps";

    public static final String EXTRA_CARD_SUMMARY_RUNNING = "extra_card_summary_running";

    public static final String EXTRA_CARD_GOAL_VALUE = "extra_card_goal_value";

    public static final String EXTRA_CARD_RUNNING_DISTANCE_VALUE =
            "extra_card_running_distance_value";

    public static final String EXTRA_CARD_RUNNING_DISTANCE_UNIT =
            "extra_card_running_distance_unit";

    /**
     * These detail extras use a running_details_ prefix instead of the extra_card_ prefix of the
     * card extras above.
     */
    public static final String EXTRA_RUNNING_DETAILS_DISTANCE = "running_details_extra_data";

    public static final String EXTRA_RUNNING_DETAILS_CALORIES = "running_details_extra_calories";

    public static final String EXTRA_RUNNING_DETAILS_GOAL = "running_details_extra_goal";

    public static final int DEFAULT_PROGRESS_VALUE = 0;

    public static final int DEFAULT_CALORIES_VALUE = 0;

    public static final int DEFAULT_PATH_COUNTER_VALUE = 0;

    /**
     * The walk minimum of 40, the running threshold of 150 and the per-minute step cap of 300 are
     * in rising order.
     */
    public static final int MIN_STEPS_PER_MINUTE_FOR_WALK = 40;

    public static final int DEFAULT_RUNNING_THRESHOLD = 150;

    public static final int MAX_NO_OF_PHYSICAL_DATA_PATHS = 350;

    public static final int DEFAULT_RUNNING_DISTANCE_VALUE = 0;

    public static final int MAX_STEP_COUNT_PER_MINUTE = 300;

    /**
     * Maximum payload size of a data item, in bytes
     */
    public static final int DATA_ITEM_PAYLOAD_MAX_SIZE = 80 * 1024;

    /**
     * Path constants used for micro-apps message API
     */
    public static final String OPEN_PHONE_ACTIVITY_MESSAGE_PATH = "/open_phone_activity";

}
