/*
 * Estimates the real rate at which the accelerometer delivers events by counting them over a
 * window of about three seconds. getFrequency stores the listener, registers this object with a
 * new SensorManager and returns at once. The estimate arrives later in onSensorChanged: the first
 * event past the window computes events per whole second, reports it once and unregisters. The
 * counters are never reset, so each instance is good for a single measurement.
 */
package com.velnenor.lifelog.logger.engine.accelerometer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.velnenor.lifelog.logger.engine.model.SensorManager;
import com.velnenor.lifelog.logger.engine.model.SensorManagerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * This class checks the frequency at which the Accelerometer sensor delivers events by counting
 * the events sampled within a fixed time interval (3s).
 */
public class FrequencyChecker implements SensorEventListener {

    /**
     * Window length in nanoseconds, the same unit as SensorEvent.timestamp, so the two can be
     * compared directly.
     */
    private static final long SAMPLE_TIME = TimeUnit.SECONDS.toNanos(3);

    /**
     * Only the size of this list is read; it counts the events that fall inside the window.
     */
    private final List<SensorEvent> mEvents = new ArrayList<>();

    private FrequencyCheckListener mFrequencyCheckListener;

    /**
     * Timestamp of the first event; 0 means no event has arrived yet.
     */
    private long mFirstTime;
    private SensorManager mSensorManager;

    public interface FrequencyCheckListener {
        void onFrequencyEstimated(int frequencyInHz);
    }

    /**
     * Check the current behavior of the Accelerometer
     * and call the listener when the analysis is finished.
     * @param context the Context
     * @param samplingPeriodUs the periodicity of events in us
     * @param frequencyCheckListener the listener to be called when the analysis is finished
     */
    public void getFrequency(
            Context context, int samplingPeriodUs, FrequencyCheckListener frequencyCheckListener) {
        mFrequencyCheckListener = frequencyCheckListener;

        // The manager must be kept in a field because onSensorChanged unregisters through it when
        // the window ends.
        mSensorManager = SensorManagerFactory.createNewSensorManager(context, SensorManagerFactory.SensorManagerType.DEFAULT);
        Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensorManager.registerListener(this, sensor, samplingPeriodUs);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The first event both starts the window and is counted, because it falls through to the
        // else branch below.
        if (mFirstTime == 0) {
            mFirstTime = event.timestamp;
        }

        // Strictly greater, so an event exactly three seconds after the first is still counted.
        if ((event.timestamp - mFirstTime) > SAMPLE_TIME) {
            // toSeconds truncates, so for example 152 events with the closing event 3.04 s after
            // the first give 152 / 3 = 50 Hz.
            int frequencyInHz = (int) (
                    mEvents.size() / TimeUnit.NANOSECONDS.toSeconds(event.timestamp - mFirstTime));
            mFrequencyCheckListener.onFrequencyEstimated(frequencyInHz);
            mSensorManager.unregisterListener(this);
        } else {
            mEvents.add(event);
        }
    }

}
