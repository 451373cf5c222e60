/*
 * On each broadcast, schedules a wake-up alarm that sends the FLUSH action to LoggerHostService
 * after a random delay of 0 to 58 minutes. The delay is measured on the elapsed-realtime clock.
 * cancelPendingDateChangeIntent rebuilds the same PendingIntent, with the same component, action
 * and request code 0, so it can cancel that alarm and the intent.
 */
package com.velnenor.lifelog.logger;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.velnenor.lifelog.activityengine.logging.Logger;

import java.util.Random;
import java.util.concurrent.TimeUnit;

public class DateChangedReceiver extends BroadcastReceiver {

    private final Random mRandom = new Random();

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d("Date changed, triggering flush intent");
        // nextInt(59) returns 0 to 58, so the alarm fires within the hour after the date change.
        final int minutes = mRandom.nextInt(59);
        final long delay = TimeUnit.MINUTES.toMillis(minutes);
        long triggerAt = SystemClock.elapsedRealtime() + delay;
        PendingIntent pi = getPendingDateChangeFlushIntent(context);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // Since the PendingIntent is always the same one, a second date change before the alarm
        // fires replaces the earlier alarm instead of adding another.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pi);
    }

    private static PendingIntent getPendingDateChangeFlushIntent(Context context) {
        Intent intent = new Intent(context, LoggerHostService.class);
        intent.setPackage(context.getPackageName());
        // The action string must match what LoggerHostService handles, and it is also what
        // cancellation relies on to match the pending intent.
        intent.setAction("com.velnenor.lifelog.logger.intent.action.FLUSH");
        PendingIntent pi =
                PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pi;
    }

    public static void cancelPendingDateChangeIntent(Context context) {
        PendingIntent intent = getPendingDateChangeFlushIntent(context);
        if (intent != null) {
            AlarmManager alarmManager =
                    (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(intent);
            intent.cancel();
        }
    }
}
