package com.velnenor.lifelog.logger.motion;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.velnenor.lifelog.logger.util.AlarmScheduler;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Broadcast receiver for motion update event.
 */
class WakefulMotionUpdateReceiver extends BroadcastReceiver {

    /**
     * Intent action to trigger motion update event.
     */
    public static final String ACTION_UPDATE_MOTION
            = "com.velnenor.lifelog.logger.motion.intent.action.UPDATE_MOTION";

    private static final int REQUEST_UPDATE = 1536;
    private static final long TIMEOUT_WAKE_LOCK = 1000L;
    private boolean mRegistered = false;
    private List<PowerManager.WakeLock> mWakeLocks = new CopyOnWriteArrayList<>();
    private MotionUpdateListener mListener;
    private Handler mHandler;
    private String mTag;

    /**
     * Triggers next motion update event in specified milliseconds.
     * @param context the application context
     * @param delay time to register motion update in milliseconds
     */
    public static void registerUpdate(Context context, int delay) {
        // Any pending alarm is cancelled first, so at most one update stays scheduled. The
        // PendingIntent from getUpdateIntent matches the one registered earlier.
        unregisterUpdate(context);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.MILLISECOND, delay);
        long wakeup = calendar.getTimeInMillis();
        PendingIntent pi = getUpdateIntent(context);
        AlarmScheduler.scheduleAlarmExactly(context, AlarmManager.RTC_WAKEUP, wakeup, pi);
    }

    /**
     * Unregisters pending event if exists.
     * @param context the application context
     */
    public static void unregisterUpdate(Context context) {
        PendingIntent pi = getUpdateIntent(context);
        AlarmScheduler.unregisterAlarm(context, pi);
    }

    /**
     * The same action and request code 1536 always produce a matching PendingIntent, so
     * registerUpdate and unregisterUpdate refer to the same alarm. FLAG_UPDATE_CURRENT reuses an
     * existing intent instead of creating a second one.
     */
    private static PendingIntent getUpdateIntent(Context context) {
        Intent intent = new Intent(ACTION_UPDATE_MOTION);
        return PendingIntent.getBroadcast(context, REQUEST_UPDATE,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Constructs wakeful receiver.
     * @param listener the motion update listener
     * @param looper the looper to execute the motion update action
     * @param tag a log tag for wake lock
     */
    public WakefulMotionUpdateReceiver(MotionUpdateListener listener,
            Looper looper, String tag) {
        if (listener == null) {
            throw new IllegalArgumentException("listener should not be null");
        }
        mListener = listener;
        if (looper == null) {
            throw new IllegalArgumentException("looper should not be null");
        }
        mHandler = new Handler(looper);
        mTag = tag;
    }

    /**
     * Registers receiver to listen for motion update event.
     * @param context the application context
     */
    public void register(Context context) {
        // Repeated calls are ignored, so registerReceiver is called only once until unregister.
        synchronized (this) {
            if (!mRegistered) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(ACTION_UPDATE_MOTION);
                context.registerReceiver(this, filter);
                mRegistered = true;
            }
        }
    }

    /**
     * Unregisters receiver of motion update event.
     * @param context the application context
     */
    public void unregister(Context context) {
        synchronized (this) {
            if (mRegistered) {
                context.unregisterReceiver(this);
                // This releases the locks of updates still queued on the handler. When those
                // updates run later, they find their lock no longer held and skip the release.
                releaseWakeLocks();
                mRegistered = false;
            }
        }
    }

    private void releaseWakeLocks() {
        for (PowerManager.WakeLock wakeLock : mWakeLocks) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
        mWakeLocks.clear();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Null intents and any other action are ignored.
        if (intent != null && ACTION_UPDATE_MOTION.equals(intent.getAction())) {
            Bundle params = intent.getExtras();
            dispatchUpdateMotion(context, params);
        }
    }

    private void dispatchUpdateMotion(Context context, Bundle params) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, mTag);
        // The lock times out after 1000 ms, so the device can sleep even if the posted Update
        // never runs. It is also tracked in mWakeLocks so that unregister can release it early.
        wakeLock.acquire(TIMEOUT_WAKE_LOCK);
        mWakeLocks.add(wakeLock);
        Update update = new Update(this, wakeLock, params);
        mHandler.post(update);
    }

    /**
     * The listener runs first, so the wake lock covers its work. The lock is released only if
     * still held, because the timeout or unregister may already have released it.
     */
    private void onUpdateMotion(PowerManager.WakeLock wakeLock, Bundle params) {
        if (mListener != null) {
            mListener.onUpdateMotion(params);
        }
        mWakeLocks.remove(wakeLock);
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    public interface MotionUpdateListener {
        /**
         * Informs that motion update event occurred.
         * The method is called on the receiver's looper after the broadcast is received
         * at {@link #onReceive(Context, Intent)}.
         * @param extras the extras of the received intent, can be {@code null}
         */
        void onUpdateMotion(Bundle extras);
    }

    private static final class Update implements Runnable {

        private WakefulMotionUpdateReceiver mReceiver;
        private PowerManager.WakeLock mWakeLock;
        private Bundle mParams;

        public Update(WakefulMotionUpdateReceiver receiver,
                PowerManager.WakeLock wakeLock, Bundle params) {
            mReceiver = receiver;
            mWakeLock = wakeLock;
            mParams = params;
        }

        @Override
        public void run() {
            if (mReceiver != null) {
                mReceiver.onUpdateMotion(mWakeLock, mParams);
            }
        }
    }

}
