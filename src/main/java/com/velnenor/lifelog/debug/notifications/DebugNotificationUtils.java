/*
 * Debug helpers that trigger sleep-related notification flows by starting services directly.
 * addSleepNotification sends AutosleepService a sleep span that ended an hour ago, and
 * alarmSleepCheck starts SleepCheckService with the sleep-check action. Each shows a toast when
 * its notification type is disabled but starts the service anyway.
 */
package com.velnenor.lifelog.debug.notifications;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import com.velnenor.lifelog.activityengine.model.IntentUtils;
import com.velnenor.lifelog.service.AutosleepService;
import com.velnenor.lifelog.sleep.SleepCheckService;
import com.velnenor.lifelog.utils.NotificationUtils;

import java.util.Calendar;

class DebugNotificationUtils {

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void addSleepNotification(Context context) {
        if (!NotificationUtils.isSleepNotificationEnabled(context)) {
            Toast.makeText(context, "Sleep Notifications not enabled", Toast.LENGTH_SHORT).show();
        }

        // Seconds and milliseconds are zeroed so both ends fall on whole minutes. For example,
        // 07:30:45 gives a span from 22:30:00 the day before to 06:30:00, eight hours long.
        Calendar now = Calendar.getInstance();
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);

        Calendar earlier = (Calendar) now.clone();

        earlier.add(Calendar.HOUR_OF_DAY, -1);

        Calendar dayBefore = (Calendar) now.clone();
        dayBefore.add(Calendar.HOUR_OF_DAY, -9);

        Intent intent = new Intent(context, AutosleepService.class);
        intent.putExtra("sleep_start", dayBefore.getTimeInMillis());
        intent.putExtra("sleep_end", earlier.getTimeInMillis());

        // This goes through the IntentUtils wrapper, unlike alarmSleepCheck, which calls
        // startService directly.
        IntentUtils.startServiceWithExceptionHandling(context, intent);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    static void alarmSleepCheck(Context context) {
        if (!NotificationUtils.isSleepNotDetectedNotificationEnabled(context)) {
            Toast.makeText(context, "Sleep Not Detected Notifications not enabled",
                    Toast.LENGTH_SHORT).show();
        }
        Intent intent = new Intent(context, SleepCheckService.class);
        intent.setAction("com.velnenor.lifelog.ACTION_SLEEP_CHECK_ALARM");
        context.startService(intent);
    }

}
