package com.velnenor.lifelog.mapcompability.location.client;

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
 * Helper that implements the reconnect action.
 */
public class WakefulConnectReceiver extends BroadcastReceiver {

    /**
     * Nothing in this class sends this action. It only reacts to it while registered.
     */
    private static final String ACTION_CONNECT =
            "com.velnenor.lifelog.logger.location.client.intent.action.CONNECT";

    /**
     * The lock times out after one second even if the posted action never runs.
     */
    private static final long TIMEOUT_WAKE_LOCK = 1000L;

    /**
     * Simple listener that is triggered if the action is running within a {@link WakeLock}.
     */
    public interface ReconnectListener {

        /**
         * Called when the reconnect action is triggered.
         */
        void onReconnect();
    }

    /**
     * Holds wake locks acquired in dispatch and not yet released by onAction, so unregister can
     * release any left over.
     */
    private List<WakeLock> mWakeLocks = new CopyOnWriteArrayList<WakeLock>();

    private boolean mRegistered = false;
    private ReconnectListener mListener;
    private Handler mHandler;
    private String mTag;

    /**
     * Constructor.
     *
     * @param listener the {@link ReconnectListener} that will be notified if the actions are executed.
     * @param looper the {@link Looper} to use for the execution.
     * @param tag the tag to be used with the wake locks.
     */
    public WakefulConnectReceiver(ReconnectListener listener, Looper looper, String tag) {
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
                filter.addAction(ACTION_CONNECT);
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
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }

        mWakeLocks.clear();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents without this exact action are ignored and acquire no wake lock.
        if (intent != null && ACTION_CONNECT.equals(intent.getAction())) {
            dispatch(context, intent);
        }
    }

    private void dispatch(Context context, Intent intent) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, mTag);
        // A partial wake lock keeps the CPU running until the handler runs the reconnect on the
        // given looper.
        wakeLock.acquire(TIMEOUT_WAKE_LOCK);

        mWakeLocks.add(wakeLock);

        Action action = new Action(this, wakeLock, intent);
        mHandler.post(action);
    }

    /**
     * Runs on the handler's looper. The wake lock must be released here whether or not a listener
     * is set.
     */
    public void onAction(WakeLock wakeLock, Intent intent) {
        if (mListener != null) {
            String action = intent.getAction();
            if (ACTION_CONNECT.equals(action)) {
                mListener.onReconnect();
            }
        }

        mWakeLocks.remove(wakeLock);
        // The lock may have timed out already, and releasing one no longer held throws.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    private static final class Action implements Runnable {

        private WakefulConnectReceiver mReceiver;
        private WakeLock mWakeLock;
        private Intent mIntent;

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
}
