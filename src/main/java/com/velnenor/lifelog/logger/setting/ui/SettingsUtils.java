package com.velnenor.lifelog.logger.setting.ui;

import android.content.Context;
import android.content.SharedPreferences;

import com.velnenor.lifelog.logger.provider.SettingsHelper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Various functions to support operations of {@link SharedPreferences}.
 *
 */
public class SettingsUtils {

    private SettingsUtils() {
    }

    /**
     * Takes the Preferences object that is used by the settings UI.
     *
     * @param appContext Context of this app
     * @return The SharedPreferences object
     */
    public static SharedPreferences getPreferencesOnUi(Context appContext) {
        // This is packageName + "_preferences", the name PreferenceManager uses for default
        // preferences, so the UI store is the one the preference screens write.
        String mPreferenceName = appContext.getPackageName() + "_" + "preferences";
        return appContext.getSharedPreferences(mPreferenceName, Context.MODE_PRIVATE);
    }

    /**
     * Takes the Preferences object that is the old Preferences backed up using Settings Helper.
     *
     * @param appContext The Context of this app
     * @return The SharedPreferences object
     */
    public static SharedPreferences getPreferences(Context appContext) {
        return SettingsHelper.getInstance(appContext);
    }

    /**
     * Syncs settings between 2 preferences.
     *
     * @param src The src preference object
     * @param tar The preference object to sync with
     * @param keys String array of preferences to sync
     * @return Returns true if sync needs to be applied.
     */
    public static synchronized boolean sync(SharedPreferences src,
            SharedPreferences tar, String[] keys) {
        // Copies only the listed keys from src to tar. tar is written only where a key is missing
        // or differs, and the result is true if any key was written. src is never modified.
        boolean result = false;

        Map<String, ?> keysAndValues = src.getAll();
        for (Map.Entry<String, ?> entry : keysAndValues.entrySet()) {
            String key = entry.getKey();
            if (isSyncNeeded(key, keys)) {
                Object valueObject = keysAndValues.get(key);
                if (valueObject == null) {
                    continue;
                }
                if (valueObject instanceof Integer) {
                    result |= putValueIfNeeded(tar, key, (Integer) valueObject);
                } else if (valueObject instanceof Long) {
                    result |= putValueIfNeeded(tar, key, (Long) valueObject);
                } else if (valueObject instanceof Float) {
                    result |= putValueIfNeeded(tar, key, (Float) valueObject);
                } else if (valueObject instanceof Boolean) {
                    result |= putValueIfNeeded(tar, key, (Boolean) valueObject);
                // Boolean values stored as strings are converted here.
                } else if (valueObject instanceof String) {
                    // The string markers "__TRUE__" and "__FALSE__" are stored in tar as real
                    // booleans. Any other string is copied as is.
                    if (valueObject.equals("__TRUE__")) {
                        result |= putValueIfNeeded(tar, key, true);
                    } else if (valueObject.equals("__FALSE__")) {
                        result |= putValueIfNeeded(tar, key, false);
                    } else {
                        result |= putValueIfNeeded(tar, key, (String) valueObject);
                    }
                } else {
                    // Types outside these cases, such as a Set<String>, stop the sync with this
                    // exception.
                    throw new UnsupportedOperationException();
                }
            }
        }
        return result;
    }

    /**
     * Checks if setting needs to be synced.
     *
     * @param key The key to check
     * @param keys The keys to sync
     * @return Returns true if sync is necessary.
     */
    private static boolean isSyncNeeded(String key, String[] keys) {
        // Builds a list view for every entry, giving a linear scan per key.
        List<String> keyList = Arrays.asList(keys);
        return keyList.contains(key);
    }

    private static boolean putValueIfNeeded(SharedPreferences pref, String key, Integer value) {
        // The default only matters when the key is absent, and contains() already covers that
        // case. If the key exists with another type, getInt throws ClassCastException.
        Integer old = pref.getInt(key, Integer.MIN_VALUE);
        boolean isUpdated = false;
        if (!pref.contains(key) || !value.equals(old)) {
            // apply() writes asynchronously. The in-memory value changes at once, so a later read
            // in the same process sees it.
            pref.edit().putInt(key, value).apply();
            isUpdated = true;
        }
        return isUpdated;
    }

    private static boolean putValueIfNeeded(SharedPreferences pref, String key, Long value) {
        Long old = pref.getLong(key, Long.MIN_VALUE);
        boolean isUpdated = false;
        if (!pref.contains(key) || !value.equals(old)) {
            pref.edit().putLong(key, value).apply();
            isUpdated = true;
        }
        return isUpdated;
    }

    private static boolean putValueIfNeeded(SharedPreferences pref, String key, Float value) {
        Float old = pref.getFloat(key, Float.MIN_VALUE);
        boolean isUpdated = false;
        // Float.equals compares bit patterns. NaN therefore equals NaN, while 0.0f and -0.0f count
        // as different and trigger a write.
        if (!pref.contains(key) || !value.equals(old)) {
            pref.edit().putFloat(key, value).apply();
            isUpdated = true;
        }
        return isUpdated;
    }

    private static boolean putValueIfNeeded(SharedPreferences pref, String key, Boolean value) {
        Boolean old = pref.getBoolean(key, false);
        boolean isUpdated = false;
        if (!pref.contains(key) || !value.equals(old)) {
            pref.edit().putBoolean(key, value).apply();
            isUpdated = true;
        }
        return isUpdated;
    }

    private static boolean putValueIfNeeded(SharedPreferences pref, String key, String value) {
        String old = pref.getString(key, "");
        boolean isUpdated = false;
        if (!pref.contains(key) || !value.equals(old)) {
            pref.edit().putString(key, value).apply();
            isUpdated = true;
        }
        return isUpdated;
    }

}
