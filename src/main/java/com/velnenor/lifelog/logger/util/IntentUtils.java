package com.velnenor.lifelog.logger.util;

import android.content.Context;
import android.content.Intent;

import com.velnenor.lifelog.activityengine.analytics.ReleaseType;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.logger.build.Config;

public class IntentUtils {

    /**
     * Adds exception handling to starting an intent as service.
     * @param context the context from where the method is called from
     * @param intent the intent which to call startService on
     */
    public static void startServiceWithExceptionHandling(Context context, Intent intent) {
        // Only SecurityException is caught. Any other exception from startService reaches the
        // caller.
        try {
            context.startService(intent);
        } catch (SecurityException e) {
            Logger.e("Failed to start service");
            // Analytics are reported for every release type except LIVE. The error log line is
            // always written.
            if (Config.RELEASE_TYPE != ReleaseType.LIVE) {
                Logger.toAnalytics(context, "Failed to start service (Security exception)");
            }
        }
    }

    /**
     * Adds exception handling to stopping an intent as service.
     * @param context the context from where the method is called from
     * @param intent the intent which is to be stopped as a service.
     */
    public static void stopServiceWithExceptionHandling(Context context, Intent intent) {
        // Same handling as startServiceWithExceptionHandling: only SecurityException is caught and
        // logged.
        try {
            context.stopService(intent);
        } catch (SecurityException e) {
            Logger.e("Failed to stop service");
            if (Config.RELEASE_TYPE != ReleaseType.LIVE) {
                Logger.toAnalytics(context, "Failed to stop service (Security exception)");
            }
        }
    }
}
