package com.velnenor.lifelog.logger.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Utility methods for scheduling repeating alarms.
 */
public class AlarmScheduler {

    /**
     * Schedules an inexact repeating alarm that uses power-saving repeat interval. The operation is performed
     * every interval starting from the defined trigger time. 
     *
     * @param context the context
     * @param type the alarm type, see {@link android.app.AlarmManager}
     * @param triggerAtMillis the first time in milliseconds (relative to the specified alarm type's time origin)
     *     that the operation should be invoked
     * @param intervalMillis the interval in milliseconds from the trigger time at which the operation should be
     *     performed again
     * @param operation the intent to be broadcast
     */
    public static synchronized void scheduleInexactRepeatingAlarm(
            Context context, int type, long triggerAtMillis, long intervalMillis, PendingIntent operation) {
        // Synchronized on the class, so scheduling and cancelling from different threads do not
        // interleave. Delivery is inexact and may be batched with other alarms.
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.setInexactRepeating(type, triggerAtMillis, intervalMillis, operation);
    }

    /**
     * Schedules an exact alarm: the operation is broadcast at the given time.
     *
     * @param context the context
     * @param type the alarm type, see {@link android.app.AlarmManager}
     * @param triggerAtMillis the time in milliseconds (in the alarm type's time origin)
     * @param operation the intent to be broadcast
     */
    public static synchronized void scheduleAlarmExactly(
            Context context, int type, long triggerAtMillis, PendingIntent operation) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.setExact(type, triggerAtMillis, operation);
    }

    /**
     * Cancels any existing alarms with the defined operation and then cancels the operation.
     *
     * @param context the context
     * @param operation the intent that is to be cancelled
     */
    public static synchronized void unregisterAlarm(Context context, PendingIntent operation) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Alarms are matched by PendingIntent equality, so an equal PendingIntent obtained by a
        // fresh lookup also removes the alarm.
        if (operation != null) {
            am.cancel(operation);

            // Also explicitly cancelling the PendingIntent
            // Once cancelled, later FLAG_NO_CREATE lookups return null, so a re-enable builds a
            // new PendingIntent and alarm.
            operation.cancel();
        }
    }
}
