/*
 * Schedules a daily check at the end of the user's sleep-logging interval and posts a notification
 * when no automatic sleep was recorded in that interval. Callers send a check, enable or disable
 * action through startService. Each check run re-arms a single RTC alarm that carries the check
 * action, so the alarm repeats day after day. While the sleep notification setting is off, every
 * action only cancels that alarm.
 */
package com.velnenor.lifelog.sleep;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Pair;

import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.activityengine.model.IntentUtils;
import com.velnenor.lifelog.logger.SleepLoggingHelper;
import com.velnenor.lifelog.utils.NotificationUtils;
import com.velnenor.lifelog.utils.SharedPreferencesHelper;

import java.util.Calendar;

import org.joda.time.LocalTime;

public class SleepCheckService extends IntentService {
    private static final String DEBUG_TAG = SleepCheckService.class.getSimpleName();
    public static final String ACTION_SLEEP_CHECK_ALARM = "com.velnenor.lifelog.ACTION_SLEEP_CHECK_ALARM";
    public static final String ACTION_SLEEP_ENABLE_ALARM = "com.velnenor.lifelog.ACTION_SLEEP_ENABLE_ALARM";
    public static final String ACTION_SLEEP_DISABLE_ALARM = "com.velnenor.lifelog.ACTION_SLEEP_DISABLE_ALARM";

    public SleepCheckService() {
        super("SleepCheckService");
    }

    /**
     * With a positive delay, the action arrives through an elapsed-realtime wakeup alarm whose
     * window opens at now plus delay and lasts delay, so a delay of 5000 ms fires between 5 and 10
     * seconds later. With a zero or negative delay, the service starts at once.
     */
    public static void startService(Context context, String action, long delay) {
        Intent service = new Intent(context, SleepCheckService.class);
        service.setAction(action);
        service.setPackage(context.getPackageName());
        if (delay > 0) {
            PendingIntent pIntent = PendingIntent.getService(context, 0, service, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
            alarmManager.setWindow(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, delay, pIntent);
        } else {
            IntentUtils.startServiceWithExceptionHandling(context, service);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        if (NotificationUtils.isSleepNotificationEnabled(context)) {
            String action = intent.getAction();
            Logger.d(DEBUG_TAG + ".onHandleIntent Action:" + action);
            Pair<LocalTime, LocalTime> times = SleepLoggingHelper.getSleepLoggingInterval(context);

            if (ACTION_SLEEP_CHECK_ALARM.equals(action)) {
                // times.second is the interval end. Example: with an end of 07:00 and the alarm
                // arriving at 07:00:03, the check runs and the next alarm is tomorrow at 07:00. If
                // the alarm arrives at 06:58, the check is skipped and the alarm is re-armed for
                // today at 07:00.
                Calendar nextAlarm = initiateCalendar(times.second);

                //nowTime is after the check alarm scheduled time
                if (nextAlarm.getTimeInMillis() < System.currentTimeMillis()) {
                    //check if sleep has been detected between start and end-time
                    checkAutoSleepLogging(context, times.first, times.second);
                    //set alarm for next day
                    nextAlarm.add(Calendar.DAY_OF_MONTH, 1);
                }

                //scheduling next alarm
                setSleepCheckerAlarm(context, nextAlarm.getTimeInMillis());

            } else if (ACTION_SLEEP_ENABLE_ALARM.equals(action)) {
                // Enabling only arms the alarm; it does not check the interval that just ended.
                Calendar nextAlarm = initiateCalendar(times.second);

                //nowTime is after the alarm scheduled time
                if (nextAlarm.getTimeInMillis() < System.currentTimeMillis()) {
                    nextAlarm.add(Calendar.DAY_OF_MONTH, 1);
                }

                setSleepCheckerAlarm(context, nextAlarm.getTimeInMillis());

            } else if (ACTION_SLEEP_DISABLE_ALARM.equals(action)) {
                disableSleepCheckerAlarm(getApplicationContext());
            }
        } else {
            // Cancelling here also stops a pending check alarm from re-arming itself after the
            // setting is turned off.
            disableSleepCheckerAlarm(getApplicationContext());
        }
    }

    /**
     * The intent has the same component, action and request code as the lookup in
     * disableSleepCheckerAlarm, so both address one PendingIntent, and cancel followed by set
     * keeps at most one pending check. RTC does not wake the device, so delivery may wait until
     * the device is next awake.
     */
    private static void setSleepCheckerAlarm(Context context, long triggerAtMillis) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, SleepCheckService.class);
        i.setAction(ACTION_SLEEP_CHECK_ALARM);
        PendingIntent pi = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pi);
        am.set(AlarmManager.RTC, triggerAtMillis, pi);

        Logger.d(LogcatCategory.SLEEP_DETECTOR, "setSleepCheckerAlarm triggerAtMillis: " + triggerAtMillis);
    }

    /**
     * Uses the device's default time zone; callers shift the day themselves when a time belongs to
     * another day.
     */
    private static Calendar initiateCalendar(LocalTime localTime) {
        // Today's date at the given time, with seconds and milliseconds cleared
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, localTime.getHourOfDay());
        calendar.set(Calendar.MINUTE, localTime.getMinuteOfHour());
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    private static void disableSleepCheckerAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent i = new Intent(context, SleepCheckService.class);
        i.setAction(ACTION_SLEEP_CHECK_ALARM);
        // FLAG_NO_CREATE returns null when no such intent exists, so nothing is created just to be
        // cancelled. Cancelling the PendingIntent itself makes later lookups return null.
        PendingIntent pi = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_NO_CREATE);

        if (pi != null) {
            am.cancel(pi);
            pi.cancel();
        }
    }

    /**
     * Places the interval that ended before this run. A start of 01:00 and an end of 07:00 both
     * stay on today, while a start before noon with an end at or after noon moves both to the
     * previous day.
     */
    private void checkAutoSleepLogging(Context context, LocalTime sleepIntervalStart, LocalTime sleepIntervalEnd) {
        Calendar start = initiateCalendar(sleepIntervalStart);
        Calendar end = initiateCalendar(sleepIntervalEnd);

        if (sleepIntervalStart.getHourOfDay() < 12) {
            // sleepIntervalStart is before noon, sleepIntervalEnd may be in the afternoon
            if (sleepIntervalEnd.getHourOfDay() >= 12) {
                start.add(Calendar.DAY_OF_MONTH, -1);
                end.add(Calendar.DAY_OF_MONTH, -1);
            }
        } else {
            if (sleepIntervalEnd.getHourOfDay() < 12) {
                // interval crosses midnight, i.e. 11PM to 4AM: start was on the previous day
                start.add(Calendar.DAY_OF_MONTH, -1);
            } else {
                // both start and end are in the afternoon or evening: whole interval was on the previous day
                start.add(Calendar.DAY_OF_MONTH, -1);
                end.add(Calendar.DAY_OF_MONTH, -1);
            }
        }
        long lastSleepNotificationEndTime = SharedPreferencesHelper.getLastAutoSleepNotificationEndTime(context);
        long startTime = start.getTimeInMillis();
        long endTime = end.getTimeInMillis();

        // Any stored end time at or after the interval start counts as detected, even one later
        // than the interval end.
        boolean isSleepDetected = lastSleepNotificationEndTime >= startTime;
        if (!isSleepDetected) {
            NotificationUtils.createAutoSleepNotDetectedNotification(context, startTime, endTime);
        }
    }
}
