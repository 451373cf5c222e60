/*
 * Turns screen, charger and unlock broadcasts into sleep input samples, and on a custom sample
 * action it runs every enabled sampler it was given. start() creates a dedicated HandlerThread and
 * registers the receiver with it. As a result, onReceive, the listener calls and each sampler's
 * sample() all run on that thread instead of the main thread. stop() unregisters, drops pending
 * work and quits the thread. A single flag, set on unlock, means a screen-off is reported only
 * when an unlock has happened since the last screen-on or reported screen-off.
 */
package com.velnenor.lifelog.activityengine.sleep.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;

import com.velnenor.lifelog.activityengine.sleep.NormalizedValue;
import com.velnenor.lifelog.activityengine.sleep.SensorType;
import com.velnenor.lifelog.activityengine.sleep.SleepInputSampledListener;
import com.velnenor.lifelog.activityengine.sleep.sampler.Sampler;

import java.util.Arrays;
import java.util.List;

/**
 * BroadcastReceiver that reports device usage events, such as screen, charging and user
 * presence changes, as sleep input, and triggers the samplers on request.
 */

public class SleepReceiver extends BroadcastReceiver {

  /**
   * Filled by the constructor rather than at class load, so it holds the actions only once an
   * instance has been created.
   */
  private static final IntentFilter SLEEP_INTENT_FILTER = new IntentFilter();

  private final SleepInputSampledListener mSleepInputSampledListener;

  /**
   * A fixed-size list backed by the varargs array. If no samplers are passed, the sample action
   * does nothing.
   */
  private final List<Sampler> mSamplers;

  private Handler mSleepEventHandler;

  private HandlerThread mHandlerThread;

  /**
   * Set on unlock, and cleared by screen-on and by a reported screen-off. It is read and written
   * only in onReceive, which runs on the handler thread.
   */
  private boolean mIsUserPresent;

  /**
   * Creates a new sleep receiver.
   *
   * @param listener  The sleep listener to notify.
   * @param samplers  The samplers that this receiver should sample on.
   */
  public SleepReceiver(SleepInputSampledListener listener, Sampler ... samplers) {
    mSleepInputSampledListener = listener;
    mSamplers = Arrays.asList(samplers);
    SLEEP_INTENT_FILTER.addAction(Intent.ACTION_SCREEN_ON);
    SLEEP_INTENT_FILTER.addAction(Intent.ACTION_SCREEN_OFF);
    SLEEP_INTENT_FILTER.addAction(Intent.ACTION_POWER_CONNECTED);
    SLEEP_INTENT_FILTER.addAction(Intent.ACTION_POWER_DISCONNECTED);
    SLEEP_INTENT_FILTER.addAction(Intent.ACTION_USER_PRESENT);
    // Custom action, not a system broadcast. The last case in onReceive matches it to run the
    // samplers.
    SLEEP_INTENT_FILTER.addAction("com.velnenor.lifelog.activityengine.ACTION_SAMPLE");
  }

  /**
   * Starts the receiver.
   * @param context  The context to use.
   */
  public void start(Context context) {
    // Each start() creates a new thread. stop() must be called before start() is called again,
    // because these fields are overwritten and the earlier thread could then no longer be quit.
    mHandlerThread = new HandlerThread("SleepEventThread");
    mHandlerThread.start();
    mSleepEventHandler = new Handler(mHandlerThread.getLooper());
    // Passing the handler makes the system deliver these broadcasts on the handler thread rather
    // than the main thread.
    context.registerReceiver(this, SLEEP_INTENT_FILTER, null, mSleepEventHandler);
  }

  /**
   * Stops the receiver.
   * @param context  The context to use.
   */
  public void stop(Context context) {
    // The order matters. Unregistering first means no new broadcast is queued, then
    // already-pending messages are removed, and then the looper finishes and exits. Calling stop()
    // before start() throws, because the handler and thread are still null.
    context.unregisterReceiver(this);
    mSleepEventHandler.removeCallbacksAndMessages(null);
    mHandlerThread.quitSafely();
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // Read once, so every sample from this broadcast carries the same receipt time.
    long timestamp = System.currentTimeMillis();
    String action = intent.getAction();
    switch(action) {
      case Intent.ACTION_SCREEN_OFF:
        // Example: an unlock sets the flag, and the next screen-off reports SCREEN and clears it.
        // A second screen-off without a new unlock then reports nothing.
        if(mIsUserPresent) {
          mSleepInputSampledListener.onSleepInputSampled(
              timestamp, SensorType.SCREEN, NormalizedValue.TRIGGERED.value());
          mIsUserPresent = false;
        }
        break;
      case Intent.ACTION_SCREEN_ON:
        // Turning the screen on without unlocking leaves the flag false, so the following
        // screen-off is not reported.
        mIsUserPresent = false;
        break;
      // Plugging in and unplugging both send the same TRIGGERED CHARGING value; only the timestamp
      // marks the change.
      case Intent.ACTION_POWER_CONNECTED:
        mSleepInputSampledListener.onSleepInputSampled(
            timestamp, SensorType.CHARGING, NormalizedValue.TRIGGERED.value());
        break;
      case Intent.ACTION_POWER_DISCONNECTED:
        mSleepInputSampledListener.onSleepInputSampled(
            timestamp, SensorType.CHARGING, NormalizedValue.TRIGGERED.value());
        break;
      case Intent.ACTION_USER_PRESENT:
        mIsUserPresent = true;
        mSleepInputSampledListener.onSleepInputSampled(
            timestamp, SensorType.USER_PRESENT, NormalizedValue.TRIGGERED.value());
        break;
      case "com.velnenor.lifelog.activityengine.ACTION_SAMPLE":
        // Samplers whose isEnabled() returns false are skipped. Each sample() call runs here on
        // the handler thread and may start work on its own thread.
        for (Sampler sampler : mSamplers) {
          if (sampler.isEnabled()) {
            sampler.sample();
          }
        }
        break;
    }
  }
}
