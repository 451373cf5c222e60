/*
 * Schedules an exact wake-up alarm that sends a flush broadcast, and turns each such broadcast
 * into a listener callback on a given looper while a partial wake lock keeps the device awake. The
 * static registerFlush and unregisterFlush work only through the alarm's PendingIntent, so they
 * need no instance. An instance must call register before the broadcast reaches it. Each broadcast
 * it receives takes a timed wake lock, adds it to a shared list and posts a Flush runnable, which
 * calls the listener and then releases that lock; unregister releases any locks still held.
 */
package com.velnenor.lifelog.logger.stepdetector.software;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import com.velnenor.lifelog.logger.util.AlarmScheduler;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Helper class to manage wakeful flush of step detector event data.
 *
 */
class WakefulFlushReceiver extends BroadcastReceiver {
    // Hiding this class from the outside since it is an internal class.

    private static final int REQUEST_FLUSH = 1296;

    /**
     * Action of the broadcast the alarm sends; onReceive ignores any intent with a different
     * action.
     */
    public static final String ACTION_FLUSH =
            "com.velnenor.lifelog.logger.pedometer.intent.action.FLUSH";

    /**
     * Each wake lock times out after 5000 ms, so a flush that has not run by then no longer keeps
     * the device awake.
     */
    private static final long TIMEOUT_WAKE_LOCK = 5000;

    private boolean mRegistered = false;

    private FlushListener mListener;

    private Handler mHandler;

    /**
     * Copy-on-write list, because the handler thread removes locks from it while unregister may
     * iterate it from another thread.
     */
    private List<WakeLock> mWakeLocks = new CopyOnWriteArrayList<WakeLock>();

    private String mTag;

    /**
     * Registers flush, call this method to start time for flush.
     * @param context context to use
     * @param elapsedMillis milliseconds before next flush
     */
    public static void registerFlush(final Context context,
            final int elapsedMillis) {
        // Cancelling first leaves at most one flush alarm pending, since getFlushIntent always
        // returns an intent with the same action and request code.
        unregisterFlush(context);

        // The wake time is wall-clock now plus elapsedMillis, e.g. now + 60000 for a flush one
        // minute later; RTC_WAKEUP wakes the device at that time.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.MILLISECOND, elapsedMillis);

        final long wakeupMillis = calendar.getTimeInMillis();

        final PendingIntent flush = getFlushIntent(context);
        AlarmScheduler.scheduleAlarmExactly(context,
                AlarmManager.RTC_WAKEUP, wakeupMillis, flush);
    }

    /**
     * Unregister a flush.
     * @param context context to use
     */
    public static void unregisterFlush(final Context context) {
        final PendingIntent flush = getFlushIntent(context);
        AlarmScheduler.unregisterAlarm(context, flush);
    }

    /**
     * The same action and request code give an equal PendingIntent on each call, which lets
     * unregisterFlush cancel an alarm set by registerFlush.
     */
    private static PendingIntent getFlushIntent(final Context context) {
        final Intent intent = new Intent(ACTION_FLUSH);
        return PendingIntent.getBroadcast(context,
                REQUEST_FLUSH,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Constructor.
     * @param listener listener to use
     * @param looper looper to use
     * @param tag tag for the wake locks
     */
    public WakefulFlushReceiver(final FlushListener listener,
            final Looper looper,
            final String tag) {
        mListener = listener;
        mHandler = new Handler(looper);
        mTag = tag;
    }

    /**
     * Registers broadcast receiver.
     * @param context context to use
     */
    public void register(final Context context) {
        // mRegistered keeps the receiver from being registered twice, and unregister from being
        // called on a receiver that is not registered.
        synchronized (this) {
            if (!mRegistered) {
                final IntentFilter filter = new IntentFilter();
                filter.addAction(ACTION_FLUSH);
                context.registerReceiver(this, filter);
                mRegistered = true;
            }
        }
    }

    /**
     * Unregister broadcast receiver.
     * @param context context to use
     */
    public void unregister(final Context context) {
        synchronized (this) {
            if (mRegistered) {
                context.unregisterReceiver(this);
                // Releases locks for flushes that have not run yet; a Flush already posted can
                // still run later and call the listener.
                releaseWakeLocks();
                mRegistered = false;
            }
        }
    }

    private void releaseWakeLocks() {
        for (final WakeLock wakeLock : mWakeLocks) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
        mWakeLocks.clear();
    }

    @Override
    public void onReceive(final Context context,
            final Intent intent) {
        if (intent != null && ACTION_FLUSH.equals(intent.getAction())) {
            dispatchFlush(context);
        }
    }

    private void dispatchFlush(final Context context) {
        final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The lock is taken before posting, so the device stays awake until the handler thread
        // runs the flush, up to the timeout.
        final WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, mTag);
        wakeLock.acquire(TIMEOUT_WAKE_LOCK);
        mWakeLocks.add(wakeLock);
        final Flush flush = new Flush(this, wakeLock);
        mHandler.post(flush);
    }

    /**
     * Runs on the handler's looper thread and releases the lock only after the listener returns.
     * The isHeld check skips a lock that has already timed out or that unregister has released.
     */
    private void onFlush(final WakeLock wakeLock) {
        if (mListener != null) {
            mListener.onFlush();
        }
        mWakeLocks.remove(wakeLock);
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Flush listener.
     *
     */
    public interface FlushListener {
        void onFlush();
    }

    /**
     * A static nested class that holds the receiver and the wake lock for one posted flush.
     */
    private static final class Flush implements Runnable {

        private WakefulFlushReceiver mReceiver;

        private WakeLock mWakeLock;

        public Flush(final WakefulFlushReceiver receiver,
                final WakeLock wakeLock) {
            mReceiver = receiver;
            mWakeLock = wakeLock;
        }

        @Override
        public void run() {
            if (mReceiver != null) {
                mReceiver.onFlush(mWakeLock);
            }
        }
    }
}
