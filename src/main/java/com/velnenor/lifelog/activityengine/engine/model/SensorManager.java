package com.velnenor.lifelog.activityengine.engine.model;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.TriggerEventListener;
import android.os.Handler;

import java.util.List;

/**
 * The SensorManager is an interface that mirrors {@link android.hardware.SensorManager}.
 */
public interface SensorManager {

    /**
     * Returns a list of sensors of the given type.
     *
     * @param type, of sensors requested.
     * @return List<Sensor>, containing the sensors of the given type.
     * @see android.hardware.Sensor
     */
    public List<Sensor> getSensorList(int type);

    /**
     * Returns the default sensor of the given type.
     *
     * @param type, of sensors requested.
     * @return the sensor of the given type.
     */
    public Sensor getDefaultSensor(int type);

    /**
     * Unregister a {@link SensorEventListener} from the current sensor.
     *
     * @param sensorEventListener the SensorEventListener unregistering.
     * @param sensor              of the sensor to unregister.
     * @see android.hardware.SensorManager#unregisterListener(android.hardware.SensorEventListener,
     * android.hardware.Sensor)
     */
    public void unregisterListener(SensorEventListener sensorEventListener, Sensor sensor);

    /**
     * Unregisters the listener from every sensor it is registered with, unlike the overload above,
     * which removes it from one sensor only.
     */
    public void unregisterListener(SensorEventListener sensorEventListener);

    /**
     * Register a listener for the sensor.
     *
     * @param sensorEventListener sensor listener to register
     * @param sensor              of the sensor to register the sensor listener to
     * @param samplingPeriodUs    @see android.hardware.SensorManager#SENSOR_DELAY_NORMAL
     */
    public boolean registerListener(SensorEventListener sensorEventListener, Sensor sensor,
            int samplingPeriodUs);

    /**
     * Register a listener for the sensor.
     *
     * @param sensorEventListener sensor listener to register
     * @param sensor              of the sensor to register the sensor listener to
     * @param samplingPeriodUs    @see android.hardware.SensorManager#SENSOR_DELAY_NORMAL
     * @param maxReportLatencyUs  Maximum time in microseconds that events can be delayed before you receive.
     *                            This value must be greater than or equal to the value specified for samplingPeriodUs.
     * @return true if the sensor was successfully enabled.
     */
    public boolean registerListener(SensorEventListener sensorEventListener, Sensor sensor,
            int samplingPeriodUs, int maxReportLatencyUs);

    /**
     * Register a listener for the sensor.
     *
     * @param sensorEventListener sensor listener to register
     * @param sensor              of the sensor to register the sensor listener to
     * @param samplingPeriodUs    @see android.hardware.SensorManager#SENSOR_DELAY_NORMAL
     * @param handler             The Handler the SensorEvents will be delivered to.
     * @return true if the sensor was successfully enabled.
     */
    public boolean registerListener(SensorEventListener sensorEventListener, Sensor sensor,
            int samplingPeriodUs, Handler handler);

    /**
     * Register a listener for the sensor.
     *
     * @param sensorEventListener sensor listener to register
     * @param sensor              of the sensor to register the sensor listener to
     * @param samplingPeriodUs    @see android.hardware.SensorManager#SENSOR_DELAY_NORMAL
     * @param maxReportLatencyUs  Maximum time in microseconds that events can be delayed before you receive.
     *                            This value must be greater than or equal to the value specified for samplingPeriodUs.
     * @param handler             The Handler the SensorEvents will be delivered to.
     * @return true if the sensor was successfully enabled.
     */
    public boolean registerListener(SensorEventListener sensorEventListener, Sensor sensor,
            int samplingPeriodUs, int maxReportLatencyUs, Handler handler);

    /**
     * Flushes the FIFO of the specified and generates corresponding flush complete event.
     *
     * @param sensorEventListener SensorEventListener for which the FIFO has to be flushed.
     * @return true if flush has been initiated, false if it failed.
     */
    public boolean flush(SensorEventListener sensorEventListener);

    /**
     * Request that a sensor be added to the framework trigger sensors.
     *
     * @param triggerEventListener The listener to request.
     * @param sensor               The sensor to request.
     * @return true if the sensor was successfully requested.
     */
    public boolean requestTriggerSensor(TriggerEventListener triggerEventListener, Sensor sensor);

    /**
     * Cancel a trigger sensor.
     *
     * @param triggerEventListener The listener to cancel.
     * @param sensor               The sensor to cancel.
     * @return true if the sensor was successfully canceled.
     */
    public boolean cancelTriggerSensor(TriggerEventListener triggerEventListener, Sensor sensor);
}
