package com.velnenor.lifelog.activityengine.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.support.v4.util.Pair;

import com.velnenor.lifelog.activityengine.engine.model.ActivityType;
import com.velnenor.lifelog.activityengine.engine.motiondetector.MotionDetectorListener;
import com.velnenor.lifelog.activityengine.engine.motiondetector.software.SoftwareMotionDetector;
import com.velnenor.lifelog.activityengine.stepdetector.Steps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ActivityEngineStepLoggingTest {

    private static final int HZ = 50;

    private final Context mContext = RuntimeEnvironment.getApplication();

    private final ShadowSensorManager mSensors =
            shadowOf((SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE));

    private Sensor addSensor(int type, int fifo, boolean wakeUp) {
        Sensor sensor = ShadowSensor.newInstance(type);
        ReflectionHelpers.setField(sensor, "mFifoMaxEventCount", fifo);
        shadowOf(sensor).setWakeUpFlag(wakeUp);
        mSensors.addSensor(sensor);
        return sensor;
    }

    @Test
    public void walkingFromTheAccelerometerEndsInAWalkWithItsSteps() throws Exception {
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER, 300, true);
        Pair<ActivityEngineType[], ActivityEngineType> types =
                ActivityEngineType.getSupportedEngineTypes(mContext, false);
        assertEquals(ActivityEngineType.SONY_AEV2, types.second);

        AbstractActivityEngine engine = ActivityEngineType.createFromType(mContext, types.second);
        final List<ActivityType> changes = new ArrayList<>();
        final List<Steps> steps = new ArrayList<>();
        engine.setActivityChangedListener(new ActivityChangedListener() {
            @Override
            public void onActivityChanged(ActivityType type, List<Steps> stepList, long timestamp,
                    String engineName, boolean forced) {
                changes.add(type);
                steps.addAll(stepList);
            }
        });
        engine.start(AbstractActivityEngine.RunningMode.MANUAL);

        // Two and a half minutes of walking: 1.8 steps a second over gravity, at 50 Hz.
        long t0 = TimeUnit.SECONDS.toNanos(1000);
        for (int i = 0; i < 150 * HZ; i++) {
            double phase = 2 * Math.PI * 1.8 * i / HZ;
            float z = (float) (9.81 + 4 * Math.sin(phase));
            mSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer)
                    .setValues(new float[] {0.5f, 0.3f, z})
                    .setTimestamp(t0 + TimeUnit.MILLISECONDS.toNanos(1000L * i / HZ))
                    .build());
            if (i % HZ == 0) {
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        for (int wait = 0; wait < 100 && !changes.contains(ActivityType.WALK); wait++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The logger's flush hands over the steps counted since the last change.
        engine.flush();
        shadowOf(Looper.getMainLooper()).idle();
        engine.stop();

        assertTrue("changes: " + changes, changes.contains(ActivityType.WALK));
        assertEquals(ActivityType.WALK, changes.get(changes.size() - 1));
        int total = 0;
        for (Steps s : steps) {
            total += s.getNumberOfSteps();
        }
        // The 1.8 steps a second of the two whole minutes reported, each counted once; the first
        // step comes before the detector's filters have settled.
        assertTrue("steps: " + total, total >= 215 && total <= 216);
    }

    @Test
    public void theStepCountersResamplingKeepsEvery20MsFromOneSampleToTheNext() throws Exception {
        Class<?> sampleClass = Class.forName(
                "com.velnenor.lifelog.activityengine.stepdetector.software.SamplingRateConverter$SampleData");
        Object resampler = ReflectionHelpers.callConstructor(sampleClass.getEnclosingClass(),
                ClassParameter.from(double.class, 50d));
        // Samples at 25 Hz; each after the first yields the 50 Hz points before it.
        List<Long> millis = new ArrayList<>();
        for (long ms = 0; ms <= 120; ms += 40) {
            Object sample = ReflectionHelpers.callConstructor(sampleClass,
                    ClassParameter.from(float.class, 0f), ClassParameter.from(float.class, 0f),
                    ClassParameter.from(float.class, 0f), ClassParameter.from(long.class, ms * 1000000));
            ReflectionHelpers.callInstanceMethod(resampler, "push", ClassParameter.from(sampleClass, sample));
            for (Object out; (out = ReflectionHelpers.callInstanceMethod(resampler, "pop")) != null; ) {
                millis.add((Long) ReflectionHelpers.callInstanceMethod(out, "getTimestamp") / 1000000);
            }
        }
        assertEquals(Arrays.asList(20L, 40L, 60L, 80L, 100L), millis);
    }

    @Test
    public void aMotionWindowCancelledWhileSamplingStillEndsItsThread() throws Exception {
        addSensor(Sensor.TYPE_ACCELEROMETER, 0, false);
        SoftwareMotionDetector detector = new SoftwareMotionDetector(mContext,
                new MotionDetectorListener() {
                    @Override
                    public void onMotionDetected() {
                    }
                }, "test");
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        detector.requestTrigger();
        // Cancelled once the five second window is sampling.
        for (int wait = 0; wait < 100 && mSensors.getListeners().isEmpty(); wait++) {
            Thread.sleep(10);
        }
        detector.cancelTrigger();
        Thread sampling = null;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && "SoftwareMotionDetector".equals(thread.getName())) {
                sampling = thread;
            }
        }
        // The window runs out; its thread must end although it was cancelled.
        for (int wait = 0; wait < 50 && sampling.isAlive(); wait++) {
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            sampling.join(20);
        }
        assertFalse(sampling.isAlive());
    }

    @Test
    public void withoutABatchingAccelerometerTheStepCounterDecides() {
        addSensor(Sensor.TYPE_ACCELEROMETER, 0, false);
        assertEquals(ActivityEngineType.NONE,
                ActivityEngineType.getSupportedEngineTypes(mContext, true).second);
        addSensor(Sensor.TYPE_STEP_COUNTER, 0, false);
        Pair<ActivityEngineType[], ActivityEngineType> types =
                ActivityEngineType.getSupportedEngineTypes(mContext, true);
        assertEquals(ActivityEngineType.AE_LIGHT, types.second);
        assertEquals(ActivityEngineType.GOOGLE, types.first[1]);
    }
}
