/*
 * Schedules suspend and restart alarms and turns their broadcasts into listener calls on a chosen
 * looper, holding a wake lock in between. The static methods manage the alarms and do not depend
 * on any instance. The instance must be registered to receive the broadcasts. onReceive takes a
 * partial wake lock with a timeout and posts an Action to the handler. Action.run calls onAction,
 * which calls onSuspend or onRestart and then releases that wake lock. Locks not yet released are
 * kept in a list so unregister can release them.
 */
package com.velnenor.lifelog.logger.location.client;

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

import com.velnenor.lifelog.mapcompability.location.util.AlarmScheduler;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Util class for constructing a broad cast receiver with power saving features, using
 * {@link PowerManager.WakeLock}. This receivers is normally used with alarms
 */
public class WakefulActionReceiver extends BroadcastReceiver {

    private static final String ACTION_SUSPEND = "com.velnenor.lifelog.logger.location.client.intent.action.SUSPEND";

    private static final String ACTION_RESTART = "com.velnenor.lifelog.logger.location.client.intent.action.RESTART";

    /**
     * Upper bound in milliseconds on each wake lock, so the lock is released by the system even if
     * the posted Action never runs.
     */
    private static final long TIMEOUT_WAKE_LOCK = 1000;

    /**
     * Separate request codes keep the suspend and restart PendingIntents distinct, so each can be
     * cancelled without affecting the other.
     */
    private static final int REQUEST_SUSPEND = 1297;

    private static final int REQUEST_RESTART = 1298;

    /**
     * Registers a suspend action, using alarm which will be added to the system.
     * 
     * @param time in millis after which the alarm should be fired.
     */
    public static void registerSuspend(Context context, int time) {
        registerAction(context, time, ACTION_SUSPEND, REQUEST_SUSPEND);
    }

    /**
     * Registers a restart action, using alarm which will be added to the system.
     * 
     * @param time in millis after which the alarm should be fired.
     */
    public static void registerRestart(Context context, int time) {
        registerAction(context, time, ACTION_RESTART, REQUEST_RESTART);
    }

    private static void registerAction(Context context, int time, String action, int request) {
        // Any earlier alarm for the same action is removed first, so at most one suspend and one
        // restart alarm are pending at a time.
        unregisterAction(context, action, request);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // The alarm time is now plus the delay. For example, a clock of 1,000,000 and a time of
        // 30000 give 1,030,000.
        calendar.add(Calendar.MILLISECOND, time);
        long timeInMills = calendar.getTimeInMillis();
        PendingIntent pi = getIntent(context, action, request);
        AlarmScheduler.scheduleAlarmExactly(context, AlarmManager.RTC_WAKEUP, timeInMills, pi);
    }

    /**
     * Unregister the suspend action, removing the alarm from the system.
     */
    public static void unregisterSuspend(Context context) {
        unregisterAction(context, ACTION_SUSPEND, REQUEST_SUSPEND);
    }

    /**
     * Unregister the restart action, removing the alarm from the system.
     */
    public static void unregisterRestart(Context context) {
        unregisterAction(context, ACTION_RESTART, REQUEST_RESTART);
    }

    private static void unregisterAction(Context context, String action, int request) {
        PendingIntent pi = getIntent(context, action, request);
        AlarmScheduler.unregisterAlarm(context, pi);
    }

    private static PendingIntent getIntent(Context context, String action, int request) {
        Intent intent = new Intent(action);
        // Built from the same action and request code, this matches an existing PendingIntent. The
        // unregister path can therefore cancel an alarm set earlier.
        return PendingIntent.getBroadcast(context, request, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static interface ActionListener {

        public void onSuspend();

        public void onRestart();
    }

    private ActionListener mListener;

    private Handler mHandler;

    /**
     * Guards against registering or unregistering the receiver with the context twice.
     */
    private boolean mRegistered = false;

    /**
     * Wake locks taken in dispatch whose Action has not yet released them.
     */
    private List<WakeLock> mWakeLocks = new CopyOnWriteArrayList<>();

    private String mTag;

    public WakefulActionReceiver(ActionListener l, Looper looper, String tag) {
        mListener = l;
        mHandler = new Handler(looper);
        mTag = tag;
    }

    public void register(Context context) {
        synchronized (this) {
            if (!mRegistered) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(ACTION_SUSPEND);
                filter.addAction(ACTION_RESTART);
                context.registerReceiver(this, filter);
                mRegistered = true;
            }
        }
    }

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
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
        mWakeLocks.clear();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Null intents and other actions are ignored and take no wake lock.
        if (validateIntent(intent)) {
            dispatch(context, intent);
        }
    }

    private boolean validateIntent(Intent intent) {
        boolean valid = false;
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_SUSPEND.equals(action) || ACTION_RESTART.equals(action)) {
                valid = true;
            }
        }
        return valid;
    }

    private void dispatch(Context context, Intent intent) {
        PowerManager service = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = service.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, mTag);
        // The lock keeps the CPU awake from the broadcast until the Action runs on the handler's
        // looper, which may be a different thread.
        wakeLock.acquire(TIMEOUT_WAKE_LOCK);
        mWakeLocks.add(wakeLock);
        Action action = new Action(this, wakeLock, intent);
        mHandler.post(action);
    }

    private static final class Action implements Runnable {

        private WakefulActionReceiver mReceiver;

        private Intent mIntent;

        private WakeLock mWakeLock;

        public Action(WakefulActionReceiver receiver, WakeLock wakeLock, Intent intent) {
            mReceiver = receiver;
            mWakeLock = wakeLock;
            mIntent = intent;
        }

        @Override
        public void run() {
            // Calls onAction on the receiver that posted it; an Action still queued after
            // unregister runs as well.
            if (mReceiver != null) {
                mReceiver.onAction(mWakeLock, mIntent);
            }
        }
    }

    public void onAction(WakeLock wakeLock, Intent intent) {
        if (mListener != null) {
            String action = intent.getAction();
            if (ACTION_SUSPEND.equals(action)) {
                mListener.onSuspend();
            } else if (ACTION_RESTART.equals(action)) {
                mListener.onRestart();
            }
        }

        // The lock is dropped from the list and released only if still held, since the timeout or
        // unregister may already have released it.
        mWakeLocks.remove(wakeLock);
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
