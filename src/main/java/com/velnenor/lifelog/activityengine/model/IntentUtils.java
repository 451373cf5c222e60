package com.velnenor.lifelog.activityengine.model;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.velnenor.lifelog.activityengine.analytics.google.ReleaseType;
import com.velnenor.lifelog.activityengine.logging.Logger;

/**
 * Service start and stop helpers that log SecurityException and IllegalStateException instead of
 * throwing them. Other exceptions still reach the caller.
 */
public class IntentUtils {

    /**
     * Tries to start the provided {@link Intent}.
     * Will catch {@link SecurityException} and {@link IllegalStateException}.
     *
     * @param context Context
     * @param intent Intent to start service.
     */
    public static void startServiceWithExceptionHandling(Context context, Intent intent) {
        try {
            // A SecurityException or IllegalStateException is only logged here, so the caller
            // cannot tell from this method that the service did not start.
            context.startService(intent);
        } catch (SecurityException se) {
            Logger.e("Failed to start service");
            // Analytics reports go out only for BETA and INTERNAL release types. LIVE builds only
            // log locally.
            if (Config.RELEASE_TYPE != ReleaseType.LIVE) {
                Logger.toAnalytics("Failed to start service (Security exception)");
            }
        } catch (IllegalStateException ise) {
            Logger.e("Failed to start service");
            if (Config.RELEASE_TYPE != ReleaseType.LIVE) {
                Logger.toAnalytics("Failed to start service (IllegalStateException)");
            }
        }
    }

    /**
     * Tries to start the provided {@link Intent} as a foreground service.
     * Will catch {@link SecurityException} and {@link IllegalStateException}.
     *
     * @param context Context
     * @param intent Intent to start service.
     */
    public static void startForegroundServiceWithExceptionHandling(Context context, Intent intent) {
        try {
            // startForegroundService exists only from API 26. Older releases fall back to a plain
            // startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On Android the started service must then call startForeground promptly, or the
                // system stops it.
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (SecurityException se) {
            Logger.e("Failed to start service");
            if (Config.RELEASE_TYPE != ReleaseType.LIVE) {
                Logger.toAnalytics("Failed to start service (Security exception)");
            }
        } catch (IllegalStateException ise) {
            Logger.e("Failed to start service");
            if (Config.RELEASE_TYPE != ReleaseType.LIVE) {
                Logger.toAnalytics("Failed to start service (IllegalStateException)");
            }
        }
    }

    /**
     * Tries to stop the provided {@link Intent}.
     * Will catch {@link SecurityException} and {@link IllegalStateException}.
     *
     * @param context Context
     * @param intent Intent to stop service.
     */
    public static void stopServiceWithExceptionHandling(Context context, Intent intent) {
        try {
            // stopService is attempted even if the service is not running. Only the two caught
            // exception types are swallowed.
            context.stopService(intent);
        } catch (SecurityException se) {
            Logger.e("Failed to stop service");
            if (Config.RELEASE_TYPE != ReleaseType.LIVE) {
                Logger.toAnalytics("Failed to stop service (Security exception)");
            }
        } catch (IllegalStateException e) {
            Logger.e("Failed to stop service");
            if (Config.RELEASE_TYPE != ReleaseType.LIVE) {
                Logger.toAnalytics("Failed to stop service (IllegalStateException)");
            }
        }
    }
}
