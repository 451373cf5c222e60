/*
 * Handles the "don't show" action of the offline steps notification. It stores a persistent
 * opt-out flag in the default shared preferences and cancels notification id 5. The preference key
 * and the id must match the ones OfflineStepsNotificationHandler reads and posts, or the opt-out
 * has no effect.
 */
package com.velnenor.lifelog.logger.notification;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Stop showing offline step notification service.
 */
public class OfflineStepsDontAskAgainService extends IntentService {

    private static final String TAG = OfflineStepsDontAskAgainService.class.getSimpleName();

    public OfflineStepsDontAskAgainService() {
        super(TAG);
    }

    public OfflineStepsDontAskAgainService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext());

        // apply() writes asynchronously, but the in-memory preferences see the flag at once, so
        // the next display check already skips posting.
        sharedPrefs.edit()
                .putBoolean("offline_steps_notification_dont_ask_again", true)
                .apply();

        NotificationManager nm = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);

        nm.cancel(5);
    }
}
