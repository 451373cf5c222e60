/*
 * Starts UploadsService with enable and disable actions and inspects the shadow AlarmManager.
 * Enabling sets one repeating half-day RTC alarm, and enabling again leaves it as it is. Disabling
 * cancels both the alarm and its PendingIntent, and a later enable schedules a new one. The
 * service is created once and receives every command in turn.
 */
package com.velnenor.lifelog.logger.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.velnenor.lifelog.logger.uploads.UploadsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/** The twice-a-day upload alarm, as the logger's start and the settings turn it on and off. */
@RunWith(RobolectricTestRunner.class)
public class PeriodicUploadTest {

    private final ShadowAlarmManager mAlarms = shadowOf((AlarmManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));

    @Test
    public void enablingAgainKeepsTheFirstAlarmAndDisablingCancelsIt() {
        ServiceController<UploadsService> service =
                Robolectric.buildService(UploadsService.class).create();
        // before and after bracket the enable, so the trigger must lie half a day after some
        // moment between them.
        long before = System.currentTimeMillis();
        service.withIntent(new Intent(UploadsService.ACTION_UPLOAD_ENABLE)).startCommand(0, 1);
        long after = System.currentTimeMillis();

        assertEquals(1, mAlarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = mAlarms.peekNextScheduledAlarm();
        // RTC counts in wall-clock time and does not wake the device.
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertEquals(AlarmManager.INTERVAL_HALF_DAY, alarm.getIntervalMs());
        assertTrue(alarm.getTriggerAtMs() >= before + AlarmManager.INTERVAL_HALF_DAY
                && alarm.getTriggerAtMs() <= after + AlarmManager.INTERVAL_HALF_DAY);

        // Every logger start enables it again; the first trigger time stays.
        service.withIntent(new Intent(UploadsService.ACTION_UPLOAD_ENABLE)).startCommand(0, 2);
        assertEquals(1, mAlarms.getScheduledAlarms().size());
        // The trigger time is the same as the first one: the alarm was not rescheduled from the
        // later moment.
        assertEquals(alarm.getTriggerAtMs(), mAlarms.peekNextScheduledAlarm().getTriggerAtMs());

        service.withIntent(new Intent(UploadsService.ACTION_UPLOAD_DISABLE)).startCommand(0, 3);
        assertEquals(0, mAlarms.getScheduledAlarms().size());
        // The PendingIntent itself is cancelled, not just dropped from the list of alarms.
        assertTrue(shadowOf(alarm.operation).isCanceled());

        // Once cancelled, enabling schedules a new alarm.
        service.withIntent(new Intent(UploadsService.ACTION_UPLOAD_ENABLE)).startCommand(0, 4);
        assertEquals(1, mAlarms.getScheduledAlarms().size());
    }
}
