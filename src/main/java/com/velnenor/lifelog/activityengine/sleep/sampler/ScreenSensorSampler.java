/*
 * Checks once whether the default display is on and reports the result as a SCREEN sample. Each
 * sample() starts its own HandlerThread. As soon as that thread's looper is ready, it does the
 * check, reports TRIGGERED or NOT_TRIGGERED to the listener, and quits the thread.
 */
package com.velnenor.lifelog.activityengine.sleep.sampler;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.view.Display;

import com.velnenor.lifelog.activityengine.sleep.NormalizedValue;
import com.velnenor.lifelog.activityengine.sleep.SensorType;
import com.velnenor.lifelog.activityengine.sleep.SleepInputSampledListener;

/**
 * Sampler that uses the {@link DisplayManager}, or the {@link PowerManager} on older
 * platforms, to determine if the display is on.
 */
public class ScreenSensorSampler implements Sampler {

  private final Context mContext;

  private final SleepInputSampledListener mSleepInputSampledListener;

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public ScreenSensorSampler(Context context, SleepInputSampledListener listener) {
    mSleepInputSampledListener = listener;
    // Keeps the application context so the sampler does not hold on to a shorter-lived caller
    // context.
    mContext = context.getApplicationContext();
  }

  @Override
  public void sample() {
    HandlerThread handlerThread = new HandlerThread("ScreenSensor") {

      @Override
      protected void onLooperPrepared() {
        super.onLooperPrepared();
        NormalizedValue screenValue = NormalizedValue.NOT_TRIGGERED;
        // The comparison is strictly greater, so Lollipop itself still uses PowerManager; only
        // newer platforms query the display state.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
          DisplayManager displayManager =
              (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
          Display display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
          // Only STATE_ON counts as on. Off, doze and unknown states leave the value as
          // NOT_TRIGGERED.
          switch (display.getState()) {
            case Display.STATE_ON:
              screenValue = NormalizedValue.TRIGGERED;
              break;
          }
        } else {
          PowerManager powerManager = (PowerManager)mContext.getSystemService(
              Context.POWER_SERVICE);
          if (powerManager.isScreenOn()) {
            screenValue = NormalizedValue.TRIGGERED;
          }
        }

        if(mSleepInputSampledListener != null) {
          mSleepInputSampledListener.onSleepInputSampled(System.currentTimeMillis(),
              SensorType.SCREEN, screenValue.value());
        }

        // Ends the looper so the thread exits after one report.
        quitSafely();
      }
    };

    handlerThread.start();
  }

  @Override
  public boolean isEnabled() {
    // Always returns true, so every sample action the SleepReceiver handles runs this sampler.
    return true;
  }
}
