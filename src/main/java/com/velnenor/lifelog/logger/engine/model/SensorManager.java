/*
 * Mirrors the android.hardware.SensorManager calls this program needs, so that callers depend on
 * an interface. Instances come from SensorManagerFactory. Return values and callbacks follow the
 * Android methods of the same name.
 */
package com.velnenor.lifelog.logger.engine.model;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.TriggerEventListener;
import android.os.Handler;

import java.util.List;

/**
 * An interface insulating the rest of the application
 * from the android.hardware.SensorManager, which is an abstract class,
 * so that callers can rely on an interface instead of that class.
 */
public interface SensorManager {
    List<Sensor> getSensorList(int type);

    Sensor getDefaultSensor(int type);

    void unregisterListener(SensorEventListener listener, Sensor sensor);

    void unregisterListener(SensorEventListener listener);

    boolean registerListener(SensorEventListener listener, Sensor sensor, int samplingPeriodUs);

    /**
     * maxReportLatencyUs lets the hardware hold events in its FIFO for up to that delay before
     * reporting them.
     */
    boolean registerListener(SensorEventListener listener, Sensor sensor, int samplingPeriodUs, int maxReportLatencyUs);

    boolean registerListener(SensorEventListener listener, Sensor sensor, int samplingPeriodUs, Handler handler);

    /**
     * Only the Handler variants choose the thread on which callbacks run.
     */
    boolean registerListener(SensorEventListener listener, Sensor sensor, int samplingPeriodUs, int maxReportLatencyUs, Handler handler);

    /**
     * Asks for buffered events to be delivered now; completion is reported through
     * SensorEventListener2.onFlushCompleted.
     */
    boolean flush(SensorEventListener listener);

    /**
     * For one-shot trigger sensors, which use TriggerEventListener instead of SensorEventListener.
     */
    boolean requestTriggerSensor(TriggerEventListener listener, Sensor sensor);

    boolean cancelTriggerSensor(TriggerEventListener listener, Sensor sensor);
}
