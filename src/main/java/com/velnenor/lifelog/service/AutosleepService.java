/*
 * Handles one sleep period per intent on the IntentService worker thread. It reads the start and
 * end times from the extras and asks the sync data handler for sleep data in that range. If none
 * is stored yet, it sends a flush action to LoggerHostService. The auto-sleep notification is
 * created for the same period in either case.
 */
package com.velnenor.lifelog.service;

import android.app.IntentService;
import android.content.Intent;

import com.velnenor.lifelog.activityengine.model.IntentUtils;
import com.velnenor.lifelog.logger.LoggerHostService;
import com.velnenor.lifelog.logger.model.SleepData;
import com.velnenor.lifelog.model.ActivityDataHolder;
import com.velnenor.lifelog.provider.ContentHandlerFactory;
import com.velnenor.lifelog.provider.SyncDataHandler;
import com.velnenor.lifelog.utils.NotificationUtils;

import java.util.List;

public class AutosleepService extends IntentService {
    private static final String SERVICE_NAME = "AutosleepService";
    public static final String EXTRA_SLEEP_START_TIME = "sleep_start";
    public static final String EXTRA_SLEEP_END_TIME = "sleep_end";

    @SuppressWarnings("unused")
    public AutosleepService(String name) {
        // The name argument is ignored, so both constructors register the same service name.
        super(SERVICE_NAME);
    }

    public AutosleepService() {
        super(SERVICE_NAME);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Missing extras default to 0, so an intent without them queries from time 0 to time 0.
        long start = intent.getLongExtra(EXTRA_SLEEP_START_TIME, 0);
        long end = intent.getLongExtra(EXTRA_SLEEP_END_TIME, 0);

        SyncDataHandler sync = ContentHandlerFactory.getSyncDataHandler(this);
        List<ActivityDataHolder<SleepData>> sleep = sync.getSleepData(start, end);
        if (sleep.size() == 0) {
            // No sleep data stored for the period yet, ask the logger host to flush pending data
            Intent flush = new Intent(this, LoggerHostService.class);
            flush.setPackage(getPackageName());
            flush.setAction("com.velnenor.lifelog.logger.intent.action.FLUSH");
            IntentUtils.startServiceWithExceptionHandling(this, flush);
        }

        // This runs whether or not a flush was requested, so the notification is created without
        // waiting for flushed data.
        NotificationUtils.createAutoSleepNotification(this, start, end);
    }
}
