/*
 * Runs uploads in the background as a started service that cannot be bound. Intents from the
 * upload manager create, start or cancel uploads, and the transfer itself is delegated to an
 * UploadContext built around a DataUploader that shares the account object. Each start first
 * checks that the user is logged in, that upload is enabled and that the account loads; otherwise
 * the service stops itself or switches to the login flow. UploadContext reports completion and
 * errors back through the listener methods. These either start the next accepted upload, retry the
 * same one with a narrowed status set, or broadcast completion and stop.
 */
package com.velnenor.lifelog.logger.upload;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.velnenor.lifelog.logger.LoggerServiceManager;
import com.velnenor.lifelog.logger.observer.ShutdownObserver;
import com.velnenor.lifelog.logger.provider.UploadUtils;
import com.velnenor.lifelog.logger.service.DataUploader;
import com.velnenor.lifelog.logger.service.LifelogAccount;
import com.velnenor.lifelog.logger.service.LifelogApi;
import com.velnenor.lifelog.logger.service.UploadError;
import com.velnenor.lifelog.logger.setting.util.SettingsManager;
import com.velnenor.lifelog.logger.setting.UploaderUtils;
import com.velnenor.lifelog.logger.upload.stats.StatsHandler;
import com.velnenor.lifelog.logger.util.DebugLog;
import com.velnenor.lifelog.login.LoginUtils;

/**
 * This class runs upload to the server in background.
 */
public class UploadService extends Service
                           implements UploadContext.UploadStatusObserver,
                                      ShutdownObserver.ShutdownListener,
                                      LoggerServiceManager.UncaughtExceptionListener {

    public static final String ACTION_UPLOAD_CREATED =
            "com.velnenor.lifelog.logger.upload.intent.action.UPLOAD_CREATED";
    public static final String ACTION_START_UPLOAD =
            "com.velnenor.lifelog.logger.upload.intent.action.START_UPLOAD";
    public static final String ACTION_CANCEL_UPLOAD =
            "com.velnenor.lifelog.logger.upload.intent.action.CANCEL_UPLOAD";

    public static final String EXTRA_UPLOAD_ID = "upload_id";
    public static final String EXTRA_STATUS = "status";

    /**
     * Retry counts are kept per upload through UploadUtils. While the count is below this value
     * the same upload is retried at once; once it reaches it, the count is cleared and the upload
     * is set aside.
     */
    private static final int MAX_IMMEDIATE_RETRY_COUNT = 2;

    private static final String TAG = UploadService.class.getSimpleName();

    /**
     * Status sets passed to UploadContext as the accepted statuses of uploads to start. The two
     * wider sets are used right after an upload is created; this narrow one is used for plain
     * starts and for continuing after an upload finishes.
     */
    private static final int[] USUAL_STATUS = {
            100,
            104,
            105,
            400,
    };

    private static final int[] USUAL_STATUS_WITH_TIMEOUTED = {
            100,
            104,
            105,
            107,
            401,
            400,
    };

    private static final int[] USUAL_STATUS_WITH_RETRIES = {
            100,
            102,
            104,
            105,
            107,
            401,
            400,
    };

    private Context mContext;
    private SettingsManager mSettings;

    private UploadContext mUploadContext;
    private LifelogAccount mAccount;

    /**
     * Shutdown observer.
     */
    private ShutdownObserver mShutdownObserver;

    /**
     * True until the first ACTION_UPLOAD_CREATED since onCreate, which is the only intent that
     * uses USUAL_STATUS_WITH_RETRIES.
     */
    private boolean mFirst;

    @Override
    public IBinder onBind(final Intent intent) {
        throw new UnsupportedOperationException("unsupported : cannot bind to this service");
    }

    @Override
    public void onCreate() {
        DebugLog.d("");
        mContext = getApplicationContext();
        StatsHandler.putDebugStats(mContext, TAG, "onCreate");
        mSettings = SettingsManager.getInstance(mContext);
        mFirst = true;

        mAccount = new LifelogAccount();

        LifelogApi api = new LifelogApi(mContext);
        Uploader uploader = new DataUploader(mContext, api, mAccount);

        // The service registers as the context's status listener before anything can be started.
        mUploadContext = new UploadContext(mContext, uploader);
        mUploadContext.addStatusChangeListener(this);

        // On device shutdown, onShutdown cancels the running upload.
        mShutdownObserver = new ShutdownObserver(mContext);
        mShutdownObserver.addListener(this);
        mShutdownObserver.start();

        addUncaughtExceptionListener();
    }

    @Override
    public void onShutdown() {
        DebugLog.d("");
        mUploadContext.cancel();
        StatsHandler.putDebugStats(mContext, TAG, "onShutdown");
    }

    @Override
    public void onDestroy() {
        DebugLog.d("");
        StatsHandler.putDebugStats(mContext, TAG, "onDestroy");
        // Each helper built in onCreate is torn down here, and the listener is removed from the
        // shared LoggerServiceManager so it no longer refers to this service.
        mUploadContext.destroy();
        mShutdownObserver.destroy();
        removeUncaughtExceptionListener();
        super.onDestroy();

    }

    private void addUncaughtExceptionListener() {
        LoggerServiceManager.getInstance().addListener(this);
    }

    private void removeUncaughtExceptionListener() {
        LoggerServiceManager.getInstance().removeListener(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        StatsHandler.putDebugStats(mContext, TAG, "onLowMemory");
    }

    @Override
    public void onTrimMemory(final int level) {
        super.onTrimMemory(level);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent is skipped, but the login check below still runs.
        if (intent != null) {
            handleIntent(intent);
        }

        // Checked after handling, so an intent is still handled when logged out; in that case
        // startUploadIfNeeded has already stopped the service.
        if (!mSettings.isLoggedIn()) {
            stopSelf();
        }
        // START_NOT_STICKY means that after the process is killed, the service is not recreated
        // until a new start intent arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        StatsHandler.putDebugStats(mContext, TAG, "onTaskRemoved");
        stopSelf();
    }

    /**
     * Handles intent received via startService.
     * 
     * @param intent - created intent that tells action that have to be
     *            performed.
     */
    private synchronized void handleIntent(final Intent intent) {
        // Runs under the service lock, which it shares with the two retry methods; missing or
        // unknown actions are ignored.
        String action = intent.getAction();

        if (action != null) {
            Bundle params = intent.getExtras();

            if (action.equals(ACTION_UPLOAD_CREATED)) {
                // getLong returns 0 when the extra is missing; the id is only logged, because the
                // upload to start is chosen by status, not by this id.
                long uploadId = params.getLong(EXTRA_UPLOAD_ID);

                StatsHandler.putDebugStats(mContext, TAG, "handleIntent", "CREATED=" + uploadId);

                onUploadCreated(uploadId);
            } else if (action.equals(ACTION_START_UPLOAD)) {
                StatsHandler.putDebugStats(mContext, TAG, "handleIntent", "START");

                startUploadIfNeeded();
            } else if (action.equals(ACTION_CANCEL_UPLOAD)) {
                StatsHandler.putDebugStats(mContext, TAG, "handleIntent", "CANCEL");
                mUploadContext.cancel();
            }
        }
    }

    /**
     * Should be called when the Upload has been acquisited.
     * 
     * @param uploadId - ID of the created upload.
     */
    private void onUploadCreated(final long uploadId) {
        // Example: the first created upload after onCreate accepts statuses 102, 107 and 401
        // besides the usual ones; later ones accept 107 and 401 but not 102.
        if (mFirst) {
            startUploadIfNeeded(USUAL_STATUS_WITH_RETRIES);

            mFirst = false;
        } else {
            startUploadIfNeeded(USUAL_STATUS_WITH_TIMEOUTED);
        }
    }

    /**
     * Starts upload if needed.
     * 
     * @return true, if upload was started else false.
     */
    private boolean startUploadIfNeeded() {
        return startUploadIfNeeded(USUAL_STATUS);
    }

    /**
     * Starts upload if needed.
     * 
     * @param status - accepted status.
     * @return true, if upload was started else false.
     */
    private boolean startUploadIfNeeded(final int... status) {
        boolean uploadStarted = false;

        // Stopping here ends the service when the user is logged out or upload is disabled, and
        // the method returns false.
        if (!canUpload()) {
            stopSelf();
        } else {
            if (loadAccount()) {
                // start the upload if it is not running already.
                uploadStarted = mUploadContext.startUploadIfNeeded(status);
            } else {
                // When the account cannot be loaded, upload is turned off in settings and periodic
                // upload is disabled before the login service is started; false is returned.
                startLoginService();
            }
        }

        return uploadStarted;
    }

    private boolean canUpload() {
        boolean isLoggedIn = mSettings.isLoggedIn();
        boolean isEnabled = mSettings.isUploadEnabled();
        return isLoggedIn && isEnabled;
    }

    private boolean loadAccount() {
        DebugLog.d("");
        boolean success = mSettings.loadAccount(mAccount);
        if (!success) {
            StatsHandler.putDebugStats(mContext, TAG, "loadAccount", "FALSE");
        } else {
            StatsHandler.putDebugStats(mContext, TAG, "loadAccount", "TRUE");
        }
        return success;
    }

    private void startLoginService() {
        DebugLog.d("");
        mSettings.setUploadEnabled(false, false);
        UploaderUtils.disablePeriodicUpload(mContext);
        LoginUtils.startLoginService(mContext);
    }

    @Override
    public void onStatusChanged(final long uploadId, final int status) {
        // no impl
    }

    @Override
    public void onCompleted(final long uploadId) {
        // The finished upload is removed before the next one is looked for, so it is not picked
        // again.
        UploadUtils.removeUpload(mContext, uploadId);
        continueOrCompleteUpload();
    }

    private void continueOrCompleteUpload() {
        // start pending upload or kill self immediately.
        if (!startUploadIfNeeded()) {
            DebugLog.d("COMPLETED");
            broadcastUploadCompleted();
            stopSelf();
        }
    }

    private void broadcastUploadCompleted() {
        Intent intent = new Intent();
        intent.setAction("com.velnenor.lifelog.logger.intent.action.UPLOAD_COMPLETED");
        mContext.sendBroadcast(intent);
    }

    @Override
    public void onError(final long uploadId, final int error, final String msg) {
        StatsHandler.putDebugStats(mContext, TAG, "onError",
                "ID=" + uploadId + ", ERROR=" + UploadError.errorToString(error) + ", MSG=" + msg);

        // The first group starts the login flow, two groups move on to the next upload, two groups
        // count retries for this upload, and 4004 and 4005 stop the service only when it is idle;
        // unlisted codes are ignored.
        switch (error) {
            case 2000:
            case 2001:
            case 2002:
            case 4001:
                startLoginService();
                break;
            case 2003:
                continueOrCompleteUpload();
                break;
            case 4000:
                retryTimeoutUpload(uploadId);
                break;
            case 4002:
            case 4006:
                retryUploadIfNeeded(uploadId);
                break;
            case 4003:
            case 4007:
                continueOrCompleteUpload();
                break;
            case 4004:
            case 4005:
                suspendUpload();
                break;
            default:
                break;
        }
    }

    private void suspendUpload() {
        // Stops only when nothing is uploading, so an upload already in progress is left to
        // finish.
        if (!mUploadContext.isUploading()) {
            DebugLog.d("SUSPEND");
            broadcastUploadCompleted();
            stopSelf();
        }
    }

    private synchronized void retryTimeoutUpload(final long uploadId) {
        int retryCount = UploadUtils.incrementRetryCount(mContext, uploadId);
        DebugLog.d("TIMEOUT_RETRY_COUNT=" + retryCount);

        // Below the limit, only uploads with status 107 are accepted, so this timed-out upload
        // runs again. At the limit, the upload is set to 107, which USUAL_STATUS does not accept,
        // so the following start moves on to other uploads.
        if (retryCount >= MAX_IMMEDIATE_RETRY_COUNT) {
            UploadUtils.clearRetryCount(mContext, uploadId);

            ContentValues uploadTask = new ContentValues();
            uploadTask.put("_id", uploadId);
            UploadUtils.updateUploadStatus(mContext, uploadTask, 107);
            startUploadIfNeeded();
        } else {
            startUploadIfNeeded(107);
        }
    }

    /**
     * Retries the upload while the retry count is below
     * MAX_IMMEDIATE_RETRY_COUNT i.e 2, otherwise updates its status and
     * continues with the other uploads.
     * 
     * @param uploadId - Id of upload to be retried.
     */
    private synchronized void retryUploadIfNeeded(final long uploadId) {

        int retryCount = UploadUtils.incrementRetryCount(mContext, uploadId);
        DebugLog.d("RETRY_COUNT=" + retryCount);

        if (retryCount >= MAX_IMMEDIATE_RETRY_COUNT) {
            UploadUtils.clearRetryCount(mContext, uploadId);

            ContentValues uploadTask = new ContentValues();
            uploadTask.put("_id", uploadId);
            // Status 800 is not in USUAL_STATUS, so the start below does not accept this upload
            // again.
            UploadUtils.updateUploadStatus(mContext, uploadTask, 800);
            startUploadIfNeeded();
        } else {
            // Only uploads in status 401 are accepted for this immediate retry.
            startUploadIfNeeded(401);
        }
    }

    @Override
    public void onUncaughtException() {
        DebugLog.d("");
        // On any uncaught exception reported through LoggerServiceManager, the running upload is
        // cancelled and the service is stopped.
        mUploadContext.cancel();
        stopSelf();
    }
}
