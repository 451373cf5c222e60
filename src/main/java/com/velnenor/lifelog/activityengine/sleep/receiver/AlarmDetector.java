/*
 * Listens for the alarm-ringing and alarm-dismissed broadcasts sent by the stock clock app and by
 * several vendor clock apps, and turns a dismissal into a sleep input sample. A static
 * IntentFilter is filled once when the class loads and holds every action. start() registers an
 * inner receiver against that filter, and stop() removes it. Both methods check whether the
 * receiver field is set, so a repeated call does nothing. The receiver only logs a ringing alarm,
 * but it passes a dismissal to the listener as a triggered ALARM reading stamped with the current
 * time.
 */
package com.velnenor.lifelog.activityengine.sleep.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.activityengine.sleep.NormalizedValue;
import com.velnenor.lifelog.activityengine.sleep.SensorType;
import com.velnenor.lifelog.activityengine.sleep.SleepInputSampledListener;

public class AlarmDetector {

  /**
   * Alarm alert and dismiss actions broadcast by the clock apps of various vendors.
   */
  private static final String HTC_ALARM_ALERT = "com.htc.android.worldclock.ALARM_ALERT";

  /**
   * Each clock app contributes a pair of actions: an ALERT action sent when the alarm starts
   * ringing, and a DONE action that the receiver treats as the user dismissing it. Every constant
   * must be added to the filter and also listed in the matching switch group. If it is missing
   * from the filter, the broadcast is never delivered. If it is missing from the switch, the
   * broadcast is ignored.
   */
  private static final String HTC_ALARM_DONE = "com.htc.android.worldclock.ALARM_DONE";

  private static final String HTC_ONE_ALARM_ALERT = "com.htc.android.ALARM_ALERT";

  private static final String HTC_ONE_ALARM_DONE = "com.htc.android.ALARM_DONE";

  private static final String LG_ALARM_ALERT =
      "com.lge.alarm.alarmclocknew.ALARM_ALERT";

  private static final String LG_ALARM_DONE =
      "com.lge.alarm.alarmclocknew.ALARM_DONE";

  private static final String MOTOROLA_ALARM_ALERT =
      "com.motorola.blur.alarmclock.ALARM_ALERT";

  private static final String MOTOROLA_ALARM_DONE =
      "com.motorola.blur.alarmclock.ALARM_DONE";

  private static final String ZTE_ALARM_ALERT =
      "zte.com.cn.alarmclock.ALARM_ALERT";

  private static final String ZTE_ALARM_DONE =
      "zte.com.cn.alarmclock.ALARM_DONE";

  private static final String SAMSUNG_ALARM_ALERT =
      "com.samsung.sec.android.clockpackage.alarm.ALARM_ALERT";

  private static final String SAMSUNG_ALARM_DONE =
      "com.samsung.sec.android.clockpackage.alarm.ALARM_DONE";

  private static final String SONY_ALARM_ALERT =
      "com.sonyericsson.alarm.ALARM_ALERT";

  private static final String SONY_ALARM_DONE =
      "com.sonyericsson.alarm.ALARM_DONE";

  private static final String LG_CLOCK_ALARM_ALERT =
      "com.lge.clock.ALARM_ALERT";

  private static final String LG_CLOCK_ALARM_DONE =
      "com.lge.clock.ALARM_DONE";

  private static final String NEXUS_ALARM_ALERT = "com.android.deskclock.ALARM_ALERT";

  private static final String NEXUS_ALARM_DONE = "com.android.deskclock.ALARM_DONE";

  private static final String ANDROID_ALARM_ALERT = "com.android.alarmclock.ALARM_ALERT";

  private static final String ANDROID_ALARM_DONE = "com.android.alarmclock.ALARM_DONE";

  /**
   * The filter is static and shared by every instance. The static block below fills it once before
   * any constructor runs, so start() can register it without further setup.
   */
  private static final IntentFilter ALARM_INTENT_FILTER = new IntentFilter();

  static {
    ALARM_INTENT_FILTER.addAction(NEXUS_ALARM_ALERT);
    ALARM_INTENT_FILTER.addAction(NEXUS_ALARM_DONE);

    ALARM_INTENT_FILTER.addAction(ANDROID_ALARM_ALERT);
    ALARM_INTENT_FILTER.addAction(ANDROID_ALARM_DONE);

    ALARM_INTENT_FILTER.addAction(SAMSUNG_ALARM_ALERT);
    ALARM_INTENT_FILTER.addAction(SAMSUNG_ALARM_DONE);

    ALARM_INTENT_FILTER.addAction(HTC_ALARM_ALERT);
    ALARM_INTENT_FILTER.addAction(HTC_ALARM_DONE);

    ALARM_INTENT_FILTER.addAction(HTC_ONE_ALARM_ALERT);
    ALARM_INTENT_FILTER.addAction(HTC_ONE_ALARM_DONE);

    ALARM_INTENT_FILTER.addAction(SONY_ALARM_ALERT);
    ALARM_INTENT_FILTER.addAction(SONY_ALARM_DONE);

    ALARM_INTENT_FILTER.addAction(ZTE_ALARM_ALERT);
    ALARM_INTENT_FILTER.addAction(ZTE_ALARM_DONE);

    ALARM_INTENT_FILTER.addAction(MOTOROLA_ALARM_ALERT);
    ALARM_INTENT_FILTER.addAction(MOTOROLA_ALARM_DONE);

    ALARM_INTENT_FILTER.addAction(LG_ALARM_ALERT);
    ALARM_INTENT_FILTER.addAction(LG_ALARM_DONE);

    ALARM_INTENT_FILTER.addAction(LG_CLOCK_ALARM_ALERT);
    ALARM_INTENT_FILTER.addAction(LG_CLOCK_ALARM_DONE);
  }

  /**
   * May be null, because the receiver checks it before each call. A detector with no listener
   * still logs alarms.
   */
  private final SleepInputSampledListener mSleepInputSampledListener;

  /**
   * Kept so that stop() unregisters on the same context that start() registered on.
   */
  private final Context mContext;

  /**
   * Non-null exactly while the receiver is registered, so it also serves as the started flag for
   * start() and stop().
   */
  private BroadcastReceiver mAlarmReceiver;

  public AlarmDetector(Context context, SleepInputSampledListener listener) {
    mSleepInputSampledListener = listener;
    mContext = context;
  }

  public void start() {
    // Without this guard, a second start() would register a second receiver, and each dismissal
    // would then be reported twice.
    if(mAlarmReceiver == null) {
      mAlarmReceiver = new AlarmReceiver();
      // No handler is passed, so onReceive runs on the context's main thread.
      mContext.registerReceiver(mAlarmReceiver, ALARM_INTENT_FILTER);
    }
  }

  public void stop() {
    if(mAlarmReceiver != null) {
      mContext.unregisterReceiver(mAlarmReceiver);
      // Cleared so that a later start() registers again. It also stops a second stop() from
      // unregistering twice, which Android rejects with an exception.
      mAlarmReceiver = null;
    }
  }

  /**
   * A non-static inner class, so it can reach the detector's listener field.
   */
  private class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // A String switch compares the action with equals, so only the listed actions have any
      // effect. Any other action falls through and does nothing.
      switch (action) {
        case ANDROID_ALARM_ALERT:
        case HTC_ALARM_ALERT:
        case HTC_ONE_ALARM_ALERT:
        case SONY_ALARM_ALERT:
        case ZTE_ALARM_ALERT:
        case MOTOROLA_ALARM_ALERT:
        case LG_ALARM_ALERT:
        case LG_CLOCK_ALARM_ALERT:
        case NEXUS_ALARM_ALERT:
        case SAMSUNG_ALARM_ALERT:
          // A ringing alarm produces no sample on its own; only the DONE group below feeds the
          // listener.
          Logger.d(LogcatCategory.SLEEP_DETECTOR, "Alarm detected");
          break;
        case ANDROID_ALARM_DONE:
        case HTC_ALARM_DONE:
        case HTC_ONE_ALARM_DONE:
        case SONY_ALARM_DONE:
        case ZTE_ALARM_DONE:
        case MOTOROLA_ALARM_DONE:
        case LG_ALARM_DONE:
        case LG_CLOCK_ALARM_DONE:
        case NEXUS_ALARM_DONE:
        case SAMSUNG_ALARM_DONE:
          Logger.d(LogcatCategory.SLEEP_DETECTOR, "Alarm dismissed by user");
          if(mSleepInputSampledListener != null) {
            // The dismissal is stamped with wall-clock time at receipt and sent as a TRIGGERED
            // ALARM reading.
            mSleepInputSampledListener
                .onSleepInputSampled(System.currentTimeMillis(), SensorType.ALARM,
                    NormalizedValue.TRIGGERED.value());
          }
          break;
      }
    }
  }
}
