/*
 * Chooses a PhysicalActivityLogger for the device. It returns the hardware-sensor version when an
 * ACTIVITY_RECOGNITION sensor is listed and the software version when only an accelerometer is
 * present. It returns null when there is no accelerometer, so callers must handle a null result.
 */
package com.velnenor.lifelog.logger.physical;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.velnenor.lifelog.logger.util.DebugLog;

import java.util.List;

public class PhysicalActivityLoggerFactory {

    public static PhysicalActivityLogger create(Context context) {
        PhysicalActivityLogger physicalActivityLogger = null;
        // The accelerometer is checked first, so a device with activity recognition but no
        // accelerometer still gets null.
        if (isAccelerometerSupported(context)) {
            if (isActivityRecognitionSupported(context)) {
                physicalActivityLogger = new HardwarePhysicalActivityLogger(context);
            } else {
                physicalActivityLogger = new SoftwarePhysicalActivityLogger(context);
            }
        } else {
            DebugLog.d("Can not make physical logger.");
        }
        return physicalActivityLogger;
    }

    private static boolean isAccelerometerSupported(Context context) {
        SensorManager sm = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        final List<Sensor> list = sm.getSensorList(Sensor.TYPE_ACCELEROMETER);
        return !list.isEmpty();
    }

    private static boolean isActivityRecognitionSupported(Context context) {
        SensorManager sm = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        final List<Sensor> list = sm.getSensorList(HardwarePhysicalActivityLogger.ACTIVITY_RECOGNITION);
        return !list.isEmpty();
    }
}
