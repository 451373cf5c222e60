/*
 * Persists the app's settings, timestamps and one-time UI flags in Android SharedPreferences
 * through static getter and setter pairs, each of which opens its store by name and does one read
 * or one write. Three stores are in play: the default preferences for the sign-in method, the
 * server URL and a few sharing hints; the MOVE_ACCESS_PREFERENCE file for almost everything else;
 * and the EXPORT_FILE_URI file, keyed by export file name. Every write goes through apply(), so
 * later reads see the new value at once while the disk write finishes in the background.
 * clearUserData and clearSyncValues empty the named file or part of it, after which each affected
 * getter returns its default, so those defaults double as "never happened" markers.
 */
package com.velnenor.lifelog.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velnenor.lifelog.model.Authenticator;

import java.util.HashSet;
import java.util.Set;

/**
 * Every method is static and the class keeps no state; state lives only in the preference files,
 * identified by the key strings below, so changing a key string leaves values saved under the old
 * string unreachable.
 */
public class SharedPreferencesHelper {

    /**
     * Default of getLastSyncTimeMillis when nothing is stored, including after clearSyncValues or
     * clearUserData; being negative, it stays apart from any real epoch time, including 0.
     */
    public static final long NO_LAST_SYNC = -100;

    /**
     * Default of getLastAutoSleepNotificationEndTime; it compares lower than any stored epoch
     * time, so a caller testing "later than the last end" passes with nothing stored.
     */
    public static final long NO_LAST_AUTO_SLEEP = -1;

    /**
     * Holds the value passed to setPrivacyScreenShown; shownPrivacyScreenAlready reads it with
     * false as default. Being public, it can be matched against the key a listener from
     * registerSharedPrefListener receives.
     */
    public static final String SHOULD_SHOW_PRIVACY_SCREEN = "should_show_privacy_screen";

    /**
     * Integer key in the MOVE_ACCESS_PREFERENCE file; it must be written with putInt and read with
     * getInt, since SharedPreferences throws ClassCastException when a key is read as another
     * type.
     */
    public static final String APP_USAGE_DURATION_LIMIT = "app_usage_duration_limit";

    public static final String APP_INTRODUCTION_DISMISSED = "app_introduction_dismissed";

    /**
     * Name of a separate preferences file, not a key: each entry maps an export file name to a URI
     * string, and resetExportUri clears this whole file without touching the other stores.
     */
    public static final String EXPORT_FILE_URI = "export_file_uri";

    private static final String APP_PERMISSION_DIALOG_DISPLAYED = "app_permission_dialog_displayed";

    /**
     * Name of the main preferences file used by most methods; clearUserData empties it entirely,
     * and registerSharedPrefListener watches only this file.
     */
    public static final String MOVE_ACCESS_PREFERENCE = "move_access_prefs";

    private static final String KEY_LAST_SYNC_TIME = "last_sync_time";

    private static final String KEY_LAST_AUTO_SLEEP_NOTIFICATION_ENDTIME = "last_auto_sleep_time";

    private static final String KEY_LAST_BM_SYNC_TIME = "last_bm_sync_time";

    private static final String KEY_LAST_SYNC_ATTEMPT_TIME = "last_sync_attempt_time";

    /**
     * Cleared together with the sync timestamps by clearSyncValues.
     */
    private static final String ACTIVITIES_RETRIEVED = "activities_retrieved";

    private static final String STRESS_DATA_RETRIEVED = "stress_retrieved";

    private static final String HEART_RATE_DATA_RETRIEVED = "heartratedata_retrieved";

    private static final String DATA_RETRIEVED = "data_retrieved";

    private static final String SOCIAL_SHARING_HINT_DISMISSED = "social_sharing_hint_showed";

    private static final String LAST_CARD_TIMESTAMP = "last_card_timestamp";

    private static final String STEPS_INSIGHT_TIMESTAMP = "steps_insight_timestamp";

    private static final String SLEEP_INSIGHT_TIMESTAMP = "sleep_insight_timestamp";

    private static final String PROMOTION_INSIGHT_TAGS = "promotion_insight_tags";

    private static final String SPOTIFY_SETTINGS_HINT_DISMISSED = "spotify_settings_hint_dismissed";

    private static final String SOCIAL_SHARING_ENTRY_HINT_DISMISSED
            = "social_sharing_entry_hint_dismissed";

    private static final String PERMISSION_DIALOG_DISMISSED = "permission_dialog_dismissed";

    private static final String FEEDBACK_DIALOG_ASK_AGAIN_TIMESTAMP
            = "feedback_dialog_ask_again_timestamp";

    private static final String DASHBOARD_LAYOUT = "dashboard_layout";

    private static final String MANAGE_DASHBOARD_HINT_DISMISSED = "manage_dashboard_hint_dimissed";

    private static final String LAST_WEATHER_TIMESTAMP = "last_weather_timestamp";

    private static final String IS_TRACKING_MODE_DIALOG_DISMISSED
            = "is_tracking_mode_dialog_dismissed";

    private static final String MANUAL_SLEEP_FEATURE_HINT_DISMISSED
            = "manual_sleep_feature_hint_dismissed";

    private static final String AUTO_SLEEP_FEATURE_PROMOTION_DISPLAYED
            = "auto_sleep_feature_promotion_displayed";

    private static final String FEATURE_PROMOTION_SCREEN_LAST_SHOWN_VERSION
            = "whats_new_screen_last_shown_version";

    /**
     * Stores an epoch end time written by suspendAccountCreationUntil; isAccountCreationSuspended
     * compares the caller's current time against it.
     */
    private static final String ACCOUNT_CREATION_SUSPENDED_UNTIL
            = "account_creation_suspended_at";

    private static final String LAST_IGNORED_UPDATE_VERSION
            = "last_ignored_app_version";

    private static final String INITIAL_GOAL = "initial_goal";

    private static final String LOCATION_DISCLOSURE = "location_disclosure";

    /**
     * Default preferences: clearUserData does not clear them, so values stored here outlive it.
     */
    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Retrieves the last ending time for the displayed auto-sleep notification.
     */
    public static long getLastAutoSleepNotificationEndTime(Context context) {
        // Reads the named file directly; getMovePreferences opens the same file, so both styles of
        // method see the same keys and values.
        SharedPreferences pref = context.getSharedPreferences(MOVE_ACCESS_PREFERENCE,
                Context.MODE_PRIVATE);

        // After clearSyncValues removes this key, the getter returns NO_LAST_AUTO_SLEEP (-1)
        // again.
        return pref.getLong(KEY_LAST_AUTO_SLEEP_NOTIFICATION_ENDTIME, NO_LAST_AUTO_SLEEP);
    }

    /**
     * Saves the ending time for the last displayed auto-sleep notification.
     */
    public static void saveLastAutoSleepNotificationEndTime(Context context, long time) {
        SharedPreferences pref = context.getSharedPreferences(MOVE_ACCESS_PREFERENCE,
                Context.MODE_PRIVATE);

        // apply() updates memory at once and writes to disk later, so a read right after this call
        // in the same process already sees time.
        pref.edit().putLong(KEY_LAST_AUTO_SLEEP_NOTIFICATION_ENDTIME, time).apply();
    }

    /**
     * Retrieves the last sync time.
     */
    public static long getLastSyncTimeMillis(Context context) {
        SharedPreferences pref = context.getSharedPreferences(MOVE_ACCESS_PREFERENCE,
                Context.MODE_PRIVATE);
        // Before any saveSyncTimeMillis, or after clearSyncValues, this returns -100, which
        // callers can test against NO_LAST_SYNC rather than against 0.
        return pref.getLong(KEY_LAST_SYNC_TIME, NO_LAST_SYNC);
    }

    /**
     * Saves the last sync time.
     */
    public static void saveSyncTimeMillis(Context context, long timeMillis) {
        SharedPreferences pref = context.getSharedPreferences(MOVE_ACCESS_PREFERENCE,
                Context.MODE_PRIVATE);
        pref.edit().putLong(KEY_LAST_SYNC_TIME, timeMillis).apply();
    }
    /**
     * Retrieves the last attempted retrieved time.
     */
    public static long getLastSyncAttemptTimeMillis(Context context) {
        SharedPreferences pref = context.getSharedPreferences(MOVE_ACCESS_PREFERENCE,
                Context.MODE_PRIVATE);
        // Unlike the sync time, the attempt time defaults to 0 and is not among the keys
        // clearSyncValues removes, so it survives a sync reset until clearUserData runs.
        return pref.getLong(KEY_LAST_SYNC_ATTEMPT_TIME, 0);
    }
    /**
     * Saves the last attempted retrieved time.
     */
    public static void saveSyncTimeAttemptMillis(Context context, long timeMillis) {
        SharedPreferences pref = context.getSharedPreferences(MOVE_ACCESS_PREFERENCE,
                Context.MODE_PRIVATE);
        pref.edit().putLong(KEY_LAST_SYNC_ATTEMPT_TIME, timeMillis).apply();
    }

    /**
     * Resets sync progress through one editor, so all removals reach disk in a single apply: the
     * sync timestamps, the auto-sleep notification end, the retrieval flags and the weather
     * timestamp. Afterwards getLastSyncTimeMillis returns NO_LAST_SYNC and getLastWeatherTime
     * returns 0.
     */
    public static void clearSyncValues(Context context) {
        SharedPreferences pref = context.getSharedPreferences(MOVE_ACCESS_PREFERENCE,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.remove(KEY_LAST_SYNC_TIME);
        edit.remove(KEY_LAST_AUTO_SLEEP_NOTIFICATION_ENDTIME);
        edit.remove(KEY_LAST_BM_SYNC_TIME);
        edit.remove(ACTIVITIES_RETRIEVED);
        edit.remove(STRESS_DATA_RETRIEVED);
        edit.remove(HEART_RATE_DATA_RETRIEVED);
        edit.remove(DATA_RETRIEVED);
        edit.remove(LAST_WEATHER_TIMESTAMP);
        edit.apply();
    }

    /**
     * Lives in the default preferences, so clearUserData leaves it set, and no method here writes
     * false back.
     */
    public static void setSocialSharingHintDismissed(Context context) {
        SharedPreferences pref = getPreferences(context);
        pref.edit().putBoolean(SOCIAL_SHARING_HINT_DISMISSED, true).apply();
    }

    public static boolean isSocialSharingHintDismissed(Context context) {
        SharedPreferences pref = getPreferences(context);
        return pref.getBoolean(SOCIAL_SHARING_HINT_DISMISSED, false);
    }

    /**
     * The boxed Long is unboxed for putLong, so a null timestamp throws NullPointerException
     * before anything is stored.
     */
    public static void setLastCardTimestamp(Context context, Long timestamp) {
        SharedPreferences pref = context.getSharedPreferences(MOVE_ACCESS_PREFERENCE,
                Context.MODE_PRIVATE);
        pref.edit().putLong(LAST_CARD_TIMESTAMP, timestamp).apply();
    }

    public static long getLastCardTimestamp(Context context) {
        SharedPreferences pref = context.getSharedPreferences(MOVE_ACCESS_PREFERENCE,
                Context.MODE_PRIVATE);
        // Defaults to 0, the epoch start, so with nothing stored any positive timestamp compares
        // as later.
        return pref.getLong(LAST_CARD_TIMESTAMP, 0);
    }

    public static void setNextStepsInsightTime(Context context, long nextTime) {
        SharedPreferences pref = context.getSharedPreferences(MOVE_ACCESS_PREFERENCE,
                Context.MODE_PRIVATE);
        pref.edit().putLong(STEPS_INSIGHT_TIMESTAMP, nextTime).apply();
    }

    /**
     * The caller supplies the default, returned until setNextStepsInsightTime has stored a value;
     * the sleep insight pair below works the same way under its own key.
     */
    public static long getNextStepsInsightTime(Context context, long deafultValue) {
        SharedPreferences pref = context.getSharedPreferences(MOVE_ACCESS_PREFERENCE,
                Context.MODE_PRIVATE);
        return pref.getLong(STEPS_INSIGHT_TIMESTAMP, deafultValue);
    }

    public static void setNextSleepInsightTime(Context context, long nextTime) {
        SharedPreferences pref = context.getSharedPreferences(MOVE_ACCESS_PREFERENCE,
                Context.MODE_PRIVATE);
        pref.edit().putLong(SLEEP_INSIGHT_TIMESTAMP, nextTime).apply();
    }

    public static long getNextSleepInsightTime(Context context, long deafultValue) {
        SharedPreferences pref = context.getSharedPreferences(MOVE_ACCESS_PREFERENCE,
                Context.MODE_PRIVATE);
        return pref.getLong(SLEEP_INSIGHT_TIMESTAMP, deafultValue);
    }

    /**
     * With nothing stored this returns a fresh empty set, never null. By the SharedPreferences
     * contract the returned set must not be modified; copy it into a new HashSet before adding a
     * tag and passing it to setPromotionInsightTags.
     */
    public static Set<String> getPromotionInsightTags(Context context) {
        SharedPreferences pref = context.getSharedPreferences(MOVE_ACCESS_PREFERENCE,
                Context.MODE_PRIVATE);
        return pref.getStringSet(PROMOTION_INSIGHT_TAGS, new HashSet<String>());
    }

    /**
     * Replaces the whole stored set, so adding one tag means reading, copying, adding and writing
     * the full set back.
     */
    public static void setPromotionInsightTags(Context context, Set<String> tags) {
        SharedPreferences pref = context.getSharedPreferences(MOVE_ACCESS_PREFERENCE,
                Context.MODE_PRIVATE);
        pref.edit().putStringSet(PROMOTION_INSIGHT_TAGS, tags).apply();
    }

    /**
     * Like the social sharing hint, a one-way flag in the default preferences that clearUserData
     * does not reset.
     */
    public static void setSpotifySettingsHintDismissed(Context context) {
        SharedPreferences pref = getPreferences(context);
        pref.edit().putBoolean(SPOTIFY_SETTINGS_HINT_DISMISSED, true).apply();
    }

    public static boolean isSpotifySettingsHintDismissed(Context context) {
        SharedPreferences pref = getPreferences(context);
        return pref.getBoolean(SPOTIFY_SETTINGS_HINT_DISMISSED, false);
    }

    public static void setSocialSharingEntryHintDismissed(Context context) {
        SharedPreferences pref = getPreferences(context);
        pref.edit().putBoolean(SOCIAL_SHARING_ENTRY_HINT_DISMISSED, true).apply();
    }

    public static boolean isSocialSharingEntryHintDismissed(Context context) {
        SharedPreferences pref = getPreferences(context);
        return pref.getBoolean(SOCIAL_SHARING_ENTRY_HINT_DISMISSED, false);
    }

    /**
     * Kept in the named file, so unlike the default-preference hint flags it reads false again
     * after clearUserData.
     */
    public static void setPermissionDialogDismissed(Context context) {
        SharedPreferences pref = context.getSharedPreferences(MOVE_ACCESS_PREFERENCE,
                Context.MODE_PRIVATE);
        pref.edit().putBoolean(PERMISSION_DIALOG_DISMISSED, true).apply();
    }

    public static boolean isPermissionDialogDismissed(Context context) {
        SharedPreferences pref = context.getSharedPreferences(MOVE_ACCESS_PREFERENCE,
                Context.MODE_PRIVATE);
        return pref.getBoolean(PERMISSION_DIALOG_DISMISSED, false);
    }

    public static void setAppPermissionDialogBeenDisplayed(Context context) {
        SharedPreferences pref = context.getSharedPreferences(MOVE_ACCESS_PREFERENCE,
                Context.MODE_PRIVATE);
        pref.edit().putBoolean(APP_PERMISSION_DIALOG_DISPLAYED, true).apply();
    }

    public static boolean hasAppPermissionDialogBeenDisplayed(Context context) {
        SharedPreferences pref = context.getSharedPreferences(MOVE_ACCESS_PREFERENCE,
                Context.MODE_PRIVATE);
        return pref.getBoolean(APP_PERMISSION_DIALOG_DISPLAYED, false);
    }

    /**
     * Stores a caller-chosen epoch time; getFeedbackDialogAskAgainTime returns 0 until one is
     * written, which is earlier than any current time.
     */
    public static void setFeedbackDialogAskAgainTime(Context context, long askAgainTime) {
        SharedPreferences pref = context.getSharedPreferences(MOVE_ACCESS_PREFERENCE,
                Context.MODE_PRIVATE);
        pref.edit().putLong(FEEDBACK_DIALOG_ASK_AGAIN_TIMESTAMP, askAgainTime).apply();
    }

    public static long getFeedbackDialogAskAgainTime(Context context) {
        SharedPreferences pref = context.getSharedPreferences(MOVE_ACCESS_PREFERENCE,
                Context.MODE_PRIVATE);
        return pref.getLong(FEEDBACK_DIALOG_ASK_AGAIN_TIMESTAMP, 0);
    }

    /**
     * The string is stored as given; a null preference makes putString remove the key, so
     * getDashboardLayout returns null again.
     */
    public static void setDashboardLayout(Context context, String preference) {
        SharedPreferences pref = context.getSharedPreferences(MOVE_ACCESS_PREFERENCE,
                Context.MODE_PRIVATE);
        pref.edit().putString(DASHBOARD_LAYOUT, preference).apply();
    }

    /**
     * Returns the dashboard configuration based on a JSON string.
     */
    public static String getDashboardLayout(Context context) {
        SharedPreferences pref = context.getSharedPreferences(MOVE_ACCESS_PREFERENCE,
                Context.MODE_PRIVATE);
        return pref.getString(DASHBOARD_LAYOUT, null); // using null as default allows validity check
    }

    /**
     * Takes a boolean, so unlike the default-preference hints this flag can be set back to false.
     */
    public static void setManageDashboardHintDismissed(Context context, boolean dismissed) {
        SharedPreferences pref = context.getSharedPreferences(MOVE_ACCESS_PREFERENCE,
                Context.MODE_PRIVATE);
        pref.edit().putBoolean(MANAGE_DASHBOARD_HINT_DISMISSED, dismissed).apply();
    }

    public static boolean isManageDashboardHintDismissed(Context context) {
        SharedPreferences pref = context.getSharedPreferences(MOVE_ACCESS_PREFERENCE,
                Context.MODE_PRIVATE);
        return pref.getBoolean(MANAGE_DASHBOARD_HINT_DISMISSED, false);
    }

    public static void setAppIntroductionDismissed(Context context, boolean dismissed) {
        SharedPreferences pref = context.getSharedPreferences(MOVE_ACCESS_PREFERENCE,
                Context.MODE_PRIVATE);
        pref.edit().putBoolean(APP_INTRODUCTION_DISMISSED, dismissed).apply();
    }

    public static boolean isAppIntroductionDismissed(Context context) {
        SharedPreferences pref = context.getSharedPreferences(MOVE_ACCESS_PREFERENCE,
                Context.MODE_PRIVATE);
        return pref.getBoolean(APP_INTRODUCTION_DISMISSED, false);
    }

    /**
     * The argument is stored as is, so passing false makes shownPrivacyScreenAlready report false
     * again.
     */
    public static void setPrivacyScreenShown(Context context, boolean shown) {
        SharedPreferences pref = context.getSharedPreferences(MOVE_ACCESS_PREFERENCE,
                Context.MODE_PRIVATE);
        pref.edit().putBoolean(SHOULD_SHOW_PRIVACY_SCREEN, shown).apply();
    }

    public static boolean shownPrivacyScreenAlready(Context context) {
        SharedPreferences pref = context.getSharedPreferences(MOVE_ACCESS_PREFERENCE,
                Context.MODE_PRIVATE);
        return pref.getBoolean(SHOULD_SHOW_PRIVACY_SCREEN, false);
    }

    public static void setLastWeatherTime(Context context, long timestamp) {
        SharedPreferences pref = context.getSharedPreferences(MOVE_ACCESS_PREFERENCE,
                Context.MODE_PRIVATE);
        pref.edit().putLong(LAST_WEATHER_TIMESTAMP, timestamp).apply();
    }

    public static long getLastWeatherTime(Context context) {
        SharedPreferences pref = context.getSharedPreferences(MOVE_ACCESS_PREFERENCE,
                Context.MODE_PRIVATE);
        // 0 when never set, and again after clearSyncValues, which removes this key along with the
        // sync values.
        return pref.getLong(LAST_WEATHER_TIMESTAMP, 0);
    }

    public static boolean isTrackingModeDialogDismissed(Context context) {
        SharedPreferences pref = context.getSharedPreferences(MOVE_ACCESS_PREFERENCE,
                Context.MODE_PRIVATE);
        return pref.getBoolean(IS_TRACKING_MODE_DIALOG_DISMISSED, false);
    }

    public static void setTrackingModeDialogDismissedState(Context context, boolean isDismissed) {
        SharedPreferences pref = context.getSharedPreferences(MOVE_ACCESS_PREFERENCE,
                Context.MODE_PRIVATE);
        pref.edit().putBoolean(IS_TRACKING_MODE_DIALOG_DISMISSED, isDismissed).apply();
    }

    public static void setManualSleepFeatureHintDismissed(Context context,
                                                          boolean manualSleepFeatureHintDismissed) {
        SharedPreferences pref = context.getSharedPreferences(MOVE_ACCESS_PREFERENCE,
                Context.MODE_PRIVATE);
        pref.edit().putBoolean(MANUAL_SLEEP_FEATURE_HINT_DISMISSED,
                manualSleepFeatureHintDismissed).apply();
    }

    public static boolean isManualSleepFeatureHintDismissed(Context context) {
        SharedPreferences pref = context.getSharedPreferences(MOVE_ACCESS_PREFERENCE,
                Context.MODE_PRIVATE);
        return pref.getBoolean(MANUAL_SLEEP_FEATURE_HINT_DISMISSED, false);
    }

    public static void setAutoSleepFeaturePromotionDisplayed(Context context,
                                                          boolean displayed) {
        SharedPreferences pref = context.getSharedPreferences(MOVE_ACCESS_PREFERENCE,
                Context.MODE_PRIVATE);
        pref.edit().putBoolean(AUTO_SLEEP_FEATURE_PROMOTION_DISPLAYED,
                displayed).apply();
    }

    public static boolean isAutoSleepFeaturePromotionDisplayed(Context context) {
        SharedPreferences pref = context.getSharedPreferences(MOVE_ACCESS_PREFERENCE,
                Context.MODE_PRIVATE);
        return pref.getBoolean(AUTO_SLEEP_FEATURE_PROMOTION_DISPLAYED, false);
    }


    /**
     * The caller supplies the default, returned until setFeaturePromotionScreenLastShownVersion
     * has stored an int; the key is always written and read as int, which getInt needs to avoid a
     * ClassCastException.
     */
    public static int getFeaturePromotionScreenLastShownVersion(Context context, int defaultVal) {
        SharedPreferences pref = context.getSharedPreferences(MOVE_ACCESS_PREFERENCE,
                Context.MODE_PRIVATE);
        return pref.getInt(FEATURE_PROMOTION_SCREEN_LAST_SHOWN_VERSION, defaultVal);
    }

    public static void setFeaturePromotionScreenLastShownVersion(Context context, int currentVersion) {
        SharedPreferences pref = context.getSharedPreferences(MOVE_ACCESS_PREFERENCE,
                Context.MODE_PRIVATE);
        pref.edit().putInt(FEATURE_PROMOTION_SCREEN_LAST_SHOWN_VERSION, currentVersion).apply();
    }

    /**
     * The suspension ends at the stored time, exclusive: with 1000 stored, a current timestamp of
     * 999 is suspended and 1000 is not. With nothing stored the end is 0, so any positive current
     * time is not suspended. Both values must use the same clock and unit.
     */
    public static boolean isAccountCreationSuspended(Context context, long currentTimestamp) {
        SharedPreferences pref = context.getSharedPreferences(MOVE_ACCESS_PREFERENCE, Context.MODE_PRIVATE);
        long timestamp = pref.getLong(ACCOUNT_CREATION_SUSPENDED_UNTIL, 0);
        return currentTimestamp < timestamp;
    }

    /**
     * Overwrites any earlier end time, so a shorter suspension can replace a longer one, and
     * passing 0 or a past time lifts it at once.
     */
    public static void suspendAccountCreationUntil(Context context, long timestamp)
    {
        SharedPreferences pref = context.getSharedPreferences(MOVE_ACCESS_PREFERENCE, Context.MODE_PRIVATE);
        pref.edit().putLong(ACCOUNT_CREATION_SUSPENDED_UNTIL, timestamp).apply();
    }
    /**
     * Paired with getLastIgnoredUpdate further down, which reads the same key from the same file
     * and returns null until this has run.
     */
    public static void setLastIgnoredUpdateVersion(Context context, String version)
    {
        SharedPreferences pref = context.getSharedPreferences(MOVE_ACCESS_PREFERENCE, Context.MODE_PRIVATE);
        pref.edit().putString(LAST_IGNORED_UPDATE_VERSION, version).apply();
    }

    /**
     * The caller-supplied default is returned until setAppUsageDurationLimit stores a limit, and
     * again after clearUserData.
     */
    public static int getAppUsageDurationLimit(Context context, int defaultLimit) {
        SharedPreferences pref = context.getSharedPreferences(MOVE_ACCESS_PREFERENCE,
                Context.MODE_PRIVATE);
        return pref.getInt(APP_USAGE_DURATION_LIMIT, defaultLimit);
    }

    public static void setAppUsageDurationLimit(Context context, int newLimit) {
        SharedPreferences pref = context.getSharedPreferences(MOVE_ACCESS_PREFERENCE,
                Context.MODE_PRIVATE);
        pref.edit().putInt(APP_USAGE_DURATION_LIMIT, newLimit).apply();
    }

    /**
     * Only changes to the MOVE_ACCESS_PREFERENCE file reach the listener; keys in the default
     * preferences and the export file do not. SharedPreferences holds listeners only weakly, so
     * the caller must keep its own reference or the listener may be collected and stop firing.
     */
    public static void registerSharedPrefListener(Context ctx,
            SharedPreferences.OnSharedPreferenceChangeListener listener) {
        SharedPreferences pref = ctx.getSharedPreferences(MOVE_ACCESS_PREFERENCE,
                Context.MODE_PRIVATE);
        pref.registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Must receive the same listener instance passed to registerSharedPrefListener; any other
     * instance leaves the original registered.
     */
    public static void unregisterSharedPrefListener(Context ctx,
            SharedPreferences.OnSharedPreferenceChangeListener listener) {
        SharedPreferences pref = ctx.getSharedPreferences(MOVE_ACCESS_PREFERENCE,
                Context.MODE_PRIVATE);
        pref.unregisterOnSharedPreferenceChangeListener(listener);
    }

    public static void setInitialGoal(Context context, boolean initialGoal) {
        SharedPreferences pref = context.getSharedPreferences(MOVE_ACCESS_PREFERENCE,
                Context.MODE_PRIVATE);
        pref.edit().putBoolean(INITIAL_GOAL, initialGoal).apply();
    }

    /**
     * Reads false until setInitialGoal stores true, and again after clearUserData.
     */
    public static boolean isInitialGoalSet(Context context) {
        SharedPreferences pref = context.getSharedPreferences(MOVE_ACCESS_PREFERENCE,
                Context.MODE_PRIVATE);
        return pref.getBoolean(INITIAL_GOAL, false);
    }

    /**
     * Defaults to true, so the disclosure shows until setDontShowAgain writes false; clearUserData
     * removes that false and brings the disclosure back.
     */
    public static boolean shouldShowLocationDisclosure(Context context) {
        SharedPreferences pref = context.getSharedPreferences(MOVE_ACCESS_PREFERENCE,
                Context.MODE_PRIVATE);
        return pref.getBoolean(LOCATION_DISCLOSURE, true);
    }

    public static void setDontShowAgain(Context context) {
        SharedPreferences pref = context.getSharedPreferences(MOVE_ACCESS_PREFERENCE,
                Context.MODE_PRIVATE);
        pref.edit().putBoolean(LOCATION_DISCLOSURE, false).apply();
    }

    /**
     * Returns the stored URI string for fileName, not a boolean, and null when that name has none,
     * so callers test the result for null.
     */
    public static String isExportUriPresent(Context context, String fileName) {
        SharedPreferences pref = context.getSharedPreferences(EXPORT_FILE_URI,
                Context.MODE_PRIVATE);
        return pref.getString(fileName, null);
    }

    /**
     * Each export file name is its own key, so a second call with the same name overwrites its
     * URI, and a null uri removes the entry.
     */
    public static void setExportUriPresent(Context context, String fileName, String uri) {
        SharedPreferences pref = context.getSharedPreferences(EXPORT_FILE_URI,
                Context.MODE_PRIVATE);
        pref.edit().putString(fileName, uri).apply();
    }

    /**
     * Clears only the export file, leaving both other stores untouched; afterwards
     * isExportUriPresent returns null for every name.
     */
    public static void resetExportUri(Context context) {
        SharedPreferences pref = context.getSharedPreferences(EXPORT_FILE_URI,
                Context.MODE_PRIVATE);
        pref.edit().clear().apply();
    }

    private static final String KEY_AUTHENTICATOR = "authenticator";

    private static final String IMPERIAL_UNITS = "imperial_units";

    private static final String CARDS_ETAG = "cards_etag";

    private static final String LAST_DISMISSED_CARD_ID = "last_dismissed_card_id";

    private static final String CARD_INTRO_SHOWN = "card_intro_shown";

    private static final String INTRODUCTION_SHOWED = "introduction_showed";

    private static final String UPPER_INTRODUCTION_PAGE_INDEX = "upper_introduction_page_index";

    private static final String BOTTOM_INTRODUCTION_PAGE_INDEX = "bottom_introduction_page_index";

    private static final String ACTIVITY_DETAIL_INTRODUCTION_SHOWED
            = "activity_detail_introduction_showed";

    private static final String CHALLENGES_INTRODUCTION_DISMISSED
            = "challenges_introduction_dismissed";

    private static final String EXPERIMENT_DISCLAIMER_ASK_AGAIN = "experiment_disclaimer_ask_again";

    private static final String PROMO_HELPER_INIT = "promo_helper_init";

    private static final String HAS_BODY_EFFORT_DATA = "has_body_effort_data";

    private static final String LOGIN_REQUEST = "login_request";

    private static final String USER_DEFINED_SERVER_URL = "user_defined_server_url";

    /**
     * Same file as the inline getSharedPreferences calls above, so methods written in either style
     * share keys and values.
     */
    private static SharedPreferences getMovePreferences(Context context) {
        return context.getSharedPreferences(MOVE_ACCESS_PREFERENCE, Context.MODE_PRIVATE);
    }

    /**
     * Stores the sign-in method by name, in the default preferences, so clearUserData (run when a
     * login completes) keeps it.
     */
    public static void setAuthenticator(Context context, Authenticator authenticator) {
        // name() on a null authenticator throws NullPointerException, so only a non-null value can
        // be stored.
        getPreferences(context).edit().putString(KEY_AUTHENTICATOR, authenticator.name())
                .apply();
    }

    /**
     * Returns the stored sign-in method, or null when none is stored.
     */
    public static Authenticator getAuthenticator(Context context) {
        // The value is matched against enum constant names, so renaming or removing a constant
        // makes valueOf throw IllegalArgumentException for a value saved under the old name.
        String name = getPreferences(context).getString(KEY_AUTHENTICATOR, null);
        return name == null ? null : Authenticator.valueOf(name);
    }

    /**
     * Removes everything the signed-in user left in the MOVE_ACCESS_PREFERENCE file. The
     * sign-in method, the export URIs and the default preferences are kept.
     */
    public static void clearUserData(Context context) {
        // clear() and apply() run on one editor, so every key in the file goes in one write.
        // Afterwards each getter on this file returns its default: for example
        // getLastSyncTimeMillis gives -100, shouldShowLocationDisclosure gives true, and
        // isAccountCreationSuspended gives false for any positive time.
        getMovePreferences(context).edit().clear().apply();
    }

    public static boolean isImperialUnitsSetting(Context context) {
        return getMovePreferences(context).getBoolean(IMPERIAL_UNITS, false);
    }

    /**
     * Delegates to isImperialUnitsSetting, so the two names always return the same value.
     */
    public static boolean getImperialUnitsSetting(Context context) {
        return isImperialUnitsSetting(context);
    }

    public static void setImperialUnitsSetting(Context context, boolean imperial) {
        getMovePreferences(context).edit().putBoolean(IMPERIAL_UNITS, imperial).apply();
    }

    /**
     * Returns null until setLastIgnoredUpdateVersion has stored a version, and again after
     * clearUserData.
     */
    public static String getLastIgnoredUpdate(Context context) {
        return getMovePreferences(context).getString(LAST_IGNORED_UPDATE_VERSION, null);
    }

    public static void setCardsEtag(Context context, String etag) {
        getMovePreferences(context).edit().putString(CARDS_ETAG, etag).apply();
    }

    public static void setLastDismissedCardId(Context context, String cardId) {
        getMovePreferences(context).edit().putString(LAST_DISMISSED_CARD_ID, cardId).apply();
    }

    public static String getLastDismissedCardId(Context context) {
        return getMovePreferences(context).getString(LAST_DISMISSED_CARD_ID, null);
    }

    public static void setCardIntroShown(Context context) {
        getMovePreferences(context).edit().putBoolean(CARD_INTRO_SHOWN, true).apply();
    }

    public static boolean getCardIntroShown(Context context) {
        return getMovePreferences(context).getBoolean(CARD_INTRO_SHOWN, false);
    }

    public static void setIntroductionShowed(Context context, boolean showed) {
        getMovePreferences(context).edit().putBoolean(INTRODUCTION_SHOWED, showed).apply();
    }

    /**
     * The page indexes default to 0, so an untouched or cleared store starts both introductions at
     * the first page.
     */
    public static void setUpperIntroductionPageIndex(Context context, int index) {
        getMovePreferences(context).edit().putInt(UPPER_INTRODUCTION_PAGE_INDEX, index).apply();
    }

    public static int getUpperIntroductionPageIndex(Context context) {
        return getMovePreferences(context).getInt(UPPER_INTRODUCTION_PAGE_INDEX, 0);
    }

    public static void setBottomIntroductionPageIndex(Context context, int index) {
        getMovePreferences(context).edit().putInt(BOTTOM_INTRODUCTION_PAGE_INDEX, index).apply();
    }

    public static int getBottomIntroductionPageIndex(Context context) {
        return getMovePreferences(context).getInt(BOTTOM_INTRODUCTION_PAGE_INDEX, 0);
    }

    public static void setActivityDetailIntroductionShowed(Context context, boolean showed) {
        getMovePreferences(context).edit().putBoolean(ACTIVITY_DETAIL_INTRODUCTION_SHOWED, showed)
                .apply();
    }

    public static void setChallengesIntroductionDismissed(Context context, boolean dismissed) {
        getMovePreferences(context).edit().putBoolean(CHALLENGES_INTRODUCTION_DISMISSED, dismissed)
                .apply();
    }

    public static boolean isChallengesIntroductionDismissed(Context context) {
        return getMovePreferences(context).getBoolean(CHALLENGES_INTRODUCTION_DISMISSED, false);
    }

    /**
     * True until setExperimentDisclaimerDialogAskAgain has been called once.
     */
    public static boolean getExperimentDisclaimerDialogAskAgain(Context context) {
        return getMovePreferences(context).getBoolean(EXPERIMENT_DISCLAIMER_ASK_AGAIN, true);
    }

    /**
     * Only ever writes false, so after one call the getter returns false until clearUserData
     * removes the key.
     */
    public static void setExperimentDisclaimerDialogAskAgain(Context context) {
        getMovePreferences(context).edit().putBoolean(EXPERIMENT_DISCLAIMER_ASK_AGAIN, false)
                .apply();
    }

    /**
     * Reads the same key setPromoHelperInit writes, with false as default.
     */
    public static boolean isPromoHelperSynced(Context context) {
        return getMovePreferences(context).getBoolean(PROMO_HELPER_INIT, false);
    }

    public static void setPromoHelperInit(Context context, boolean init) {
        getMovePreferences(context).edit().putBoolean(PROMO_HELPER_INIT, init).apply();
    }

    public static boolean hasBodyEffortData(Context context) {
        return getMovePreferences(context).getBoolean(HAS_BODY_EFFORT_DATA, false);
    }

    public static void setHasBodyEffortData(Context context, boolean hasData) {
        getMovePreferences(context).edit().putBoolean(HAS_BODY_EFFORT_DATA, hasData).apply();
    }

    /**
     * Returns false unless true has been stored under LOGIN_REQUEST, and again after
     * clearUserData.
     */
    public static boolean getLoginRequest(Context context) {
        return getMovePreferences(context).getBoolean(LOGIN_REQUEST, false);
    }

    /**
     * The default preferences hold the server URL, so a logout does not reset it.
     */
    public static String getUserDefinedServerUrl(Context context) {
        return getPreferences(context).getString(USER_DEFINED_SERVER_URL, null);
    }

    /**
     * A null url removes the key, so getUserDefinedServerUrl returns null again.
     */
    public static void setUserDefinedServerUrl(Context context, String url) {
        getPreferences(context).edit().putString(USER_DEFINED_SERVER_URL, url).apply();
    }
}
