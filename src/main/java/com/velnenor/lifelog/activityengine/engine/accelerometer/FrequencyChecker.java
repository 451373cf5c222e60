/*
 * Estimates the accelerometer's real delivery rate in whole hertz. getFrequency registers this
 * object on a new sensor manager, and onSensorChanged counts events for just over three seconds
 * from the first timestamp. It then reports the count per elapsed second to the listener and
 * unregisters. The start time and event list are never reset, so they belong to a single
 * measurement.
 */
package com.velnenor.lifelog.activityengine.engine.accelerometer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.velnenor.lifelog.activityengine.engine.model.SensorManager;
import com.velnenor.lifelog.activityengine.engine.model.SensorManagerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class FrequencyChecker implements SensorEventListener {

    private static final long SAMPLE_TIME = TimeUnit.SECONDS.toNanos(3);

    private final List<SensorEvent> mEvents = new ArrayList<>();

    private long mFirstTime;
    private SensorManager mSensorManager;
    private FrequencyCheckListener mFrequencyCheckListener;

    public void getFrequency(Context context, int samplingPeriodUs, FrequencyCheckListener listener) {
        mFrequencyCheckListener = listener;

        mSensorManager =
                SensorManagerFactory.createNewSensorManager(context,
                        SensorManagerFactory.SensorManagerType.DEFAULT);

        Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensorManager.registerListener(this, accelerometer, samplingPeriodUs);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Zero means no event has been seen yet, so the first event's timestamp becomes the start
        // of the window.
        if(mFirstTime == 0L){
            mFirstTime = event.timestamp;
        }

        if(event.timestamp - mFirstTime > SAMPLE_TIME){
            // Elapsed time is cut to whole seconds before dividing, and it is at least 3 here, so
            // the divisor is never zero. For example, 160 events after 3.4 s gives 160 / 3 = 53
            // Hz. The event that crosses the window is not counted.
            int frequecy = (int) (mEvents.size() / TimeUnit.NANOSECONDS.toSeconds(event.timestamp - mFirstTime));
            mFrequencyCheckListener.onFrequencyEstimated(frequecy);
             mSensorManager.unregisterListener(this);
        }else {
            mEvents.add(event);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public interface FrequencyCheckListener{
        void onFrequencyEstimated(int frequency);
    }
}
