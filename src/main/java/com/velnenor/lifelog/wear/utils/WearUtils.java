package com.velnenor.lifelog.wear.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class WearUtils {
    private static final String TAG = "Wear: " + WearUtils.class.getSimpleName();

    /**
     * Formats minutes into hours and minutes.
     *
     * @param totalMinutes minutes from which to get hours and minutes
     * @return a string of formatted hours and minutes
     */
    public static String formatHoursAndMinutes(int totalMinutes) {
        // An hour is 60 minutes, so 125 gives "2:05" and 600 gives "10:00".
        String minutesString = Integer.toString(
                (int) (totalMinutes % TimeUnit.HOURS.toMinutes(1))
        );
        if (minutesString.length() == 1) {
            minutesString = '0' + minutesString;
        }
        return totalMinutes / TimeUnit.HOURS.toMinutes(1) + ":" + minutesString;
    }

    /**
     * Set an alarm that triggers right after midnight.
     *
     * @param context used for access to the Alarm manager.
     * @param isRepeating to start or stop alarm.
     */
    public static void setDateChangeAlarm(Context context, boolean isRepeating) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent("com.velnenor.lifelog.wear.intent.action.DATE_CHANGE_ALARM");
        // This replaces a not-yet-delivered broadcast of the same intent instead of queuing a
        // second one.
        i.addFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);
        // Bound to this package: current Android delivers no implicit broadcast to a manifest
        // receiver.
        i.setPackage(context.getPackageName());
        PendingIntent pi = PendingIntent.getBroadcast(
                context,
                0,
                i,
                0
        );

        // The same action and request code 0 match any earlier PendingIntent, so this clears a
        // prior alarm; when isRepeating is false, nothing more is done.
        am.cancel(pi);
        if (isRepeating) {
            // 23:59:59 today, plus 30 seconds below
            Calendar calendar = Calendar.getInstance();
            // HOUR 11 together with PM gives 23 on the 12-hour field, and the date stays today.
            calendar.set(Calendar.HOUR, 11);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.AM_PM, Calendar.PM);

            // 23:59:59 plus 30 s fires at 00:00:29 the next day, after the date has changed.
            // setExact fires only once.
            long when = calendar.getTimeInMillis() + TimeUnit.SECONDS.toMillis(30);
            am.setExact(AlarmManager.RTC_WAKEUP, when, pi);
        }
    }

    /**
     * Helper method to set the values of running and step counter to zero.
     *
     * @param context used to access the shared preferences.
     */
    public static void resetStepAndRunningValues(Context context) {
        WearSharedPreferencesHelper.setStepCount(context, 0);
        WearSharedPreferencesHelper.setRunningStepCount(context, 0);
        WearSharedPreferencesHelper.setTotalRunningDuration(context, 0);
        WearSharedPreferencesHelper.setTotalRunningCalories(context, 0);
        // This key gets -1, unlike the 0 written to the counters above.
        WearSharedPreferencesHelper.setStepNotificationHistory(context, -1);
    }

    /**
     * Set repeating alarm that start an intent.
     *
     * @param context used for access to the Alarm manager.
     * @param isRepeating true to start the alarm, false to stop it.
     */
    public static void setDataSendRepeatingAlarm(Context context, boolean isRepeating) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i =
                new Intent("com.velnenor.lifelog.wear.intent.action.SEND_DATA_TO_HOST");
        // Bound to this package, as current Android starts no service from an implicit intent.
        i.setPackage(context.getPackageName());
        PendingIntent pi = PendingIntent
                .getService(context, 1, i, 0);

        // The interval is 15 minutes, so the first run comes 15 minutes from now and then every
        // 15 minutes. The elapsed clock keeps wall-clock changes from shifting it.
        long targetETA = SystemClock.elapsedRealtime()
                + WearConstants.SEND_SENSOR_DATA_INTERVAL;
        if (isRepeating) {
            am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, targetETA,
                    WearConstants.SEND_SENSOR_DATA_INTERVAL, pi);
        } else {
            am.cancel(pi);
        }
    }

    /**
     * Safely starts a service handling any errors during the process.
     *
     * @param context the context in which the service will be started.
     * @param intent the intent to start the service
     */
    public static void startServiceWithExceptionHandling(Context context, Intent intent) {
        try {
            context.startService(intent);
        } catch (SecurityException e) {
            Log.d(TAG, "Failed to start service");
        }
    }

    /**
     * Safely stops a service handling any errors during the process.
     *
     * @param context the context in which the service lifecycle is managed.
     * @param intent the intent to stop the service
     */
    public static void stopServiceWithExceptionHandling(Context context, Intent intent) {
        try {
            context.stopService(intent);
        } catch (SecurityException e) {
            Log.d(TAG, "Failed to stop service");
        }
    }
}
