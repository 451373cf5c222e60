/*
 * Runs a started, unbindable service that uploads logs. Intents turn an hourly inexact alarm on or
 * off, and each upload trigger registers two requests with the upload manager: logs first, then
 * attachments. A periodic alarm first refreshes Smartwear, and its callbacks then request the
 * upload. A failed request falls back to starting pending uploads. Shutdown, uncaught exceptions
 * and task removal cancel work or stop the service, and it stops itself when the user is not
 * logged in or upload is disabled.
 */
package com.velnenor.lifelog.logger;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.format.DateUtils;

import com.velnenor.lifelog.logger.observer.ShutdownObserver;
import com.velnenor.lifelog.logger.setting.util.SettingsManager;
import com.velnenor.lifelog.logger.smartwear.Smartwear;
import com.velnenor.lifelog.logger.upload.Request;
import com.velnenor.lifelog.logger.upload.UploadManager;
import com.velnenor.lifelog.logger.upload.UploadManagerImpl;
import com.velnenor.lifelog.logger.upload.UploadableLog;
import com.velnenor.lifelog.logger.upload.stats.StatsHandler;
import com.velnenor.lifelog.logger.util.AlarmScheduler;
import com.velnenor.lifelog.logger.util.DebugLog;

public class LogUploaderService extends Service implements UploadManager.RequestListener, Smartwear.SmartWearListener,
        ShutdownObserver.ShutdownListener, LoggerServiceManager.UncaughtExceptionListener {

    public static final String ACTION_UPLOAD_ENABLE =
            "com.velnenor.lifelog.logger.upload.intent.action.UPLOAD_ENABLE";
    public static final String ACTION_UPLOAD_DISABLE =
            "com.velnenor.lifelog.logger.upload.intent.action.UPLOAD_DISABLE";
    public static final String ACTION_UPLOAD =
            "com.velnenor.lifelog.logger.upload.intent.action.UPLOAD";
    /**
     * Every PendingIntent from getPeriodicUpload uses this request code, so the existence check,
     * creation and cancellation all refer to the same alarm.
     */
    private static final int REQUEST_PERIODIC_UPLOAD = 200;
    /**
     * Set only on the alarm's PendingIntent, so this action arrives when the hourly alarm fires.
     */
    private static final String ACTION_PERIODIC_UPLOAD =
            "com.velnenor.lifelog.logger.upload.intent.action.PERIODIC_UPLOAD";

    private Context mContext;
    private SettingsManager mSettings;
    private UploadManager mUploadManager;
    private ShutdownObserver mShutdownObserver;

    private static final String TAG = LogUploaderService.class.getSimpleName();

    @Override
    public IBinder onBind(Intent intent) {
        // Only start intents drive this service; binding always throws.
        throw new UnsupportedOperationException("unsupported : cannot bind to this service");
    }

    @Override
    public void onCreate() {
        mContext = getApplicationContext();
        mSettings = SettingsManager.getInstance(mContext);

        StatsHandler.putDebugStats(mContext, TAG, "onCreate");
        mUploadManager = new UploadManagerImpl(mContext);

        // The observer is started here and destroyed in onDestroy, so shutdown callbacks arrive
        // only while the service exists.
        mShutdownObserver = new ShutdownObserver(mContext);
        mShutdownObserver.addListener(this);
        mShutdownObserver.start();

        // Paired with removeUncaughtExceptionListener in onDestroy, so the callback is registered
        // only during the service's lifetime.
        addUncaughtExceptionListener();
    }

    @Override
    public void onShutdown() {
        // Only the in-flight request is cancelled on shutdown; pending uploads and the alarm are
        // left in place.
        mUploadManager.cancelRequest();
        StatsHandler.putDebugStats(mContext, TAG, "onShutdown");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        StatsHandler.putDebugStats(mContext, TAG, "onDestroy");
        mUploadManager.destroy();

        mShutdownObserver.destroy();

        removeUncaughtExceptionListener();
    }

    private void addUncaughtExceptionListener() {
        LoggerServiceManager manager = LoggerServiceManager.getInstance();
        manager.addListener(this);
    }

    private void removeUncaughtExceptionListener() {
        LoggerServiceManager manager = LoggerServiceManager.getInstance();
        manager.removeListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DebugLog.d("");

        // A sticky restart can deliver a null intent, which skips action handling but still runs
        // the login check below.
        if (intent != null) {
            handleIntent(intent);
        }

        // This check runs after handleIntent, so a disable intent still cancels the alarm and
        // uploads before the service stops for a logged-out user.
        if (!mSettings.isLoggedIn()) {
            stopSelf();
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        StatsHandler.putDebugStats(mContext, TAG, "onTaskRemoved");
        stopSelf();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Low memory only records a stats entry; no upload work is released.
        StatsHandler.putDebugStats(mContext, TAG, "onLowMemory");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            // Any unknown action falls to the default case and is ignored.
            switch (action) {
                case ACTION_UPLOAD_ENABLE:
                    DebugLog.d("REGISTER");
                    StatsHandler.putDebugStats(mContext, TAG, "handleIntent", "REGISTER");
                    registerPeriodicUpload(mContext);
                    break;

                // Disabling removes the alarm, then cancels the running request and any queued
                // uploads, so nothing further is sent.
                case ACTION_UPLOAD_DISABLE:
                    DebugLog.d("UNREGISTER");
                    StatsHandler.putDebugStats(mContext, TAG, "handleIntent", "UNREGISTER");
                    unregisterPeriodicUpload(mContext);

                    // cancel request & pending upload
                    mUploadManager.cancelRequest();
                    mUploadManager.cancelPendingUploads();
                    break;

                case ACTION_UPLOAD:
                    DebugLog.d("UPLOAD");
                    StatsHandler.putDebugStats(mContext, TAG, "handleIntent", "UPLOAD");
                    onUploadAction();
                    break;

                case ACTION_PERIODIC_UPLOAD:
                    DebugLog.d("PERIODIC UPLOAD");
                    StatsHandler.putDebugStats(mContext, TAG, "handleIntent", "PERIODIC UPLOAD");
                    onPeriodicUploadAction();
                    break;

                default:
                    break;
            }
        }
    }

    private void registerPeriodicUpload(final Context context) {
        long time = System.currentTimeMillis();
        final long PERIODIC_UPLOAD_INTERVAL_MILLIS = DateUtils.HOUR_IN_MILLIS;

        //check if the alarm exists
        PendingIntent uploadIntentToTest = getPeriodicUpload(context, PendingIntent.FLAG_NO_CREATE);
        // FLAG_NO_CREATE returns null when no matching alarm exists, so a repeated enable keeps
        // the current schedule. For example, enabling at 10:00 and again at 10:30 leaves the next
        // fire near 11:00, not 11:30.
        if(uploadIntentToTest == null) {
            PendingIntent uploadIntent = getPeriodicUpload(context, PendingIntent.FLAG_UPDATE_CURRENT);
            // The first fire is one interval after now and then repeats hourly; the alarm is
            // inexact, so the system may shift it.
            AlarmScheduler.scheduleInexactRepeatingAlarm(context,
                    AlarmManager.RTC,
                    time + PERIODIC_UPLOAD_INTERVAL_MILLIS,
                    PERIODIC_UPLOAD_INTERVAL_MILLIS,
                    uploadIntent);
        }
    }

    private void unregisterPeriodicUpload(final Context context) {
        // A null result means no alarm was registered, so there is nothing to cancel.
        PendingIntent uploadIntent = getPeriodicUpload(context, PendingIntent.FLAG_NO_CREATE);
        if (uploadIntent != null) {
            AlarmScheduler.unregisterAlarm(mContext, uploadIntent);
        }
    }

    private PendingIntent getPeriodicUpload(Context context, int flag) {
        Intent intent = new Intent(context, LogUploaderService.class);
        intent.setPackage(context.getPackageName());
        intent.setAction(ACTION_PERIODIC_UPLOAD);
        // PendingIntents match on request code and intent (component, package, action), not
        // extras, so these calls resolve to one alarm.
        return PendingIntent.getService(context, REQUEST_PERIODIC_UPLOAD, intent, flag);
    }

    private void onUploadAction() {
        requestUpload();
    }

    private void onPeriodicUploadAction() {
        uploadAfterSmartWearRefreshed();
    }

    /**
     * The upload itself starts later, from onHostAppNotFound or onFetchRequested, once the refresh
     * reports back.
     */
    private void uploadAfterSmartWearRefreshed() {
        Smartwear.refresh(mContext, this);
    }

    @Override
    public void onHostAppNotFound() {
        requestUpload();
    }

    @Override
    public void onFetchRequested() {
        requestUpload();
    }

    private void requestUpload() {
        // When the user is logged out or upload is disabled, the service stops instead of
        // registering requests.
        if (!canRequest()) {
            stopSelf();
            return;
        }

        Request request;

        // logs first, then attachments
        request = new Request();
        request.addMimetypes(UploadableLog.getLogTypes());
        request.setPriority(1);
        // Both requests report to this service, so a failure of either reaches onRequestFailed.
        mUploadManager.register(request, this);

        request = new Request();
        request.addMimetypes(UploadableLog.getAttachmentTypes());
        request.setPriority(2);
        // Only the attachment request gets an upload size limit, here 1; the log request keeps
        // whatever default Request has.
        request.setUploadSizeLimit(1);
        mUploadManager.register(request, this);
    }

    private boolean canRequest() {
        boolean isLoggedIn = mSettings.isLoggedIn();
        boolean isEnabled = mSettings.isUploadEnabled();
        return isLoggedIn && isEnabled;
    }

    @Override
    public void onRequestCreated(long requestId) {
        DebugLog.d("UPLOAD_REQUEST_CREATED=" + requestId);
    }

    @Override
    public void onRequestFailed(int reason) {
        DebugLog.d("UPLOAD_REQUEST_FAILED=" + reason);
        // A failed request still lets any queued uploads proceed.
        startPendingUploadsIfNeeded();
    }

    private void startPendingUploadsIfNeeded() {
        if (mUploadManager.hasPendingUploads()) {
            mUploadManager.startPendingUploads();
        } else {
            DebugLog.d("NO_PENDING_UPLOAD");
        }
    }

    @Override
    public void onUncaughtException() {
        DebugLog.d("");
        // After an uncaught exception, the running request is cancelled and the service stops.
        mUploadManager.cancelRequest();
        stopSelf();
    }
}
