/*
 * Persists the tile order as one string in a private SharedPreferences file, with the type strings
 * joined by ", ". The single instance keeps the SharedPreferences from the context of its first
 * getInstance call; later contexts are ignored.
 */
package com.velnenor.lifelog.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.velnenor.lifelog.model.ActivityType;

import java.util.ArrayList;
import java.util.List;

/**
 * Preferences for the widget, is used for persisting the widget configurations.
 *
 */
public class WidgetPreferences {

    private static final String PREFERENCES_NAME = "lifelog-widget-preferences";

    private static final String KEY_ORDERED_ARRAY = "activity_types";

    private static final String DELIMITER_ARRAY = ", ";

    private static WidgetPreferences sInstance;

    private final SharedPreferences mPreferences;

    private WidgetPreferences(Context context) {

        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static WidgetPreferences getInstance(Context ctx) {

        if (sInstance == null) {
            sInstance = new WidgetPreferences(ctx);
        }

        return sInstance;
    }

    public ArrayList<ActivityType> getOrderedActivityTypes() {

        ArrayList<ActivityType> result = new ArrayList<>();

        // If nothing has been saved yet, the list is empty, which leaves getOrderedGoals in
        // provider order.
        String arrayAsString = mPreferences.getString(KEY_ORDERED_ARRAY, null);
        if (arrayAsString != null) {
            // Each piece is mapped back through ActivityType.getActivityType, e.g. a stored "a, b"
            // yields the type for "a" then the type for "b".
            String[] split = arrayAsString.split(DELIMITER_ARRAY);
            if (split.length > 0) {
                for (String type : split) {
                    result.add(ActivityType.getActivityType(type));
                }
            }
        }

        return result;
    }

    public void putOrderedActivityTypes(List<ActivityType> orderedList) {
        String[] array = new String[orderedList.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = orderedList.get(i).getType();
        }

        // apply writes the edit to disk in the background, while reads from these preferences see
        // it at once.
        mPreferences.edit().putString(KEY_ORDERED_ARRAY, TextUtils.join(DELIMITER_ARRAY, array))
                .apply();
    }

}
