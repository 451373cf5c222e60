/*
 * Hosts the settings in one content container and swaps fragments on navigation. onCreate puts in
 * the top SettingsFragment. Opening a nested screen or a fragment preference replaces the
 * container through showFragment, which puts the step on the back stack under the preference key.
 * Up and Back pop those steps until the top screen is left.
 */
package com.velnenor.lifelog.ui.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

/**
 * Screen of the settings opened from the drawer; hosts {@link SettingsFragment}. A nested
 * preference screen opens as a new SettingsFragment rooted at that screen's key, and a preference
 * naming a fragment (the About list) opens that fragment, each on the back stack.
 */
public class SettingsActivity extends AppCompatActivity implements
        PreferenceFragmentCompat.OnPreferenceStartFragmentCallback,
        PreferenceFragmentCompat.OnPreferenceStartScreenCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // On recreation the fragment manager restores the shown fragment itself. Adding one again
        // would put a second fragment over it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
        // The preference's fragment class is instantiated by name, with the preference's extras as
        // its arguments.
        final Fragment fragment = Fragment.instantiate(this, pref.getFragment(), pref.getExtras());
        showFragment(fragment, pref.getKey());
        // Returning true tells the caller the request is handled here.
        return true;
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller,
            PreferenceScreen pref) {
        final SettingsFragment fragment = new SettingsFragment();
        final Bundle args = new Bundle();
        // PreferenceFragmentCompat reads this argument and passes it to onCreatePreferences as the
        // root key, so the new fragment shows only that screen.
        args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, pref.getKey());
        fragment.setArguments(args);
        showFragment(fragment, pref.getKey());
        return true;
    }

    /**
     * The key is used as both the fragment tag and the back stack entry name.
     */
    private void showFragment(Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up leaves a nested screen first, and the settings from the top screen.
        if (!getSupportFragmentManager().popBackStackImmediate()) {
            finish();
        }
        // Up is always reported as handled, since either a step was popped or the activity
        // finishes.
        return true;
    }
}
