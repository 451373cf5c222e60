/*
 * Keeps the user's profile values in the private "move_access_prefs" preferences file, mostly as
 * strings under fixed keys, while whole-profile reads and writes go through User. Connections are
 * stored as one Gson JSON array string, and addConnection reads that array, appends to it and
 * writes it back. Every write here uses apply, so the change is visible to reads in this process
 * at once but reaches disk later. removeFromEditor only stages removals on an editor that the
 * caller owns and must commit or apply.
 */
package com.velnenor.lifelog.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.velnenor.lifelog.logger.smartwear.UserProfileContract;
import com.velnenor.lifelog.model.Connections;
import com.velnenor.lifelog.model.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UserSharedPreferencesHelper {

    public static final String USER_VALIDATED_BIRTHDAY = "validatedBirthday";
    public static final String USER_CONNECTIONS = "connections";

    private static final String USER_CREATED = "created";
    public static final String USER_BASE_CALORIE_BURN = "bmr";
    private static final String USER_USERNAME = "user";
    public static final String USER_GENDER = "gender";
    public static final String USER_OLD_BIRTHDAY = "birthday";
    public static final String USER_HEIGHT = "height";
    public static final String USER_WEIGHT = "weight";
    private static final String USER_DEFAULT_RUN_STEP_LENGTH = "default_running_step_length";
    private static final String USER_DEFAULT_WALK_STEP_LENGTH = "default_step_length";
    public static final String USER_RUN_STEP_LENGTH = "running_step_length";
    public static final String USER_WALK_STEP_LENGTH = "step_length";
    private static final String USER_EXPERIMENT_WEIGHT = "experiment_weight";
    /**
     * The three deprecated keys are only removed, in removeFromEditor; nothing in this class reads
     * or writes them.
     */
    private static final String DEPRECATED_USER_ID = "user_id";
    private static final String DEPRECATED_ACCESS_TOKEN_PREFERENCE_KEY = "access_token";
    private static final String DEPRECATED_YAUTH_PREFERENCE_LEGACY_KEY = "access";

    /**
     * setConnections and getConnections open the same file by its literal name instead of through
     * this method, so a rename must change all three places.
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("move_access_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Writes the profile as User.persist does. An empty connection array leaves any stored
     * connections unchanged.
     */
    public static void setUser(Context context, User user) {
        user.persist();
    }

    /**
     * Connections are parsed only on request; the User reads each value as User.getUser does.
     */
    public static User getUser(Context context, boolean isOptionalConnectionsRequested) {
        return User.getUser(context, isOptionalConnectionsRequested);
    }

    /**
     * The stored gender as User reads it: MALE when none is stored.
     */
    public static UserProfileContract.Gender getUserGender(Context context) {
        return User.getUser(context).getGender();
    }

    /**
     * The weight a web experiment page reported, kept as the page gave it; "" when none.
     */
    public static String getExperimentUserWeight(Context context) {
        return getSharedPreferences(context).getString(USER_EXPERIMENT_WEIGHT, "");
    }

    /**
     * The value is stored as given, with no parsing or unit check.
     */
    public static void setExperimentUserWeight(Context context, String weightInKg) {
        getSharedPreferences(context).edit().putString(USER_EXPERIMENT_WEIGHT, weightInKg).apply();
    }

    /**
     * A null listener is ignored. SharedPreferences holds listeners weakly, so the caller must
     * keep its own reference for callbacks to keep arriving. A change to any key in this file
     * triggers the listener.
     */
    public static void registerListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        if (listener != null) {
            getSharedPreferences(context).registerOnSharedPreferenceChangeListener(listener);
        }
    }

    /**
     * The listener must be the same instance that was registered; null is ignored.
     */
    public static void unregisterListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        if (listener != null) {
            getSharedPreferences(context).
                    unregisterOnSharedPreferenceChangeListener(listener);
        }
    }

    /**
     * Gson serialises the raw list by reflection over its elements. An empty list is stored as
     * "[]" and is later read back as an empty list rather than null.
     */
    public static void setConnections(Context context, List connections) {
        SharedPreferences settings = context.getSharedPreferences("move_access_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        Gson gson = new Gson();
        String jSonConnections = gson.toJson(connections);
        editor.putString(USER_CONNECTIONS, jSonConnections);
        editor.apply();
    }

    /**
     * Returns null only when the key has never been written, and addConnection treats that as no
     * connections. Otherwise it returns a new ArrayList that the caller may modify without
     * touching the stored value.
     */
    public static List<Connections> getConnections(Context context){
        List<Connections> connections = null;
        SharedPreferences settings = context.getSharedPreferences("move_access_prefs", Context.MODE_PRIVATE);
        if (settings.contains(USER_CONNECTIONS)) {
            String jSonConnections = settings.getString(USER_CONNECTIONS,null);
            Gson gson = new Gson();
            Connections[] connectionItems = gson.fromJson(jSonConnections,Connections[].class);
            connections = new ArrayList<>(Arrays.asList(connectionItems));
        }
        return connections;
    }

    /**
     * There is no duplicate check, so adding the same connection twice stores it twice.
     */
    public static void addConnection(Context context, Connections connection) {
        List<Connections> connections = getConnections(context);
        if(connections == null){
            connections = new ArrayList<>();
        }
        connections.add(connection);
        setConnections(context,connections);
    }

    /**
     * Returns "" when no user name is stored.
     */
    public static String getLoggedInUsername(Context context) {
        return getSharedPreferences(context).getString(USER_USERNAME, "");
    }

    /**
     * Height, weight and gender are stored exactly as passed; isImperialUnit later inspects the
     * weight and height text.
     */
    public static void setUserWeight(Context context, String weight) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(USER_WEIGHT, weight);
        editor.apply();
    }

    public static void setUserHeight(Context context, String height) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(USER_HEIGHT, height);
        editor.apply();
    }

    public static void setUserGender(Context context, String gender) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(USER_GENDER, gender);
        editor.apply();
    }

    public static void setUserValidatedBirthday(Context context, String dateString) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(USER_VALIDATED_BIRTHDAY, dateString);
        editor.apply();
    }

    public static String getUserWalkStepLength(Context context) {
        return getSharedPreferences(context).getString(USER_WALK_STEP_LENGTH, "");
    }

    /**
     * The default and user-set step lengths live under separate keys, and neither falls back to
     * the other here. Both read as "" when unset.
     */
    public static String getUserDefaultWalkStepLength(Context context) {
        return getSharedPreferences(context).getString(USER_DEFAULT_WALK_STEP_LENGTH, "");
    }

    public static void setUserWalkStepLength(Context context, String walkStepLength) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(USER_WALK_STEP_LENGTH, walkStepLength);
        editor.apply();
    }

    public static void setUserRunningStepLength(Context context, String runningStepLength) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(USER_RUN_STEP_LENGTH, runningStepLength);
        editor.apply();
    }

    public static String getUserDefaultRunStepLength(Context context) {
        return getSharedPreferences(context).getString(USER_DEFAULT_RUN_STEP_LENGTH, "");
    }

    public static String getUserRunningStepLength(Context context) {
        return getSharedPreferences(context).getString(USER_RUN_STEP_LENGTH, "");
    }

    /**
     * Returns 0 when no value is stored.
     */
    public static float getBaseCalorieBurn(Context context) {
        return getSharedPreferences(context).getFloat(USER_BASE_CALORIE_BURN, 0);
    }

    /**
     * Either value alone decides the result, so an imperial weight with a metric height still
     * returns true. A missing value is passed on as null.
     */
    public static boolean isImperialUnit(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        String weight = prefs.getString(USER_WEIGHT, null);
        String height = prefs.getString(USER_HEIGHT, null);
        return ImperialUnitHelpers.isImperialWeightMeasurement(weight) ||
                ImperialUnitHelpers.isImperialLengthMeasurement(height);
    }

    /**
     * Stages removal of every key constant in this class except the experiment weight, which
     * stays. Nothing is saved until the caller commits or applies the editor.
     */
    public static void removeFromEditor(SharedPreferences.Editor editor) {
        editor.remove(DEPRECATED_YAUTH_PREFERENCE_LEGACY_KEY);
        editor.remove(DEPRECATED_ACCESS_TOKEN_PREFERENCE_KEY);
        editor.remove(USER_USERNAME);
        editor.remove(DEPRECATED_USER_ID);
        editor.remove(USER_GENDER);
        editor.remove(USER_OLD_BIRTHDAY);
        editor.remove(USER_VALIDATED_BIRTHDAY);
        editor.remove(USER_HEIGHT);
        editor.remove(USER_WEIGHT);
        editor.remove(USER_DEFAULT_RUN_STEP_LENGTH);
        editor.remove(USER_DEFAULT_WALK_STEP_LENGTH);
        editor.remove(USER_RUN_STEP_LENGTH);
        editor.remove(USER_WALK_STEP_LENGTH);
        editor.remove(USER_BASE_CALORIE_BURN);
        editor.remove(USER_CREATED);
        editor.remove(USER_CONNECTIONS);
    }
}
