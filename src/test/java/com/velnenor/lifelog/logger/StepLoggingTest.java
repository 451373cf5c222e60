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
import android.os.SystemClock;

import com.velnenor.lifelog.activityengine.engine.AbstractActivityEngine;
import com.velnenor.lifelog.activityengine.engine.model.ActivityType;
import com.velnenor.lifelog.activityengine.engine.model.Session;
import com.velnenor.lifelog.logger.motion.MotionHandler;
import com.velnenor.lifelog.logger.provider.SessionContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
// Instrumented, so that the logger's and the engine's reading of the wall clock follows
// Robolectric's clock.
@Config(instrumentedPackages = {"com.velnenor.lifelog.activityengine", "com.velnenor.lifelog.logger"})
public class StepLoggingTest {

    private static final int HZ = 50;

    @Test
    public void walkingOnTheAccelerometerEndsInAStoredWalkWithItsSteps() throws Exception {
        LoggerTestSupport.installApp();
        // A batching wake-up accelerometer and no significant motion sensor: the service runs
        // SONY_AEV2, woken by the software motion detector.
        final ShadowSensorManager sensors =
                shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        ReflectionHelpers.setField(accelerometer, "mFifoMaxEventCount", 300);
        shadowOf(accelerometer).setWakeUpFlag(true);
        sensors.addSensor(accelerometer);

        ServiceController<LoggerHostService> controller =
                Robolectric.buildService(LoggerHostService.class).create().startCommand(0, 1);
        waitFor("the motion detector", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !sensors.getListeners().isEmpty();
            }
        });

        // Walking: 1.8 steps a second over gravity, at 50 Hz on the sensor clock. Once the motion
        // detector has seen it and started the engine, two and a half minutes more.
        final AbstractActivityEngine engine =
                ReflectionHelpers.getField(controller.get(), "mActivityEngine");
        long t0 = SystemClock.elapsedRealtimeNanos();
        int end = 30 * HZ;
        for (int i = 0; i < end; i++) {
            float z = (float) (9.81 + 4 * Math.sin(2 * Math.PI * 1.8 * i / HZ));
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer)
                    .setValues(new float[] {0.5f, 0.3f, z})
                    .setTimestamp(t0 + TimeUnit.MILLISECONDS.toNanos(1000L * i / HZ))
                    .build());
            if (i % HZ == HZ - 1) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                // The detector and the engine work on their own threads.
                Thread.sleep(20);
                if (end == 30 * HZ && engine.isStarted()) {
                    end = i + 150 * HZ;
                }
            }
        }
        assertTrue(engine.isStarted());
        // Five minutes later the app's sync flushes the logger.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        controller.withIntent(new Intent(LoggerHostService.ACTION_FLUSH)).startCommand(0, 2);

        waitFor("the stored walk", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (String[] row : rows(SessionContract.CONTENT_URI_SESSIONS, "json")) {
                    if (Session.fromJson(row[0]).getPhysicalActivity() == ActivityType.WALK) {
                        return true;
                    }
                }
                return false;
            }
        });
        // A step window that reaches the engine before its change to WALK is stored with the short
        // session that the change ends, so the steps of every stored session are summed.
        int steps = 0;
        for (String[] row : rows(SessionContract.CONTENT_URI_SESSIONS, "json")) {
            steps += Session.fromJson(row[0]).getTotalNumberOfSteps();
        }
        // The 1.8 steps a second of the two whole minutes the engine reported, each counted once;
        // the first step comes before the detector's filters have settled.
        assertTrue("steps: " + steps, steps >= 215 && steps <= 216);
        controller.destroy();
    }

    @Test
    public void destroyingTheMotionHandlerDisablesItsListeners() {
        final List<String> calls = new ArrayList<>();
        MotionHandler handler = new MotionHandler(app());
        handler.enable(new MotionHandler.MotionDetectionListener() {
            @Override
            public void onEnabled() {
                calls.add("enabled");
            }
            @Override
            public boolean onMotionDetected() {
                return false;
            }
            @Override
            public boolean onNothingDetected() {
                return false;
            }
            @Override
            public void onDisabled() {
                calls.add("disabled");
            }
        });
        handler.destroy();
        assertEquals(Arrays.asList("enabled", "disabled"), calls);
    }
}
