/*
 * Keeps the user's weight goal and its enabled flag in a private SharedPreferences file named
 * weight, through static helpers that each open the file from the given context. The goal and the
 * flag are stored independently, so a goal can remain while the flag is false. clearWeightGoal
 * wipes both at once.
 */
package com.velnenor.lifelog.model.weight;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Offline storage for weight.
 */
public class WeightStorage {

    private static final String WEIGHT_PREF_NAME = "weight";
    private static final String USER_WEIGHT_GOAL_FLOAT = "weight_goal_float";
    private static final String USER_WEIGHT_GOAL_ENABLED = "weight_goal_enabled";

    // CHECKSTYLE.OFF: MissingJavadocMethod

    public static float getUserWeightGoal(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        // An unset goal reads as 0.
        return prefs.getFloat(USER_WEIGHT_GOAL_FLOAT, 0);
    }

    @SuppressLint("CommitPrefEdits")
    public static boolean isUserWeightGoalEnabled(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        // An unset flag reads as false.
        return prefs.getBoolean(USER_WEIGHT_GOAL_ENABLED, false);
    }

    @SuppressLint("CommitPrefEdits")
    public static void setUserWeightGoal(Context context, float value) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putFloat(USER_WEIGHT_GOAL_FLOAT, value);
        // apply updates the in-memory value at once and writes to disk in the background, so an
        // immediate read already sees the new goal.
        editor.apply();
    }

    @SuppressLint("CommitPrefEdits")
    public static void setUserWeightGoalEnabled(Context context, boolean enabled) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean(USER_WEIGHT_GOAL_ENABLED, enabled);
        editor.apply();
    }

    @SuppressLint("CommitPrefEdits")
    public static void clearWeightGoal(Context context) {
        SharedPreferences.Editor edit = getSharedPreferences(context).edit();
        // clear removes every key in this file, goal and flag alike, so they read back as 0 and
        // false afterwards.
        edit.clear().apply();
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(WEIGHT_PREF_NAME, Context.MODE_PRIVATE);
    }

    // CHECKSTYLE.ON

}
