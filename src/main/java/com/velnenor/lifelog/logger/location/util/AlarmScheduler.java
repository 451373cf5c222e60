/*
 * Static helpers that take AlarmManager from the given context to set a one-shot alarm, set an
 * inexact repeating one, or cancel one by its PendingIntent. All three are synchronized on the
 * class.
 */
package com.velnenor.lifelog.logger.location.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

public class AlarmScheduler {
    public static synchronized void scheduleAlarmExactly(Context context, int type, long triggerAtMillis,
            PendingIntent operation) {
        AlarmManager alarmManager = (AlarmManager)(context.getSystemService(Context.ALARM_SERVICE));

        // When the check passes setExact is used, since on newer releases set() may be deferred
        // and batched; otherwise plain set() is used.
        if (BuildUtils.isHigherSdkThanKitKat()) {
            alarmManager.setExact(type, triggerAtMillis, operation);
        } else {
            alarmManager.set(type, triggerAtMillis, operation);
        }
    }

    public static synchronized void scheduleInexactRepeatingAlarm(Context context, int type, long triggerAtMillis,
            long intervalMillis, PendingIntent operation) {
        AlarmManager alarmManager = (AlarmManager)(context.getSystemService(Context.ALARM_SERVICE));
        // The system may shift both the first trigger and the interval to batch this alarm with
        // others.
        alarmManager.setInexactRepeating(type, triggerAtMillis, intervalMillis, operation);
    }

    /**
     * Cancels the alarm, then the PendingIntent itself so it cannot be sent again. A null
     * operation is skipped.
     */
    public static synchronized void unregisterAlarm(Context context, PendingIntent operation) {
        AlarmManager alarmManager = (AlarmManager)(context.getSystemService(Context.ALARM_SERVICE));
        if (operation != null) {
            alarmManager.cancel(operation);
            operation.cancel();
        }
    }
}
