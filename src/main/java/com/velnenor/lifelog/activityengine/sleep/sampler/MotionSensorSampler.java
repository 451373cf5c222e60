/*
 * Arms the one-shot significant-motion sensor and reports MOTION as triggered when it fires, or as
 * not triggered if five minutes pass without it firing. The trigger request and the timeout use
 * the same trigger listener object. The timeout tries to cancel the request, and only a successful
 * cancel, meaning the sensor has not fired, produces the NOT_TRIGGERED sample. Timeouts run on the
 * main looper through a handler created in the constructor.
 */
package com.velnenor.lifelog.activityengine.sleep.sampler;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.os.Build;
import android.os.Handler;

import com.velnenor.lifelog.activityengine.sleep.NormalizedValue;
import com.velnenor.lifelog.activityengine.sleep.SensorType;
import com.velnenor.lifelog.activityengine.sleep.SleepInputSampledListener;

import java.util.concurrent.TimeUnit;

/**
 * Class that detects motion events. The class will trigger the listener with a reset value
 * if no motion has been detected after a given amount of time.
 */
public class MotionSensorSampler implements Sampler {

  private final SensorManager mSensorManager;

  /**
   * Null when the device lacks a significant-motion sensor, in which case isEnabled() returns
   * false.
   */
  private final Sensor mSensor;

  private final SleepInputSampledListener mSleepInputSampledListener;

  private final Handler mHandler;

  private final TriggerEventListener mTriggerEventListener;

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public MotionSensorSampler(Context context, SleepInputSampledListener listener) {
    mHandler = new Handler(context.getMainLooper());
    mSleepInputSampledListener = listener;
    mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // From Lollipop on, the wake-up variant of the sensor is requested.
      mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION, true);
    } else {
      mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);
    }
    mTriggerEventListener = new TriggerEventListener() {
      @Override
      public void onTrigger(TriggerEvent event) {
        if(mSleepInputSampledListener != null) {
          mSleepInputSampledListener.onSleepInputSampled(System.currentTimeMillis(),
              SensorType.MOTION, NormalizedValue.TRIGGERED.value());
        }
      }
    };
  }

  @Override
  public void sample() {
    // A trigger sensor disables itself after firing once, so each sample() arms it again for one
    // event.
    mSensorManager.requestTriggerSensor(mTriggerEventListener, mSensor);
    mHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        // Example: motion at minute two fires onTrigger and disarms the sensor, so at minute five
        // the cancel returns false and nothing more is sent. With no motion, the cancel succeeds
        // and NOT_TRIGGERED follows.
        if(mSensorManager.cancelTriggerSensor(mTriggerEventListener, mSensor) &&
            mSleepInputSampledListener != null) {
          mSleepInputSampledListener.onSleepInputSampled(System.currentTimeMillis(),
              SensorType.MOTION, NormalizedValue.NOT_TRIGGERED.value());
        }
      }
    }, TimeUnit.MINUTES.toMillis(5));
  }

  @Override
  public boolean isEnabled() {
    return mSensor != null;
  }
}
