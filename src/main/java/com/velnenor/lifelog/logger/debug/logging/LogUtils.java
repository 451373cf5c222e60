package com.velnenor.lifelog.logger.debug.logging;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Usefull utility methods for handling categorized logging.
 */
public final class LogUtils {

    private static final String PREFS_FILE_NAME = "logcat";

    /**
     * Keys are category names. The map is concurrent so isEnabled can read it from any thread
     * while loadData refills it.
     */
    private static Map<String, Boolean> sKeyMap = new ConcurrentHashMap<>();

    private LogUtils() {}

    /**
     * Loads data into the hashmap which corresponds to key - value for enum based categories.
     * @param context - The context used to read the preferences
     */
    public static void loadData(Context context) {
        SharedPreferences hashMapData = context.getSharedPreferences(
                PREFS_FILE_NAME,
                Context.MODE_PRIVATE);
        // Clearing first drops stale entries. Until the loop below finishes, readers see the
        // not-yet-reloaded categories as disabled.
        sKeyMap.clear();
        for (LogcatCategory category : LogcatCategory.values()) {
            // A category that was never persisted loads as false, so logging is opt-in per
            // category.
            boolean catValue = hashMapData.getBoolean(category.toString(), false);
            sKeyMap.put(category.toString(), catValue);
        }
    }

    /**
     * Returns the value assigned for the given category.
     * @param category - The category we want to check if it is enabled
     * @return - The value assigned
     */
    public static boolean isEnabled(LogcatCategory category) {
        Boolean value = sKeyMap.get(category.toString());
        // A missing key, for example before loadData has run, counts as disabled.
        return (value == null) ? false : value.booleanValue();
    }

    /**
     * Saves a value with the corresponding key into persistent storage.
     * @param category - The key
     * @param value - The value to give
     * @param context - The context
     */
    public static void persistValue(
            LogcatCategory category,
            boolean value,
            Context context) {
        SharedPreferences hashMapData = context.getSharedPreferences(
                PREFS_FILE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = hashMapData.edit();
        editor.putBoolean(category.toString(), value);
        // apply writes asynchronously and does not touch sKeyMap. A new value takes effect in
        // isEnabled only after the next loadData.
        editor.apply();
    }

    /**
     * @return the in memory map that handles the categories
     */
    public static Map<String, Boolean> getMap() {
        return sKeyMap;
    }
}
