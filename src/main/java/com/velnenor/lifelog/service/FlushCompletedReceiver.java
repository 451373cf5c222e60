/*
 * Starts a sync through SyncManager when a broadcast with the logger's upload-completed action
 * arrives; any other action, or none, is ignored.
 */
package com.velnenor.lifelog.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This is the class that receives intents about completed uploads from the lifelog logger.
 */
public class FlushCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (validateIntent(intent)) {
            SyncManager.getInstance(context).startSync();
        }
    }

    private boolean validateIntent(final Intent intent) {
        final String action = intent.getAction();
        // Broadcasts without an action are rejected here, so equals is never called on null.
        if (action == null) {
            return false;
        }
        return action.equals("com.velnenor.lifelog.logger.intent.action.UPLOAD_COMPLETED");
    }
}
