package com.velnenor.lifelog.logger.physical;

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
import android.text.format.DateUtils;

import com.velnenor.lifelog.logger.util.AlarmScheduler;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A Broadcast receiver that is used to receive flush intents. It will acquire
 * a wake lock while passing the intent to the listener and release the wake
 * lock once back in the receiver.
 */
class WakefulFlushReceiver extends BroadcastReceiver {

    public static final String ACTION_FLUSH = "com.velnenor.lifelog.logger.physical.intent.action.FLUSH";
    /**
     * The interface for the broadcast receiver.
     */
    public interface FlushListener {

        /**
         * Called when a flush request was received. Opportunity for the
         * implementer to call flush, and should return as soon as possible.
         */
        public void onFlush();
    }
    /**
     * The max life span for the wake lock in millis.
     */
    private static final long TIMEOUT_WAKE_LOCK = 5 * DateUtils.SECOND_IN_MILLIS;
    /**
     * The request id, used when building the pending intent.
     */
    private static final int REQUEST_FLUSH = 1280;
    /**
     * Is the receive registered.
     */
    private boolean mRegistered;
    /**
     * The listener that will be triggered on flush.
     */
    private FlushListener mListener;
    /**
     * The handler to use for the flush listener.
     */
    private Handler mHandler;
    /**
     * The list of wake locks held.
     */
    private List<WakeLock> mWakeLocks;
    /**
     * The tag for the wake locks, use to ease debugging.
     */
    private String mTag;

    /**
     * Any pending flush alarm is cancelled first, so at most one is pending. The new alarm fires
     * at now plus millis in wall-clock time and wakes the device. For example, millis 60000 fires
     * one minute after the call.
     */
    public static void registerFlush(Context context, int millis) {
        unregisterFlush(context);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.add(Calendar.MILLISECOND, millis);
        long time = cal.getTimeInMillis();
        PendingIntent pi = getFlushIntent(context);
        AlarmScheduler.scheduleAlarmExactly(context, AlarmManager.RTC_WAKEUP, time, pi);
    }

    public static void unregisterFlush(Context context) {
        PendingIntent pi = getFlushIntent(context);
        AlarmScheduler.unregisterAlarm(context, pi);
    }

    /**
     * The same action and request code are used on every call, so each call yields a matching
     * PendingIntent. That is what lets unregisterFlush cancel the alarm that registerFlush
     * scheduled.
     */
    private static PendingIntent getFlushIntent(Context context) {
        Intent intent = new Intent(ACTION_FLUSH);
        PendingIntent pi = PendingIntent.getBroadcast(context, REQUEST_FLUSH,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pi;
    }

    /**
     * Creates a flush receiver that tells the listener to flush.
     * @param listener the listener to call flush.
     * @param looper the looper to use for dispatch.
     * @param tag the tag for the wake locks.
     */
    public WakefulFlushReceiver(FlushListener listener, Looper looper, String tag) {
        // A copy-on-write list lets releaseWakeLocks iterate while the handler thread removes
        // finished locks.
        this.mWakeLocks = new CopyOnWriteArrayList<WakeLock>();
        this.mRegistered = false;
        this.mListener = listener;
        this.mHandler = new Handler(looper);
        this.mTag = tag;
    }

    /**
     * Register the receiver with the provided context.
     * @param context the context to use for the registration.
     */
    public void register(Context context) {
        // mRegistered guards against registering the same receiver twice.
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
     * Unregister this receiver, unregisters the receiver and clears all wake
     * locks held.
     * @param context the context to use for the unregisters.
     */
    public void unregister(Context context) {
        synchronized (this) {
            if (mRegistered) {
                context.unregisterReceiver(this);
                // Outstanding wake locks are released here. Flush tasks already posted still run,
                // find their lock no longer held, and skip the release.
                releaseWakeLocks();
                mRegistered = false;
            }
        }
    }

    /**
     * Unlocks all the wake locks held, cleans out the list after
     * doing so.
     */
    private void releaseWakeLocks() {
        for (WakeLock wl : mWakeLocks) {
            if (wl.isHeld()) {
                wl.release();
            }
        }
        mWakeLocks.clear();
    }

    /**
     * Will be called when the flush intent is received, acquires a
     * wake lock from the power manager service, posts the flush event to the
     * handler.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        /* Only the flush action is handled */
        if (intent == null || !ACTION_FLUSH.equals(intent.getAction())) {
            return;
        }
        dispatchFlush(context);
    }

    /**
     * Acquires a wake lock and posts the flush event.
     */
    private void dispatchFlush(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The lock is taken in the receiver so the device stays awake until the handler thread
        // runs the listener.
        WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, mTag);
        // The 5-second timeout ends the lock even if the posted task never runs.
        wl.acquire(TIMEOUT_WAKE_LOCK);
        mWakeLocks.add(wl);
        Runnable flushTask = new Flush(this, wl);
        mHandler.post(flushTask);
    }

    /**
     * This runs on the handler's looper. The lock may already be released by its timeout or by
     * unregister, so it is released only if still held.
     */
    private void onFlush(WakeLock wl) {
        if (mListener != null) {
            mListener.onFlush();
        }
        mWakeLocks.remove(wl);
        if (wl.isHeld()) {
            wl.release();
        }
    }

    private static final class Flush implements Runnable {

        private WakeLock mWl;
        private WakefulFlushReceiver mReceiver;

        public Flush(WakefulFlushReceiver receiver, WakeLock wl) {
            this.mReceiver = receiver;
            this.mWl = wl;
        }

        @Override
        public void run() {
            if (mReceiver != null) {
                mReceiver.onFlush(mWl);
            }
        }
    }
}
