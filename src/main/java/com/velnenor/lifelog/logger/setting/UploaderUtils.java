package com.velnenor.lifelog.logger.setting;

import android.content.Context;
import android.content.Intent;

import com.velnenor.lifelog.activityengine.model.IntentUtils;
import com.velnenor.lifelog.logger.LoggerHostService;
import com.velnenor.lifelog.logger.uploads.UploadsService;

/**
 * Utility functions for the uploads.
 */
public class UploaderUtils {

    /**
     * Start uploading logs to server.
     * We expect that this method will be run on a separate thread and since everything is static
     * here we assure that nly one upoadload will be in progress at any given time.
     *
     * @param context the application's context
     */
    public static synchronized void uploadLogs(final Context context) {
        // The intent names UploadsService and is limited to this package, so no other app's
        // service receives it.
        final Intent debugIntent = new Intent(context, UploadsService.class);
        debugIntent.setPackage(context.getPackageName());
        debugIntent.setAction("com.velnenor.lifelog.logger.upload.intent.action.DATA_LOGS");
        IntentUtils.startServiceWithExceptionHandling(context, debugIntent);
    }

    /**
     * Asks the logger host to flush its logs; it requests the upload once they are stored.
     *
     * @param context the application's context
     */
    public static void uploadAfterFlushingLogs(final Context context) {
        final Intent intent = new Intent(context, LoggerHostService.class);
        intent.setPackage(context.getPackageName());
        intent.setAction(LoggerHostService.ACTION_FLUSH);
        IntentUtils.startServiceWithExceptionHandling(context, intent);
    }

    /** Send an action request to the uploader service */
    private static void sendActionToUploader(final Context context, final String action) {
        final Intent intent = new Intent(context, UploadsService.class);
        intent.setPackage(context.getPackageName());
        // The action string is the only part that differs between uploader requests.
        intent.setAction(action);
        IntentUtils.startServiceWithExceptionHandling(context, intent);
    }

    /**
     * Broadcasts upload completed.
     *
     * @param context the application's context
     */
    public static void sendActionFlushCompleted(final Context context) {
        final Intent intent = new Intent();
        // setClassName with a Context takes the package from the application context, so the
        // broadcast goes only to LoggerApiReceiver in this app.
        intent.setClassName(context.getApplicationContext(),
                "com.velnenor.lifelog.service.LoggerApiReceiver");
        intent.setAction("com.velnenor.lifelog.logger.intent.action.UPLOAD_COMPLETED");
        context.sendBroadcast(intent);
    }

    /**
     * Broadcasts sleep has been detected.
     *
     * @param context the application's context
     * @param start the epoch time for when sleep has started
     * @param end the epoch time for when sleep ended
     */
    public static void sendActionSleepDetected(final Context context, final long start,
            final long end) {
        final Intent intent =
                new Intent("com.velnenor.lifelog.logger.intent.action.SLEEP_DETECTED");
        intent.setClassName(context.getApplicationContext(),
                "com.velnenor.lifelog.service.LoggerApiReceiver");
        // These key names must match the ones the receiver reads; both values are epoch times.
        intent.putExtra("sleep_start", start);
        intent.putExtra("sleep_end", end);
        context.sendBroadcast(intent);
    }

    /**
     * Make sure that logs get uploaded.
     * We expect that this method will be run on a separate thread and since everything is static
     * here we assure that only one upload will be in progress at any given time.
     *
     * @param context the application's context
     */
    public static synchronized void enablePeriodicUpload(Context context) {
        // All synchronized methods here lock the UploaderUtils class, so enable, disable and
        // uploadLogs calls never overlap each other.
        sendActionToUploader(context,
                "com.velnenor.lifelog.logger.upload.intent.action.UPLOAD_ENABLE");
    }

    /**
     * Stop periodic upload and close all channel to server.
     * We expect that this method will be run on a separate thread and since everything is static
     * here we assure that only one upload will be in progress at any given time.
     *
     * @param context the application's context
     */
    public static synchronized void disablePeriodicUpload(Context context) {
        sendActionToUploader(context,
                "com.velnenor.lifelog.logger.upload.intent.action.UPLOAD_DISABLE");
    }

}
