/*
 * Builds the about screen from a preference XML resource. It shows the app's version, adjusts an
 * accessibility entry, and makes five entries open web pages in whatever app handles viewing a
 * link. onCreatePreferences wires each clickable preference to this fragment, and
 * onPreferenceClick maps the clicked key to one of the URL constants before openBrowser launches
 * it.
 */
package com.velnenor.lifelog.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;

import com.velnenor.lifelog.R;

public class AboutFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener {
    private static final String KEY_SOFTWEAR_VER = "title_software_version";
    private static final String KEY_TERMS_OF_USE = "title_terms_of_use";
    private static final String KEY_PRIVACY_POLICY = "title_privacy_policy";
    private static final String KEY_ACCUWEATHER = "title_accuweather";
    private static final String KEY_TERMS_OF_USE_GOOGLE = "title_terms_of_use_google";
    private static final String KEY_ACCESSIBILITY_COMPLIANT = "title_accessibility_compliant";
    private static final String URL_TERMS_OF_USE = "https://www.velnenor.com/terms-of-use-applications";
    private static final String URL_PRIVACY_POLICY_GOOGLE = "https://policies.google.com/privacy";
    private static final String URL_ACCUWEATHER = "http://www.accuweather.com";
    private static final String URL_TERMS_OF_USE_GOOGLE = "https://maps.google.com/help/terms_maps/";
    private static final String URL_ACCESSIBILITY_COMPLIANT = "https://www.sony.fr/electronics/support/articles/00254808";
    private static final String PACKAGE_NAME = "com.velnenor.lifelog";
    private static final String CTA_PACKAGE_NAME = "com.velnenor.cta";
    private static final String TAG = AboutFragment.class.getName();

    /**
     * Returns a new instance on each call, with no arguments attached.
     */
    public static Fragment getInstance() {
        return new AboutFragment();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Preferences must be added from the resource before findPreference can return them. Each
        // key looked up below must exist in that XML, because the results are used directly.
        addPreferencesFromResource(R.xml.about_fragment_view);
        Context context = getActivity().getApplicationContext();
        Preference softWarePrefs = findPreference(KEY_SOFTWEAR_VER);
        Preference termOfUsePrefs = findPreference(KEY_TERMS_OF_USE);
        Preference termOfUsePrefsGoogle = findPreference(KEY_TERMS_OF_USE_GOOGLE);
        Preference privacyPrefs = findPreference(KEY_PRIVACY_POLICY);
        Preference accuweatherPrefs = findPreference(KEY_ACCUWEATHER);
        Preference accessibilityPrefs = findPreference(KEY_ACCESSIBILITY_COMPLIANT);

        // Add version name
        softWarePrefs.setSummary(getAppVersionName(context));

        // Remove Accessibility item when CTA presents
        if (isCtaPresent(context)) {
            // The entry is only hidden, not removed, so its title and click listener are still set
            // below.
            accessibilityPrefs.setVisible(false);
        }
        // Add compliance to title
        accessibilityPrefs.setTitle(
                context.getString(
                        R.string.accessibility_compliant_title) +
                        " " +
                        context.getString(R.string.accessibility_compliant_level));

        // Only these five entries respond to clicks; the version entry has no listener and just
        // shows its summary.
        termOfUsePrefs.setOnPreferenceClickListener(this);
        privacyPrefs.setOnPreferenceClickListener(this);
        termOfUsePrefsGoogle.setOnPreferenceClickListener(this);
        accuweatherPrefs.setOnPreferenceClickListener(this);
        accessibilityPrefs.setOnPreferenceClickListener(this);

        setHasOptionsMenu(true);
    }

    /**
     * Detects the CTA package by asking the package manager for it: a NameNotFoundException means
     * it is absent, and any successful lookup means it is present.
     */
    private boolean isCtaPresent(Context context) {
        boolean ctaPresent = false;
        PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo(CTA_PACKAGE_NAME, 0);
            ctaPresent = true;
        } catch (PackageManager.NameNotFoundException e) {
            // NOOP
        }
        return ctaPresent;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Together with setHasOptionsMenu, clearing instead of inflating leaves this screen with
        // no menu items, including any the host activity added.
        menu.clear();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // An unmatched key leaves url empty, which openBrowser ignores; the click is reported as
        // handled either way.
        String prefsKey = preference.getKey();
        String url = "";
        if (KEY_TERMS_OF_USE.equals(prefsKey)) {
            url = URL_TERMS_OF_USE;
        } else if (KEY_PRIVACY_POLICY.equals(prefsKey)) {
            url = URL_PRIVACY_POLICY_GOOGLE;
        } else if (KEY_ACCUWEATHER.equals(prefsKey)) {
            url = URL_ACCUWEATHER;
        } else if (KEY_TERMS_OF_USE_GOOGLE.equals(prefsKey)) {
            url = URL_TERMS_OF_USE_GOOGLE;
        } else if (KEY_ACCESSIBILITY_COMPLIANT.equals(prefsKey)) {
            url = URL_ACCESSIBILITY_COMPLIANT;
        }
        openBrowser(url);
        return true;
    }

    /**
     * Looks up this fixed package name rather than the context's own package. A failed lookup logs
     * an error and returns an empty string, and a null versionName also becomes empty, so the
     * summary is never set to null.
     */
    private static String getAppVersionName(Context context) {
        String versionName;
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(PACKAGE_NAME,
                    PackageManager.GET_META_DATA);

        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Package info is not found : " + e.getMessage());
            return "";
        }

        versionName = packageInfo.versionName;
        if (versionName == null) {
            versionName = "";
        }
        return versionName;
    }

    private void openBrowser(String linkUrl) {
        // Empty links are skipped. When no installed app can view the URI, the
        // ActivityNotFoundException is caught and the click does nothing.
        if (!TextUtils.isEmpty(linkUrl)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ae) {
                // no activity available to open the link
            }
        }
    }
}
