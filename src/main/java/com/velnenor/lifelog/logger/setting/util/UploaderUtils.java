/*
 * Sends commands to the app's own UploadsService by building an explicit intent with an action
 * string and starting it through IntentUtils.startServiceWithExceptionHandling. uploadLogs
 * requests an upload of data logs, and the two periodic-upload methods switch scheduling on or
 * off.
 */
package com.velnenor.lifelog.logger.setting.util;

import android.content.Context;
import android.content.Intent;

import com.velnenor.lifelog.logger.uploads.UploadsService;
import com.velnenor.lifelog.activityengine.model.IntentUtils;

public class UploaderUtils {
    public synchronized static void uploadLogs(Context context) {
        final Intent intent = new Intent(context, UploadsService.class);
        intent.setPackage(context.getPackageName());
        intent.setAction("com.velnenor.lifelog.logger.upload.intent.action.DATA_LOGS");
        IntentUtils.startServiceWithExceptionHandling(context, intent);
    }

    /**
     * Both the package and the component point at this app, so the action reaches only
     * UploadsService.
     */
    private static void sendActionToUploader(Context context, String action) {
        final Intent intent = new Intent(context, UploadsService.class);
        intent.setPackage(context.getPackageName());
        intent.setAction(action);
        IntentUtils.startServiceWithExceptionHandling(context, intent);
    }

    /**
     * Asks the uploader to enable periodic upload if the logger is available.
     */
    public synchronized static void enablePeriodicUpload(Context context) {
        SettingsManager settings = SettingsManager.getInstance(context);
        // Availability is the stored logger switch being on and the stored block flag off;
        // otherwise nothing is sent.
        if (settings.isLoggerAvailable()) {
            sendActionToUploader(context, "com.velnenor.lifelog.logger.upload.intent.action.UPLOAD_ENABLE");
        }
    }

    /**
     * Sent whatever the logger state.
     */
    public synchronized static void disablePeriodicUpload(Context context) {
        sendActionToUploader(context, "com.velnenor.lifelog.logger.upload.intent.action.UPLOAD_DISABLE");
    }
}
