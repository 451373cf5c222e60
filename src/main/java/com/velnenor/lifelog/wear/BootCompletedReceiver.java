/*
 * Reacts to a broadcast by asking WearUtils to start WearManagerService with an explicit intent.
 * The intent's action is not checked, so any delivered broadcast triggers the start.
 */
package com.velnenor.lifelog.wear;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnenor.lifelog.wear.utils.WearUtils;

/**
 * Starts {@link WearManagerService} whenever the Android device boots.
 */
public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        WearUtils.startServiceWithExceptionHandling(context,
                new Intent(context, WearManagerService.class));
    }
}
