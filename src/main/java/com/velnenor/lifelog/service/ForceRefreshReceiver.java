/*
 * Reacts to the force refresh broadcast by starting WearManagerService with a data retrieval
 * request in an extra; broadcasts with any other action do nothing.
 */
package com.velnenor.lifelog.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnenor.lifelog.activityengine.model.IntentUtils;
import com.velnenor.lifelog.logger.wear.WearManagerService;

/**
 * Handles the Smart Wear force refresh broadcast.
 */
public class ForceRefreshReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Calling equals on the constant means an intent with a null action simply fails the check
        // instead of throwing.
        if ("com.velnenor.smartwear.action.FORCE_REFRESH".equals(
                intent.getAction())) {
            // Ask the wear service to retrieve data.
            Intent retrieveDataDataIntent = new Intent(context, WearManagerService.class);
            retrieveDataDataIntent.putExtra("wear_service_intent_actions", 4);
            IntentUtils.startServiceWithExceptionHandling(context, retrieveDataDataIntent);
        }
    }
}
