package com.velnenor.lifelog.logger.setting;

/**
 * Lifelog Preferences key names.
 */
public final class PreferenceKey {
    /**
     * A preference that indicates whether the logger is enabled or disabled.
     */
    public static final String LOGGER_ENABLED = "preferences_logger_enabled";
    /**
     * These strings name stored preferences. Changing a value leaves settings saved under the old
     * name unread.
     */
    public static final String UPLOAD_POSTPONED =
            "pref_key_upload_postponed";
    public static final String SETTING_KEY_ACTIVITY_LOGGER =
            "pref_key_activity_logger";
    public static final String SETTING_KEY_LOCATION_LOGGER =
            "pref_key_location_logger";
    public static final String SETTING_KEY_APPLICATION_LOGGER =
            "pref_key_application_logger";
    public static final String SETTING_KEY_SMARTWEAR_LOGGER =
            "pref_key_smartwear_logger";
    /**
     * A preference that indicates whether the logger is blocked or not.
     */
    public static final String SETTING_KEY_LOGGER_BLOCKED =
            "pref_key_logger_blocked";
    /**
     * A preference that indicates whether the app is blocked.
     */
    public static final String SETTING_KEY_APP_BLOCKED =
            "pref_key_app_blocked";
    /**
     * A preference that indicates Lifelog SmartWear blocked state.
     */
    public static final String SETTING_KEY_SMARTWEAR_BLOCKED =
            "pref_key_smartwear_blocked";
    /**
     * A preference that indicates whether location logging is to be re-enabled.
     */
    public static final String RE_ENABLE_LOCATION_LOG =
            "pref_key_re_enable_location";

    public static final String SETTING_KEY_LOGIN_STATE =
            "pref_key_login_state";

    public static final String SETTING_KEY_SMARTBAND_SWR10 =
            "pref_key_smartband_swr10";

    /**
     * Smartband SWR12.
     */
    public static final String SETTING_KEY_SMARTBAND_SWR12 =
            "pref_key_smartband_swr12";
    /**
     * SmartWatch 3.
     */
    public static final String SETTING_KEY_SMARTWATCH3 =
            "pref_key_smartwatch3";

    /**
     * Smartband SWR30.
     */
    public static final String SETTING_KEY_SMARTBAND_SWR30 = "pref_key_smartband_swr30";

    /**
     * No instances are made; the class only holds constants.
     */
    private PreferenceKey() {

    }

    /**
     * Returns an array of keys that need to be synced.
     * @return  An array of keys that need to be synced.
     */
    public static String[] getSyncKeys() {
        // A new array is built on each call, so callers may change it without affecting others.
        // Blocked states, login state, re-enable location and device keys are not synced.
        return new String[] {LOGGER_ENABLED, SETTING_KEY_LOCATION_LOGGER,
                SETTING_KEY_ACTIVITY_LOGGER, SETTING_KEY_APPLICATION_LOGGER,
                SETTING_KEY_SMARTWEAR_LOGGER};
    }
}
