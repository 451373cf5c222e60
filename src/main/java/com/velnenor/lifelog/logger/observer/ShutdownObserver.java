/*
 * Watches for the device powering off and forwards the event to registered listeners. start
 * registers a broadcast receiver for the standard shutdown action and the quick-boot power-off
 * action. When either arrives, the receiver calls onShutdown, which posts a task to the inherited
 * handler; that task notifies each non-null listener on the handler's thread. start and stop share
 * the mStarted flag under the object lock, so the receiver is registered at most once.
 */
package com.velnenor.lifelog.logger.observer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.velnenor.lifelog.logger.location.observer.AbstractObserver;
import com.velnenor.lifelog.logger.util.DebugLog;

/**
 * The ShutdownObserver class will observe the shutdown of the phone.
 */
public class ShutdownObserver extends AbstractObserver<ShutdownObserver.ShutdownListener> {

    /** Quick boot power off action */
    private static final String ACTION_QUICKBOOT_POWEROFF = "android.intent.action.QUICKBOOT_POWEROFF";

    private ShutdownReceiver mReceiver;

    public ShutdownObserver(Context context) {
        super(context);
        mThreadName = "shutdown-observer";
        mReceiver = new ShutdownReceiver(this);
    }

    @Override
    public void start() {
        synchronized (this) {
            if (!mStarted) {
                startObserver();
                mStarted = true;
            }
        }
    }

    private void startObserver() {
        // The handler is set up before the receiver is registered, because dispatchShutdown drops
        // events while mHandler is null.
        setupHandler();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SHUTDOWN);
        filter.addAction(ACTION_QUICKBOOT_POWEROFF);

        mContext.registerReceiver(mReceiver, filter);
    }

    @Override
    public void stop() {
        synchronized (this) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, so stop unregisters only after a matching start.
            if (mStarted) {
                stopObserver();
                mStarted = false;
            }
        }
    }

    private void stopObserver() {
        mContext.unregisterReceiver(mReceiver);
    }

    public void onShutdown() {
        dispatchShutdown();
    }

    private void dispatchShutdown() {
        // With no handler the shutdown event is discarded.
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the handler's thread rather than the broadcast thread; null entries
                    // in the listener list are skipped.
                    for (ShutdownListener l : mListeners) {
                        if (l != null) {
                            l.onShutdown();
                        }
                    }
                }
            });
        }
    }

    private static final class ShutdownReceiver extends BroadcastReceiver {

        private ShutdownObserver mObserver;

        public ShutdownReceiver(ShutdownObserver observer) {
            mObserver = observer;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLog.d("");
            // Ignores a null intent, a null action or any other action, so only the two power-off
            // actions reach the observer.
            if (intent != null) {
                String action = intent.getAction();
                if (action != null) {
                    if (action.equals(Intent.ACTION_SHUTDOWN)
                          || action.equals(ACTION_QUICKBOOT_POWEROFF)) {
                        mObserver.onShutdown();
                    }
                }
            }
        }
    }

    /**
     * A listener interface that should be implemented by all users of this class.
     *
     */
    public interface ShutdownListener {

        /**
         * Is called when the phone is shut down
         */
        void onShutdown();
    }
}
