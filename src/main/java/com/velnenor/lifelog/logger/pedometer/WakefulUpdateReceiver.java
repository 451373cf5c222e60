/*
 * Schedules a one-shot exact alarm that broadcasts the sensor-update action, and while registered
 * relays each broadcast to a SensorUpdateListener on the thread of the supplied Looper.
 * registerUpdate and unregisterUpdate set and cancel the alarm, and register and unregister attach
 * the receiver to a Context. The receiver has to be registered when the alarm fires. Each delivery
 * holds a timed partial wake lock from receipt until the listener returns, and the lock is tracked
 * in a shared list so unregister can release it early.
 */
package com.velnenor.lifelog.logger.pedometer;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.velnenor.lifelog.logger.util.AlarmScheduler;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class WakefulUpdateReceiver extends BroadcastReceiver {

    /**
     * A lock frees itself after 5000 ms even if the posted Update is never run.
     */
    private static final long TIMEOUT_WAKE_LOCK = 5000L;

    public static final String ACTION_UPDATE_SENSOR =
            "com.velnenor.lifelog.logger.intent.action.UPDATE_SENSOR";

    /**
     * Request code that, paired with the action, identifies one PendingIntent, so cancel and
     * schedule refer to the same alarm.
     */
    private static final int REQUEST_UPDATE = 0x1500;

    private boolean mRegistered = false;

    /**
     * Written from onReceive and from the handler thread. The copy-on-write list gives iteration a
     * stable snapshot during concurrent add or remove.
     */
    private List<PowerManager.WakeLock> mWakeLocks =
            new CopyOnWriteArrayList<PowerManager.WakeLock>();

    private SensorUpdateListener mListener;
    private Handler mHandler;

    private String mTag;

    /**
     * Any earlier update alarm is cancelled before the new one is set. The trigger is current
     * wall-clock time plus millisec, for example 5000 means five seconds later.
     */
    public static void registerUpdate(Context context, int millisec) {
        unregisterUpdate(context);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.add(Calendar.MILLISECOND, millisec);
        long triggerAtTime = cal.getTimeInMillis();
        PendingIntent pendingIntent = getUpdateIntent(context);
        AlarmScheduler.scheduleAlarmExactly(context, 0, triggerAtTime, pendingIntent);
    }

    public static void unregisterUpdate(Context context) {
        PendingIntent pendingIntent = getUpdateIntent(context);
        AlarmScheduler.unregisterAlarm(context, pendingIntent);
    }

    /**
     * FLAG_UPDATE_CURRENT reuses the existing PendingIntent for this request code instead of
     * creating a second one.
     */
    private static PendingIntent getUpdateIntent(Context context) {
        Intent intent = new Intent(ACTION_UPDATE_SENSOR);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context,
                REQUEST_UPDATE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return alarmIntent;
    }

    public interface SensorUpdateListener {
        public void onUpdateSensor();
    }

    public WakefulUpdateReceiver(SensorUpdateListener listener, Looper looper, String tag) {
        mListener = listener;
        mHandler = new Handler(looper);
        mTag = tag;
    }

    /**
     * Guarded by mRegistered, so a second call does not register the receiver twice.
     */
    public void register(Context context) {
        synchronized (this) {
            if (!mRegistered) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(ACTION_UPDATE_SENSOR);
                context.registerReceiver(this, filter);
                mRegistered = true;
            }
        }
    }

    /**
     * Releases locks whose Update is still queued. When such an Update runs, its isHeld check
     * skips the release.
     */
    public void unregister(Context context) {
        synchronized (this) {
            if (mRegistered) {
                context.unregisterReceiver(this);
                releaseWakeLocks();
                mRegistered = false;
            }
        }
    }

    /**
     * Skips locks whose timeout already ended them, since releasing an unheld lock throws.
     */
    private void releaseWakeLocks() {
        for (PowerManager.WakeLock wakeLock : mWakeLocks) {
            if(wakeLock.isHeld())
                wakeLock.release();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action, or a null intent, is ignored without taking a lock.
        if (intent == null || !ACTION_UPDATE_SENSOR.equals(intent.getAction())) {
            return;
        }
        dispatchUpdateSensor(context);
    }

    private void dispatchUpdateSensor(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, mTag);
        // Taking the lock before posting keeps the CPU awake between this broadcast returning and
        // the Update running.
        wakeLock.acquire(TIMEOUT_WAKE_LOCK);
        mWakeLocks.add(wakeLock);
        Update update = new Update(this, wakeLock);
        mHandler.post(update);
    }

    private static final class Update implements Runnable {

        private PowerManager.WakeLock mWakeLock;

        private WakefulUpdateReceiver mReceiver;

        public Update(WakefulUpdateReceiver updateReceiver, PowerManager.WakeLock wakeLock) {
            mReceiver = updateReceiver;
            mWakeLock = wakeLock;
        }

        @Override
        public void run() {
            if (mReceiver != null) {
                mReceiver.onUpdateSensor(mWakeLock);
            }
        }
    }

    /**
     * Executes on the handler's thread. The listener runs first, then the lock is removed and
     * released, so the lock spans the callback.
     */
    private void onUpdateSensor(PowerManager.WakeLock wakeLock) {
        if (mListener != null) {
            mListener.onUpdateSensor();
        }
        mWakeLocks.remove(wakeLock);
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
