/*
 * Routes two logger broadcasts: a completed upload starts a data sync through the SyncManager
 * singleton, and a detected sleep period is forwarded with its start and end times to
 * AutosleepService. Any other non-null action is only logged.
 */
package com.velnenor.lifelog.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.activityengine.model.IntentUtils;

/**
 * Receiver for Logger API events.
 */
public class LoggerApiReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (action != null) {
            switch (action) {
            case "com.velnenor.lifelog.logger.intent.action.UPLOAD_COMPLETED":
                // startSync saves the attempt time before syncing, and later flushAndSync calls
                // measure against that time.
                SyncManager.getInstance(context).startSync();
                break;
            case "com.velnenor.lifelog.logger.intent.action.SLEEP_DETECTED":
                long sleepStartTime = intent.getLongExtra(
                        "sleep_start", 0);
                long sleepEndTime = intent
                        .getLongExtra("sleep_end", 0);
                // Missing extras read as 0, so an event lacking either time is dropped.
                if (sleepStartTime != 0 && sleepEndTime != 0) {
                    Intent sleepIntent = new Intent(context, AutosleepService.class);
                    sleepIntent.putExtra("sleep_start", sleepStartTime);
                    sleepIntent.putExtra("sleep_end", sleepEndTime);
                    IntentUtils.startServiceWithExceptionHandling(context, sleepIntent);
                }
                break;
            default :
                Logger.d(LoggerApiReceiver.class.getSimpleName() + " Unknown action :" +
                        action);

            }

        }

    }
}
