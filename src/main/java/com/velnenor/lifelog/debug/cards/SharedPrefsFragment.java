/*
 * Builds the debug card's list of preference reset actions: createItems registers each entry
 * through addSharedPref with two text strings and a click listener. Each listener writes one value
 * through SharedPreferencesHelper and then confirms it with showToast. Several entries only take
 * effect once the app is restarted or reaches the screen that reads the value.
 */
package com.velnenor.lifelog.debug.cards;

import android.content.Context;
import android.view.View;

import com.velnenor.lifelog.utils.SharedPreferencesHelper;

import java.util.concurrent.TimeUnit;

/**
 * Shared Preference fragment.
 */
public class SharedPrefsFragment extends AbstractPrefsFragment {

    /** {@inheritDoc} **/
    @Override
    public void createItems(Context context) {
        // Only the application context is captured, so the listeners keep no reference to the
        // context passed in, even though they run later on a click.
        final Context appContext = context.getApplicationContext();

        addSharedPref("Restore an ignored update", "Restore dismissed Update ui",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Writes null as the last ignored update version rather than any real
                        // version.
                        SharedPreferencesHelper.setLastIgnoredUpdateVersion(appContext, null);
                        showToast(appContext, "Update UI restored");
                    }
                }
        );
        addSharedPref("Removes the suspension for creating new accounts.", "Lift Account "
                + "Creation Suspension", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Zero is the earliest possible end time, while the other suspension entry
                        // passes a time in epoch milliseconds, so any current clock reading is
                        // already past it.
                        SharedPreferencesHelper.suspendAccountCreationUntil(appContext, 0);
                        showToast(appContext, "Suspension lifted.");
                    }
        });
        addSharedPref("Suspends account creation for 2 minutes.", "Suspend Account Creation",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The end time is the current clock plus 120000 ms; for example, a click
                        // at 1000000 ms stores 1120000.
                        long suspendUntil = System.currentTimeMillis()
                                + TimeUnit.MINUTES.toMillis(2);
                        SharedPreferencesHelper.suspendAccountCreationUntil(appContext,
                                suspendUntil);
                        showToast(appContext, "Account creation suspended for 2 minutes");

                    }
        });
        addSharedPref("Restore the What's New feature promotion shown on app start after update.",
                "Restore Feature Promotion", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Writes 0 as the last shown promotion version; the toast asks for a
                        // relaunch because the value matters on app start.
                        SharedPreferencesHelper.setFeaturePromotionScreenLastShownVersion(
                                appContext, 0);
                        showToast(appContext, "Restored Feature Promotion, re-launch app for effect");
                    }
        });
        addSharedPref("Restores the What's New feature promotion version to VERSION - 1.",
                "Restore the last Feature Promotion version", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Always writes the fixed value 1, whatever the current promotion version
                        // is.
                        SharedPreferencesHelper.setFeaturePromotionScreenLastShownVersion(
                                appContext, 1);
                        showToast(appContext, "Restored Feature Promotion to version 1");
                    }
        });
        addSharedPref("Restore the Sleep Feature hint inside the GraphActivity",
                "Restore Sleep Feature Hint", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Writes false for the dismissed flag, so the hint is treated as not yet
                        // dismissed.
                        SharedPreferencesHelper.setManualSleepFeatureHintDismissed(appContext,
                                false);
                        showToast(appContext, "Restored Sleep Feature Hint");
                    }
        });
        addSharedPref("Make the tracking mode dialog pop up on app start",
                "Restore the tracking mode dialog", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets the dismissed state to false so that the dialog's start-up check sees it
                // as never dismissed.
                SharedPreferencesHelper.setTrackingModeDialogDismissedState(appContext, false);
                showToast(appContext, "Tracking mode dialog restored");
            }
        });
        addSharedPref("Clear the Rate dialog dismissed state", "Clear Rate dialog",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // An ask-again time of 0 matches the zero used for the suspension reset,
                        // an end time that is already in the past.
                        SharedPreferencesHelper.setFeedbackDialogAskAgainTime(appContext, 0);
                        showToast(appContext, "Rate dialog restored");
                    }
        });
        addSharedPref("Clear the shared pref holding the dashboard layout to restore it to "
                + "default (restart the app for effect)", "Restore Dashboard To Default",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Null replaces the stored dashboard layout; the layout is read again only
                        // after a restart, as the toast says.
                        SharedPreferencesHelper.setDashboardLayout(appContext, null);
                        showToast(appContext, "Dashboard layout restored, restart app for effect");
                    }
                });
        addSharedPref("Restore the hint in Manage Dashboard activity",
                "Restore Manage Dashboard hint", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Sets the Manage Dashboard hint's dismissed flag back to false.
                        SharedPreferencesHelper.setManageDashboardHintDismissed(appContext, false);
                        showToast(appContext, "Restored dismissed Manage Dashboard hint");
                    }
                });
        addSharedPref("Restore Lifelog introduction at the login screen",
                "Restore Lifelog Introduction", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Sets the introduction's dismissed flag back to false, which the login
                        // screen checks.
                        SharedPreferencesHelper.setAppIntroductionDismissed(appContext, false);
                        showToast(appContext, "Restored dismissed Lifelog Introduction");
                    }
                });
    }
}
