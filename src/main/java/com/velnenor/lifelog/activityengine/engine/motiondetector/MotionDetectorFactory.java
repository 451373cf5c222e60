package com.velnenor.lifelog.activityengine.engine.motiondetector;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.velnenor.lifelog.activityengine.engine.motiondetector.hardware.HardwareMotionDetector;
import com.velnenor.lifelog.activityengine.engine.motiondetector.software.SoftwareMotionDetector;

import java.util.List;

/**
 * Factory class to create {@link MotionDetector}s.
 */
public class MotionDetectorFactory {

    private MotionDetectorFactory() { }

    /**
     * Creates a {@link MotionDetector} based on hardware capabilities.
     *
     * @param context The application context.
     * @param motionDetectorListener A MotionDetectorListener object.
     * @param source The source to detect motion for.
     * @return A MotionDetector object.
     */
    public static MotionDetector getMotionDetector(Context context,
                                                   MotionDetectorListener motionDetectorListener,
                                                   String source) {
        // Prefers the hardware significant-motion sensor whenever one is listed. Only devices
        // without it fall back to sampling the accelerometer, and only that path uses source, as
        // part of its alarm and wake lock tag.
        return isSignificantMotionSensorSupported(context) ?
                new HardwareMotionDetector(context, motionDetectorListener) :
                new SoftwareMotionDetector(context, motionDetectorListener, source);
    }

    /**
     * Determines whether hardware support is available for a  {@link MotionDetector}.
     * @param context The application context.
     * @return true if {@link HardwareMotionDetector} is supported, otherwise false.
     */
    public static boolean isSignificantMotionSensorSupported(Context context) {

        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // An empty list means no significant-motion sensor, which is the case where the
        // HardwareMotionDetector constructor would throw.
        List<Sensor> list = sensorManager.getSensorList(Sensor.TYPE_SIGNIFICANT_MOTION);

        return !list.isEmpty();
    }
}
