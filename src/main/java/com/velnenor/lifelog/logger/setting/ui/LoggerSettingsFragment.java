/*
 * Builds the logger settings screen and keeps it consistent with SettingsManager: a master on/off
 * switch sits in the action bar, and checkboxes cover location, activity, application and
 * smartwear logging. User toggles flow from the listener callbacks into the switch* methods. Those
 * methods store the choice through SettingsManager and then turn the matching log on or off
 * through LogManagerUtils. In the other direction, onResume registers for setting changes and
 * starts a database sync, and both kinds of notification post one updateLoggerScreen run on
 * mHandler, which recomputes every control's checked and enabled state. onCreate must run first,
 * since every other method relies on the fields it fills.
 */
package com.velnenor.lifelog.logger.setting.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.Gravity;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.R;
import com.velnenor.lifelog.logger.setting.util.LogManagerUtils;
import com.velnenor.lifelog.logger.setting.util.SettingsManager;
import com.velnenor.lifelog.logger.setting.util.SmartwearDeviceUtils;
import com.velnenor.lifelog.logger.util.AppUsageUtils;

import java.util.Map;

/**
 * This fragment displayed logger setting screen.
 *
 */
public class LoggerSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener,
        CompoundButton.OnCheckedChangeListener, SettingsManager.SettingChangedListener,
        SettingsManager.SyncCompletedListener, Preference.OnPreferenceClickListener {

    private CheckBoxPreference mLocationPrefs;
    private CheckBoxPreference mActivityPrefs;
    private CheckBoxPreference mAppPrefs;
    /**
     * Custom preference whose own checkbox switches smartwear logging, so it is wired with a click
     * listener rather than onPreferenceChange.
     */
    private SmartwearCheckBoxPreference mSmartwearPrefs;

    /**
     * Master switch, created in code and hosted in the action bar rather than in the preference
     * list.
     */
    private Switch mLoggerSwitch;

    private SettingsManager mSettingsManager;

    /**
     * Handler bound to the looper of the thread that creates the fragment; it only carries the
     * posted updateLoggerScreen runs, which is why the callers may clear all its pending
     * callbacks.
     */
    private Handler mHandler = new Handler();

    /**
     * Application context taken in onCreate and handed to SettingsManager and the utility classes.
     */
    private Context mContext;

    public static LoggerSettingsFragment getInstance() {
        return new LoggerSettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity().getApplicationContext();

        addPreferencesFromResource(R.xml.logger_settings);

        mSettingsManager = SettingsManager.getInstance(mContext);

        // Each lookup and cast relies on the key and preference type declared in
        // R.xml.logger_settings; a missing key would make the following setter call fail with a
        // NullPointerException.
        mLocationPrefs = (CheckBoxPreference) findPreference(
                "pref_key_location_logger");
        mLocationPrefs.setOnPreferenceChangeListener(this);

        mActivityPrefs = (CheckBoxPreference) findPreference(
                "pref_key_activity_logger");
        mActivityPrefs.setOnPreferenceChangeListener(this);

        mAppPrefs = (CheckBoxPreference) findPreference(
                "pref_key_application_logger");
        mAppPrefs.setOnPreferenceChangeListener(this);

        mSmartwearPrefs = (SmartwearCheckBoxPreference) findPreference(
                "pref_key_smartwear_logger");
        // The key is set explicitly because SmartwearCheckBoxPreference.onCheckedChanged and
        // onPreferenceClick both compare against this exact string before acting.
        mSmartwearPrefs.setKey("pref_key_smartwear_logger");
        // SmartwearCheckBoxPreference keeps this listener itself and calls it only when the device
        // name is tapped.
        mSmartwearPrefs.setOnPreferenceClickListener(this);

        setupSmartwearPrefs();

        final Activity activity = getActivity();
        // The switch gets no state here; updateLoggerScreen, called from onResume, sets it from
        // the stored settings.
        mLoggerSwitch = new Switch(activity);
        mLoggerSwitch.setOnCheckedChangeListener(this);

        setupActionBarSwitch(activity, mLoggerSwitch);
    }

    /**
     * Set Smartband intent.
     */
    private void setupSmartwearPrefs() {
        // A direct launch intent is built only when exactly one host app is installed; with none
        // or several the intent stays null, and onPreferenceClick then opens the device list
        // instead. For example, two installed host apps give a map of size 2, so the preference
        // gets a null intent.
        Intent intent = null;
        Map<String, String> nameMap = SmartwearDeviceUtils.getInstalledHostAppNameMap(mContext);
        if (nameMap != null && nameMap.size() == 1) {
            // The map has a single entry, so its only key is looked up to get the package name to
            // launch.
            String packageName = nameMap.get(nameMap.keySet().toArray()[0].toString());
            intent = SmartwearDeviceUtils.createLaunchIntent(mContext, packageName);
        }
        mSmartwearPrefs.setIntent(intent);
    }

    @SuppressWarnings("deprecation")
    private void setupActionBarSwitch(Activity activity, Switch toggle) {
        // The switch is attached only when the host is a PreferenceActivity that is single-pane or
        // hiding its headers; in a two-pane layout with headers shown, the switch is never added
        // to the action bar.
        if (activity instanceof PreferenceActivity) {
            PreferenceActivity preferenceActivity = (PreferenceActivity) activity;
            if (preferenceActivity.onIsHidingHeaders() || !preferenceActivity.onIsMultiPane()) {
                ActionBar actionBar = preferenceActivity.getActionBar();
                Resources res = preferenceActivity.getResources();

                int paddingRight = res
                        .getDimensionPixelSize(R.dimen.action_bar_switch_padding);
                // End padding keeps the switch off the bar's edge; DISPLAY_SHOW_CUSTOM must be
                // turned on or the custom view set below is not shown.
                toggle.setPaddingRelative(0, 0, paddingRight, 0);

                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
                        ActionBar.DISPLAY_SHOW_CUSTOM);

                ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                        ActionBar.LayoutParams.WRAP_CONTENT,
                        ActionBar.LayoutParams.WRAP_CONTENT,
                        Gravity.END | Gravity.CENTER_VERTICAL);
                actionBar.setCustomView(toggle, layoutParams);
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each branch acts only when the stored state differs from the new one. So when
        // updateLoggerScreen sets the switch to the value already stored, no enable or disable
        // work is repeated.
        if (isChecked) {
            if (!mSettingsManager.isLoggerEnabled()) {
                mSettingsManager.setLoggerEnabled(true, true);
                // Once the master flag is set, every available log is started; turning the master
                // off stops them all.
                LogManagerUtils.enableAvailableLogs(mContext);
            }
        } else if (mSettingsManager.isLoggerEnabled()) {
            mSettingsManager.setLoggerEnabled(false, true);
            LogManagerUtils.disableLogs(mContext);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean result = true;
        // newValue is unboxed before the key is checked, so every preference routed here must
        // deliver a Boolean; only the three checkbox preferences register this listener.
        boolean isEnabled = (boolean) newValue;
        switch (preference.getKey()) {
            case "pref_key_location_logger":
                switchLocationSetting(isEnabled);
                break;
            case "pref_key_activity_logger":
                switchActivitySetting(isEnabled);
                break;
            case "pref_key_application_logger":
                // From Lollipop on, the usage access settings screen is launched instead of
                // switching the setting; on older versions the setting is switched at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    AppUsageUtils.launchAppUsageManagerAccessSetting(getActivity());
                } else {
                    switchingApplicationSetting(isEnabled);
                }
                break;
            default:
                // Returning false for an unknown key rejects the change so the preference keeps
                // its old value, while true lets it store the new one.
                result = false;
                break;
        }
        return result;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The cast requires the host to be a PreferenceActivity, which startPreferencePanel below
        // needs.
        PreferenceActivity pa = (PreferenceActivity) getActivity();
        if (preference.getKey().equals("pref_key_smartwear_logger")) {
            Intent intent = preference.getIntent();
            if (intent != null) {
                SmartwearDeviceUtils.launchSmartwearHostApp(mContext, intent);
            } else {
                // With no launch intent (no host app, or several), the device list fragment is
                // opened as a new panel with the smartwear title, with this fragment as result
                // target and request code 0.
                pa.startPreferencePanel(SmartwearDeviceListFragment.class.getName(),
                        null,
                        R.string.settings_logger_device_name_smartwear,
                        null,
                        this,
                        0);
            }
        }

        // The click is reported as handled whatever the key.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered only while resumed and removed in onPause; changes made in
        // between are picked up by the sync and refresh below.
        mSettingsManager.addSettingChangedListener(this);
        // This fragment is passed as the sync listener, so onSettingsSyncCompleted refreshes the
        // screen only when the sync reports changes to apply.
        mSettingsManager.syncWithDatabaseSettings(this);
        // The launch intent is rebuilt because host apps may have been installed or removed while
        // the screen was paused.
        setupSmartwearPrefs();
        // Refreshes at once from the current settings, before any sync result arrives.
        updateLoggerScreen();
    }

    @Override
    public void onPause() {
        super.onPause();
        mSettingsManager.removeSettingChangedListener(this);
    }

    @Override
    public void onSettingsSyncCompleted(boolean needsToBeApplied) {
        if (needsToBeApplied) {
            // Pending refreshes are dropped before a new one is posted, so a burst of
            // notifications leads to a single updateLoggerScreen run on the handler's thread.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    updateLoggerScreen();
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Controls are refreshed from stored settings before the base class handles the change.
        updateLoggerScreen();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onSettingChanged(String key, Object newValue) {
        // Only keys that affect a control on this screen trigger a refresh: the master enabled and
        // blocked flags and each logger's enabled or blocked flag.
        if (key.equals("preferences_logger_enabled") ||
                key.equals("pref_key_activity_logger") ||
                key.equals("pref_key_application_logger") ||
                key.equals("pref_key_smartwear_logger") ||
                key.equals("pref_key_location_logger") ||
                key.equals("pref_key_logger_blocked") ||
                key.equals("pref_key_app_blocked") ||
                key.equals("pref_key_smartwear_blocked")) {

            // Same coalescing as in onSettingsSyncCompleted: at most one refresh is pending.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    updateLoggerScreen();
                }
            });
        }
    }

    /**
     * After new settings are applied or the locale changes, the state of the
     * Logger UI should be updated.
     */
    public void updateLoggerScreen() {
        // All settings are read once through getLogSettings, and every control is set from that
        // object.
        SettingsManager.LogSettings settings = mSettingsManager.getLogSettings();

        boolean isLoggerEnabled = settings.loggerEnabled;
        boolean isLoggerBlocked = settings.loggerBlocked;
        setLoggerState(isLoggerEnabled, isLoggerBlocked);

        boolean isLocationLogEnabled = settings.locationEnabled;
        // A child logger counts as blocked when its own block flag or the master block flag is
        // set. For example, loggerBlocked true with locationBlocked false still greys out the
        // location checkbox.
        boolean isLocationLogBlocked = settings.locationBlocked || isLoggerBlocked;
        setLocationLogState(isLoggerEnabled,
                isLocationLogEnabled, isLocationLogBlocked);

        boolean isActivityLogEnabled = settings.activityEnabled;
        boolean isActivityLogBlocked = settings.activityBlocked || isLoggerBlocked;
        setActivityLogState(isLoggerEnabled,
                isActivityLogEnabled, isActivityLogBlocked);

        boolean isAppLogEnabled = settings.appEnabled;
        boolean isAppLogBlocked = settings.appBlocked || isLoggerBlocked;
        setAppLogState(isLoggerEnabled,
                isAppLogEnabled, isAppLogBlocked);

        boolean isSmartBandEnabled = settings.smartBandEnabled;
        boolean isSmartBandLogBlocked = settings.smartBandBlocked || isLoggerBlocked;
        setSmartBandLogState(isLoggerEnabled,
                isSmartBandEnabled, isSmartBandLogBlocked);
    }

    /**
     * Update logger's ON/OFF status.
     *
     * @param isEnabled true if logger is enabled, false if otherwise.
     * @param isBlocked true if logger is blocked, false if otherwise.
     */
    private void setLoggerState(boolean isEnabled, boolean isBlocked) {
        Logger.d("LOGGER : ENABLED=" + isEnabled + ", BLOCKED=" + isBlocked);
        mLoggerSwitch.setChecked(isEnabled);
        // A blocked master switch still shows its stored on/off state but cannot be toggled.
        mLoggerSwitch.setEnabled(isBlocked ? false : true);
    }

    /**
     * Update Location Logger ON/OFF status.
     *
     * @param isLoggerEnabled true if master switch of logger is used.
     * @param isEnabled       true when enabled, false if otherwise
     * @param isBlocked       true when blocked, false when not.
     */
    private void setLocationLogState(boolean isLoggerEnabled,
            boolean isEnabled, boolean isBlocked) {
        Logger.d("LOCATION : ENABLED=" + isEnabled + ", BLOCKED=" + isBlocked);
        mLocationPrefs.setChecked(isEnabled);
        // The checkbox is usable only while the master logger is on and this logger is not
        // blocked, and its checked state still shows the stored value. Example: master off with
        // location on gives a checked but disabled box.
        mLocationPrefs.setEnabled(isLoggerEnabled && !isBlocked);
    }

    /**
     * Update Activity Logger ON/OFF status.
     *
     * @param isLoggerEnabled true if master switch of logger is used.
     * @param isEnabled       true when enabled, false if otherwise
     * @param isBlocked       true when blocked, false when not.
     */
    private void setActivityLogState(boolean isLoggerEnabled,
            boolean isEnabled, boolean isBlocked) {
        Logger.d("ACTIVITY : ENABLED=" + isEnabled + ", BLOCKED=" + isBlocked);
        // Skipped when the activity preference was not found in the layout.
        if (mActivityPrefs != null) {
            mActivityPrefs.setChecked(isEnabled);
            mActivityPrefs.setEnabled(isLoggerEnabled && !isBlocked);
        }
    }

    /**
     * Update Application Logger ON/OFF status.
     *
     * @param isLoggerEnabled true if master switch of logger is used.
     * @param isEnabled       true when enabled, false if otherwise
     * @param isBlocked       true when blocked, false when not.
     */
    private void setAppLogState(boolean isLoggerEnabled,
            boolean isEnabled, boolean isBlocked) {
        Logger.d("APP : ENABLED=" + isEnabled + ", BLOCKED=" + isBlocked);
        mAppPrefs.setChecked(isEnabled);
        mAppPrefs.setEnabled(isLoggerEnabled && !isBlocked);
    }

    /**
     * Update Smartwear Logger ON/OFF status.
     *
     * @param isLoggerEnabled true if master switch of logger is used.
     * @param isEnabled       true when enabled, false if otherwise
     * @param isBlocked       true when blocked, false when not.
     */
    private void setSmartBandLogState(boolean isLoggerEnabled,
            boolean isEnabled, boolean isBlocked) {
        Logger.d("SMARTWEAR : ENABLED=" + isEnabled + ", BLOCKED=" + isBlocked);

        // setCheckboxChecked is used because this custom preference keeps its checked state itself
        // and applies it when the view is bound.
        mSmartwearPrefs.setCheckboxChecked(isEnabled);

        // Smartwear also needs a host app installed: master on and not blocked but no host app
        // still gives a disabled row.
        boolean isHostAppEnabled = SmartwearDeviceUtils.isHostAppInstalled(mContext);
        mSmartwearPrefs.setEnabled(isLoggerEnabled && isHostAppEnabled && !isBlocked);
    }

    /**
     * Switching location setting for logging.
     *
     * @param isEnabled set true if location setting for logging will be
     *            enabled.
     */
    public void switchLocationSetting(boolean isEnabled) {
        // The choice is stored first, then the location log is started or stopped to match.
        mSettingsManager.setLocationEnabled(isEnabled, false);
        if (isEnabled) {
            LogManagerUtils.enableLocationLog(mContext);
        } else {
            LogManagerUtils.disableLocationLog(mContext);
        }
    }

    /**
     * Switching physical activity setting for logging.
     *
     * @param isEnabled set true if physical activity setting for logging will
     *            be enabled.
     */
    public void switchActivitySetting(boolean isEnabled) {
        // Stores the choice, then starts or stops the physical activity log to match.
        mSettingsManager.setActivityEnabled(isEnabled, false);
        if (isEnabled) {
            LogManagerUtils.enablePhysicalLog(mContext);
        } else {
            LogManagerUtils.disablePhysicalLog(mContext);
        }
    }

    /**
     * Switching application setting for logging.
     *
     * @param isEnabled set true if application setting for logging will be
     *            enabled.
     */
    public void switchingApplicationSetting(boolean isEnabled) {
        // Stores the choice, then starts or stops the application log to match; reached directly
        // only below Lollipop.
        mSettingsManager.setAppEnabled(isEnabled, false);
        if (isEnabled) {
            LogManagerUtils.enableApplicationLog(mContext);
        } else {
            LogManagerUtils.disableApplicationLog(mContext);
        }
    }

}
