/*
 * Handles two custom actions. A date-change alarm resets the stored step and running values,
 * removes the progress notification and re-arms the alarm. An open-in-phone request asks the phone
 * app, through DataSender, to show the steps or running screen. Null intents, null actions and
 * unknown actions are ignored.
 */
package com.velnenor.lifelog.wear;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.velnenor.lifelog.activityengine.wear.DataSender;
import com.velnenor.lifelog.wear.utils.WearConstants;
import com.velnenor.lifelog.wear.utils.WearNotifications;
import com.velnenor.lifelog.wear.utils.WearUtils;

/**
 * Broadcast receiver to receive {@code DATE_CHANGE_ALARM} when date changes, also used to receive
 * requests to open an activity in the phone app.
 */
public class WearBroadcastReceiver extends BroadcastReceiver {

    /*Tag for logging*/
    private static final String TAG = "Wear: " + WearBroadcastReceiver.class.getSimpleName();

    /*
     * Default value for the intent's getIntExtra field
     */
    private static final int INTENT_EXTRA_DEFAULT_VALUE = -1;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        switch (action) {
            case "com.velnenor.lifelog.wear.intent.action.DATE_CHANGE_ALARM": {
                PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                // A partial wake lock keeps the CPU running while the reset, notification removal
                // and alarm re-arming complete; it is released only after the last of them.
                PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        "WearBroadcastReceiver");
                wakeLock.acquire();
                WearUtils.resetStepAndRunningValues(context);
                WearNotifications.removeProgressNotification(context);
                // Re-arms the date-change alarm after handling this one, passing true just as
                // WearManagerService.onCreate does.
                WearUtils.setDateChangeAlarm(context, true);
                wakeLock.release();
                break;
            }
            case "com.velnenor.lifelog.wear.intent.action.OPEN_IN_PHONE": {
                // A missing extra yields -1, and any value matching neither activity-type constant
                // sends nothing to the phone.
                int activityType = intent.getIntExtra("key_activity_type", INTENT_EXTRA_DEFAULT_VALUE);
                DataSender dataSender = new DataSender(context);
                if (activityType == WearConstants.ACTIVITY_TYPE_STEPS) {
                    dataSender.sendOpenActivityToPhoneApp("Steps");
                } else if (activityType == WearConstants.ACTIVITY_TYPE_RUNNING) {
                    dataSender.sendOpenActivityToPhoneApp("Running");
                }
                break;
            }
            default: {
                break;
            }
        }
    }
}
