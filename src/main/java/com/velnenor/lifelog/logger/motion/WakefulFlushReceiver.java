package com.velnenor.lifelog.logger.motion;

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
 * Broadcast receiver for triggering the event processing.
 */
class WakefulFlushReceiver extends BroadcastReceiver {
    /**
     * Intent to filter out the related event dispatching.
     */
    public static final String ACTION_FLUSH = "com.velnenor.lifelog.logger.motion.intent.action.FLUSH";
    /**
     * The time millis out of the reference wake lock.
     */
    private static final long TIMEOUT_WAKE_LOCK = 5000;
    /**
     * Request code of the pending intent for the flushing.
     */
    private static final int REQUEST_FLUSH = 1281;
    /**
     * Callback the event processing.
     */
    private FlushListener mListener;
    /**
     * The snapshot of the receiver request.
     */
    private boolean mRegistered = false;
    /**
     * The handler-related look is required for the running processing.
     */
    private Handler mHandler;
    /**
     * List of wake locks should be released after processing the event.
     */
    private List<WakeLock> mWakeLocks = new CopyOnWriteArrayList<WakeLock>();
    /**
     * The tag is used to trace the origin of the wake lock.
     */
    private String mTag;

    /**
     * Creates an instance with given local callback agent.
     * The receiver must be manually registered on the context which this listener works.
     *
     * @param listener The callback agent.
     * @param looper   The looper to get further user requests.
     * @param tag      The registered tag of wake lock.
     *
     * @see #register(android.content.Context)
     */
    public WakefulFlushReceiver(FlushListener listener, Looper looper, String tag) {
        mListener = listener;
        mHandler = new Handler(looper);
        mTag = tag;
    }

    /**
     * Registers an enqueued alarm event with the wakeful flush pending intent.
     *
     * @param context The source context to register the pending intent.
     * @param timeMillis The delay time millis for flushing the acceleration sensor.
     */
    public static void registerFlush(Context context, int timeMillis) {
        // Any pending alarm is cancelled first, so at most one flush alarm is outstanding.
        unregisterFlush(context);
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        // The trigger time is now plus timeMillis; for example, 50000 fires about 50 s from now.
        // RTC_WAKEUP uses wall-clock time and wakes the device.
        now.add(Calendar.MILLISECOND, timeMillis);
        long triggerTime = now.getTimeInMillis();
        PendingIntent intent = getFlushIntent(context);
        AlarmScheduler.scheduleAlarmExactly(context, AlarmManager.RTC_WAKEUP, triggerTime, intent);
    }

    /**
     * Unregisters any possible alarm events.
     *
     * @param context The source context to clean up the pending intent.
     */
    public static void unregisterFlush(Context context) {
        PendingIntent intent = getFlushIntent(context);
        AlarmScheduler.unregisterAlarm(context, intent);
    }

    /**
     * Generates a pending intent based on the context provided.
     * @param context The context of the alarms manager.
     * @return The pending intent with the flush action.
     */
    private static PendingIntent getFlushIntent(Context context) {
        Intent intent = new Intent(ACTION_FLUSH);
        // The same request code and action give the same PendingIntent, which lets unregisterFlush
        // cancel what registerFlush scheduled.
        return PendingIntent.getBroadcast(context, REQUEST_FLUSH, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Adds a {@code BroadcastReceiver}.
     *
     * @param context The context to hold the broadcast receiver.
     */
    public void register(Context context) {
        synchronized (this) {
            if (!mRegistered) {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(ACTION_FLUSH);
                // The receiver is registered at runtime, so a flush broadcast sent while it is
                // unregistered is lost.
                context.registerReceiver(this, intentFilter);
                mRegistered = true;
            }
        }
    }

    /**
     * Removes a {@code BroadcastReceiver}.
     *
     * @param context The context to cancel the broadcast receiver.
     */
    public void unregister(Context context) {
        synchronized (this) {
            if (mRegistered) {
                context.unregisterReceiver(this);
                // This releases locks of posted Flush runnables. Those runnables still run later
                // and skip the release through isHeld.
                releaseWakeLocks();
                mRegistered = false;
            }
        }
    }

    /**
     * Released the potential wake locks which are held to avoid the system in sleep mode.
     */
    private void releaseWakeLocks() {
        for (WakeLock wakeLock : mWakeLocks) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
        mWakeLocks.clear();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or any other action is ignored.
        if (intent != null && ACTION_FLUSH.equals(intent.getAction())) {
            dispatchFlush(context);
        }
    }

    /**
     * Receives information and dispatches the wake lock for event processing.
     *
     * @param context The receiver context.
     */
    private void dispatchFlush(Context context) {
        final PowerManager powerManager =
                (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        final WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, mTag);
        // The 5000 ms timeout frees the lock if the handler never runs the Flush.
        wakeLock.acquire(TIMEOUT_WAKE_LOCK);

        // The lock is tracked so unregister() can release it early.
        mWakeLocks.add(wakeLock);

        final Runnable detection = new Flush(this, wakeLock);
        mHandler.post(detection);
    }

    /**
     * Called on flush happened.
     *
     * @param wakeLock The potential wake lock which can keep alive but released.
     */
    private void onFlush(WakeLock wakeLock) {
        // The listener runs while the wake lock is still held.
        if (mListener != null) {
            mListener.onFlush();
        }
        // The lock is removed first so releaseWakeLocks does not release it again. The isHeld
        // check covers a lock that timed out or was released by unregister().
        mWakeLocks.remove(wakeLock);
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Gets the callback on the flush of the accelerator.
     */
    public interface FlushListener {
        /**
         * When the flush operation generated.
         */
        void onFlush();
    }

    /**
     * The event flushing runs in the executor.
     */
    private static final class Flush implements Runnable {
        /**
         * Holds the wake lock before the event processing done.
         */
        private WakeLock mWakeLock;
        /**
         * The receiver to notify.
         */
        private WakefulFlushReceiver mReceiver;

        /**
         * Creates the detection bean.
         *
         * @param receiver The receiver to notify.
         * @param wakeLock The pending wake lock for the detection.
         */
        public Flush(WakefulFlushReceiver receiver, WakeLock wakeLock) {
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
