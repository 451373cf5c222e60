package com.velnenor.lifelog.activityengine.logging;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory cache of the per-category logging flags, backed by the "logcat" preferences file.
 */
public final class LogUtils {

    private static final String PREFS_FILE_NAME = "logcat";

    private static final Map<String, Boolean> sKeyMap = new ConcurrentHashMap<>();

    private LogUtils() {
    }

    /**
     * Loads key/value-pairs from shared preferences and creates a hashmap to keep track of which
     * categories are enabled.
     * @param context android context
     */
    public static void loadData(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // Between clear() and the puts that follow, isEnabled reports false for every category.
        sKeyMap.clear();
        for (LogcatCategory category : LogcatCategory.values()) {
            // A category that was never persisted defaults to false.
            boolean catValue = prefs.getBoolean(category.toString(), false);
            sKeyMap.put(category.toString(), catValue);
        }
    }

    /**
     * Checks if a category should be logged.
     * @param category logcat category
     * @return true if category is set to true in the key map, false otherwise
     */
    public static boolean isEnabled(LogcatCategory category) {
        Boolean value = sKeyMap.get(category.toString());
        // Before loadData has run, every category reads as disabled.
        return value == null ? false : value;
    }

    /**
     * Persists a key/value pair in shared preferences
     * @param category logcat category
     * @param isEnabled if category should be logged
     * @param context android context
     */
    public static void persistValue(LogcatCategory category, boolean isEnabled, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(category.toString(), isEnabled);
        // This only writes preferences. sKeyMap changes only when loadData is called again.
        editor.apply();
    }

    /**
     * @return all logcat categories
     */
    public static Map<String, Boolean> getMap() {
        // Returns the live map that loadData clears and refills, not a copy.
        return sKeyMap;
    }
}
