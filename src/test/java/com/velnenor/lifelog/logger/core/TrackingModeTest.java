/*
 * Checks how TrackingModeHelper picks an activity engine from the sensors Robolectric's
 * SensorManager reports. Each test first registers shadow sensors, with their FIFO size set by
 * reflection, and only then builds a helper. It then asserts the offered modes, the running
 * engine, the recommended one and whether the user may switch. A mode chosen through changeMode is
 * read back by a second helper, so the choice outlives the object that made it.
 */
package com.velnenor.lifelog.logger.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.velnenor.lifelog.activityengine.engine.ActivityEngineType;
import com.velnenor.lifelog.logger.util.TrackingModeHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** The activity engine the logger runs, chosen from the phone's sensors and the user's mode. */
@RunWith(RobolectricTestRunner.class)
public class TrackingModeTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Registers a sensor of the given type whose batching FIFO holds fifo events; the tests pass 0
     * for a sensor that does not batch and 10_000 for one that does.
     */
    private void addSensor(int type, int fifo) {
        Sensor sensor = ShadowSensor.newInstance(type);
        // The public Sensor API only reads this field, so the test writes it directly to control
        // what the helper treats as batching.
        ReflectionHelpers.setField(sensor, "mFifoMaxEventCount", fifo);
        shadowOf((SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(sensor);
    }

    @Test
    public void withoutABatchingAccelerometerAev2RunsFirstAndTheStepCounterEngineIsOffered() {
        // An accelerometer that cannot batch plus a step counter: the helper keeps AEV2 running
        // but recommends AE_LIGHT and lets the user switch.
        addSensor(Sensor.TYPE_ACCELEROMETER, 0);
        addSensor(Sensor.TYPE_STEP_COUNTER, 0);
        TrackingModeHelper helper = new TrackingModeHelper(mContext);

        // This build is an internal one, which also offers Google's activity recognition.
        assertArrayEquals(new ActivityEngineType[] {ActivityEngineType.SONY_AEV2,
                ActivityEngineType.AE_LIGHT, ActivityEngineType.NONE, ActivityEngineType.GOOGLE},
                helper.getAvailableTrackingModes());
        assertEquals(ActivityEngineType.SONY_AEV2, helper.getCurrentActivityEngineType());
        assertEquals(ActivityEngineType.AE_LIGHT, helper.getRecommendedTrackingMode());
        assertTrue(helper.isUserAllowedToChangeMode());

        helper.changeMode(ActivityEngineType.AE_LIGHT);
        // A new helper, as the logger's next start makes, reads the stored mode.
        assertEquals(ActivityEngineType.AE_LIGHT,
                new TrackingModeHelper(mContext).getCurrentActivityEngineType());
    }

    @Test
    public void aBatchingAccelerometerKeepsAev2AndAModeThePhoneLacksIsNotStored() {
        // No step counter is added here. With a batching accelerometer the helper offers no choice
        // and does not take AE_LIGHT.
        addSensor(Sensor.TYPE_ACCELEROMETER, 10_000);
        TrackingModeHelper helper = new TrackingModeHelper(mContext);

        assertEquals(ActivityEngineType.SONY_AEV2, helper.getRecommendedTrackingMode());
        assertFalse(helper.isUserAllowedToChangeMode());
        assertEquals(ActivityEngineType.SONY_AEV2, helper.getCurrentActivityEngineType());
        helper.changeMode(ActivityEngineType.AE_LIGHT);
        assertEquals(ActivityEngineType.SONY_AEV2, helper.getCurrentActivityEngineType());
    }
}
