package com.velnenor.lifelog.logger;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.velnenor.lifelog.logger.setting.UploaderUtils;
import com.velnenor.lifelog.logger.util.DebugLog;

/**
 * Handles the flush intent by flushing the logs and uploading them.
 */
public class FlushService extends IntentService
        implements LoggerServiceManager.UncaughtExceptionListener {

    /** Tag. */
    private static final String TAG = FlushService.class.getSimpleName();

    /**
     * Constructor.
     */
    public FlushService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Registered for the whole of handling, so an uncaught exception reported while flushing
        // stops the service. It is removed after the flush returns.
        addListener();

        // Only the FLUSH action triggers work; any other action is ignored.
        if (validateIntent(intent)) {
            flush();
        }

        removeListener();
    }

    /**
     * register for events
     */
    private void addListener() {
        LoggerServiceManager loggerManager = LoggerServiceManager.getInstance();
        loggerManager.addListener(this);
    }

    /**
     * Unregister for events
     */
    private void removeListener() {
        LoggerServiceManager loggerManager = LoggerServiceManager.getInstance();
        loggerManager.removeListener(this);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // The service stops when its task is removed from recents.
        stopSelf();
    }

    private boolean validateIntent(Intent intent) {
        String action = intent.getAction();
        return (action != null 
            && action.equals("com.velnenor.lifelog.logger.intent.action.FLUSH"));
    }

    private void flush() {
        Context context = getApplicationContext();

        // Uploading happens only after the logs are flushed.
        UploaderUtils.uploadAfterFlushingLogs(context);
    }

    @Override
    public void onUncaughtException() {
        DebugLog.d("");
        stopSelf();
    }
}
