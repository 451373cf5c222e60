/*
 * Builds implementations of the module's SensorManager interface, chosen by SensorManagerType. For
 * DEFAULT it returns a wrapper that fetches the platform sensor service from the given Context
 * once, then forwards every call to that service with its arguments and return value unchanged.
 * For CUSTOM the switch breaks out and the factory returns null. Callers get one object for
 * registering, flushing and unregistering listeners, and must check for null when asking for
 * CUSTOM.
 */
package com.velnenor.lifelog.activityengine.engine.model;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.TriggerEventListener;
import android.os.Handler;

import java.util.List;

public class SensorManagerFactory {

    /**
     * Private, so the class is used only through its static factory method.
     */
    private SensorManagerFactory() {
    }

    public static SensorManager createNewSensorManager(
            Context context,
            SensorManagerType sensorManagerType
    ) {
        // Switching on a null type throws NullPointerException before any case is tested.
        switch (sensorManagerType) {
            case DEFAULT:
                return new DefaultSensorManager(context);
            case CUSTOM:
                break;
        }
        // Reached for CUSTOM, so that type yields no manager.
        return null;
    }

    public enum SensorManagerType {
        DEFAULT, CUSTOM
    }

    private static class DefaultSensorManager implements SensorManager {

        /**
         * Looked up once per instance; every interface method below delegates to it.
         */
        private final android.hardware.SensorManager mAndroidSensorManager;

        /**
         * Fetches the sensor service with getSystemService(SENSOR_SERVICE) and casts it to the
         * platform SensorManager. If the Context returns no service, this field is null and each
         * later delegated call throws NullPointerException.
         */
        private DefaultSensorManager(Context context) {
            mAndroidSensorManager = (android.hardware.SensorManager) context.getSystemService(
                    Context.SENSOR_SERVICE);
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
        public void unregisterListener(SensorEventListener sensorEventListener, Sensor sensor) {
            mAndroidSensorManager.unregisterListener(sensorEventListener, sensor);
        }

        @Override
        public void unregisterListener(SensorEventListener sensorEventListener) {
            mAndroidSensorManager.unregisterListener(sensorEventListener);
        }

        @Override
        public boolean registerListener(
                SensorEventListener sensorEventListener,
                Sensor sensor,
                int samplingPeriodUs
        ) {
            return mAndroidSensorManager
                    .registerListener(sensorEventListener, sensor, samplingPeriodUs);
        }

        /**
         * Passes maxReportLatencyUs through unchanged; per the interface it must be at least
         * samplingPeriodUs, and this wrapper does not check that.
         */
        @Override
        public boolean registerListener(
                SensorEventListener sensorEventListener,
                Sensor sensor,
                int samplingPeriodUs,
                int maxReportLatencyUs
        ) {
            return mAndroidSensorManager
                    .registerListener(sensorEventListener, sensor, samplingPeriodUs,
                            maxReportLatencyUs);
        }

        /**
         * The Handler argument decides where the platform delivers SensorEvents; it is forwarded
         * untouched.
         */
        @Override
        public boolean registerListener(
                SensorEventListener sensorEventListener,
                Sensor sensor,
                int samplingPeriodUs,
                Handler handler
        ) {
            return mAndroidSensorManager
                    .registerListener(sensorEventListener, sensor, samplingPeriodUs,
                            handler);
        }

        @Override
        public boolean registerListener(
                SensorEventListener sensorEventListener,
                Sensor sensor,
                int samplingPeriodUs,
                int maxReportLatencyUs,
                Handler handler
        ) {
            return mAndroidSensorManager
                    .registerListener(sensorEventListener, sensor, samplingPeriodUs,
                            maxReportLatencyUs, handler);
        }

        @Override
        public boolean flush(SensorEventListener sensorEventListener) {
            return mAndroidSensorManager.flush(sensorEventListener);
        }

        /**
         * Trigger requests and cancellations both go to the same platform service, and its boolean
         * result is returned as is.
         */
        @Override
        public boolean requestTriggerSensor(TriggerEventListener triggerEventListener, Sensor sensor) {
            return mAndroidSensorManager.requestTriggerSensor(triggerEventListener, sensor);
        }

        @Override
        public boolean cancelTriggerSensor(TriggerEventListener triggerEventListener, Sensor sensor) {
            return mAndroidSensorManager.cancelTriggerSensor(triggerEventListener, sensor);
        }
    }
}
