/*
 * Exercises two settings screens under Robolectric against a user that setUp persists before each
 * test. The units test calls preference change listeners directly, then reads the stored user, the
 * weight text and the temperature flag back through the app's helpers. It also completes the
 * sleep-window round trip by feeding a result into the settings activity. The profile tests open
 * ui.SettingsActivity with ProfileFragment shown through EXTRA_SHOW_FRAGMENT, covering logout and
 * a weight dialog that survives recreation. The remaining tests follow the intents the about and
 * app usage entries start. waitFor and settingsFragment both drain the main looper, because
 * fragment commits and background results reach the screens through it.
 */
package com.velnenor.lifelog.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.util.Pair;
import android.widget.TextView;

import com.velnenor.lifelog.R;

import com.velnenor.lifelog.logger.SleepLoggingHelper;
import com.velnenor.lifelog.logger.smartwear.UserProfileContract;
import com.velnenor.lifelog.model.Authenticator;
import com.velnenor.lifelog.model.DateAndTime;
import com.velnenor.lifelog.model.User;
import com.velnenor.lifelog.ui.AboutDetailActivity;
import com.velnenor.lifelog.ui.ProfileFragment;
import com.velnenor.lifelog.ui.graph.addedit.ManualSleepActivity;
import com.velnenor.lifelog.utils.PresentationHelper;
import com.velnenor.lifelog.utils.SharedPreferencesHelper;
import com.velnenor.lifelog.utils.UserSharedPreferencesHelper;
import com.velnenor.lifelog.utils.WeatherUtils;

import java.util.concurrent.Callable;

import org.joda.time.LocalTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * The settings the drawer opens store the units and the sleep window and the app reads them
 * back; logging out from the profile screen clears the user.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * The application, fetched fresh in setUp for each test.
     */
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Every test starts from a persisted user named "Alex" in SI units at 70 kg, with Celsius
        // and sleep logging on. Later assertions are measured against these values.
        User user = User.newEmptyUser(mApp);
        user.setUserName("Alex");
        user.setUnitSystem(UserProfileContract.UnitSystem.SI);
        user.setWeight(70f);
        user.persist();
        WeatherUtils.setFahrenheitAsUnit(mApp, false);
        SleepLoggingHelper.setSleepLoggingEnabled(mApp, true);
    }

    @Test
    public void unitsAndSleepWindowAreStoredAndUsed() throws Exception {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        SettingsFragment fragment = settingsFragment(activity);

        // callChangeListener runs the preference's listener as a user change would, and returns
        // true only if the value was accepted. The unit system is passed as its ordinal in string
        // form.
        Preference units = fragment.findPreference(SettingsFragment.KEY_PROFILE_UNIT_SYSTEM);
        assertTrue(units.callChangeListener(
                String.valueOf(UserProfileContract.UnitSystem.IMPERIAL.ordinal())));
        Preference temperature = fragment.findPreference("pref_key_temperature_unit");
        assertTrue(temperature.callChangeListener("fahrenheit"));

        User stored = User.getUser(mApp);
        assertEquals(UserProfileContract.UnitSystem.IMPERIAL, stored.getUnitSystem());
        // 70 kg shown in imperial units is about 154 lb (70 × 2.2046 ≈ 154.3), so the weight text
        // must follow the unit just stored.
        assertTrue(PresentationHelper.getUserWeightWithUnit(mApp, stored).contains("154"));
        assertEquals(PresentationHelper.getMeasureSystemSummary(mApp, stored), units.getSummary());
        assertTrue(WeatherUtils.getFahrenheitAsUnit(mApp));

        // The sleep window is picked on the manual sleep screen and handed back to settings.
        Preference sleepTimes = fragment.findPreference("pref_key_sleep_times");
        // The preference is clicked only once it is enabled. waitFor fails after ten seconds if it
        // never is.
        waitFor(() -> sleepTimes.isEnabled());
        sleepTimes.performClick();
        ShadowActivity shadow = shadowOf(activity);
        // The click starts ManualSleepActivity for a result from the settings activity, and that
        // request is taken off the shadow's queue here.
        ShadowActivity.IntentForResult picking = shadow.getNextStartedActivityForResult();
        assertEquals(ManualSleepActivity.class.getName(),
                picking.intent.getComponent().getClassName());
        // The result carries a start of 23:30 on one day and an end of 7:00 on the next, under the
        // extra keys the settings screen reads.
        Intent picked = new Intent()
                .putExtra("selected_from_time", new DateAndTime(2016, 1, 1, 23, 30))
                .putExtra("selected_to_time", new DateAndTime(2016, 1, 2, 7, 0));
        // Delivers the result as if the sleep screen had returned OK with these extras.
        shadow.receiveResult(picking.intent, Activity.RESULT_OK, picked);

        waitFor(() -> sleepTimes.isEnabled());
        // Only the times of day are kept: 23:30 to 7:00, a window that crosses midnight.
        Pair<LocalTime, LocalTime> window = SleepLoggingHelper.getSleepLoggingInterval(mApp);
        assertEquals(new LocalTime(23, 30), window.first);
        assertEquals(new LocalTime(7, 0), window.second);
        assertTrue(sleepTimes.getSummary().toString().contains(" - "));
    }

    @Test
    public void logoutFromProfileClearsTheUser() throws Exception {
        // The authenticator is set before logout, so the logout runs for a logged-in Google
        // account state.
        SharedPreferencesHelper.setAuthenticator(mApp, Authenticator.GOOGLE);
        // This is the ui package's SettingsActivity, a PreferenceActivity, and not the settings
        // package's class used in the other tests. EXTRA_SHOW_FRAGMENT makes it open
        // ProfileFragment directly.
        Intent intent = new Intent(mApp, com.velnenor.lifelog.ui.SettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, ProfileFragment.class.getName());
        ActivityController<com.velnenor.lifelog.ui.SettingsActivity> controller =
                Robolectric.buildActivity(com.velnenor.lifelog.ui.SettingsActivity.class, intent)
                        .setup();
        com.velnenor.lifelog.ui.SettingsActivity activity = controller.get();
        // Draining the looper lets the profile fragment attach before it is taken from the
        // fragment manager.
        ShadowLooper.idleMainLooper();
        ProfileFragment profile =
                (ProfileFragment) activity.getFragmentManager().getFragments().get(0);
        // A platform Preference, since ProfileFragment uses the platform preference classes rather
        // than the support ones.
        android.preference.Preference logout = profile.findPreference("profile_logout");
        assertEquals("Alex", UserSharedPreferencesHelper.getLoggedInUsername(mApp));

        // The click listener is invoked directly, without going through a view click.
        logout.getOnPreferenceClickListener().onPreferenceClick(logout);

        // Logout finishes the activity; after that the logged-in name is empty and the stored user
        // has no name.
        waitFor(() -> activity.isFinishing());
        assertEquals("", UserSharedPreferencesHelper.getLoggedInUsername(mApp));
        assertEquals(null, User.getUser(mApp).getUsername());
    }

    @Test
    public void aWeightConfirmedAfterRotationReachesTheProfile() throws Exception {
        Intent intent = new Intent(mApp, com.velnenor.lifelog.ui.SettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, ProfileFragment.class.getName());
        ActivityController<com.velnenor.lifelog.ui.SettingsActivity> controller =
                Robolectric.buildActivity(com.velnenor.lifelog.ui.SettingsActivity.class, intent)
                        .setup();
        ShadowLooper.idleMainLooper();
        ProfileFragment profile =
                (ProfileFragment) controller.get().getFragmentManager().getFragments().get(0);
        // Opens the weight dialog, which the fragment adds under the tag "measurements_dialog".
        profile.onPreferenceClick(profile.findPreference("profile_weight"));
        ShadowLooper.idleMainLooper();

        // recreate destroys and rebuilds the activity. The dialog fragment is then looked up in
        // the new fragment manager, because the old references belong to the destroyed activity.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        android.app.DialogFragment picker = (android.app.DialogFragment) controller.get()
                .getFragmentManager().findFragmentByTag("measurements_dialog");
        ((android.widget.NumberPicker) picker.getDialog().findViewById(R.id.decimalValuePicker))
                .setValue(75);
        ((android.app.AlertDialog) picker.getDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The fragment is fetched again from the recreated activity, since the earlier reference
        // points to the destroyed one.
        profile = (ProfileFragment) controller.get().getFragmentManager().getFragments().get(0);
        assertEquals("75 kg", profile.findPreference("profile_weight").getSummary().toString());
    }

    @Test
    public void anAboutEntryOpensItsText() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        // The about entry replaces the content fragment, which is read back from
        // android.R.id.content after the looper runs.
        settingsFragment(activity).findPreference("pref_key_about").performClick();
        ShadowLooper.idleMainLooper();
        PreferenceFragmentCompat about = (PreferenceFragmentCompat) activity
                .getSupportFragmentManager().findFragmentById(android.R.id.content);
        about.findPreference("title_medical_disclaimer").performClick();

        // The detail screen is built from the intent the disclaimer entry started, so it shows the
        // text that intent selects.
        AboutDetailActivity detail = Robolectric.buildActivity(AboutDetailActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals(mApp.getString(R.string.settings_about_detail_medical_data),
                ((TextView) detail.findViewById(R.id.detail_main_text)).getText().toString());
    }

    @Test
    public void theAppUsageEntryOpensUsageAccess() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        settingsFragment(activity).findPreference("pref_key_application_logger").performClick();

        // The app usage entry leaves the app and opens the system usage access settings.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS, started.getAction());
    }

    /** Runs the main looper until the condition holds (background tasks post back to it). */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Ten-second deadline. The condition is checked before any drain, so one that already
        // holds returns without running the looper.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    private static SettingsFragment settingsFragment(SettingsActivity activity) {
        // The drain lets the fragment committed during activity setup reach android.R.id.content
        // before it is looked up.
        ShadowLooper.idleMainLooper();
        return (SettingsFragment) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
    }
}
