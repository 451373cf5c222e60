/*
 * Chooses the motion detector to build. If the sensor manager lists any significant-motion sensor,
 * it creates HardwareMotionDetector; otherwise it creates SoftwareMotionDetector.
 */
package com.velnenor.lifelog.logger.motion;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import java.util.List;

public class MotionDetectorFactory {

    /**
     * Private, so the class is used only through its static methods.
     */
    private MotionDetectorFactory() {
    }

    /**
     * Creates a motion detector depending on
     * whether {@link android.hardware.Sensor#TYPE_SIGNIFICANT_MOTION} is supported.
     *
     * @param context Context to use
     * @param listener listener for detection results
     * @param looper Looper used for dispatching events
     *
     * @return motion detector
     */
    public static AbstractMotionDetector create(
            Context context, AbstractMotionDetector.MotionListener listener, Looper looper) {

        AbstractMotionDetector detector;

        // The sensor check runs on every create call; nothing is cached.
        if (isSignificantMotionSensorSupported(context)) {
            detector = new HardwareMotionDetector(context, listener, looper);

        } else {
            detector = new SoftwareMotionDetector(context, listener, looper);
        }
        return detector;
    }

    public static boolean isSignificantMotionSensorSupported(Context context) {
        SensorManager sensorManager =
                (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> signigicantMotionSensors = sensorManager.getSensorList(
                Sensor.TYPE_SIGNIFICANT_MOTION);
       // An empty sensor list means no hardware support, and create then falls back to the
       // software detector.
       return !signigicantMotionSensors.isEmpty();
    }
}
