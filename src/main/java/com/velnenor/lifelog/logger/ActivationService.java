/*
 * Handles two intent actions on the IntentService worker thread. START enables the available logs
 * only when the user is already logged in. ACTIVATE marks the user as logged in, writes each
 * logging setting back with its current value, and then enables the available logs. An intent with
 * any other action, or with no action, is ignored.
 */
package com.velnenor.lifelog.logger;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.velnenor.lifelog.logger.setting.util.LogManagerUtils;
import com.velnenor.lifelog.logger.setting.util.SettingsManager;

/**
 * Activation service.
 */
public class ActivationService extends IntentService {
    /**
     * The default constructor passes this simple class name to IntentService, which uses it to
     * name the worker thread.
     */
    private static final String TAG = ActivationService.class.getSimpleName();

    /**
     * Default constructor.
     */
    public ActivationService() {
        super(TAG);
    }

    /**
     * Constructor with the provided name.
     *
     * @param name - The provided name to be used
     */
    public ActivationService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        String action = intent.getAction();
        // equals is called on the constant, so a null action falls through both branches instead
        // of throwing.
        if ("com.velnenor.lifelog.logger.intent.action.START".equals(action)) {
            start(context);
        } else if ("com.velnenor.lifelog.logger.intent.action.ACTIVATE".equals(action)) {
            activate(context);
        }
    }

    private void start(Context context) {
        if (SettingsManager.isLoggedIn(context)) {
            LogManagerUtils.enableAvailableLogs(context);
        }
    }

    private void activate(Context context) {
        SettingsManager settings = SettingsManager.getInstance(context);
        settings.setLoggedIn(true);

        // The order matters: the logged-in flag is set first, then the settings are written, and
        // only then are the logs enabled.
        initSettings(context);

        LogManagerUtils.enableAvailableLogs(context);
    }

    /**
     * Each of the five flags is read and then written back with the same value and a second
     * argument of false, so no flag changes value here.
     */
    private void initSettings(Context context) {
        SettingsManager settings = SettingsManager.getInstance(context);
        boolean loggerEnabled = settings.isLoggerEnabled();
        boolean locationEnabled = settings.isLocationEnabled();
        boolean appEnabled = settings.isAppEnabled();
        boolean activityEnabled = settings.isActivityEnabled();
        boolean smartWearEnabled = settings.isSmartWearEnabled();

        settings.setLoggerEnabled(loggerEnabled, false);
        settings.setLocationEnabled(locationEnabled, false);
        settings.setAppEnabled(appEnabled, false);
        settings.setActivityEnabled(activityEnabled, false);
        settings.setSmartWearEnabled(smartWearEnabled, false);
    }
}
