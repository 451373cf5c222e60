/*
 * Static wrapper over the private "wear_prefs" SharedPreferences file that caches the wear
 * profile: the combined profile string, weight, stride length and the stride unit flag. loadPrefs
 * must run first, since every getter and setter reads the static field it sets. Writes use apply,
 * which updates the in-memory values at once and saves to disk in the background.
 */
package com.velnenor.lifelog.logger.wear;

import android.content.Context;
import android.content.SharedPreferences;

public class WearSharedPreferencesHelper {
    private static final String WEAR_SHARED_PREF_NAME = "wear_prefs";
    private static final String KEY_USER_PROFILE_DATA = "user_profile";
    private static final String KEY_USER_WEIGHT = "user_weight";
    private static final String KEY_USER_RUNNING_STRIDE_LENGTH = "user_running_stride_length";
    private static final String KEY_RUNNING_STRIDE_LENGTH_UNIT = "key_running_stride_length_unit";
    /**
     * Also the default for the stride unit, so an unset unit reads as 0, the same flag used for
     * non-feet units.
     */
    private static final int DEFAULT_USER_WEIGHT = 0;

    /**
     * Null until loadPrefs runs, so any earlier getter or setter call throws a
     * NullPointerException.
     */
    private static SharedPreferences sPreferences = null;

    public static void loadPrefs(Context context) {
        sPreferences = context.getSharedPreferences(WEAR_SHARED_PREF_NAME, Context.MODE_PRIVATE);
    }

    public static String getUserProfileData() {
        // Returns null when no profile string is stored, which never equals a non-null provider
        // string.
        return sPreferences.getString(KEY_USER_PROFILE_DATA, null);
    }

    public static void updateUserProfileData(String userProfileData) {
        SharedPreferences.Editor editor = sPreferences.edit();

        editor.putString(KEY_USER_PROFILE_DATA, userProfileData);
        editor.apply();
    }

    public static int getUserWeight() {
        return sPreferences.getInt(KEY_USER_WEIGHT, DEFAULT_USER_WEIGHT);
    }

    public static void setUserWeight(int userWeight) {
        SharedPreferences.Editor editor = sPreferences.edit();

        editor.putInt(KEY_USER_WEIGHT, userWeight);
        editor.apply();
    }

    public static String getUserRunningStrideLength() {
        // Returns null when no stride length has been stored, for example after clearSharedPrefs.
        return sPreferences.getString(KEY_USER_RUNNING_STRIDE_LENGTH, null);
    }

    public static void setUserRunningStrideLength(String userRunningStrideLength) {
        SharedPreferences.Editor editor = sPreferences.edit();

        editor.putString(KEY_USER_RUNNING_STRIDE_LENGTH, userRunningStrideLength);
        editor.apply();
    }

    /**
     * Opens the file itself, so it works without loadPrefs. It removes every key, and because it
     * is the same named file, the cached instance then reads the defaults.
     */
    public static void clearSharedPrefs(Context context) {
        SharedPreferences preferences =
                context.getSharedPreferences(WEAR_SHARED_PREF_NAME,
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.apply();
    }

    public static int getUserRunningStrideLengthUnit() {
        return sPreferences.getInt(KEY_RUNNING_STRIDE_LENGTH_UNIT, DEFAULT_USER_WEIGHT);
    }

    public static void setUserRunningStrideLengthUnit(int runningStrideLengthUnit) {
        SharedPreferences.Editor editor = sPreferences.edit();

        editor.putInt(KEY_RUNNING_STRIDE_LENGTH_UNIT, runningStrideLengthUnit);
        editor.apply();
    }
}
