/*
 * Wraps the platform significant-motion trigger sensor: requestTrigger arms it, and the next
 * trigger event is passed to the MotionDetectorListener. The constructor finds the sensor once and
 * throws if the device has none. requestTrigger and cancelTrigger pass the same listener and
 * sensor pair, so a cancel matches the earlier request.
 */
package com.velnenor.lifelog.activityengine.engine.motiondetector.hardware;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.os.Build;

import com.velnenor.lifelog.activityengine.engine.motiondetector.MotionDetector;
import com.velnenor.lifelog.activityengine.engine.motiondetector.MotionDetectorListener;

public class HardwareMotionDetector implements MotionDetector {

    private final Sensor mSensor;

    private final SensorManager mSensorManager;

    private final MotionDetectorListener mMotionDetectorListener;

    private final TriggerEventListener mTriggerEventListener = new TriggerEventListener() {
        @Override
        public void onTrigger(TriggerEvent event) {
            // Trigger sensors disarm themselves after firing, so requestTrigger must be called
            // again to hear about later motion.
            mMotionDetectorListener.onMotionDetected();
        }
    };

    public HardwareMotionDetector(Context context,
                                  MotionDetectorListener motionDetectorListener) {

        mSensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, the wake-up variant of the sensor is requested so it can fire
            // while the device is asleep.
            mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION, true);
        } else {
            mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);
        }

        if (mSensor == null) {
            throw new IllegalStateException("This device does not have a significant motion detector");
        }
        mMotionDetectorListener = motionDetectorListener;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void requestTrigger() {
        mSensorManager.requestTriggerSensor(mTriggerEventListener, mSensor);
    }

    @Override
    public void cancelTrigger() {
        mSensorManager.cancelTriggerSensor(mTriggerEventListener, mSensor);
    }
}
