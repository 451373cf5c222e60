/*
 * Drives the goal checker, the goal notification helper and the out-of-box service under
 * Robolectric, then checks what the shadow notification manager holds. Each test starts from
 * installApp and a cleared goal-check cache. It stores walk sessions through SessionUtils, then
 * either calls the goal code directly or starts OutOfBoxService from the intent its own
 * startService queued. Background work is awaited with waitFor, which polls a condition over
 * notifications, preferences or alarms while the main looper runs. The out-of-box tests share a
 * helper that adds a step counter sensor and writes an eight-day-old start time into the service's
 * preferences.
 */
package com.velnenor.lifelog.logger.services;

import static com.velnenor.lifelog.logger.services.ServicesTestSupport.app;
import static com.velnenor.lifelog.logger.services.ServicesTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;

import com.velnenor.lifelog.activityengine.engine.SourceInfo;
import com.velnenor.lifelog.activityengine.engine.model.ActivityType;
import com.velnenor.lifelog.activityengine.engine.model.Session;
import com.velnenor.lifelog.activityengine.stepdetector.StepContent;
import com.velnenor.lifelog.logger.notification.OfflineStepsDontAskAgainService;
import com.velnenor.lifelog.logger.outofbox.OutOfBoxConfiguration;
import com.velnenor.lifelog.logger.outofbox.OutOfBoxService;
import com.velnenor.lifelog.logger.outofbox.wakeful.WakefulOutOfBoxIntentService;
import com.velnenor.lifelog.logger.provider.SessionUtils;
import com.velnenor.lifelog.logger.setting.AuthenticationStore;
import com.velnenor.lifelog.model.Goal;
import com.velnenor.lifelog.model.GoalWrapper;
import com.velnenor.lifelog.provider.ContentHandlerFactory;
import com.velnenor.lifelog.service.GoalChecker;
import com.velnenor.lifelog.utils.NotificationUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** A reached goal's notification, and the out-of-box steps nudge. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /**
     * Ids the goal and out-of-box notifications are looked up by in the shadow notification
     * manager; a wrong id makes every lookup return null.
     */
    private static final int GOAL_NOTIFICATION = 7;
    private static final int OUT_OF_BOX_NOTIFICATION = 5;
    private static final long HOUR = TimeUnit.HOURS.toMillis(1);

    @Before
    public void setUp() {
        ServicesTestSupport.installApp();
        // The goal check keeps the day's physical data it read last.
        ReflectionHelpers.setStaticField(GoalChecker.class, "sCachedEndOfPeriod", 0L);
    }

    /**
     * Returns null when nothing is posted under the id, or when it was cancelled, which is how the
     * tests check that a nudge went away.
     */
    private static Notification notification(int id) {
        NotificationManager manager =
                (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }

    /**
     * The whole span gets one StepContent, so any split of its steps across days is made by the
     * code under test, which the day-before test relies on.
     */
    private static void storeWalk(long start, long end, int steps) {
        Session walk = new Session(ActivityType.WALK, SourceInfo.newPhoneSourceInfo().toJSON(),
                start, end, -1);
        walk.addStepContent(new StepContent(start, end, steps));
        SessionUtils.persistSession(app(), walk);
    }

    @Test
    public void aReachedStepsGoalRaisesItsNotification() throws Exception {
        // The model's ActivityType is written out in full because the engine's ActivityType, of
        // the same simple name, is imported for sessions.
        ContentHandlerFactory.getSyncDataHandler(app()).addGoals(Collections.singletonList(
                new Goal(1000, com.velnenor.lifelog.model.ActivityType.STEPS.getType(), true)));
        long now = System.currentTimeMillis();
        // The start is clamped to midnight so the 1200 steps always fall in today and exceed the
        // 1000-step goal; run at 00:04, the walk spans 00:00 to 00:04 rather than starting
        // yesterday.
        storeWalk(Math.max(startOfDay(0), now - TimeUnit.MINUTES.toMillis(10)), now, 1200);

        // The outcome is polled below rather than asserted right after this call.
        GoalChecker.checkGoals(app());
        // The goal is marked as showing, so the next check does not count it as new.
        waitFor("the goal notification, and the goal marked as showing", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                GoalWrapper goal = ContentHandlerFactory.getSyncDataHandler(app())
                        .getGoalFromActivityType(
                                com.velnenor.lifelog.model.ActivityType.STEPS.getType());
                return notification(GOAL_NOTIFICATION) != null
                        && goal.getNotificationStatus() == GoalWrapper.NOTIFICATION_DISPLAYED;
            }
        });
    }

    @Test
    public void aSingleGoalNotYetReachedPostsNoNotification() {
        // A 1000-calorie goal at 500, half reached, passed as the only goal; no notification is
        // expected for it.
        GoalWrapper calories = new GoalWrapper(1000,
                com.velnenor.lifelog.model.ActivityType.CALORIES.getType(), true, 0, 0);
        calories.setCurrentValue(500f);
        NotificationUtils.updateGoalNotificationIfEnabled(app(),
                Collections.singletonList(calories));
        assertNull(notification(GOAL_NOTIFICATION));
    }

    /** Midnight of the day so many days back. */
    private static long startOfDay(int daysBack) {
        // Works in the default time zone; adding to DAY_OF_YEAR rolls across month and year ends,
        // so one day back from January 1 gives December 31.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, -daysBack);
        // Clearing every field below the day down to milliseconds makes the result an exact
        // midnight, so sessions placed whole hours from it start and end on exact hours.
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }

    /**
     * A phone with a step counter, on which the out-of-box experience has run for eight days
     * (enabled through the debug setting, as this build's analytics container enables nothing).
     */
    private static void outOfBoxRunningForEightDays() {
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        // Makes getDefaultSensor(TYPE_STEP_COUNTER) return a sensor, which the store-alarm test
        // reads back to address its events.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
        new OutOfBoxConfiguration(app()).setDebugAlwaysEnabled(true);
        long eightDaysAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8);
        // The keys are written under the names the service reads, with commit so they are stored
        // before the service starts.
        app().getSharedPreferences("OutOfBoxSharedPreferences", Context.MODE_PRIVATE).edit()
                .putLong("oob_time_started", eightDaysAgo)
                .putLong("oob_logging_started", eightDaysAgo)
                .commit();
    }

    /** Starts the service as the debug setting does. */
    private static ServiceController<OutOfBoxService> startOutOfBox() {
        // startService only queues an intent on the shadow application; the intent is taken back
        // and handed to a controller that runs onCreate, then onStartCommand with flags 0 and
        // start id 1.
        OutOfBoxService.startService(app(), 0);
        Intent started = shadowOf(app()).getNextStartedService();
        return Robolectric.buildService(OutOfBoxService.class, started).create().startCommand(0, 1);
    }

    private static String title(Notification notification) {
        // Throws NullPointerException if the notification carries no title.
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void theOutOfBoxNudgeShowsYesterdaysStepsToAUserWhoHasNotSignedIn() throws Exception {
        outOfBoxRunningForEightDays();
        // 5000 steps from 10:00 to 11:00 yesterday, all inside yesterday, so the title must show
        // exactly 5000.
        storeWalk(startOfDay(1) + 10 * HOUR, startOfDay(1) + 11 * HOUR, 5000);

        ServiceController<OutOfBoxService> service = startOutOfBox();
        waitFor("the nudge", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return notification(OUT_OF_BOX_NOTIFICATION) != null;
            }
        });
        assertEquals("You took 5000 steps yesterday", title(notification(OUT_OF_BOX_NOTIFICATION)));
        assertEquals("status_notification_channel",
                notification(OUT_OF_BOX_NOTIFICATION).getChannelId());
        service.destroy();
        // Stopping the service takes the nudge away.
        assertNull(notification(OUT_OF_BOX_NOTIFICATION));
    }

    @Test
    public void aSessionFromTheDayBeforeCountsOnlyItsStepsOfYesterday() throws Exception {
        outOfBoxRunningForEightDays();
        // 8000 steps from 23:00 the day before to 01:00 yesterday: half of them yesterday.
        storeWalk(startOfDay(1) - HOUR, startOfDay(1) + HOUR, 8000);

        ServiceController<OutOfBoxService> service = startOutOfBox();
        waitFor("the nudge", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return notification(OUT_OF_BOX_NOTIFICATION) != null;
            }
        });
        // The session spans two hours and one of them is in yesterday, so 8000 × 1/2 = 4000 steps
        // are expected.
        assertEquals("You took 4000 steps yesterday", title(notification(OUT_OF_BOX_NOTIFICATION)));
        service.destroy();
    }

    @Test
    public void aUserWhoHasSignedInGetsNoNudgeAndTheServiceStops() throws Exception {
        outOfBoxRunningForEightDays();
        storeWalk(startOfDay(1) + 10 * HOUR, startOfDay(1) + 11 * HOUR, 5000);
        // A stored access token marks the user as signed in.
        AuthenticationStore.saveAccessToken(app(), "token-1");

        final ServiceController<OutOfBoxService> service = startOutOfBox();
        waitFor("the service to stop", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // True only once the service has called stopSelf itself; the controller never
                // stops it here.
                return shadowOf(service.get()).isStoppedBySelf();
            }
        });
        assertNull(notification(OUT_OF_BOX_NOTIFICATION));
    }

    @Test
    public void afterDontShowAgainTheNudgeStaysAway() throws Exception {
        outOfBoxRunningForEightDays();
        storeWalk(startOfDay(1) + 10 * HOUR, startOfDay(1) + 11 * HOUR, 5000);
        // Runs the don't-ask-again service on this thread before the out-of-box service starts, so
        // whatever it stores is in place for the check.
        Robolectric.buildIntentService(OfflineStepsDontAskAgainService.class,
                new Intent(app(), OfflineStepsDontAskAgainService.class)).create().handleIntent();

        ServiceController<OutOfBoxService> service = startOutOfBox();
        // The check ran (the steps were enough), but nothing is shown.
        waitFor("the check's result", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // This timestamp becomes positive only after the daily steps check has run, so the
                // null notification below cannot just mean that the check has not happened yet.
                return app().getSharedPreferences("OutOfBoxSharedPreferences",
                        Context.MODE_PRIVATE).getLong("oob_last_time_for_daily_steps", 0) > 0;
            }
        });
        assertNull(notification(OUT_OF_BOX_NOTIFICATION));
        service.destroy();
    }

    /** The broadcast alarm that the out-of-box session processor stores its session by. */
    private static ShadowAlarmManager.ScheduledAlarm storeAlarm() {
        // Scheduled alarms whose pending intent is not a broadcast are passed over; returns null
        // until a broadcast alarm is scheduled.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager)
                app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).isBroadcastIntent()) {
                return alarm;
            }
        }
        return null;
    }

    private static SensorEvent stepCount(Sensor counter, int total, long timestampNanos) {
        // The single value is the counter's running total, and the timestamp is in nanoseconds on
        // the sensor's own clock.
        return SensorEventBuilder.newBuilder().setSensor(counter).setValues(new float[] {total})
                .setTimestamp(timestampNanos).build();
    }

    @Test
    public void theStoreAlarmStoresTheStepsCountedSinceTheSessionStarted() throws Exception {
        outOfBoxRunningForEightDays();
        SensorManager sensorManager =
                (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        final ShadowSensorManager sensors = shadowOf(sensorManager);
        Sensor counter = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        // The step counter answers each reading with its latest total while the app waits.
        final SensorEvent[] latest = {stepCount(counter, 1000, 0)};
        // Re-sends the latest event every 10 ms, so a listener registered at any moment still gets
        // a reading; the one-element array lets the test thread swap the event the thread sends.
        Thread stepCounter = new Thread() {
            @Override
            public void run() {
                while (!isInterrupted()) {
                    try {
                        sensors.sendSensorEventToListeners(latest[0]);
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        stepCounter.start();
        try {
            ServiceController<OutOfBoxService> service = startOutOfBox();
            waitFor("the session processor's store alarm", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return storeAlarm() != null;
                }
            });
            // 160 steps over six minutes of the counter's own clock: a batched reading.
            latest[0] = stepCount(counter, 1160, TimeUnit.MINUTES.toNanos(6));
            // Sending the pending broadcast and idling the main looper delivers it to its
            // receiver, which starts the wakeful service.
            storeAlarm().operation.send();
            shadowOf(Looper.getMainLooper()).idle();
            Intent wakeful;
            // Skips queued services until the wakeful one; assertNotNull fails the test if the
            // queue runs out first.
            do {
                wakeful = shadowOf(app()).getNextStartedService();
                assertNotNull("the alarm's broadcast started no WakefulOutOfBoxIntentService",
                        wakeful);
            } while (!WakefulOutOfBoxIntentService.class.getName().equals(
                    wakeful.getComponent().getClassName()));
            // Handles the wakeful intent on the test thread, so the session is stored before the
            // sum below.
            Robolectric.buildIntentService(WakefulOutOfBoxIntentService.class, wakeful).create()
                    .handleIntent();
            shadowOf(Looper.getMainLooper()).idle();

            // Sums the steps of every stored session over all time; the expected 160 is the total
            // at the alarm minus the total when the session began, 1160 − 1000.
            int stored = 0;
            for (StepContent steps : SessionUtils.getStepContentFromSessionsInclusive(
                    app(), 0, Long.MAX_VALUE)) {
                stored += steps.getNumberOfSteps();
            }
            assertEquals(160, stored);
            service.destroy();
        } finally {
            // Stops the feeder in finally so it ends even when an assertion fails; an interrupt
            // during sleep returns through the catch.
            stepCounter.interrupt();
        }
    }
}
