/*
 * Shared keys, data-item paths and default values for exchanging data between the phone and a Wear
 * device. DataSender creates each outgoing request on one of the path constants and fills its data
 * map under the key constants. Incoming session items are read back with the same keys.
 */
package com.velnenor.lifelog.logger.wear;

public class WearConstants {

    /**
     * Delay in milliseconds before the service is restarted.
     */
    public static final int DELAY_RESTART_SERVICE_MILLIS = 20000;

    public static final String OPEN_PHONE_ACTIVITY_MESSAGE_PATH = "/lifelog/open_phone_activity";

    public static final int DEFAULT_RUNNING_THRESHOLD = 150;

    /**
     * Matched with contains() rather than equality when reading incoming items, so any data path
     * that holds this string is parsed as sessions.
     */
    public static final String PATH_SESSIONS = "/lifelog/sessions";
    /**
     * PutDataMapRequest.create takes this and the other path constants below as the data item
     * path, one path for each DataSender method.
     */
    public static final String PATH_USER_PROFILE_DATA = "/lifelog/user_profile_data_updated";

    /**
     * Written the same way by both the trigger request and the profile-data request.
     */
    public static final String KEY_USER_PROFILE_WEIGHT = "user_profile_weight";
    public static final String KEY_USER_PROFILE_RUNNING_STRIDE_LENGTH = "user_profile_length";
    /**
     * Key for getting the information about which resource unit was chosen while
     * entering the length.
     */
    public static final String KEY_USER_PROFILE_RUNNING_STRIDE_LENGTH_UNIT = "key_user_profile_running_stride_length_unit";

    public static final String PATH_PHYSICAL_DATA_TO_WEAR = "/lifelog/physical_data_updated_to_wear";
    public static final String KEY_PHYSICAL_DATA_STEP_GOAL = "physical_data_step_goal";
    public static final String KEY_PHYSICAL_DATA_STEPS = "physical_data_steps";
    public static final String KEY_PHYSICAL_DATA_RUNNING_GOAL = "physical_data_running_goal";
    /**
     * Key of the list of data maps inside a sessions item; each entry carries one KEY_SESSION
     * string and one KEY_SOURCE_INFO string.
     */
    public static final String KEY_SESSIONS = "sessions";
    public static final String KEY_SESSION = "session";
    public static final String KEY_SOURCE_INFO = "source_info";
    public static final String PATH_TRIGGER_MICRO_APP_DATA = "/lifelog/triggermicroapp";
    /**
     * Outgoing trigger, retrieve, stop and running-goal requests store the current time in
     * milliseconds here, so each put carries a new value even when the rest of the map repeats.
     */
    public static final String KEY_TRIGGER_TIME = "trigger_time";
    public static final String PATH_STOP_MICRO_APP_DATA = "/lifelog/stop_micro_app";
    public static final String PATH_RETRIEVE_DATA = "/lifelog/retrieve_data";
    /**
     * These four phone keys are filled from the phone's SourceInfo, and only in the trigger
     * request.
     */
    public static final String KEY_PHONE_MODEL = "phone_model";
    public static final String KEY_PHONE_IDENTITY = "phone_identity";
    public static final String KEY_PHONE_MANUFACTURER_NAME = "phone_manufacturer";
    public static final String KEY_PHONE_OPERATOR_NAME = "phone_operator_name";

    /**
     * static data for UI
     */
    public static final String EXTRA_WEAR_SERVICE_ACTIONS = "wear_service_intent_actions";
    public static final String ACTION_RESTART_SERVICE = "com.velnenor.lifelog.wear.intent.action.RESTART_SERVICE";
    public static final String EXTRA_RUNNING_DETAILS_CALORIES = "running_details_extra_calories";
    public static final String EXTRA_RUNNING_DETAILS_DISTANCE = "running_details_extra_data";
    public static final String EXTRA_RUNNING_DETAILS_GOAL = "running_details_extra_goal";

    public static final int INTENT_EXTRA_DEFAULT_SERVICE_ACTION = 0;
    public static final int INTENT_EXTRA_READ_SENSOR_DATA = 1;
    public static final int INTENT_EXTRA_OPEN_STEPS_ACTIVITY = 2;
    public static final int INTENT_EXTRA_OPEN_RUNNING_ACTIVITY = 3;
    public static final int INTENT_EXTRA_SEND_DATA_TO_HOST = 4;

    public static final int DEFAULT_RUNNING_DISTANCE_VALUE = 0;
    public static final int DEFAULT_CALORIES_VALUE = 0;
    public static final int DEFAULT_GOAL_VALUE = 0;

    public static final int DEFAULT_SUMMARY_VALUE = 0;
    public static final int DEFAULT_PROGRESS_VALUE = 0;

    public static final String EXTRA_CARD_SUMMARY_STEPS = "extra_card_summary_steps";
    public static final String EXTRA_CARD_SUMMARY_RUNNING = "extra_card_summary_running";
    public static final String EXTRA_CARD_PROGRESS_VALUE = "extra_card_progress_value";
    public static final String EXTRA_CARD_RUNNING_DISTANCE_VALUE = "extra_card_running_distance_value";
    public static final String EXTRA_CARD_CALORIES_VALUE = "extra_card_calories_value";
    public static final String EXTRA_CARD_GOAL_VALUE = "extra_card_goal_value";

    public static final String KEY_TRIGGER_MICRO_APP = "trigger_micro_app";
}
