package com.velnenor.lifelog.debug.sensor;

import android.hardware.Sensor;

/**
 * An instance of this class is a representation of sensor information,
 * either a Sensor retrieved using the SensorManager or a String with error information.
 */
public class SensorInfo {
    /**
     * Null when no sensor was found; mSensorName then names the missing type.
     */
    public final Sensor mSensor;
    public final String mSensorName;

    public SensorInfo(Sensor sensor, String name) {
        mSensor = sensor;
        mSensorName = name;
    }
}
