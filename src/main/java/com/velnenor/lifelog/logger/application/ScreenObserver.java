/*
 * Listens for the system screen-on and screen-off broadcasts and passes each change to a listener
 * on a background thread of its own. start creates the handler thread and registers the receiver.
 * stop unregisters it, drops pending posts and quits the thread. Both take the instance lock and
 * check a started flag, so repeated calls do nothing. A screen-on also sends an app-scoped
 * broadcast before the listener is called.
 */
package com.velnenor.lifelog.logger.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;

import com.velnenor.lifelog.logger.util.HandlerThreadFactory;

public class ScreenObserver {

    /**
     * Action of the app-scoped broadcast sent on each screen-on, so components of this app can
     * react without registering for the system action.
     */
    public static final String ACTION_SCREEN_ON = "com.velnenor.lifelog.logger.ACTION_SCREEN_ON";

    private final ScreenStateReceiver mReceiver;
    private final Context mContext;
    private final ScreenStateListener mListener;
    private boolean mStarted = false;
    private HandlerThread mHandlerThread;
    private Handler mHandler;

    ScreenObserver(Context context, ScreenStateListener listener) {
        mContext = context;
        mReceiver = new ScreenStateReceiver(this);
        mListener = listener;
    }

    public void start() {
        synchronized (this) {
            if (!mStarted) {
                final String threadName = "screen-observer";
                mHandlerThread = HandlerThreadFactory.createHandlerThread(threadName);
                mHandlerThread.start();
                mHandler = new Handler(mHandlerThread.getLooper());

                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_SCREEN_ON);
                filter.addAction(Intent.ACTION_SCREEN_OFF);

                mContext.registerReceiver(mReceiver, filter);
                mStarted = true;
            }
        }
    }

    public void stop() {
        synchronized (this) {
            if (mStarted) {
                mContext.unregisterReceiver(mReceiver);
                // Queued listener callbacks are removed before the thread quits, so no queued
                // status change is delivered after stop.
                mHandler.removeCallbacksAndMessages(null);
                mHandlerThread.quitSafely();
                mStarted = false;
                // With the handler cleared, onScreenOn and onScreenOff skip posting when a
                // broadcast arrives after stop.
                mHandler = null;
            }
        }
    }

    private void onScreenOn() {
        Intent intent = new Intent(ACTION_SCREEN_ON);
        // Setting the package limits delivery of this broadcast to this app.
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
        // The listener call is posted to the observer's own thread rather than run on the thread
        // that delivered the broadcast.
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onScreenStatusChange(true);
                }
            });
        }
    }

    private void onScreenOff() {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onScreenStatusChange(false);
                }
            });
        }
    }

    /**
     * Maps the two system screen actions to the observer's handlers; a null intent or any other
     * action is ignored.
     */
    private static final class ScreenStateReceiver extends BroadcastReceiver {
        private final ScreenObserver mObserver;

        public ScreenStateReceiver(ScreenObserver observer) {
            mObserver = observer;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    mObserver.onScreenOn();
                } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    mObserver.onScreenOff();
                }
            }
        }
    }

    /**
     * Called with true for screen on and false for screen off, always on the observer's handler
     * thread.
     */
    interface ScreenStateListener {
        void onScreenStatusChange(boolean screenOn);
    }
}
