/*
 * Picks the StepCounter implementation for the device. create asks a default sensor manager from
 * SensorManagerFactory for the platform step-counter sensor. It returns a HardwareStepCounter when
 * that sensor exists, otherwise a counter whose calls do nothing and whose session end reports
 * zero steps.
 */
package com.velnenor.lifelog.activityengine.stepdetector;

import static com.velnenor.lifelog.activityengine.logging.LogcatCategory.STEPDETECTOR;

import android.content.Context;
import android.hardware.Sensor;

import com.velnenor.lifelog.activityengine.engine.model.SensorManagerFactory;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.activityengine.stepdetector.hardware.DelegatingHandler;
import com.velnenor.lifelog.activityengine.stepdetector.hardware.HardwareStepCounter;

import java.util.UUID;

public class StepCounterFactory {

    private static final String TAG = "STEP_COUNTER";

    private StepCounterFactory() {

    }

    public static StepCounter create(Context context) {
        StepCounterType type = getBestSupportedStepCounterType(context);
        switch(type) {
            case HARDWARE:
                Logger.d(STEPDETECTOR, "Creating HardwareStepCounter");
                // TAG is forwarded; HardwareStepCounter joins it with its own prefix to form the
                // key under which it registers periodic updates.
                return new HardwareStepCounter(context, TAG);
            default:
                Logger.d(STEPDETECTOR, "Creating EmptyStepCounter");
                return new EmptyStepCounter();
        }
    }

    private static StepCounterType getBestSupportedStepCounterType(Context context) {
        Sensor defaultSensor = SensorManagerFactory
                .createNewSensorManager(context, SensorManagerFactory.SensorManagerType.DEFAULT)
                .getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        if (defaultSensor != null) {
            return StepCounterType.HARDWARE;
        }
        return StepCounterType.NONE;
    }

    /**
     * Used when the device has no step-counter sensor; messages reaching this handler are ignored.
     */
    private static class EmptyStepCounter extends DelegatingHandler implements StepCounter {
        @Override
        public void onMessage(boolean delayed) {

        }

        @Override
        public void setPreferredInterval(long interval) {

        }

        @Override
        public void start() {

        }

        @Override
        public void stop() {

        }

        @Override
        public void sessionStart(UUID uuid) {

        }

        @Override
        public Steps sessionEnd(UUID uuid) {
            // A 1 ms span keeps the duration positive, so CrazyStepsUtils.isNumberOfStepsNormal
            // accepts the result: 0 steps over 1 ms is 0 per minute. The two clock reads can
            // differ, making the span longer than 1 ms.
            return new Steps(System.currentTimeMillis(), System.currentTimeMillis() + 1, 0);
        }

        @Override
        public void setListener(StepCounterCallback stepCounterCallback) {

        }
    }

    private enum StepCounterType {
        HARDWARE,
        NONE;
    }
}
