package com.velnenor.lifelog.logger;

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
 * Receiver that dispatches a suspend event. If the device suspends the event
 * will be dispatched upon wake. This receiver will hold a wake lock timeout
 * acquired for dispatching the suspend event and will release it automatically
 * after a short timeout.
 */
public class WakefulSuspendReceiver extends BroadcastReceiver {

    /**
     * Action to wake up and dispatch a suspend event.
     */
    public static final String ACTION_SUSPEND = "com.velnenor.lifelog.logger.powersaving.intent.action.SUSPEND";
    /**
     * The same request code and action always resolve to the same PendingIntent, so
     * unregisterSuspend can cancel an alarm set by registerSuspend.
     */
    private static final int REQUEST_SUSPEND = 1282;
    /**
     * Milliseconds the dispatch wake lock is held at most; the system drops it after this even if
     * the handler never runs the dispatch.
     */
    private static final long TIMEOUT_WAKE_LOCK = 500;

    private boolean mRegistered = false;
    private List<WakeLock> mWakeLocks = new CopyOnWriteArrayList<WakeLock>();
    private SuspendListener mListener;
    private Handler mHandler;
    private String mTag;

    /**
     * Registers a suspend event.
     *
     * @param context Context used for sending the intent.
     * @param milliseconds Time in milliseconds before the suspend will be
     *            dispatched.
     */
    public static void registerSuspend(Context context, int milliseconds) {
        // Cancels any pending alarm first, so calling this again reschedules the single suspend
        // instead of adding a second trigger.
        unregisterSuspend(context);
        Calendar trigger = Calendar.getInstance();
        trigger.setTimeInMillis(System.currentTimeMillis());
        // Wall-clock trigger: with 5000 the alarm fires 5 s from now, and RTC_WAKEUP wakes the
        // device if it is asleep. A negative value gives a time already past.
        trigger.add(Calendar.MILLISECOND, milliseconds);
        long triggerTime = trigger.getTimeInMillis();
        PendingIntent suspend = getSuspendIntent(context);
        AlarmScheduler.scheduleAlarmExactly(
                context,
                AlarmManager.RTC_WAKEUP,
                triggerTime,
                suspend);
    }

    /**
     * Unregisters a suspend event.
     *
     * @param context Context used for sending the intent.
     */
    public static void unregisterSuspend(Context context) {
        PendingIntent suspend = getSuspendIntent(context);
        AlarmScheduler.unregisterAlarm(context, suspend);
    }

    private static PendingIntent getSuspendIntent(Context context) {
        Intent intent = new Intent(ACTION_SUSPEND);
        PendingIntent pending = PendingIntent.getBroadcast(
                context,
                REQUEST_SUSPEND,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return pending;
    }

    /**
     * Creates a new instance of the wake environment.
     *
     * @param listener Used for dispatching the suspend event.
     * @param looper The looper where the dispatch will be processed. The looper
     *            must be a separate looper from the caller of register.
     * @param tag Tag used for the wake locks.
     */
    public WakefulSuspendReceiver(SuspendListener listener, Looper looper, String tag) {
        mListener = listener;
        mHandler = new Handler(looper);
        mTag = tag;
    }

    /**
     * Registers the broadcast receiver.
     *
     * @param context Context used for registering the receiver.
     */
    public void register(Context context) {
        // Guarded by mRegistered so repeated calls register only once; unregister relies on this
        // because unregisterReceiver throws for a receiver that is not registered.
        synchronized (this) {
            if (!mRegistered) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(ACTION_SUSPEND);
                context.registerReceiver(this, filter);
                mRegistered = true;
            }
        }
    }

    /**
     * Unregisters the broadcast receiver.
     *
     * @param context Context used for unregistering the receiver.
     */
    public void unregister(Context context) {
        synchronized (this) {
            if (mRegistered) {
                context.unregisterReceiver(this);
                // Releases locks whose dispatch is still queued; when such a dispatch runs later
                // it still calls the listener, but finds its lock no longer held.
                releaseWakeLocks();
                mRegistered = false;
            }
        }
    }

    private void releaseWakeLocks() {
        for (WakeLock wake : mWakeLocks) {
            if (wake.isHeld()) {
                wake.release();
            }
        }
        mWakeLocks.clear();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (validateIntent(intent)) {
            dispatchSuspend(context);
        }
    }

    /**
     * Only ACTION_SUSPEND is accepted; a null intent or null action is ignored.
     */
    private boolean validateIntent(Intent intent) {
        boolean validated = false;
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_SUSPEND)) {
                validated = true;
            }
        }
        return validated;
    }

    private void dispatchSuspend(Context context) {
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // A partial wake lock that will timeout after some time. This is
        // needed in case the device is in the process of going into suspend
        // before the dispatch has been processed.
        WakeLock wake = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, mTag);
        wake.acquire(TIMEOUT_WAKE_LOCK);
        // Tracked so unregister can release locks still pending dispatch.
        mWakeLocks.add(wake);
        Suspend suspend = new Suspend(this, wake);
        mHandler.post(suspend);
    }

    /**
     * Runs on the handler's looper. The listener is called before the lock is released, so the
     * device stays awake while it runs, up to the timeout.
     */
    public void onSuspend(WakeLock wake) {
        if (mListener != null) {
            mListener.onSuspend();
        }
        mWakeLocks.remove(wake);
        if (wake.isHeld()) {
            wake.release();
        }
    }

    /**
     * Listener for suspend events.
     */
    public static interface SuspendListener {

        /**
         * Invoked when the device has received a suspend event.
         */
        void onSuspend();
    }

    /**
     * Carries the receiver and the exact lock acquired for one dispatch, so each dispatch releases
     * its own lock.
     */
    private static final class Suspend implements Runnable {

        private WakefulSuspendReceiver mReceiver;
        private WakeLock mWakeLock;

        public Suspend(WakefulSuspendReceiver rcv, WakeLock wake) {
            mReceiver = rcv;
            mWakeLock = wake;
        }

        @Override
        public void run() {
            if (mReceiver != null) {
                mReceiver.onSuspend(mWakeLock);
            }
        }
    }
}
