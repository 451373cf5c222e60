/*
 * Shows a list of four wearable devices and opens the companion app of the device the user taps.
 * onCreate loads the list, keeps a reference to each entry and makes this fragment their click
 * listener. setupPreference asks SmartwearDeviceUtils which host apps are installed, gives each
 * installed entry a launch intent and takes the other entries off the screen. onResume runs that
 * check again, so the list follows installs and removals made while the fragment was hidden. A
 * click hands the entry's stored intent to SmartwearDeviceUtils.launchSmartwearHostApp.
 */
package com.velnenor.lifelog.logger.setting.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.logger.setting.util.SmartwearDeviceUtils;

import java.util.Map;

/**
 * Fragment that shows Smartwear device list.
 * If host application is not installed on the phone, then device preference won't be shown.
 */
public class SmartwearDeviceListFragment extends PreferenceFragment implements
        Preference.OnPreferenceClickListener {
    private Context mContext;

    /**
     * Entry references are kept in fields because a removed entry can no longer be found with
     * findPreference, so setupPreference needs these to add it back.
     */
    private Preference mSwr10Prefs;

    private Preference mSwr12Prefs;

    private Preference mSwr30Prefs;

    private Preference mSw3Prefs;

    /**
     * Gets an instance of the SmartwearDeviceListFragment
     *
     * @return a new instance of SmartwearDeviceListFragment
     */
    public static SmartwearDeviceListFragment getInstance() {
        return new SmartwearDeviceListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity().getApplicationContext();

        addPreferencesFromResource(R.xml.smartwear_device_list);
        // findPreference returns null for a key missing from R.xml.smartwear_device_list, and the
        // next call would then throw, so these keys must match the XML.
        mSwr10Prefs = findPreference("pref_key_smartband_swr10");
        mSwr10Prefs.setOnPreferenceClickListener(this);
        mSwr12Prefs = findPreference("pref_key_smartband_swr12");
        mSwr12Prefs.setOnPreferenceClickListener(this);
        mSwr30Prefs = findPreference("pref_key_smartband_swr30");
        mSwr30Prefs.setOnPreferenceClickListener(this);
        mSw3Prefs = findPreference("pref_key_smartwatch3");
        mSw3Prefs.setOnPreferenceClickListener(this);
        // onResume also calls setupPreference, so on first display the check runs twice.
        setupPreference();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String prefsKey = preference.getKey();
        // This is the intent setupPreference last attached to the entry.
        Intent intent = preference.getIntent();
        if (prefsKey.equals("pref_key_smartband_swr10")
                || prefsKey.equals("pref_key_smartband_swr12")
                || prefsKey.equals("pref_key_smartband_swr30")
                || prefsKey.equals("pref_key_smartwatch3")) {
            SmartwearDeviceUtils.launchSmartwearHostApp(mContext, intent);
        }
        // Returning true marks every click as handled, so the framework does not also start the
        // attached intent by itself.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        setupPreference();
    }

    private void setupPreference() {
        boolean swr10Installed = false;
        boolean swr12Installed = false;
        boolean swr30Installed = false;
        boolean sw3Installed = false;

        Map<String, String> hostAppNameMap = SmartwearDeviceUtils.getInstalledHostAppNameMap(mContext);

        // A null map leaves all four flags false, so every entry is removed.
        if (hostAppNameMap != null) {
            if (hostAppNameMap.containsKey("pref_key_smartband_swr10")) {
                mSwr10Prefs.setIntent(SmartwearDeviceUtils.createLaunchIntent(mContext, hostAppNameMap.get("pref_key_smartband_swr10")));
                swr10Installed = true;
            }

            if (hostAppNameMap.containsKey("pref_key_smartband_swr12")) {
                mSwr12Prefs.setIntent(SmartwearDeviceUtils.createLaunchIntent(mContext, hostAppNameMap.get("pref_key_smartband_swr12")));
                swr12Installed = true;
            }

            if (hostAppNameMap.containsKey("pref_key_smartband_swr30")) {
                mSwr30Prefs.setIntent(SmartwearDeviceUtils.createLaunchIntent(mContext, hostAppNameMap.get("pref_key_smartband_swr30")));
                swr30Installed = true;
            }

            if (hostAppNameMap.containsKey("pref_key_smartwatch3")) {
                mSw3Prefs.setIntent(SmartwearDeviceUtils.createLaunchIntent(mContext, hostAppNameMap.get("pref_key_smartwatch3")));
                sw3Installed = true;
            }
        }

        // Each flag decides whether its entry is enabled and kept or removed. For example, a map
        // holding only the swr30 key keeps that entry and removes the other three. Adding an entry
        // that is already on the screen and removing one that is absent both change nothing, so
        // this block can run on every resume.
        mSwr10Prefs.setEnabled(swr10Installed);
        if (!swr10Installed) {
            getPreferenceScreen().removePreference(mSwr10Prefs);
        } else {
            getPreferenceScreen().addPreference(mSwr10Prefs);
        }

        mSwr12Prefs.setEnabled(swr12Installed);
        if (!swr12Installed) {
            getPreferenceScreen().removePreference(mSwr12Prefs);
        } else {
            getPreferenceScreen().addPreference(mSwr12Prefs);
        }

        mSwr30Prefs.setEnabled(swr30Installed);
        if (!swr30Installed) {
            getPreferenceScreen().removePreference(mSwr30Prefs);
        } else {
            getPreferenceScreen().addPreference(mSwr30Prefs);
        }

        mSw3Prefs.setEnabled(sw3Installed);
        if (!sw3Installed) {
            getPreferenceScreen().removePreference(mSw3Prefs);
        } else {
            getPreferenceScreen().addPreference(mSw3Prefs);
        }
    }
}
