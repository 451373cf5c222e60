/*
 * Started service that turns incoming intent actions into alarm scheduling and upload requests.
 * onStartCommand passes each non-null intent to handleIntent. The enable and disable actions add
 * or remove a repeating twelve-hour alarm, and that alarm's PendingIntent restarts this same
 * service with the private periodic action. A periodic or forced request sends an upload-completed
 * broadcast to a fixed receiver class and stops the service; onDestroy then calls
 * Analytics.upload. Binding is refused.
 */
package com.velnenor.lifelog.logger.uploads;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.logger.util.AlarmScheduler;

/**
 * A service that manages uploading to the server
 */
public class UploadsService extends Service {
    /**
     * Half a day in milliseconds, used both as the delay before the first alarm and as the repeat
     * interval: enabled at time t, the first run comes near t + 12 h and then about every 12 h,
     * shifted as the system batches inexact alarms.
     */
    private static final long INTERVAL = AlarmManager.INTERVAL_HALF_DAY; // twice a day

    /**
     * Request code for getPeriodicUpload. Together with the explicit intent and action it
     * identifies the one PendingIntent that enable, disable and the FLAG_NO_CREATE lookups must
     * all agree on.
     */
    private static final int REQUEST_PERIODIC_UPLOAD = 200;

    /**
     * Force a data upload to the server.
     */
    public static final String ACTION_FORCED_UPLOAD = "com.velnenor.lifelog.logger.upload.intent.action.DATA_LOGS";

    /**
     * Enables periodic uploads that occurs twice a day.
     */
    public static final String ACTION_UPLOAD_ENABLE = "com.velnenor.lifelog.logger.upload.intent.action.UPLOAD_ENABLE";

    /**
     * Disables periodic uploads that occurs twice a day.
     */
    public static final String ACTION_UPLOAD_DISABLE = "com.velnenor.lifelog.logger.upload.intent.action.UPLOAD_DISABLE";

    /**
     * Private action carried only by the alarm's PendingIntent; it is handled like a forced upload
     * apart from the log line.
     */
    private static final String ACTION_PERIODIC_UPLOAD = "com.velnenor.lifelog.logger.upload.intent.action.PERIODIC_UPLOAD";

    /**
     * Application context captured in onCreate, which the platform calls before any
     * onStartCommand, so it is set whenever handleIntent runs.
     */
    private Context mContext;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is used only through started intents; any bind attempt fails with this
        // exception.
        throw new UnsupportedOperationException("unsupported : cannot bind to this service");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs when the service is destroyed, including after the stopSelf in
        // broadcastFlushCompletedAndStopSelf, so a finished request normally ends with an
        // analytics upload.
        Analytics.upload();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A START_STICKY service recreated after being killed gets a null intent; it is ignored
        // and the service stays up until a later command or task removal.
        if (intent != null) {
            handleIntent(intent);
        }

        // Asks the system to recreate the service after it is killed, which is why the null check
        // above is needed.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Ends the sticky service when the app's task is removed; onDestroy still runs.
        stopSelf();
    }

    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        // Intents with no action, and unknown actions through the default branch, are ignored
        // without logging.
        if (action != null) {
            switch (action) {
                case ACTION_UPLOAD_ENABLE:
                    Logger.d(LogcatCategory.LOGGER_UPLOAD, "Enable upload");
                    enablePeriodicUpload(mContext);
                    break;

                case ACTION_UPLOAD_DISABLE:
                    Logger.d(LogcatCategory.LOGGER_UPLOAD, "Disable upload");
                    disablePeriodicUpload(mContext);
                    break;

                case ACTION_PERIODIC_UPLOAD:
                    Logger.d(LogcatCategory.LOGGER_UPLOAD, "Periodic upload");
                    requestUpload();
                    break;

                case ACTION_FORCED_UPLOAD:
                    Logger.d(LogcatCategory.LOGGER_UPLOAD, "Forced upload");
                    requestUpload();
                    break;

                default:
                    break;
            }
        }
    }

    private void enablePeriodicUpload(Context context) {
        // FLAG_NO_CREATE returns the existing matching PendingIntent or null. Non-null means an
        // alarm is already set, so repeating the enable call does not restart the schedule.
        PendingIntent scheduledUpload = getPeriodicUpload(context, PendingIntent.FLAG_NO_CREATE);
        if (scheduledUpload == null) {
            scheduledUpload = getPeriodicUpload(context, PendingIntent.FLAG_UPDATE_CURRENT);
            // RTC uses wall-clock time and does not wake the device; an alarm due while the device
            // sleeps is delivered when it next wakes.
            AlarmScheduler.scheduleInexactRepeatingAlarm(context, AlarmManager.RTC, System.currentTimeMillis() + INTERVAL, INTERVAL, scheduledUpload);
        }
    }

    private void disablePeriodicUpload(Context context) {
        // When nothing was enabled the lookup returns null and disable does nothing.
        PendingIntent scheduledUpload = getPeriodicUpload(context, PendingIntent.FLAG_NO_CREATE);
        if (scheduledUpload != null) {
            // unregisterAlarm cancels both the alarm and the PendingIntent, so the next
            // FLAG_NO_CREATE lookup in enable returns null and a fresh alarm is scheduled.
            AlarmScheduler.unregisterAlarm(mContext, scheduledUpload);
        }
    }

    private PendingIntent getPeriodicUpload(Context context, int flags) {
        // Explicit component, package and action, plus the request code below, must match exactly
        // for the enable and disable lookups to find the same PendingIntent.
        Intent intent = new Intent(context, UploadsService.class);
        intent.setPackage(context.getPackageName());
        intent.setAction(ACTION_PERIODIC_UPLOAD);
        return PendingIntent.getService(context, REQUEST_PERIODIC_UPLOAD, intent, flags);
    }

    // No upload so do nothing except sending back completed intent
    private void requestUpload() {
        broadcastFlushCompletedAndStopSelf();
    }

    // Notifies the logger API receiver that the upload has completed
    private void broadcastFlushCompletedAndStopSelf() {
        Intent intent = new Intent();
        intent.setAction("com.velnenor.lifelog.logger.intent.action.UPLOAD_COMPLETED");
        // Naming the receiver class in this app's package makes the broadcast explicit, so only
        // that receiver gets it.
        intent.setClassName(mContext.getApplicationContext(), "com.velnenor.lifelog.service.LoggerApiReceiver");

        mContext.sendBroadcast(intent);
        // Stops the service after each request, which leads to onDestroy and Analytics.upload.
        stopSelf();
    }
}
