/*
 * Schedules a one-shot exact alarm that broadcasts the flush action, and once registered turns
 * that broadcast into a listener callback on a given Looper's thread. The static methods manage
 * the alarm, and the instance methods manage the receiver's dynamic registration. The receiver
 * must be registered before the alarm fires for the broadcast to reach it. Each broadcast takes a
 * partial wake lock with a timeout and posts a Flush runnable. That runnable calls the listener
 * and then drops and releases its lock. unregister releases any locks still tracked.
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

class WakefulFlushReceiver extends BroadcastReceiver {

    /**
     * Upper bound in milliseconds: a lock releases itself after this even if the posted Flush
     * never runs.
     */
    private static final long TIMEOUT_WAKE_LOCK = 5000L;

    public static final String ACTION_FLUSH =
            "com.velnenor.lifelog.logger.pedometer.intent.action.FLUSH";

    /**
     * The same request code and action yield the same PendingIntent, so unregisterFlush cancels
     * exactly what registerFlush scheduled.
     */
    private static final int REQUEST_FLUSH = 0x510;

    private boolean mRegistered = false;

    /**
     * Locks are added in onReceive and removed on the handler's thread. A copy-on-write list lets
     * releaseWakeLocks iterate a snapshot without ConcurrentModificationException.
     */
    private List<PowerManager.WakeLock> mWakeLocks =
            new CopyOnWriteArrayList<PowerManager.WakeLock>();

    private FlushListener mListener;
    private Handler mHandler;

    private String mTag;

    /**
     * Cancels any pending flush first, so at most one is scheduled. The trigger time is the wall
     * clock plus millisec, for example 60000 fires one minute from now.
     */
    public static void registerFlush(Context context, int millisec) {
        unregisterFlush(context);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.add(Calendar.MILLISECOND, millisec);
        long triggerAtTime = cal.getTimeInMillis();
        PendingIntent pendingIntent = getFlushIntent(context);
        AlarmScheduler.scheduleAlarmExactly(context, 0, triggerAtTime, pendingIntent);
    }

    public static void unregisterFlush(Context context) {
        PendingIntent pendingIntent = getFlushIntent(context);
        AlarmScheduler.unregisterAlarm(context, pendingIntent);
    }

    private static PendingIntent getFlushIntent(Context context) {
        Intent intent = new Intent(ACTION_FLUSH);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context,
                REQUEST_FLUSH, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return alarmIntent;
    }

    public interface FlushListener {
        public void onFlush();
    }

    public WakefulFlushReceiver(FlushListener listener, Looper looper, String tag) {
        mListener = listener;
        mHandler = new Handler(looper);
        mTag = tag;
    }

    /**
     * The mRegistered flag under the lock makes repeated calls no-ops.
     */
    public void register(Context context) {
        synchronized (this) {
            if (!mRegistered) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(ACTION_FLUSH);
                context.registerReceiver(this, filter);
                mRegistered = true;
            }
        }
    }

    /**
     * A Flush already posted still runs later. Its isHeld check then skips releasing a lock freed
     * here.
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

    private void releaseWakeLocks() {
        for (PowerManager.WakeLock wakeLock : mWakeLocks) {
            // Timed locks may already have expired, and release() on a lock that is no longer held
            // throws.
            if(wakeLock.isHeld())
                wakeLock.release();
        }
        mWakeLocks.clear();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION_FLUSH.equals(intent.getAction())) {
            return;
        }
        dispatchFlush(context);
    }

    private void dispatchFlush(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, mTag);
        // The lock is acquired before posting, so the device stays awake until the handler thread
        // reaches the Flush.
        wakeLock.acquire(TIMEOUT_WAKE_LOCK);
        mWakeLocks.add(wakeLock);
        Flush flush = new Flush(this, wakeLock);
        mHandler.post(flush);
    }

    private static final class Flush implements Runnable {

        private PowerManager.WakeLock mWakeLock;

        private WakefulFlushReceiver mReceiver;

        public Flush(WakefulFlushReceiver flushReceiver, PowerManager.WakeLock wakeLock) {
            mReceiver = flushReceiver;
            mWakeLock = wakeLock;
        }

        @Override
        public void run() {
            if (mReceiver != null) {
                mReceiver.onFlush(mWakeLock);
            }
        }
    }

    /**
     * Runs on the handler's looper. The listener is called before the lock is released, so the
     * lock covers the listener's work.
     */
    private void onFlush(PowerManager.WakeLock wakeLock) {
        if (mListener != null) {
            mListener.onFlush();
        }
        mWakeLocks.remove(wakeLock);
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
