package com.velnenor.lifelog.logger.pedometer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.velnenor.lifelog.logger.util.HandlerThreadFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * PedometerSensor class listens to step sensor and dispatches step sensor events to registered
 * listeners. Sensor events are delivered on a separate handler thread.
 */
public class PedometerSensor {

    private SensorManager mSensorManager;
    private Sensor mSensor;

    private final Handler mHandler;
    private SensorEventHandler mEventHandler;
    private HandlerThread mHandlerThread;

    private boolean mStarted = false;

    /**
     * Creates a PedometerSensor object
     * @param context a context
     */
    public PedometerSensor(Context context) {
        // Fails fast here, before any system service lookup.
        if (context == null) {
            throw new IllegalArgumentException("context should not be null");
        }
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null on devices without a sensor of this type.
        mSensor = mSensorManager.getDefaultSensor(19);
        // Sensor callbacks are delivered on this dedicated thread's looper, never on the caller's
        // thread.
        mHandlerThread = HandlerThreadFactory.createHandlerThread("step-counter-sensor");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        mEventHandler = new SensorEventHandler();
    }

    /**
     * Destroys the PedometerSensor object
     */
    public void destroy() {
        // Stops the sensor before clearing listeners and quitting the thread, so no event is
        // dispatched afterwards. quitSafely still runs messages already queued.
        stop();
        mEventHandler.destroy();
        mHandlerThread.quitSafely();
    }

    /**
     * Adds a listener
     * @param l the listener to be added
     */
    public void addEventListener(PedometerEventListener l) {
        mEventHandler.addListener(l);
    }

    /**
     * Removes a listener
     * @param l the listener to be removed
     */
    public void removeEventListener(PedometerEventListener l) {
        mEventHandler.removeListener(l);
    }

    /**
     * Starts the listening process to the internal step sensor
     */
    public void start() {
        synchronized (this) {
            // The flag makes repeated start calls register with SensorManager only once.
            if (!mStarted) {
                mStarted = true;
                startSensor();
            }
        }
    }

    private void startSensor() {
       // A fixed rate; PedometerParams rate is not read here.
       int rate = 2;
       mSensorManager.registerListener(mEventHandler, mSensor, rate, mHandler);
    }

    /**
     * Stops the listening process to the internal step sensor
     */
    public void stop() {
        synchronized (this) {
            // Repeated stop calls are no-ops.
            if (mStarted) {
                stopSensor();
                mStarted = false;
            }
        }
    }

    private void stopSensor() {
        mSensorManager.unregisterListener(mEventHandler, mSensor);
    }

    /**
     * Checks if the process of listening to the sensor is started or not.
     * @return true if the process has started; otherwise false
     */
    public boolean isStarted() {
        synchronized (this) {
            return mStarted;
        }
    }

    /**
     * The copy-on-write list lets the sensor thread iterate while listeners are added or removed
     * from other threads.
     */
    private static final class SensorEventHandler implements SensorEventListener {

        private List<PedometerEventListener> mListeners;

        public SensorEventHandler() {
            mListeners = new CopyOnWriteArrayList<>();
        }

        public void addListener(PedometerEventListener l) {
            if (l == null) {
                throw new IllegalArgumentException("listener should not be null");
            }

            // Duplicates are ignored, so each listener gets one callback per event.
            if (!mListeners.contains(l)) {
                mListeners.add(l);
            }
        }

        public void removeListener(PedometerEventListener l) {
            if (l == null) {
                throw new IllegalArgumentException("listener should not be null");
            }

            // Removing an unknown listener is a no-op.
            if (mListeners.contains(l)) {
                mListeners.remove(l);
            }
        }

        public void destroy() {
            mListeners.clear();
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // One event object is shared by all listeners.
            PedometerEvent pedometerEvent = new PedometerEvent(event);
            dispatchNumberOfStepsChanged(pedometerEvent);
        }

        private void dispatchNumberOfStepsChanged(PedometerEvent event) {
            for (PedometerEventListener l: mListeners) {
                l.onNumberOfStepsChanged(event);
            }
        }
    }

    /**
     * PedometerEventListener interface. Implement in order to get the step events
     */
    public interface PedometerEventListener {
        /**
         * Called when the the number of steps has been changed.
         * @param event the pedometer event
         */
        void onNumberOfStepsChanged(PedometerEvent event);
    }
}
