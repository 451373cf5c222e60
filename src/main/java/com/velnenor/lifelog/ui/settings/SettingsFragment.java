/*
 * Builds a settings screen from one XML preference resource and ties each preference to the
 * helpers that do the work: logger permissions, the sleep logging switch and its time window, the
 * sleep summary notification, the temperature unit and the profile unit system.
 * onCreatePreferences looks up each preference and registers this fragment as its click or change
 * listener. Clicks go to onPreferenceClick, which starts permission flows or the sleep time
 * picker, and the picker's result comes back in onActivityResult. Value changes go to
 * onPreferenceChange. The cached sleep start and end times are shared state: the async load and
 * the picker result write them, and the click handler reads them.
 */
package com.velnenor.lifelog.ui.settings;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v14.preference.SwitchPreference;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.text.TextUtils;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventCategory;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.activityengine.model.IntentUtils;
import com.velnenor.lifelog.logger.LoggerHostService;
import com.velnenor.lifelog.logger.SleepLoggingHelper;
import com.velnenor.lifelog.logger.smartwear.UserProfileContract;
import com.velnenor.lifelog.logger.util.RuntimePermissionsUtils;
import com.velnenor.lifelog.model.DateAndTime;
import com.velnenor.lifelog.model.User;
import com.velnenor.lifelog.sleep.SleepCheckService;
import com.velnenor.lifelog.sleep.SleepLoggingEnabledAsyncTask;
import com.velnenor.lifelog.sleep.SleepLoggingEnabledListener;
import com.velnenor.lifelog.sleep.SleepLoggingTimesAsyncTask;
import com.velnenor.lifelog.sleep.SleepLoggingTimesListener;
import com.velnenor.lifelog.ui.RuntimePermissionActionHandler;
import com.velnenor.lifelog.ui.graph.addedit.ManualSleepActivity;
import com.velnenor.lifelog.utils.NotificationUtils;
import com.velnenor.lifelog.utils.PresentationHelper;
import com.velnenor.lifelog.utils.WeatherUtils;

import java.util.Locale;

import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Both listener callbacks switch on the preference key, so a preference only gets behaviour here
 * if its key matches one of their cases.
 */
public class SettingsFragment extends PreferenceFragmentCompat
                              implements Preference.OnPreferenceChangeListener,
                                         Preference.OnPreferenceClickListener {

    private static final String SETTING_KEY_LOGGER_CATEGORY = "pref_key_category_this_device";

    private static final String SETTING_KEY_APPLICATION_LOGGER = "pref_key_application_logger";

    private static final String SETTING_KEY_LOCATION_LOGGER = "pref_key_location_logger";

    private static final String SETTING_KEY_SLEEP_LOGGER = "pref_key_sleep_logger";

    private static final String SETTING_KEY_TEMPERATURE = "pref_key_temperature_unit";

    private static final String SETTING_KEY_SLEEP_TIMES = "pref_key_sleep_times";

    /**
     * Links startActivityForResult in onPreferenceClick to the matching branch in
     * onActivityResult; the two must stay equal or the picked times are dropped.
     */
    private static final int SET_SLEEP_TIMES_REQUEST_CODE = 27;

    /**
     * Also used as a SharedPreferences key by updateSleepNotificationSetting, which copies
     * NotificationUtils state into it.
     */
    private static final String SETTING_KEY_SLEEP_SUMMARY =
            "pref_key_category_notification_auto_sleep";

    public static final String SETTING_KEY_GOAL_REACHED =
            "pref_key_category_notification_goal_reached";

    /**
     * The list values for this key are parsed as integers in onPreferenceChange.
     */
    public static final String KEY_PROFILE_UNIT_SYSTEM = "pref_profile_unit_system";

    /**
     * Null for the top-level screen; when non-null it selects a nested screen to inflate and
     * supplies the action bar title.
     */
    private String mRootKey;

    /**
     * Application context, not tied to the activity, so the background thread and async tasks
     * below can keep using it.
     */
    private Context mContext;

    /**
     * Kept so onStop can dismiss the app usage hint dialog.
     */
    private AlertDialog mHintDialog;

    private Preference mLocationLoggingPref;

    private SwitchPreference mSleepLoggerPref;

    private Preference mSleepTimesPref;

    private ListPreference mMeasureSystemPref;

    /**
     * False on the first resume, so no broadcast is sent then; onPause sets it and every later
     * resume broadcasts.
     */
    private boolean mShouldPushSettings = false;

    private ListPreference mTemperaturePref;

    private User mUser;

    /**
     * Null until onCreatePreferences sets defaults, then replaced by the async load or the picker
     * result; onPreferenceClick reads both, so they must be set before the sleep times preference
     * is clicked.
     */
    private LocalTime mSleepStartTime;

    private LocalTime mSleepEndTime;

    /**
     * Holds the pending permission callback until onRequestPermissionsResult forwards the result
     * to it.
     */
    private final RuntimePermissionActionHandler mRuntimePermissionActionHandler =
                                        new RuntimePermissionActionHandler();

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        mContext = getActivity().getApplicationContext();
        mRootKey = rootKey;
        mUser = User.getUser(mContext, true);

        // With a non-null rootKey, only the subtree under that key is inflated, so any
        // findPreference below may return null.
        setPreferencesFromResource(R.xml.settings_fragment_view, mRootKey);

        mTemperaturePref = (ListPreference) findPreference(SETTING_KEY_TEMPERATURE);
        if (mTemperaturePref != null) {
            mTemperaturePref.setOnPreferenceChangeListener(this);
            // Resets the selected index from the stored unit rather than from the list's own
            // persisted value.
            syncTemperatureSummary();
        }

        // On API levels below 21 the app usage preference stays on screen but has no click
        // behaviour.
        if (Build.VERSION.SDK_INT >= 21) {
            Preference appLoggerPref = findPreference(SETTING_KEY_APPLICATION_LOGGER);
            if (appLoggerPref != null) {
                appLoggerPref.setOnPreferenceClickListener(this);
            }
        }

        // Hide the location data preference for devices below MARSHMALLOW.
        boolean shouldShowLocationLoggingPref = Build.VERSION.SDK_INT >= 23;

        PreferenceCategory loggerCategory =
                (PreferenceCategory) findPreference(SETTING_KEY_LOGGER_CATEGORY);

        // Hide location logging if no support in system.
        mLocationLoggingPref = findPreference(SETTING_KEY_LOCATION_LOGGER);
        if (mLocationLoggingPref != null) {
            if (shouldShowLocationLoggingPref) {
                mLocationLoggingPref.setOnPreferenceClickListener(this);
            } else {
                loggerCategory.removePreference(mLocationLoggingPref);
            }
        }

        mSleepLoggerPref = (SwitchPreference) findPreference(SETTING_KEY_SLEEP_LOGGER);
        if (mSleepLoggerPref != null) {
            // The switch state is applied later, in the task callback, which also starts loading
            // the sleep times.
            checkAndSetSleepLoggingSwitch();
            mSleepLoggerPref.setOnPreferenceChangeListener(this);
        }

        mSleepTimesPref = findPreference(SETTING_KEY_SLEEP_TIMES);
        if (mSleepTimesPref != null) {
            // Placeholder defaults are shown until the async load replaces them; in a 12-hour
            // locale the summary reads "10:00 PM - 8:00 AM".
            if (mSleepStartTime == null && mSleepEndTime == null) {
                //If sleep times haven't been fetched.
                mSleepStartTime = new LocalTime(22, 0);
                mSleepEndTime = new LocalTime(8, 0);
                final DateTimeFormatter formatter =
                        DateTimeFormat.shortTime().withLocale(Locale.getDefault());
                mSleepTimesPref.setSummary(
                        formatter.print(mSleepStartTime) + " - " + formatter.print(mSleepEndTime));
            }
            mSleepTimesPref.setOnPreferenceClickListener(this);
        }

        Preference sleepSummary = findPreference(SETTING_KEY_SLEEP_SUMMARY);
        if (sleepSummary != null) {
            sleepSummary.setOnPreferenceChangeListener(this);
        }

        // Load user profile settings.
        mMeasureSystemPref = (ListPreference) findPreference(KEY_PROFILE_UNIT_SYSTEM);
        if (mMeasureSystemPref != null) {
            mMeasureSystemPref.setOnPreferenceChangeListener(this);
            // Uses the enum ordinal as the list index, so the list entries must follow the enum's
            // declaration order.
            mMeasureSystemPref.setValueIndex(mUser.getUnitSystem().ordinal());
            mMeasureSystemPref.setSummary(
                    PresentationHelper.getMeasureSystemSummary(mContext, mUser));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            CharSequence  actionBarTitle = getResources()
                    .getString(R.string.settings_action_bar_title);

            // For a nested screen, the title comes from the preference whose key is the root key.
            if (mRootKey != null) {
                actionBarTitle = findPreference(mRootKey).getTitle();
            }

            actionBar.setTitle(actionBarTitle);
        }

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Keys without a case do nothing, but the method still returns true.
        switch (preference.getKey()) {
            case SETTING_KEY_LOCATION_LOGGER:
                // If access is already granted, opens the system setting where it can be changed;
                // otherwise asks for both coarse and fine location, and on approval refreshes the
                // summary and sends the granted broadcast.
                if (RuntimePermissionsUtils.isLocationAccessGranted(getActivity())) {
                    RuntimePermissionsUtils.launchRuntimePermissionAccessSetting(getActivity());
                } else {
                    mRuntimePermissionActionHandler.requestRuntimePermission(
                            this,
                            new RuntimePermissionActionHandler.ResultActionBase() {
                                @Override
                                public void allowed() {
                                    syncLoggerStates(true);
                                }
                            },
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION);
                }
                break;
            case SETTING_KEY_APPLICATION_LOGGER:
                // If usage access is already granted, opens the usage access settings; otherwise
                // shows a hint dialog, kept in mHintDialog so onStop can close it.
                if (RuntimePermissionsUtils.isAppUsageAccessGranted(mContext)) {
                    RuntimePermissionsUtils.launchAppUsageManagerAccessSetting(getActivity());
                } else {
                    mHintDialog =
                            RuntimePermissionsUtils.createAppUsageManagerAccessSettingsDialog(
                                    getActivity());
                    mHintDialog.show();
                }
                break;
            case SETTING_KEY_SLEEP_TIMES:
                // The start always falls on the first day and the end on the day after, so 22:00
                // to 08:00 becomes a 10-hour window across midnight.
                final DateAndTime fromTime = new DateAndTime(2016, 1, 1,
                        mSleepStartTime.getHourOfDay(), mSleepStartTime.getMinuteOfHour());
                final DateAndTime toTime = new DateAndTime(2016, 1, 2,
                        mSleepEndTime.getHourOfDay(), mSleepEndTime.getMinuteOfHour());
                final Intent intent =
                        ManualSleepActivity.createIntentForPicking(mContext, fromTime, toTime);
                startActivityForResult(intent, SET_SLEEP_TIMES_REQUEST_CODE);
                break;
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes the location summary each time the screen returns, because the permission may
        // have changed in system settings while the screen was paused.
        syncLoggerStates(mShouldPushSettings);
        updateSleepNotificationSetting();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Logger preference summaries will be updated onResume,
        // and the permission broadcast will then be sent.
        mShouldPushSettings = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes the dialog when the fragment stops; clearing the field keeps a later stop from
        // dismissing it a second time.
        if (mHintDialog != null) {
            mHintDialog.dismiss();
            mHintDialog = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SET_SLEEP_TIMES_REQUEST_CODE) {
            // Runs for every result code, including cancel: the dismiss count is reset and the
            // notification switch value is re-synced.
            NotificationUtils.resetSleepNotificationDismissCount(
                    getActivity().getApplicationContext());
            updateSleepNotificationSetting();
            if (resultCode == Activity.RESULT_OK) {
                final DateAndTime fromTime =
                        (DateAndTime) data.getSerializableExtra("selected_from_time");
                final DateAndTime toTime =
                        (DateAndTime) data.getSerializableExtra("selected_to_time");

                // Disabled while the background save runs and enabled again in onPostExecute, so
                // the picker can't be opened mid-save.
                mSleepTimesPref.setEnabled(false);
                // Only the hour and minute are kept; the picked days are dropped.
                mSleepStartTime = new LocalTime(
                        fromTime.getHourOfDay(), fromTime.getMinute());
                mSleepEndTime =
                        new LocalTime(toTime.getHourOfDay(), toTime.getMinute());
                // In the background it stores the new interval, then starts SleepCheckService with
                // the enable-alarm action and a zero argument, then starts the logger host
                // service.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        SleepLoggingHelper.setSleepLoggingInterval(
                                mContext, mSleepStartTime, mSleepEndTime);

                        SleepCheckService.startService(mContext,
                                "com.velnenor.lifelog.ACTION_SLEEP_ENABLE_ALARM", 0L);

                            Intent loggerService = new Intent(mContext, LoggerHostService.class);
                        IntentUtils.startForegroundServiceWithExceptionHandling(mContext, loggerService);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        // Always shows the times as enabled, because choosing times here implies
                        // sleep logging is in use.
                        updateSleepTimesSummary(true, mSleepStartTime, mSleepEndTime);
                        mSleepTimesPref.setEnabled(true);
                    }
                }.execute();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Refresh summaries, as the new configuration may have new localized strings.
        syncLoggerStates(false);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Declared final, so every case, including default, must assign it exactly once.
        final boolean settingChanged;

        switch (preference.getKey()) {
            case SETTING_KEY_TEMPERATURE:
                // Only an exact match with the Fahrenheit resource value selects Fahrenheit; any
                // other value is stored as Celsius.
                String newTempUnitString = newValue.toString();

                String fahreinheitStringValue =
                        getResources().getString(
                                R.string.lifelog_setup_profile_temperature_fahrenheit_value);

                boolean fahrenheitUsed =
                        TextUtils.equals(fahreinheitStringValue, newTempUnitString);

                WeatherUtils.setFahrenheitAsUnit(mContext, fahrenheitUsed);

                // Re-reads the unit just written, so the summary and selected index match the
                // stored value.
                syncTemperatureSummary();
                settingChanged = true;
                break;
            case SETTING_KEY_SLEEP_LOGGER:
                // A non-Boolean value skips every side effect but still returns true.
                if (newValue instanceof Boolean) {
                    final boolean isEnabled = (boolean) newValue;
                    // Turning logging off sends the disable-alarm action and reports an analytics
                    // event; turning it on sends the enable-alarm action and reports nothing.
                    if (!isEnabled) {
                        SleepCheckService.startService(mContext,
                                "com.velnenor.lifelog.ACTION_SLEEP_DISABLE_ALARM", 0L);
                        Event event = EventFactory.createEvent(EventCategory.SLEEP,
                                EventAction.DISABLED, "logging");
                        buildAndReportAnalyticsEvent(event);
                    } else {
                        SleepCheckService.startService(mContext,
                                "com.velnenor.lifelog.ACTION_SLEEP_ENABLE_ALARM", 0L);
                    }
                    // Writes the logging flags on a worker thread, then resets the dismiss count,
                    // re-syncs the notification switch and reloads the sleep times, which are
                    // shown and enabled only when logging is on.
                    setSleepLoggingSummary(isEnabled);
                    NotificationUtils.resetSleepNotificationDismissCount(mContext);
                    updateSleepNotificationSetting();
                    updateSleepTimes(isEnabled);
                }
                settingChanged = true;
                break;

            case SETTING_KEY_SLEEP_SUMMARY:
                if (newValue instanceof Boolean) {
                    // Only switching the summary off is reported. The stored flag is the inverse
                    // of the switch value, so false stores disabled-by-user as true.
                    if (Boolean.FALSE.equals(newValue)) {
                        final Event event = EventFactory.createEvent(EventCategory.SLEEP, EventAction.DISABLED, "summary");
                        buildAndReportAnalyticsEvent(event);
                    }
                    NotificationUtils.setSleepNotificationDisabledByUser(mContext,
                            !((boolean) newValue));
                    NotificationUtils.resetSleepNotificationDismissCount(mContext);
                    updateSleepNotificationSetting();
                }
                settingChanged = true;
                break;

            case KEY_PROFILE_UNIT_SYSTEM:
                // Starts from the current unit. If parsing or fromValue throws, that unit is kept
                // and persisted again, so "abc" leaves the profile unchanged.
                UserProfileContract.UnitSystem st = mUser.getUnitSystem();

                try {
                    int id = Integer.parseInt(newValue.toString());
                    st = UserProfileContract.UnitSystem.fromValue(id);
                } catch (Throwable e) {
                    // Ignore.
                }

                mUser.setUnitSystem(st);
                mUser.persist();
                mMeasureSystemPref.setSummary(
                        PresentationHelper.getMeasureSystemSummary(mContext, mUser));

                settingChanged = true;
                break;
            // Returning false for unhandled keys rejects the change, so the preference does not
            // persist the new value.
            default:
                settingChanged = false;
                break;
        }
        return settingChanged;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // Lets the handler run the allowed() callback registered in onPreferenceClick.
        mRuntimePermissionActionHandler.onRequestPermissionsResult(
                getActivity(), requestCode, permissions, grantResults);
    }

    /**
     * Static, so it can be called without a fragment. It removes the stored sleep logger switch
     * value from the default shared preferences; apply writes it asynchronously.
     */
    public static void clearSleepSummarySetting(Context context) {
        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);

        final SharedPreferences.Editor editor = prefs.edit();
        editor.remove(SETTING_KEY_SLEEP_LOGGER);
        editor.apply();
    }

    /**
     * Sync logger states and optionally broadcast that permissions were granted.
     *
     * @param shouldPushSetting If set to true, a permission granted broadcast is sent.
     *                          Otherwise, nothing is sent.
     */
    private void syncLoggerStates(boolean shouldPushSetting) {
        //Check permissions.
        final int ENABLED_STRING_RES_ID = R.string.settings_permission_state_enabled;
        final int DISABLED_STRING_RES_ID = R.string.settings_permission_state_disabled;

        // Sync location logger status.
        boolean isLocationLoggerEnabled =
                RuntimePermissionsUtils.isLocationAccessGranted(mContext);
        // The null check inside syncPreferenceSummary covers screens where the location preference
        // was never inflated.
        syncPreferenceSummary(mLocationLoggingPref, ENABLED_STRING_RES_ID, DISABLED_STRING_RES_ID,
                isLocationLoggerEnabled);

        if (shouldPushSetting) {
            Intent intent =
                    new Intent("com.velnenor.lifelog.intent.action.HINT_PERMISSION_GRANTED");
            // Sent through the activity, so the fragment must be attached when this runs with
            // true.
            getActivity().sendBroadcast(intent);
        }
    }

    private void syncPreferenceSummary(Preference p, int enabledStringResId,
            int disabledStringResId, boolean permissionGranted) {
        // p is null when the preference is not part of the inflated hierarchy, and the call then
        // does nothing.
        if (p != null) {
            if (permissionGranted) {
                p.setSummary(enabledStringResId);
            } else {
                p.setSummary(disabledStringResId);
            }
        }
    }

    private void syncTemperatureSummary() {
        String summary;
        final Resources res = getResources();

        // Index 0 is Celsius and index 1 is Fahrenheit, so the list entries must keep that order.
        if (WeatherUtils.getFahrenheitAsUnit(mContext)) {
            summary = res.getString(R.string.settings_profile_temperature_unit_fahrenheit_txt);
            mTemperaturePref.setValueIndex(1);
        } else {
            summary = res.getString(R.string.settings_profile_temperature_unit_celsius_txt);
            mTemperaturePref.setValueIndex(0);
        }
        mTemperaturePref.setSummary(summary);
    }

    /**
     * Despite its name it does not touch any summary: on a new thread it sets the forced and the
     * normal sleep logging flags to the same value, then starts the logger host service.
     */
    private void setSleepLoggingSummary(final boolean enable) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SleepLoggingHelper.setForcedSleepLoggingEnabled(mContext, enable);
                SleepLoggingHelper.setSleepLoggingEnabled(mContext, enable);

                Intent loggerService = new Intent(mContext, LoggerHostService.class);
                IntentUtils.startForegroundServiceWithExceptionHandling(mContext, loggerService);
            }
        }).start();
    }

    /**
     * When the task completes, the switch is set to the stored state and the sleep times are
     * loaded using that same state.
     */
    private void checkAndSetSleepLoggingSwitch() {
        new SleepLoggingEnabledAsyncTask(mContext, new SleepLoggingEnabledListener() {
            @Override
            public void onTaskCompleted(boolean isEnabled) {
                if (mSleepLoggerPref != null) {
                    mSleepLoggerPref.setChecked(isEnabled);
                }
                updateSleepTimes(isEnabled);
            }
        }).execute();
    }

    /**
     * Shows the subtitle and disables the preference while loading. On completion it caches the
     * times that the click handler reads, shows them when enabled, and enables the preference only
     * if logging is on, so the picker can't be reached while logging is off.
     */
    private void updateSleepTimes(final boolean enable) {
        updateSleepTimesSummary(false, null, null);
        mSleepTimesPref.setEnabled(false);
        new SleepLoggingTimesAsyncTask(mContext, new SleepLoggingTimesListener() {
            @Override
            public void onTaskCompleted(LocalTime sleepStartTime, LocalTime sleepEndTime) {
                mSleepStartTime = sleepStartTime;
                mSleepEndTime = sleepEndTime;
                updateSleepTimesSummary(enable, mSleepStartTime, mSleepEndTime);
                mSleepTimesPref.setEnabled(enable);
            }
        }).execute();
    }

    /**
     * Falls back to the subtitle when not enabled or when either time is null. With enable true,
     * 23:30 and 07:00 in a 24-hour locale, it shows "23:30 - 07:00".
     */
    private void updateSleepTimesSummary(final boolean enable, final LocalTime startTime,
            final LocalTime endTime) {
        if (enable && startTime != null && endTime != null) {
            final DateTimeFormatter formatter =
                    DateTimeFormat.shortTime().withLocale(Locale.getDefault());
            mSleepTimesPref.setSummary(
                    formatter.print(startTime) + " - " + formatter.print(endTime));
        } else {
            mSleepTimesPref.setSummary(getResources().getString(
                    R.string.setting_sleep_routine_subtitle));
        }
    }

    /**
     * Sends the single user event to all analytic services under the client account type.
     */
    private void buildAndReportAnalyticsEvent(Event event) {
        Analytics.createBuilder(AnalyticService.ALL)
                .setAccountType(AccountType.CLIENT)
                .addUserEvent(event)
                .reportEvents();
    }

    /**
     * Copies the NotificationUtils state into the sleep summary switch's key so the stored value
     * matches it; apply writes asynchronously.
     */
    private void updateSleepNotificationSetting() {
        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(mContext);

        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(SETTING_KEY_SLEEP_SUMMARY,
                NotificationUtils.isSleepNotificationEnabled(mContext));
        edit.apply();
    }
}
