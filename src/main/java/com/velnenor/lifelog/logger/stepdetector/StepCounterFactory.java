/*
 * Picks a step counter at runtime: the hardware-backed one when the device lists a step counter
 * sensor, otherwise the software one.
 */
package com.velnenor.lifelog.logger.stepdetector;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.velnenor.lifelog.logger.stepdetector.hardware.HardwareStepCounter;
import com.velnenor.lifelog.logger.stepdetector.software.SoftwareStepCounter;

public class StepCounterFactory {

    private StepCounterFactory(){
    }

    public static StepCounter create(Context context){
        return isSensorSupported(context) ?
                new HardwareStepCounter(context) : new SoftwareStepCounter(context);
    }

    private static boolean isSensorSupported(Context context) {
        boolean isSensorSupported;
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // The only test is whether the list of TYPE_STEP_COUNTER sensors is empty; no other sensor
        // property is examined.
        isSensorSupported = !sensorManager.getSensorList(Sensor.TYPE_STEP_COUNTER).isEmpty();
        return isSensorSupported;
    }

}
