package com.velnenor.lifelog.mapcompability.location.client;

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
 * Helper that implements the suspend and restart action. This is the way that GPS based position
 * updates are backed off if the last update has been some time ago.
 */
public class WakefulActionReceiver extends BroadcastReceiver {

    private static final String ACTION_SUSPEND =
            "com.velnenor.lifelog.logger.location.client.intent.action.SUSPEND";

    private static final String ACTION_RESTART =
            "com.velnenor.lifelog.logger.location.client.intent.action.RESTART";

    /**
     * Distinct request codes keep the suspend and restart PendingIntents separate. Cancelling
     * works only with the same code and action used when scheduling.
     */
    private static final int REQUEST_SUSPEND = 1297;

    private static final int REQUEST_RESTART = 1298;

    /**
     * Wake locks time out after one second even if the posted action never runs. Listener work
     * longer than that may run without a wake lock.
     */
    private static final long TIMEOUT_WAKE_LOCK = 1000L;

    /**
     * Simple listener that is triggered if the action is running within a {@link WakeLock}.
     */
    public interface ActionListener {

        /**
         * Called when the suspend action is triggered.
         */
        void onSuspend();

        /**
         * Called when the restart action is triggered.
         */
        void onRestart();
    }

    private static final void registerAction(Context context, int elapsedMillis, String action, int request) {
        // Any pending alarm for this action is cancelled first, so at most one per action is
        // scheduled and re-registering moves the deadline.
        unregisterAction(context, action, request);

        // Deadline is the wall-clock time now plus elapsedMillis, e.g. 300000 means five minutes
        // from now. With RTC_WAKEUP, a change of the system clock shifts when it fires.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.MILLISECOND, elapsedMillis);

        long wakeupMillis = calendar.getTimeInMillis();
        PendingIntent pendingIntent = getIntent(context, action, request);

        AlarmScheduler.scheduleAlarmExactly(context, AlarmManager.RTC_WAKEUP, wakeupMillis, pendingIntent);
    }

    /**
     * Static helper to register for the suspend action.
     *
     * @param context the context.
     * @param elapsedMillis the millis to trigger the action.
     */
    public static void registerSuspend(Context context, int elapsedMillis) {
        registerAction(context, elapsedMillis, ACTION_SUSPEND, REQUEST_SUSPEND);
    }

    /**
     * Static helper to register for the restart action.
     *
     * @param context the context.
     * @param elapsedMillis the millis to trigger the action.
     */
    public static void registerRestart(Context context, int elapsedMillis) {
        registerAction(context, elapsedMillis, ACTION_RESTART, REQUEST_RESTART);
    }

    /**
     * Static helper to unregister the scheduled suspend action.
     * @param context the context.
     */
    public static void unregisterSuspend(Context context) {
        unregisterAction(context, ACTION_SUSPEND, REQUEST_SUSPEND);
    }

    /**
     * Static helper that unregisters for the restart action.
     * @param context the context.
     */
    public static void unregisterRestart(Context context) {
        unregisterAction(context, ACTION_RESTART, REQUEST_RESTART);
    }

    private static final void unregisterAction(Context context, String action, int request) {

        PendingIntent pendingIntent = getIntent(context, action, request);
        AlarmScheduler.unregisterAlarm(context, pendingIntent);
    }

    private static final PendingIntent getIntent(Context context, String action, int request) {
        Intent intent = new Intent(action);
        // With FLAG_UPDATE_CURRENT, the same action and request code yield a matching
        // PendingIntent. This is how unregisterAction finds the alarm that registerAction
        // scheduled.
        return PendingIntent.getBroadcast(
                context, request, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Holds wake locks acquired in dispatch and not yet released by onAction, so unregister can
     * release any left over.
     */
    private List<WakeLock> mWakeLocks = new CopyOnWriteArrayList<WakeLock>();

    private boolean mRegistered = false;
    private ActionListener mListener;
    private Handler mHandler;
    private String mTag;

    /**
     * Constructor.
     *
     * @param listener the {@link ActionListener} that will be notified if the actions are executed.
     * @param looper the {@link Looper} to use for the execution.
     * @param tag the tag to be used with the wake locks.
     */
    public WakefulActionReceiver(ActionListener listener, Looper looper, String tag) {
        mListener = listener;
        mHandler = new Handler(looper);
        mTag = tag;
    }

    /**
     * Register this {@link BroadcastReceiver}.
     *
     * @param context the context.
     */
    public void register(Context context) {
        synchronized (this) {
            if (!mRegistered) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(ACTION_SUSPEND);
                filter.addAction(ACTION_RESTART);
                // Broadcasts are received only while registered. Alarms that fire after unregister
                // reach no one here.
                context.registerReceiver(this, filter);

                mRegistered = true;
            }
        }
    }

    /**
     * Unregister this {@link BroadcastReceiver}.
     *
     * @param context the context.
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
        for (WakeLock wakeLock : mWakeLocks) {
            // Timed locks may already have expired, and releasing a lock that is no longer held
            // throws.
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }

        mWakeLocks.clear();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (validateIntent(intent)) {
            dispatch(context, intent);
        }
    }

    private boolean validateIntent(Intent intent) {
        boolean valid = false;
        if (intent != null) {
            String action = intent.getAction();
            valid = ACTION_SUSPEND.equals(action) || ACTION_RESTART.equals(action);
        }
        return valid;
    }

    private void dispatch(Context context, Intent intent) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running between onReceive returning and the handler
        // running the action.
        WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, mTag);
        wakeLock.acquire(TIMEOUT_WAKE_LOCK);

        mWakeLocks.add(wakeLock);

        Action action = new Action(this, wakeLock, intent);
        // Posted so the listener runs on the given looper rather than on the thread that delivers
        // broadcasts.
        mHandler.post(action);
    }

    /**
     * Called when an action is about to be executed. If this method is overridden it must be ensured that
     * {@link WakeLock#release()} is called to avoid any leaks. The wake lock passed into this method is already
     * {@link WakeLock#acquire() acquired}.
     *
     * @param wakeLock the wake lock that is bound to the action.
     * @param intent the intent of the action.
     */
    public void onAction(WakeLock wakeLock, Intent intent) {
        if (mListener != null) {
            String action = intent.getAction();
            if (ACTION_SUSPEND.equals(action)) {
                mListener.onSuspend();
            } else if (ACTION_RESTART.equals(action)) {
                mListener.onRestart();
            }
        }

        // Removed from the list first so unregister does not try to release it again. isHeld
        // guards against the lock having timed out.
        mWakeLocks.remove(wakeLock);
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    private static final class Action implements Runnable {

        private WakefulActionReceiver mReceiver;
        private WakeLock mWakeLock;
        private Intent mIntent;

        public Action(WakefulActionReceiver receiver, WakeLock wakeLock, Intent intent) {
            mReceiver = receiver;
            mWakeLock = wakeLock;
            mIntent = intent;
        }

        @Override
        public void run() {
            if (mReceiver != null) {
                mReceiver.onAction(mWakeLock, mIntent);
            }
        }
    }
}
