/*
 * Builds SensorManager instances and keeps the only implementation, a thin wrapper around the
 * Android system sensor service, private to this class. Callers pass a Context and a
 * SensorManagerType. DEFAULT yields a new wrapper, and any other type yields null. Each call
 * creates a fresh wrapper, so a listener must be unregistered through the same instance it was
 * registered with.
 */
package com.velnenor.lifelog.logger.engine.model;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.TriggerEventListener;
import android.os.Handler;

import java.util.List;

/**
 * This factory exists for not letting the {@link SensorManager} implementation
 * (i.e. {@link DefaultSensorManager}) be visible outside of the current file.
 */
public class SensorManagerFactory {

    /**
     * The private constructor means this class is only used through its static method.
     */
    private SensorManagerFactory(){}

    /**
     * Enum for the possible implementations of SensorManager this factory can accommodate.
     * In order to add one, CUSTOM should be provided with an adequate implementation in
     * {@link #createNewSensorManager(Context, SensorManagerType)}.
     */
    public enum SensorManagerType {
        /**
         * DEFAULT is the only type that currently produces an object.
         */
        DEFAULT,
        CUSTOM
    }

    /**
     * Create a new SensorManager and return the interface it implements.
     * @param type - type of the SensorManager implementation
     * @return the interface of a SensorManager, or null if the type has no implementation
     */
    public static SensorManager createNewSensorManager(Context context, SensorManagerType type){
        // Stays null unless a case assigns it, so callers must expect null for any type other than
        // DEFAULT.
        SensorManager sensorManager = null;

        // Switching on a null type throws NullPointerException before any case is tried.
        switch (type){
            case DEFAULT:
                sensorManager = new DefaultSensorManager(context);
                break;
            // CUSTOM and default both fall through to break and return null.
            case CUSTOM:
            default:
                //TODO: If we want to develop something like a CachedSensorManager
                break;
        }

        return sensorManager;
    }

    /**
     * The default implementation of the SensorManger interface.
     * It only delegates each call to the Android SensorManager object.
     * The default implementation ensures that this functionality is encapsulated from rest of the application.
     *
     * @see SensorManager
     */
    private static class DefaultSensorManager implements SensorManager{
        /**
         * Looked up once per wrapper and used by every delegated call.
         */
        private final android.hardware.SensorManager mAndroidSensorManager;

        private DefaultSensorManager(Context context){
            // The cast relies on the service registered for Context.SENSOR_SERVICE being
            // android.hardware.SensorManager.
            mAndroidSensorManager = (android.hardware.SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        }

        @Override
        public List<Sensor> getSensorList(int type) {
            return mAndroidSensorManager.getSensorList(type);
        }

        @Override
        public Sensor getDefaultSensor(int type) {
            return mAndroidSensorManager.getDefaultSensor(type);
        }

        @Override
        public void unregisterListener(SensorEventListener listener, Sensor sensor) {
            mAndroidSensorManager.unregisterListener(listener, sensor);
        }

        @Override
        public void unregisterListener(SensorEventListener listener) {
            mAndroidSensorManager.unregisterListener(listener);
        }

        @Override
        public boolean registerListener(SensorEventListener listener, Sensor sensor, int samplingPeriodUs) {
            return mAndroidSensorManager.registerListener(listener, sensor, samplingPeriodUs);
        }

        @Override
        public boolean registerListener(SensorEventListener listener, Sensor sensor, int samplingPeriodUs, int maxReportLatencyUs) {
            return mAndroidSensorManager.registerListener(listener, sensor, samplingPeriodUs, maxReportLatencyUs);
        }

        @Override
        public boolean registerListener(SensorEventListener listener, Sensor sensor, int samplingPeriodUs, Handler handler) {
            return mAndroidSensorManager.registerListener(listener, sensor, samplingPeriodUs, handler);
        }

        @Override
        public boolean registerListener(SensorEventListener listener, Sensor sensor, int samplingPeriodUs, int maxReportLatencyUs, Handler handler) {
            return mAndroidSensorManager.registerListener(listener, sensor, samplingPeriodUs, maxReportLatencyUs, handler);
        }

        @Override
        public boolean flush(SensorEventListener listener) {
            // Returns true only when the flush request was started; the completion callback
            // follows later.
            return mAndroidSensorManager.flush(listener);
        }

        @Override
        public boolean requestTriggerSensor(TriggerEventListener listener, Sensor sensor) {
            return mAndroidSensorManager.requestTriggerSensor(listener, sensor);
        }

        @Override
        public boolean cancelTriggerSensor(TriggerEventListener listener, Sensor sensor) {
            return mAndroidSensorManager.cancelTriggerSensor(listener, sensor);
        }
    }
}
