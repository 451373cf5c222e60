/*
 * Measures ambient light over a ten-second window and reports the rounded average as a LIGHT
 * sample. Each sample() starts its own HandlerThread. Once that thread's looper is ready, it
 * registers a fresh sensor listener and posts a delayed task on the same looper. When the task
 * runs, it unregisters the listener, passes the accumulated average to the sleep listener and
 * quits the thread. The listener collects readings in a SensorData object that keeps only a
 * running sum and a count.
 */
package com.velnenor.lifelog.activityengine.sleep.sampler;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.velnenor.lifelog.activityengine.sleep.NormalizedValue;
import com.velnenor.lifelog.activityengine.sleep.SensorType;
import com.velnenor.lifelog.activityengine.sleep.SleepInputSampledListener;

import java.util.concurrent.TimeUnit;

/**
 * Sampler that gathers information from a luminosity sensor and notify a
 * specified listener when the information is gathered.
 */
public class LuminositySensorSampler implements Sampler {

  private final SensorManager mSensorManager;

  /**
   * Null when the device has no light sensor. isEnabled() reports this so the caller can skip
   * sampling.
   */
  private final Sensor mSensor;

  private final SleepInputSampledListener mSleepInputSampledListener;

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public LuminositySensorSampler(Context context, SleepInputSampledListener listener) {
    mSleepInputSampledListener = listener;
    mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // From Lollipop on, the non-wake-up light sensor is requested explicitly; older platforms
      // only offer the one-argument lookup.
      mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT, false);
    } else {
      mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
    }
  }

  @Override
  public void sample() {
    // A new thread and listener are made per call, so overlapping calls each average their own
    // readings.
    HandlerThread handlerThread = new HandlerThread("Luminosity") {
      @Override
      protected void onLooperPrepared() {
        super.onLooperPrepared();
        final LightSensorEventListener listener = new LightSensorEventListener();
        // Readings accumulate until the delayed task below unregisters this listener.
        mSensorManager.registerListener(listener, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
        Handler handler = new Handler(getLooper());
        // The delayed task runs on this thread's looper, ten seconds after the listener was
        // registered.
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            mSensorManager.unregisterListener(listener);
            if(mSleepInputSampledListener != null) {
              // If no reading arrived within the window, the reported average is 0.
              mSleepInputSampledListener.onSleepInputSampled(System.currentTimeMillis(),
                  SensorType.LIGHT, listener.getSensorData().getAverageValue());
            }
            // Ends the looper so the thread exits after the sample is reported.
            quitSafely();
          }
        }, TimeUnit.SECONDS.toMillis(10));
      }
    };
    handlerThread.start();
  }

  @Override
  public boolean isEnabled() {
    return mSensor != null;
  }

  private static class LightSensorEventListener implements SensorEventListener {

    /**
     * Each listener has its own accumulator, so every ten-second window starts from zero.
     */
    private final SensorData mSensorData = new SensorData();

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
      mSensorData.addSensorEvent(sensorEvent);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
      // Not needed in this listener.
    }

    private SensorData getSensorData() {
      return mSensorData;
    }
  }

  /**
   * Sensor data object that accumulates the values obtained from the sensor and gives their
   * rounded average.
   */
  private static class SensorData {

    private static final float THRESHOLD = 100;

    private float mSum = 0;

    private int mNumberOfEvents = 0;

    private void addSensorEvent(SensorEvent sensorEvent) {
      // A light sensor reports its value in the first element of the array.
      float value = sensorEvent.values[0];
      mSum += value;
      mNumberOfEvents++;
    }

    private float getAverageValue() {
      float average = 0;
      if(mNumberOfEvents > 0) {
        // Example: readings of 40, 50 and 61 give a sum of 151 over 3 events, an average of 50.33,
        // rounded to 50.
        average = mSum / (float) mNumberOfEvents;
      }
      // Math.round on a float returns an int, which is widened back to float here.
      return Math.round(average);
    }

    private NormalizedValue getNormalizedValue() {
      // Example: an average of 99.6 rounds to 100, which meets THRESHOLD and gives TRIGGERED. An
      // average of 99.4 rounds to 99 and gives NOT_TRIGGERED.
      return getAverageValue() >= THRESHOLD ?
          NormalizedValue.TRIGGERED : NormalizedValue.NOT_TRIGGERED;
    }
  }
}
