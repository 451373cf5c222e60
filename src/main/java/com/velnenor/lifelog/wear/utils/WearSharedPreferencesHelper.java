package com.velnenor.lifelog.wear.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.velnenor.lifelog.logger.smartwear.UserProfileContract;

/**
 * Helper class which takes care of storing and reading from Wear SharedPreferences.
 */
public class WearSharedPreferencesHelper {

    /**
     * Every read and write in this class goes to this one private preferences file, so renaming it
     * makes all values already stored read as their defaults.
     */
    private static final String WEAR_SHARED_PREF_NAME = "wear_prefs";

    /**
     * Each key string is the stored identity of its value; renaming a key makes existing data read
     * as the default of its getter.
     */
    private static final String KEY_SHOULD_WEAR_APP_RUN = "should_wear_app_run";

    private static final String KEY_STEPS = "steps";

    private static final String KEY_STEPS_GOAL = "key_steps_goal";

    private static final String KEY_WALKING_GOAL = "key_walking_goal";

    private static final String KEY_TOTAL_RUNNING_GOAL = "total_running_goal";

    private static final String KEY_USER_WEIGHT = "user_weight";

    private static final String KEY_USER_RUNNING_STRIDE_LENGTH = "user_running_stride_length";

    private static final String KEY_USER_UNIT_SYSTEM = "user_unit_system";

    private static final String KEY_STEPS_NOTIFICATION_HISTORY = "step_notification_history";

    private static final String KEY_RUNNING_STEPS = "running_steps";

    private static final String KEY_RUNNING_THRESHOLD = "key_running_threshold";

    private static final String KEY_TOTAL_RUNNING_DURATION = "total_running_duration";

    private static final String KEY_TOTAL_RUNNING_CALORIES = "total_running_calories";

    private static final String KEY_PHONE_MANUFACTURER_NAME = "phone_manufacturer_name";

    private static final String KEY_PHONE_MODEL = "phone_model";

    private static final String KEY_PHONE_OPERATOR_NAME = "phone_operator_name";

    private static final String KEY_PHONE_IDENTITY = "phone_identity";

    /**
     * This is the default for every int counter and goal read here when the key is unset, and
     * getTotalRunningDuration widens it to 0.0f.
     */
    private static final int DEFAULT_VALUE = 0;

    /**
     * The phone getters return this when the key is unset. A setter given null removes the key, so
     * the next read also returns this.
     */
    private static final String Unknown = "Unknown";

    /**
     * Whether the wear service should run, as stored in SharedPreferences.
     *
     * @param context caller.
     * @return true if the service should run.
     */
    public static boolean shouldServiceRun(Context context) {
        // MODE_PRIVATE limits the file to this app. Every accessor reopens it by name, and the
        // platform hands back the same cached instance for the same name.
        SharedPreferences sharedPref = context
                .getSharedPreferences(WEAR_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // The default is true, so the service runs until setShouldServiceRun stores false.
        return sharedPref.getBoolean(KEY_SHOULD_WEAR_APP_RUN, true);
    }

    /**
     * Helper method which sets the value of KEY_SHOULD_WEAR_APP_RUN key in Wear
     * SharedPreference.
     *
     * @param context   used to get default SharedPreferences.
     * @param runStatus status flag to signal the service if it should run or not.
     */
    public static void setShouldServiceRun(Context context, boolean runStatus) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                WEAR_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(KEY_SHOULD_WEAR_APP_RUN, runStatus);
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // getter called right after sees the new value.
        editor.apply();
    }

    /**
     * Helper method which gets the value of KEY_TOTAL_RUNNING_CALORIES key in
     * Wear SharedPreference.
     *
     * @param context used to get default SharedPreferences.
     * @return the value from shared preferences
     */
    public static int getTotalRunningCalories(Context context) {
        SharedPreferences sharedPref = context
                .getSharedPreferences(WEAR_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // This returns 0 both when the key was never stored and after resetStepAndRunningValues,
        // so callers cannot tell the two apart.
        return sharedPref.getInt(KEY_TOTAL_RUNNING_CALORIES, DEFAULT_VALUE);
    }

    /**
     * Helper method which sets the value of KEY_TOTAL_RUNNING_CALORIES key in
     * Wear SharedPreference.
     *
     * @param context used to get default SharedPreferences.
     * @param calorieCount current number of burned calories from running
     */
    public static void setTotalRunningCalories(Context context, int calorieCount) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                WEAR_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Each setter uses its own editor and apply() call, so a caller that writes several keys
        // gets no atomicity across them.
        editor.putInt(KEY_TOTAL_RUNNING_CALORIES, calorieCount);
        editor.apply();
    }

    /**
     * Steps goal stored in SharedPreferences.
     *
     * @param context used to get default SharedPreferences.
     * @return the value from shared preferences.
     */
    public static int getStepsGoal(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                WEAR_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPref.getInt(KEY_STEPS_GOAL, DEFAULT_VALUE);
    }

    /**
     * The steps goal can be set in SharedPreferences.
     *
     * @param context used to get default SharedPreferences.
     * @param stepsGoal the value which will be set in shared preferences.
     */
    public static void setStepsGoal(Context context, int stepsGoal) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                WEAR_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(KEY_STEPS_GOAL, stepsGoal);
        editor.apply();
    }

    /**
     * Walking goal stored in SharedPreferences.
     *
     * @param context used to get default SharedPreferences.
     * @return the value from shared preferences.
     */
    public static int getWalkingGoal(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                WEAR_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPref.getInt(KEY_WALKING_GOAL, DEFAULT_VALUE);
    }

    /**
     * The walking goal can be set in SharedPreferences.
     *
     * @param context used to get default SharedPreferences.
     * @param walkingGoal the value which will be set in shared preferences.
     */
    public static void setWalkingGoal(Context context, int walkingGoal) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                WEAR_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(KEY_WALKING_GOAL, walkingGoal);
        editor.apply();
    }

    /**
     * Total running goal stored in SharedPreferences.
     *
     * @param context used to get default SharedPreferences.
     * @return the running goal.
     */
    public static int getRunningGoal(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                WEAR_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // Like the other goals, an unset running goal reads as 0.
        return sharedPref.getInt(KEY_TOTAL_RUNNING_GOAL, DEFAULT_VALUE);
    }

    /**
     * The total running goal can be set in SharedPreferences.
     *
     * @param context used to get default SharedPreferences.
     * @param runningGoal the value which will be set in shared preferences.
     */
    public static void setRunningGoal(Context context, int runningGoal) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                WEAR_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(KEY_TOTAL_RUNNING_GOAL, runningGoal);
        editor.apply();
    }

    /**
     * Helper method which gets the value of KEY_USER_WEIGHT key in Wear SharedPreference.
     *
     * @param context used to get default SharedPreferences.
     * @return the weight of user.
     */
    public static int getUserWeight(Context context) {
        SharedPreferences sharedPref = context.
                getSharedPreferences(WEAR_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // An unset weight reads as 0, so callers must not treat 0 as a real weight.
        return sharedPref.getInt(KEY_USER_WEIGHT, DEFAULT_VALUE);
    }

    /**
     * Helper method which sets the value of KEY_USER_WEIGHT key in Wear SharedPreference.
     *
     * @param context used to get default SharedPreferences.
     * @param userWeight the weight of user.
     */
    public static void setUserWeight(Context context, int userWeight) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                WEAR_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(KEY_USER_WEIGHT, userWeight);
        editor.apply();
    }

    /**
     * Helper method which gets the running stride length for the user.
     * Falls back to a string-stored value, and to 100 if none can be read.
     *
     * @param context used to get default SharedPreferences.
     * @return the running stride length
     */
    public static int getUserRunningStrideLength(Context context) {
        int runningStrideLength;
        SharedPreferences sharedPref = context.getSharedPreferences(
                WEAR_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        try {
            // The default of 100 covers an absent key. getInt throws ClassCastException when the
            // key holds a value of another type, such as a String.
            runningStrideLength = sharedPref.getInt(KEY_USER_RUNNING_STRIDE_LENGTH, 100);
        } catch (ClassCastException e) {
            try {
                // This retries the key as a String, so "120" gives 120. A non-numeric string, or a
                // value of a third type such as a float, lands in the inner catch.
                String strideStringLength = sharedPref.getString(
                        KEY_USER_RUNNING_STRIDE_LENGTH, "100");
                runningStrideLength = Integer.parseInt(strideStringLength);
            } catch (ClassCastException | NumberFormatException e1) {
                // This last fallback matches the absent-key default, so bad stored data never
                // makes this method throw.
                runningStrideLength = 100;
            }
        }
        return runningStrideLength;
    }

    /**
     * Helper method which sets the running stride length for the user.
     *
     * @param context used to get default SharedPreferences.
     * @param strideLength the running stride length
     */
    public static void setUserRunningStrideLength(Context context, int strideLength) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                WEAR_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The value is always written as an int, so anything stored by this setter is read by the
        // first getInt branch of the getter.
        editor.putInt(KEY_USER_RUNNING_STRIDE_LENGTH, strideLength);
        editor.apply();
    }

    /**
     * Set the preferred unit system for the user.
     *
     * @param context used to get default SharedPreferences.
     * @param unitSystem used to set as preferred unit system.
     */
    public static void setUnitSystem(Context context, UserProfileContract.UnitSystem unitSystem) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                WEAR_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The value is stored as the enum ordinal, so reordering or inserting UnitSystem constants
        // changes the meaning of values already stored.
        editor.putInt(KEY_USER_UNIT_SYSTEM, unitSystem.ordinal());
        editor.apply();
    }

    /**
     * Get the preferred unit system for the user.
     *
     * @param context used to get default SharedPreferences.
     * @return the preferred unit system.
     */
    static UserProfileContract.UnitSystem getUnitSystem(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                WEAR_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // An unset key reads as SI.
        int systemOrdinal = sharedPreferences.getInt(KEY_USER_UNIT_SYSTEM,
                UserProfileContract.UnitSystem.SI.ordinal());
        // The stored ordinal must be below values().length; any other value throws
        // ArrayIndexOutOfBoundsException here.
        return UserProfileContract.UnitSystem.values()[systemOrdinal];
    }

    /**
     * Helper method which gets the value of KEY_STEPS key in Wear SharedPreference.
     *
     * @param context used to get default SharedPreferences.
     * @return the value from shared preferences.
     */
    public static int getStepCount(Context context) {
        SharedPreferences sharedPref = context.
                getSharedPreferences(WEAR_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPref.getInt(KEY_STEPS, DEFAULT_VALUE);
    }

    /**
     * Helper method which sets the value of KEY_STEPS key in Wear SharedPreference.
     *
     * @param context used to get default SharedPreferences.
     * @param stepCount the value which will be set in shared preferences.
     */
    public static void setStepCount(Context context, int stepCount) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                WEAR_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(KEY_STEPS, stepCount);
        editor.apply();
    }

    /**
     * Running step count stored in SharedPreferences.
     *
     * @param context used to get default SharedPreferences.
     * @return the value from shared preferences.
     */
    public static int getRunningStepCount(Context context) {
        SharedPreferences sharedPref = context.
                getSharedPreferences(WEAR_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPref.getInt(KEY_RUNNING_STEPS, DEFAULT_VALUE);
    }

    /**
     * The running step count can be set in SharedPreferences.
     *
     * @param context used to get default SharedPreferences.
     * @param steps the value which will be set in shared preferences.
     */
    public static void setRunningStepCount(Context context, int steps) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                WEAR_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(KEY_RUNNING_STEPS, steps);
        editor.apply();
    }

    /**
     * Running duration stored in SharedPreferences.
     *
     * @param context used to get default SharedPreferences.
     * @return the total running duration.
     */
    public static float getTotalRunningDuration(Context context) {
        SharedPreferences sharedPref = context.
                getSharedPreferences(WEAR_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // The int default 0 is widened to 0.0f. Reading this key with getInt, or storing an int
        // under it, throws ClassCastException.
        return sharedPref.getFloat(KEY_TOTAL_RUNNING_DURATION, DEFAULT_VALUE);
    }

    /**
     * The total running duration can be set in SharedPreferences.
     *
     * @param context used to get default SharedPreferences.
     * @param duration the total running duration.
     */
    public static void setTotalRunningDuration(Context context, float duration) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                WEAR_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putFloat(KEY_TOTAL_RUNNING_DURATION, duration);
        editor.apply();
    }

    /**
     * The notification step value can be set in SharedPreferences.
     *
     * @param context used to get default SharedPreferences.
     * @param steps to be stored.
     */
    /*package*/static void setStepNotificationHistory(Context context, int steps) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                WEAR_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // This class has no getter for this key. resetStepAndRunningValues stores -1 here, which
        // keeps a reset value apart from a real count of 0.
        editor.putInt(KEY_STEPS_NOTIFICATION_HISTORY, steps);
        editor.apply();
    }

    /**
     * Value for running threshold in SharedPreference.
     *
     * @param context used to get default SharedPreferences.
     * @return the running threshold.
     */
    public static int getRunningThreshold(Context context) {
        SharedPreferences sharedPref = context
                .getSharedPreferences(WEAR_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // Unlike the other int reads, an unset threshold gives 150 rather than DEFAULT_VALUE.
        return sharedPref.getInt(KEY_RUNNING_THRESHOLD, WearConstants.DEFAULT_RUNNING_THRESHOLD);
    }

    /**
     * The running threshold can be set in SharedPreferences.
     *
     * @param context used to get default SharedPreferences.
     * @param threshold the value which will be set in shared preferences.
     */
    public static void setRunningThreshold(Context context, int threshold) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                WEAR_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(KEY_RUNNING_THRESHOLD, threshold);
        editor.apply();
    }

    /**
     * Helper method to store the phone operator name in Wear SharedPreferences.
     *
     * @param context used to get default SharedPreferences.
     * @param networkOperatorName phone operator name.
     */
    public static void setPhoneOperatorName(Context context, String networkOperatorName) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                WEAR_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_PHONE_OPERATOR_NAME, networkOperatorName);
        editor.apply();
    }

    /**
     * Helper method to store the phone manufacturer name in Wear SharedPreferences.
     *
     * @param context used to get default SharedPreferences.
     * @param manufacturerName phone manufacturer name.
     */
    public static void setPhoneManufacturerName(Context context, String manufacturerName) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                WEAR_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_PHONE_MANUFACTURER_NAME, manufacturerName);
        editor.apply();
    }

    /**
     * Helper method to store the phone model in Wear SharedPreferences.
     *
     * @param context used to get default SharedPreferences.
     * @param model phone model.
     */
    public static void setPhoneModel(Context context, String model) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                WEAR_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_PHONE_MODEL, model);
        editor.apply();
    }

    /**
     * Helper method to store the phone identity in Wear SharedPreferences.
     *
     * @param context used to get default SharedPreferences.
     * @param identity phone identification.
     */
    public static void setPhoneIdentity(Context context, String identity) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                WEAR_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_PHONE_IDENTITY, identity);
        editor.apply();
    }

    /**
     * Helper method to retrieve the phone manufacturer name from Wear SharedPreferences.
     *
     * @param context used to get default SharedPreferences.
     * @return manufacturer name.
     */
    public static String getManufacturerName(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                WEAR_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(KEY_PHONE_MANUFACTURER_NAME, Unknown);
    }

    /**
     * Helper method to retrieve the phone model from Wear SharedPreferences.
     *
     * @param context used to get default SharedPreferences.
     * @return phone model.
     */
    public static String getPhoneModel(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                WEAR_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(KEY_PHONE_MODEL, Unknown);
    }

    /**
     * Helper method to retrieve the phone operator name from Wear SharedPreferences.
     *
     * @param context used to get default SharedPreferences.
     * @return phone operator.
     */
    public static String getPhoneOperatorName(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                WEAR_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(KEY_PHONE_OPERATOR_NAME, Unknown);
    }

    /**
     * Helper method to retrieve the phone identity from Wear SharedPreferences.
     *
     * @param context used to get default SharedPreferences.
     * @return phone identity.
     */
    public static String getPhoneIdentity(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                WEAR_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(KEY_PHONE_IDENTITY, Unknown);
    }

}
