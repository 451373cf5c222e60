package com.velnenor.lifelog.mapcompability.location.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Alarm scheduler
 */
public class AlarmScheduler {

    /**
     * Schedule an alarm with an intent to PendingIntent to be broadcast.
     *
     * @param context {@link Context} where the alarm registered.
     * @param type Alarm type
     * @param time Time takes to broadcast
     * @param intent PendingIntent to be broadcast.
     */
    public static synchronized void scheduleAlarmExactly(
            Context context, int type, long time, PendingIntent intent) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // How time is read (wall clock or time since boot) depends on type, for example
        // AlarmManager.RTC_WAKEUP or ELAPSED_REALTIME_WAKEUP.
        am.setExact(type, time, intent);
    }

    /**
     * Cancel the alarm of the intent for PendingIntent to be broadcast.
     *
     * @param context {@link Context} where the alarm registered.
     * @param intent PendingIntent to be broadcast.
     */
    public static synchronized void unregisterAlarm(Context context, PendingIntent intent) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (intent != null) {
            am.cancel(intent);
            // After this the PendingIntent cannot be used again, so a later schedule needs a newly
            // created one.
            intent.cancel();
        }
    }
}
