/*
 * Turns a reconnect broadcast into an onReconnect call on a given looper, holding a partial wake
 * lock until that call has run. It schedules nothing itself; it only reacts to ACTION_CONNECT
 * while registered. The steps are dispatch, which takes the lock and posts an Action, then
 * Action.run, which calls onAction. onAction calls the listener and then releases the lock. Locks
 * not yet released are tracked so unregister can release them.
 */
package com.velnenor.lifelog.logger.location.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Util class for constructing a broad cast receiver with power saving features, using
 * {@link PowerManager.WakeLock}. This receivers is intended for reconnect action.
 */
public class WakefulConnectReceiver extends BroadcastReceiver {

    private static final String ACTION_CONNECT = "com.velnenor.lifelog.logger.location.client.intent.action.CONNECT";

    /**
     * Upper bound in milliseconds on each wake lock, so it expires even if the posted Action never
     * runs.
     */
    private static final long TIMEOUT_WAKE_LOCK = 1000;

    public static interface ReconnectListener {

        public void onReconnect();

    }

    private ReconnectListener mListener;

    private Handler mHandler;

    private boolean mRegistered = false;

    /**
     * Wake locks taken in dispatch that onAction has not yet released; copy-on-write so unregister
     * can iterate while the handler thread removes entries.
     */
    private List<WakeLock> mWakeLocks = new CopyOnWriteArrayList<>();

    private String mTag;

    public WakefulConnectReceiver(ReconnectListener l, Looper looper, String tag) {
        mListener = l;
        mHandler = new Handler(looper);
        mTag = tag;
    }

    public void register(Context context) {
        synchronized (this) {
            if (!mRegistered) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(ACTION_CONNECT);
                context.registerReceiver(this, filter);
                mRegistered = true;
            }
        }
    }

    public void unregister(Context context) {
        synchronized (this) {
            if (mRegistered) {
                // Locks for Actions still queued are released here, and those Actions later find
                // them no longer held.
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
        // Null intents and any other action are ignored and take no wake lock.
        if (intent != null && ACTION_CONNECT.equals(intent.getAction())) {
            dispatch(context, intent);
        }
    }

    private void dispatch(Context context, Intent intent) {
        PowerManager service = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = service.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, mTag);
        // The lock keeps the CPU awake between the broadcast and the Action running on the
        // handler's looper.
        wakeLock.acquire(TIMEOUT_WAKE_LOCK);
        mWakeLocks.add(wakeLock);
        Action action = new Action(this, wakeLock, intent);
        mHandler.post(action);
    }

    private static final class Action implements Runnable {

        private WakefulConnectReceiver mReceiver;

        private Intent mIntent;

        private WakeLock mWakeLock;

        public Action(WakefulConnectReceiver receiver, WakeLock wakeLock, Intent intent) {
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

    public void onAction(WakeLock wakeLock, Intent intent) {
        if (mListener != null) {
            String action = intent.getAction();
            if (ACTION_CONNECT.equals(action)) {
                mListener.onReconnect();
            }
        }

        // The lock is dropped from the list and released only if still held, because the timeout
        // or unregister may already have released it.
        mWakeLocks.remove(wakeLock);
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
