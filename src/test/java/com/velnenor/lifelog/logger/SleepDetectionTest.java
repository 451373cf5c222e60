/*
 * Runs a whole night end to end. The logger host starts the sleep engine, which registers a
 * SleepReceiver on a thread of its own. The test then moves Robolectric's clock to 23:00 and to
 * 07:00, sends screen and charger broadcasts, and waits for the engine to write one sleep to the
 * offline table and one session. Each broadcast is handled on the receiver's own looper at the
 * moment the clock was moved to, so the stored start and end must match those times exactly.
 */
package com.velnenor.lifelog.logger;

import static com.velnenor.lifelog.logger.LoggerTestSupport.app;
import static com.velnenor.lifelog.logger.LoggerTestSupport.rows;
import static com.velnenor.lifelog.logger.LoggerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.velnenor.lifelog.activityengine.sleep.receiver.SleepReceiver;
import com.velnenor.lifelog.logger.provider.OfflineProvider;
import com.velnenor.lifelog.logger.provider.SessionContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystem;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
// Instrumented, so that its reading of the wall clock follows Robolectric's clock.
@Config(instrumentedPackages = "com.velnenor.lifelog.activityengine.sleep")
public class SleepDetectionTest {

    @Before
    public void setUp() {
        LoggerTestSupport.installApp();
        // A phone with a step counter runs an activity engine, which sleep detection needs.
        SensorManager sensorManager = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
    }

    /**
     * Searches the receivers now registered with the shadow application. It returns null until the
     * sleep engine has registered one, which is what the first waitFor polls for.
     */
    private static ShadowApplication.Wrapper sleepReceiver() {
        for (ShadowApplication.Wrapper w : shadowOf(app()).getRegisteredReceivers()) {
            if (w.getBroadcastReceiver() instanceof SleepReceiver) {
                return w;
            }
        }
        return null;
    }

    /** Moves the clock to the given time and sends the broadcast, handled at that time. */
    private static void at(long time, String action) {
        // Idling the main looper for the gap moves Robolectric's clock to exactly the given time.
        // Callers pass times in increasing order, so the gap is zero or positive; the second and
        // third 23:00 calls move it by zero.
        shadowOf(Looper.getMainLooper()).idleFor(
                Duration.ofMillis(time - ShadowSystem.currentTimeMillis()));
        app().sendBroadcast(new Intent(action));
        // The receiver was registered with its own Handler, so the broadcast is queued on that
        // looper; idling it handles the broadcast before the next call moves the clock.
        shadowOf(sleepReceiver().scheduler.getLooper()).idle();
    }

    /**
     * Gives the next whole hour strictly after the given time, in the default time zone. With
     * after at 22:30, hour 23 gives 23:00 the same day; with after at exactly 23:00, the same-day
     * result is not later, so it moves on a day.
     */
    private static long nextTime(int hourOfDay, long after) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(after);
        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (c.getTimeInMillis() <= after) {
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        return c.getTimeInMillis();
    }

    @Test
    public void screenAndChargeEventsOverTheNightEndInAStoredSleep() throws Exception {
        // Flags 0 and start id 1; the engine comes up on other threads, hence the wait.
        Robolectric.buildService(LoggerHostService.class).create().startCommand(0, 1);
        waitFor("the sleep engine", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sleepReceiver() != null;
            }
        });

        // Strictly later than now, so the first at() moves the clock forward; morning then falls
        // at 07:00 on the next day.
        long bedtime = nextTime(23, ShadowSystem.currentTimeMillis());
        long morning = nextTime(7, bedtime);
        // The user unlocks the phone, turns the screen off and puts it on the charger at 23:00.
        at(bedtime, Intent.ACTION_USER_PRESENT);
        at(bedtime, Intent.ACTION_SCREEN_OFF);
        at(bedtime, Intent.ACTION_POWER_CONNECTED);
        // At 7:00 the phone is taken off the charger.
        at(morning, Intent.ACTION_POWER_DISCONNECTED);

        waitFor("the stored sleep", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The session row is written after the offline one.
                return !rows(SessionContract.CONTENT_URI_SESSIONS, "json").isEmpty();
            }
        });
        // The sleep must span exactly from the charger connection at bedtime to the disconnection
        // in the morning.
        List<String[]> sleeps = rows(OfflineProvider.URI_SLEEP_DATA, "start_time", "end_time");
        assertEquals(1, sleeps.size());
        assertEquals(bedtime, Long.parseLong(sleeps.get(0)[0]));
        assertEquals(morning, Long.parseLong(sleeps.get(0)[1]));
        List<String[]> sessions = rows(SessionContract.CONTENT_URI_SESSIONS, "json", "start_time");
        assertEquals(1, sessions.size());
        // The session's JSON names the sleep activity.
        assertTrue(sessions.get(0)[0].contains("Sleep"));
    }
}
