/*
 * Watches for delayed alarms on Stamina devices. After start(), each onScreenOff() sets an exact
 * wakeup alarm 20 minutes ahead, carrying the expected fire time, and onReceive() shows the
 * Stamina mode notification when the alarm arrives more than 5 minutes late. stop() cancels the
 * pending alarm, and mStarted gates the other calls, so start() must run before screen events have
 * any effect.
 */
package com.velnenor.lifelog.logger.powersave;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.logger.notification.StaminaModeNotificationHandler;
import com.velnenor.lifelog.logger.observer.ScreenObserver;
import com.velnenor.lifelog.logger.util.DeviceUtils;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Contains logic to detect if the device is using power save mode.
 */
public class PowerSaveDetector extends BroadcastReceiver implements ScreenObserver.ScreenStateListener {
    /**
     * The alarm and the receiver are matched through this action, and stop() rebuilds the same
     * PendingIntent from it to cancel the alarm.
     */
    private static final String ACTION =
            "com.velnenor.lifelog.powersave.POWER_SAVE_DETECTED";
    private static final String ETA_EXTRA = "eta_extra";
    private static final long INVALID_VALUE = -1L;
    /**
     * This one static Intent is shared by every instance, and onScreenOff() writes its extra in
     * place.
     */
    private static final Intent POWER_SAVE_INTENT = new Intent(ACTION);

    /**
     * Delay: 20 minutes.
     * */
    private static final long DELAY = TimeUnit.MINUTES.toMillis(20);

    /**
     * Acceptable: 5 minutes.
     * */
    private static final long ACCEPTABLE_DEVIATION = TimeUnit.MINUTES.toMillis(5);

    /**
     * Lets only the first start() and the first stop() after it take effect.
     */
    private final AtomicBoolean mStarted = new AtomicBoolean();

    private Context mContext;
    private AlarmManager mAlarmManager;

    /**
     * Starts power save detector.
     * @param context the current context.
     */
    public void start(Context context) {
        // Unsupported devices never set mStarted, so later screen-off events set no alarm there.
        if (DeviceUtils.isStaminaSupported(context)) {
            // mContext is replaced on every call on a supported device, even when the detector is
            // already running.
            mContext = context;
            if (mStarted.compareAndSet(false, true)) {
                mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            } else {
                Logger.d("Power save detector is already running.");
            }
        } else {
            Logger.d("Power save detector not implemented for non Stamina devices.");
        }
    }

    /**
     * Stops power save detector.
     */
    public void stop() {
        if (mStarted.compareAndSet(true, false)) {
            // The alarm is looked up by the same request code 0 and the same action as in
            // onScreenOff(), so this finds and cancels the alarm set there.
            int flags = PendingIntent.FLAG_CANCEL_CURRENT;
            PendingIntent sender = PendingIntent.getBroadcast(mContext, 0, POWER_SAVE_INTENT, flags);
            if (sender != null) {
                sender.cancel();
                mAlarmManager.cancel(sender);
            }
        }
    }

    @Override
    public void onScreenOff() {
        // Screen-off events before start() or after stop() are ignored.
        if (mStarted.get()) {
            // The time is on the elapsed-realtime clock, which keeps counting during sleep, so it
            // can be compared in onReceive(); for example, 1,000,000 ms now gives an eta of
            // 2,200,000 ms.
            long eta = SystemClock.elapsedRealtime() + DELAY;
            POWER_SAVE_INTENT.putExtra(ETA_EXTRA, eta);

            Logger.d("Screen off so Power save detector setting alarm");
            // FLAG_UPDATE_CURRENT writes the new eta into the existing PendingIntent, and setExact
            // with that same PendingIntent replaces any earlier alarm, so only the latest
            // screen-off is timed.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            PendingIntent sender = PendingIntent.getBroadcast(mContext, 0, POWER_SAVE_INTENT, flags);
            mAlarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, eta, sender);
        }
    }

    @Override
    public void onScreenOn() {
        // Not used.
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        long eta = intent.getLongExtra(ETA_EXTRA, INVALID_VALUE);
        // If it fires at 2,560,000 ms against an eta of 2,200,000 ms, the deviation is 360 s,
        // which is over the 300 s limit, so the notice is shown; at 2,400,000 ms it is 200 s and
        // nothing happens.
        long deviation = SystemClock.elapsedRealtime() - eta;
        Logger.d("Power save detector deviation was " + TimeUnit.MILLISECONDS.toSeconds(deviation)
                + ", acceptable is " + TimeUnit.MILLISECONDS.toSeconds(ACCEPTABLE_DEVIATION));
        // A missing extra gives -1, which would make the deviation huge, so that case is excluded
        // first.
        if (eta != INVALID_VALUE && deviation > ACCEPTABLE_DEVIATION) {
            StaminaModeNotificationHandler snh = new StaminaModeNotificationHandler(context);
            // The alarm is set only on Stamina devices, so the notice names Stamina there.
            snh.displayNotification(DeviceUtils.isStaminaSupported(context));
        }
    }
}
