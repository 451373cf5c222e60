package com.velnenor.lifelog.logger.pedometer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.List;

/**
 * StepCounterFactory, step counter Factory, retrieve step counting according to the Device specific capabilities of
 * the system. If hardware supported, it will return the hardware step counter.
 */

public class StepCounterFactory {

    private StepCounterFactory () {
    }

    /**
     * Returns the hardware counter whenever the system lists at least one step counter sensor,
     * otherwise the software counter.
     */
    public static StepCounter create(Context context) {
        return isSensorSupported(context) ? new HardwareStepCounter(context) : new SoftwareStepCounter(context);
    }

    /**
     * True when at least one TYPE_STEP_COUNTER sensor is listed.
     */
    private static boolean isSensorSupported(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> listSensor = sensorManager.getSensorList(Sensor.TYPE_STEP_COUNTER);

        return !listSensor.isEmpty();
    }
}
