package com.velnenor.lifelog.logger;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.velnenor.lifelog.logger.provider.LogContract;
import com.velnenor.lifelog.logger.provider.SessionContract;
import com.velnenor.lifelog.logger.provider.SmartWearLogUtils;

/**
 * The background service for clearing the data kept by the Logger. Stops
 * itself when an uncaught exception is reported by the
 * {@link LoggerServiceManager}.
 */
public class LogCleanupService extends IntentService implements
        LoggerServiceManager.UncaughtExceptionListener {

    private static final String TAG = LogCleanupService.class.getSimpleName();

    /**
     * Intent-action for erasing logs. The intent will be handled by the
     * {@link LogCleanupService}.
     */
    public static final String ACTION_CLEAR_ALL_LOGS =
            "com.velnenor.lifelog.logger.intent.action.CLEAR_ALL_LOGS";

    /**
     * Creates an instance of {@link LogCleanupService}, named after the class.
     */
    public LogCleanupService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent serviceIntent) {
        Context context = getApplicationContext();
        // The listener is attached only while an intent is handled. An uncaught exception reported
        // during clearing then calls onUncaughtException and stops the service.
        addListener();

        String action = serviceIntent.getAction();
        // Other actions are ignored, but the listener is still added and removed.
        if (ACTION_CLEAR_ALL_LOGS.equals(action)) {
            clearLogs(context);
        }

        // Detached after handling, so reports between intents no longer reach this service.
        removeListener();
    }

    private void addListener() {
        LoggerServiceManager serviceManager = LoggerServiceManager.getInstance();
        serviceManager.addListener(this);
    }

    private void removeListener() {
        LoggerServiceManager serviceManager = LoggerServiceManager.getInstance();
        serviceManager.removeListener(this);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        /*
         * Remember to stop this service in case the user swipe the app from a
         * task manger.
         */
        stopSelf();
    }

    /**
     * Trigger the deletion of all local Log data.
     *
     * @param context the application context
     */
    private void clearLogs(Context context) {
        // Both stores are cleared, the plain logs first and then the SmartWear logs.
        context.getContentResolver().delete(LogContract.Log.CONTENT_URI, null, null);
        context.getContentResolver().delete(SessionContract.CONTENT_URI_SESSIONS, null, null);
        SmartWearLogUtils.clearLogs(context);
    }

    @Override
    public void onUncaughtException() {
        stopSelf();
    }
}
