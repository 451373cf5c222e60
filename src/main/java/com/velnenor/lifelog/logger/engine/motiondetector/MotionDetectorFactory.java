package com.velnenor.lifelog.logger.engine.motiondetector;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.velnenor.lifelog.logger.engine.motiondetector.hardware.HardwareMotionDetector;
import com.velnenor.lifelog.logger.engine.motiondetector.software.SoftwareMotionDetector;

import java.util.List;

/**
 * A factory for MotionDetectors.
 */
public class MotionDetectorFactory {

    /**
     * Static helpers only; this class cannot be instantiated.
     */
    private MotionDetectorFactory() {
    }

    /**
     * Returns a MotionDetector.
     *
     * @param context The context.
     * @param motionDetectorListener The MotionDetectorListener to which onMotionDetected is called.
     * @param tag A name used to tag the wake lock and alarm registration of a software detector.
     *
     * @return a MotionDetector
     */
    public static MotionDetector getMotionDetector(Context context,
            MotionDetectorListener motionDetectorListener, String tag) {
        MotionDetector motionDetector;
        // The hardware sensor is preferred. Otherwise a detector is built that samples the
        // accelerometer on repeating alarms.
        if (isSignificantMotionSensorSupported(context)) {
            motionDetector = new HardwareMotionDetector(context, motionDetectorListener);
        } else {
            motionDetector = new SoftwareMotionDetector(context, motionDetectorListener,
                    tag);
        }
        return motionDetector;
    }

    /**
     * Tells whether the specified context supports a hardware
     * sensor for detecting significant motion or not.
     *
     * @param context The context.
     *
     * @return whether or not the device has a sensor of
     *  type {@link android.hardware.Sensor#TYPE_SIGNIFICANT_MOTION}.
     */
    public static boolean isSignificantMotionSensorSupported(Context context) {
        SensorManager sensorManager = (SensorManager) context
                .getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_SIGNIFICANT_MOTION);
        // An empty list means no significant motion sensor exists, so getMotionDetector falls back
        // to the software detector.
        return !sensorList.isEmpty();
    }
}
