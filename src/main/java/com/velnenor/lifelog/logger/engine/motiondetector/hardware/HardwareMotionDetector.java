package com.velnenor.lifelog.logger.engine.motiondetector.hardware;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.os.Build;

import com.velnenor.lifelog.logger.engine.motiondetector.MotionDetector;
import com.velnenor.lifelog.logger.engine.motiondetector.MotionDetectorListener;

/**
 * An implementation of a MotionDetector.
 * <p>
 * This is the implementation for a device that has a significant motion sensor.
 * If motion is detected, the event will be sent to the given event listener.
 * </p>
 */
public class HardwareMotionDetector implements MotionDetector {

    private final SensorManager mSensorManager;

    private final Sensor mSensor;

    private final MotionDetectorListener mMotionDetectorListener;

    /**
     * A trigger sensor disarms itself after firing once. requestTrigger must be called again to
     * get another onMotionDetected.
     */
    private final TriggerEventListener mTriggerEventListener = new TriggerEventListener() {
        @Override
        public void onTrigger(TriggerEvent triggerEvent) {
            mMotionDetectorListener.onMotionDetected();
        }
    };

    /**
     * Creates a new instance of this class.
     *
     * @param context The context to use.
     * @param motionDetectorListener Event notification when motion is detected.
     */
    public HardwareMotionDetector(Context context,
            MotionDetectorListener motionDetectorListener) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // From Lollipop the wake-up variant is asked for, so the trigger can wake the device.
        // Earlier levels only have the one-argument lookup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION, true);
        } else {
            mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);
        }
        // This lookup can return null even where the factory found a sensor of this type, for
        // example when no wake-up variant exists.
        if (mSensor == null) {
            throw new IllegalStateException("This device does not have a significant motion detector");
        }
        mMotionDetectorListener = motionDetectorListener;
    }

    @Override
    public void requestTrigger() {
        mSensorManager.requestTriggerSensor(mTriggerEventListener, mSensor);
    }

    @Override
    public void cancelTrigger() {
        mSensorManager.cancelTriggerSensor(mTriggerEventListener, mSensor);
    }
}
