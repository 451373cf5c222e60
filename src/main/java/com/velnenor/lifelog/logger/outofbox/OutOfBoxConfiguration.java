package com.velnenor.lifelog.logger.outofbox;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.google.CollectionKey;
import com.velnenor.lifelog.activityengine.analytics.google.Experiment;
import com.velnenor.lifelog.activityengine.analytics.google.ReleaseType;
import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.activityengine.model.Config;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Starts loading experimental variables for the out-of-box experience.
 * <p>
 * Checks whether the current device should use out-of-box functionality based on its
 * android id, and stores all values in a shared preferences file.
 * </p>
 */
public class OutOfBoxConfiguration {
    /**
     * 10 s, which is 10,000 ms, given to the analytics container as its load timeout.
     */
    private static final long LOAD_TIMEOUT = TimeUnit.SECONDS.toMillis(10L);
    /**
     * 14 days, which is 1,209,600,000 ms.
     */
    private static final long DEFAULT_TIME_TO_RUN = TimeUnit.DAYS.toMillis(14L);
    private static final String LOAD_THREAD_NAME = "OutOfBoxConfiguration_LoadThread";

    /**
     * These key strings are stored on the device. Changing any of them makes values already saved
     * under the old key unreadable.
     */
    private static final String SHARED_PREFERENCE_NAME = "OutOfBoxSharedPreferences";
    private static final String KEY_TIME_STARTED = "oob_time_started";
    private static final String KEY_BLOCKED_BY_USER = "obb_blocked_by_user";
    private static final String KEY_LOGGING_STARTED = "oob_logging_started";
    private static final String KEY_HAS_TIMED_OUT = "oob_has_timed_out";
    private static final String KEY_USER_EVER_LOGGED_IN = "oob_user_ever_logged_in";

    private static final String KEY_STEPS_ENABLED = "oob_steps_enabled";
    private static final String KEY_WAKEUP_HOUR = "oob_wakeup_hour";
    private static final String KEY_LAST_TIME_FOR_DAILY_STEPS = "oob_last_time_for_daily_steps";

    private static final String KEY_DEBUG_MODE_ENABLED = "oob_debug_mode_enabled";
    private static final String KEY_DEBUG_OVERRIDE_ENABLED_REGEX =
            "oob_debug_override_enabled_regex";
    private static final String KEY_DEBUG_ALWAYS_ENABLED = "oob_debug_always_enabled";
    private static final String KEY_DEBUG_OVERRIDE_GRACE_PERIOD = "oob_debug_override_grace_period";
    private static final String KEY_DEBUG_OVERRIDE_DAYS_BETWEEN = "oob_debug_override_days_between";

    private static final int DEFAULT_WAKEUP_HOUR = 8;
    private static final int NINE_O_CLOCK_WAKEUP_HOUR = 9;
    private static final int NOON_WAKEUP_HOUR = 12;
    private static final int DEFAULT_MIN_DAYS_BETWEEN_DAILY_STEPS = 3;
    private static final int DEFAULT_DAILY_STEPS_THRESHOLD = 3500;
    /**
     * Converted to milliseconds in getGracePeriod: 7 days is 604,800,000 ms.
     */
    private static final long DEFAULT_DAYS_GRACE_PERIOD = 7;

    private final Context mContext;

    /**
     * Default constructor to the out-of-box configuration.
     * @param context the context to use when accessing shared preferences and
     *        Google Tag Manager
     */
    public OutOfBoxConfiguration(Context context) {
        // Kept strongly here for the getters. The load task only holds it weakly.
        mContext = context;
    }

    /**
     * Starts loading the configuration values in a background thread. The result
     * will be asynchronously stored in the shared preferences.
     */
    public void load() {
        // This starts a new thread on every call. Until a load completes, the getters return their
        // defaults: disabled, and wakeup hour 8.
        new Thread(new LoadTask(mContext), LOAD_THREAD_NAME).start();
    }

    /**
     * Gets the time in milliseconds since epoch when we first started the out-of-box experience.
     * If out-of-box experience hasn't started yet, then 0 is returned.
     * @return time in milliseconds since epoch, or 0 if not started yet
     */
    public long getLoggingStarted() {
        // A value of 0 means logging has not started, so callers must not treat 0 as a real
        // timestamp.
        return getSharedPreferences(mContext)
                .getLong(KEY_LOGGING_STARTED, 0L);
    }

    void setLoggingStarted(long firstStarted) {
        getSharedPreferences(mContext).edit()
                .putLong(KEY_LOGGING_STARTED, firstStarted)
                .apply();
    }

    /**
     * Gets whether the user has blocked any out-of-box notifications.
     * @return true if user has chosen to block any out-of-box notification
     */
    boolean getNotificationBlocked() {
        return getSharedPreferences(mContext).getBoolean(KEY_BLOCKED_BY_USER, false);
    }

    /**
     * This is a one-way flag. Only debugClearAll resets it.
     */
    void setNotificationBlocked() {
        getSharedPreferences(mContext).edit()
                .putBoolean(KEY_BLOCKED_BY_USER, true)
                .apply();
    }

    long getTimeStarted() {
        return getSharedPreferences(mContext)
                .getLong(KEY_TIME_STARTED, 0L);
    }

    void setTimeStarted(long timeStarted) {
        getSharedPreferences(mContext).edit()
                .putLong(KEY_TIME_STARTED, timeStarted)
                .apply();
    }

    /**
     * Gets whether the user has logged in.
     * @return true if user has logged in at least once, else false
     */
    boolean getUserEverLoggedIn() {
        return getSharedPreferences(mContext).getBoolean(KEY_USER_EVER_LOGGED_IN, false);
    }

    /**
     * This is a one-way flag. Only debugClearAll resets it.
     */
    void setUserEverLoggedIn() {
        getSharedPreferences(mContext).edit()
                .putBoolean(KEY_USER_EVER_LOGGED_IN, true)
                .apply();
    }

    /**
     * Gets the time in milliseconds since epoch of when we last shown daily steps
     * to the current user.
     * <p>
     * If daily steps hasn't yet been shown to user, then 0 is returned.
     * </p>
     * @return time in millis since epoch, or 0 if never shown
     */
    long getTimeShownDailySteps() {
        return getSharedPreferences(mContext)
                .getLong(KEY_LAST_TIME_FOR_DAILY_STEPS, 0L);
    }

    /**
     * Sets the time in milliseconds since epoch of when we last shown daily steps
     * to the current user.
     * @param time the time we shown daily steps to the user
     */
    void setTimeShownDailySteps(long time) {
        getSharedPreferences(mContext).edit()
                .putLong(KEY_LAST_TIME_FOR_DAILY_STEPS, time)
                .apply();
    }

    /**
     * Sets whether the out-of-box experience has timed out.
     */
    void setTimedOut() {
        // This is a one-way flag. Only debugClearAll resets it.
        getSharedPreferences(mContext).edit().putBoolean(KEY_HAS_TIMED_OUT, true).apply();
    }

    /**
     * Gets whether the current out-of-box experience has timed out.
     * @return true if out-of-box experience has timed out, else false
     */
    boolean hasTimedOut() {
        return getSharedPreferences(mContext).getBoolean(KEY_HAS_TIMED_OUT, false);
    }

    /**
     * Returns whether debug test mode is enabled.
     * @return true if test mode is enabled
     */
    public boolean getDebugTestModeEnabled() {
        return getSharedPreferences(mContext).getBoolean(KEY_DEBUG_MODE_ENABLED, false);
    }

    /**
     * Sets whether debug test mode is enabled.
     * @param enabled new value for test mode
     */
    public void setDebugTestModeEnabled(boolean enabled) {
        getSharedPreferences(mContext).edit()
                .putBoolean(KEY_DEBUG_MODE_ENABLED, enabled)
                .apply();
    }

    /**
     * Gets the overridden enabled regex for out-of-box step counting.
     * @return overridden value for enabled regex, or null if not overridden
     */
    public String getDebugOverrideEnabledRegex() {
        // A null result means no override, and LoadTask then uses the analytics regex.
        return getSharedPreferences(mContext).getString(KEY_DEBUG_OVERRIDE_ENABLED_REGEX, null);
    }

    /**
     * Sets the overridden enabled regex for out-of-box step counting.
     * @param enabledRegex regex for android device ids, that has access to out-of-box
     *                     step counting. When set to null, no regex is used.
     */
    public void setDebugOverrideEnabledRegex(String enabledRegex) {
        getSharedPreferences(mContext).edit().
                putString(KEY_DEBUG_OVERRIDE_ENABLED_REGEX, enabledRegex).
                apply();
    }

    /**
     * Sets whether or not we should always enable out-of-box step counting.
     * @param alwaysEnabled true if we should always enable step counting, else false
     */
    public void setDebugAlwaysEnabled(boolean alwaysEnabled) {
        getSharedPreferences(mContext).edit()
                .putBoolean(KEY_DEBUG_ALWAYS_ENABLED, alwaysEnabled).apply();
    }

    /**
     * Gets whether out-of-box step counting is always enabled.
     * @return true if always enabled, else false
     */
    public boolean getDebugAlwaysEnabled() {
        return getSharedPreferences(mContext).getBoolean(KEY_DEBUG_ALWAYS_ENABLED, false);
    }

    /**
     * Gets whether the grace period is overridden.
     * @return true if grace period (normally 7 days after out-of-box experience has started)
     *         should be overridden, else false
     */
    public boolean getDebugOverrideGracePeriod() {
        return getSharedPreferences(mContext).getBoolean(KEY_DEBUG_OVERRIDE_GRACE_PERIOD, false);
    }

    /**
     * Sets whether the grace period is overridden.
     * @param overrideGracePeriod true if grace period should be overridden, else false
     */
    public void setDebugOverrideGracePeriod(boolean overrideGracePeriod) {
        getSharedPreferences(mContext).edit()
                .putBoolean(KEY_DEBUG_OVERRIDE_GRACE_PERIOD, overrideGracePeriod)
                .apply();
    }

    /**
     * Gets whether the required days between receiving daily steps is overridden.
     * @return true if days between receiving daily steps should be overridden, else false
     */
    public boolean getDebugOverrideDaysBetween() {
        return getSharedPreferences(mContext).getBoolean(KEY_DEBUG_OVERRIDE_DAYS_BETWEEN, false);
    }

    /**
     * Sets whether the required days between receiving daily steps is overridden.
     * @param overrideDaysBetween true if days between daily steps should be overridden,
     *                            else false
     */
    public void setDebugOverrideDaysBetween(boolean overrideDaysBetween) {
        getSharedPreferences(mContext).edit()
                .putBoolean(KEY_DEBUG_OVERRIDE_DAYS_BETWEEN, overrideDaysBetween)
                .apply();
    }

    /**
     * Gets whether out-of-box step counting is enabled for this device.
     * <p>
     * It is enabled if the loaded regex matched the android device id, or if it is
     * always enabled through the debug setting.
     * </p>
     *
     * @return whether it should run
     */
    public boolean getOutOfBoxStepCountingEnabled() {
        // The stored flag defaults to false until a load has written it. The debug always-enabled
        // setting turns step counting on regardless of the regex result.
        return getSharedPreferences(mContext).getBoolean(KEY_STEPS_ENABLED, false)
                || getDebugAlwaysEnabled();
    }

    /**
     * Gets which grace period to use for out-of-box.
     * <p>
     * Grace period in this case is the offset from the first time the out-of-box
     * experience is started, to when it expires. Normally this is 7 days, but
     * the debug override sets it to 0.
     * </p>
     * @return grace period in millis to override out-of-box timeout
     */
    long getGracePeriod() {
        // The debug override makes the grace period 0 ms, so expiry is measured from the start
        // time itself.
        return getDebugOverrideGracePeriod()
                ? 0
                : TimeUnit.DAYS.toMillis(DEFAULT_DAYS_GRACE_PERIOD);
    }

    /**
     * Gets the amount of time in millis to keep using out-of-box experience for, after user
     * has first started to use it.
     * @return time in millis to use the out-of-box experience, after first started
     */
    public long getTimeToRun() {
        return DEFAULT_TIME_TO_RUN;
    }

    /**
     * Gets which hour to wake up at.
     * @return hour of day to wake up at
     */
    int getWakeupHour() {
        // Holds 8, 9 or 12 once a load has run, and 8 before that.
        return getSharedPreferences(mContext).getInt(KEY_WAKEUP_HOUR, DEFAULT_WAKEUP_HOUR);
    }

    /**
     * Gets the required days between receiving daily steps notifications. If daily steps override
     * is enabled, this will return 1.
     * @return Days to wait between daily steps notifications.
     */
    int getMinimumDaysBetweenDailySteps() {
        // With the override on, daily steps may be shown every day instead of at least 3 days
        // apart.
        return getDebugOverrideDaysBetween() ? 1 : DEFAULT_MIN_DAYS_BETWEEN_DAILY_STEPS;
    }

    /**
     * Gets the minimum threshold to show the daily steps notification.
     * @return Step count to reach before showing daily steps.
     */
    int getDailyStepsThreshold() {
        return DEFAULT_DAILY_STEPS_THRESHOLD;
    }

    public static void debugClearAll(Context context) {
        // This removes every key in the file, including one-way flags such as blocked, timed out
        // and ever logged in, plus loaded results. Getters then return defaults until the next
        // load.
        getSharedPreferences(context).edit().clear().apply();
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(SHARED_PREFERENCE_NAME,
                Context.MODE_PRIVATE);
    }

    /**
     * Runnable tasks that tries to load a experimental configuration from GTM,
     * for the current out-of-box experience.
     */
    private static class LoadTask implements Runnable {
        private final Analytics.Container mContainer;
        /**
         * Held weakly so the load thread, which can wait up to LOAD_TIMEOUT, does not keep the
         * Context alive. If it has been collected when loading finishes, the result is dropped and
         * nothing is written.
         */
        private final WeakReference<Context> mWeakContext;

        LoadTask(Context context) {
            // The timeout is fixed when the task is built. The actual load happens later in run()
            // on the background thread.
            mContainer = new Analytics.Container(LOAD_TIMEOUT);
            mWeakContext = new WeakReference<>(context);
        }

        /**
         * CommitPrefEdits is suppressed because commit() is called after further puts. HardwareIds
         * is suppressed because ANDROID_ID is read.
         */
        @SuppressLint({"CommitPrefEdits", "HardwareIds"})
        @Override
        public void run() {
            // When the container fails to load, nothing is written, so values from an earlier
            // successful load stay in effect.
            if (mContainer.load()) {
                Context context = mWeakContext.get();
                if (context != null) {
                    String regexFromAnalytics =
                            (String) mContainer.getCollectionValue(
                                    CollectionKey.OUT_OF_BOX_STEP_COUNTING_ENABLED_REGEX);
                    // A stored override regex, even an empty one, replaces the analytics value. An
                    // empty override therefore disables step counting whatever analytics returns.
                    String regex = getSharedPreferences(context)
                            .getString(KEY_DEBUG_OVERRIDE_ENABLED_REGEX, null);
                    // The debug override regex takes preference
                    if (regex == null) {
                        regex = regexFromAnalytics;
                    }
                    String androidId = Settings.Secure.getString(
                            context.getContentResolver(), Settings.Secure.ANDROID_ID);

                    boolean isEnabled = false;
                    // A missing or empty regex or android id leaves step counting disabled rather
                    // than matching everything.
                    if (!TextUtils.isEmpty(regex) && !TextUtils.isEmpty(androidId)) {
                        try {
                            Pattern pattern = Pattern.compile(regex);
                            // matches() needs the whole id to match, not a substring. For example
                            // "[0-7].*" matches an id starting with 0 to 7, but "[0-7]" alone only
                            // matches a one-character id.
                            isEnabled = pattern.matcher(androidId).matches();
                        } catch (PatternSyntaxException e) {
                            // An invalid regex leaves isEnabled false, and that false is still
                            // stored below.
                            Logger.e("OutOfBox: Bad regex " + regex);
                        }
                    }
                    // The flag is written even when false, so a later load can turn off a device
                    // that an earlier load enabled.
                    SharedPreferences.Editor editor =
                            getSharedPreferences(context).edit().putBoolean(KEY_STEPS_ENABLED,
                                    isEnabled);
                    String variation =
                            mContainer.getVariation(Experiment.OOB_WAKEUP_EXPERIMENT)
                                    .getName();
                    int wakeupHour;
                    // Any unrecognised variation name falls back to the default hour of 8.
                    switch (variation) {
                        case "oob_wakeup_nine":
                            wakeupHour = NINE_O_CLOCK_WAKEUP_HOUR;
                            break;
                        case "oob_wakeup_noon":
                            wakeupHour = NOON_WAKEUP_HOUR;
                            break;
                        default:
                            wakeupHour = DEFAULT_WAKEUP_HOUR;
                            break;
                    }
                    editor.putInt(KEY_WAKEUP_HOUR, wakeupHour);
                    // A synchronous commit is used because this already runs off the main thread.
                    // The enabled flag and wakeup hour land in one write.
                    editor.commit();
                    // The regex appears only in logs from internal release builds.
                    if (Config.RELEASE_TYPE == ReleaseType.INTERNAL) {
                        Logger.d(LogcatCategory.OUT_OF_BOX,
                                "AnalyticsConfiguration Loaded: {enabled:" +
                                        (Boolean.TRUE.equals(isEnabled)) + " (" + regex
                                        + "), wakeupHour: " + wakeupHour + "}");
                    }
                }
            }
        }
    }
}
