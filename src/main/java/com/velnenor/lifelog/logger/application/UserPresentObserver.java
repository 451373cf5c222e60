/*
 * Watches for the system user-present broadcast and relays each one to a listener on a background
 * thread of its own. start and stop are synchronized and check a started flag, so extra calls do
 * nothing. start creates the thread and registers the receiver. stop clears pending callbacks,
 * unregisters and quits the thread.
 */
package com.velnenor.lifelog.logger.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;

import com.velnenor.lifelog.logger.util.HandlerThreadFactory;

public class UserPresentObserver {

    private final UserPresentReceiver mReceiver;
    private final Context mContext;
    private final UserPresentListener mUserPresentListener;
    private boolean mIsStarted = false;
    private HandlerThread mHandlerThread;
    private Handler mHandler;

    public UserPresentObserver(Context context, UserPresentListener userPresentListener) {
        mContext = context;
        mReceiver = new UserPresentReceiver(this);
        mUserPresentListener = userPresentListener;
    }

    public synchronized void start() {
        if (!mIsStarted) {
            final String threadName = "user-present-observer";
            mHandlerThread = HandlerThreadFactory.createHandlerThread(threadName);
            mHandlerThread.start();
            mHandler = new Handler(mHandlerThread.getLooper());

            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_USER_PRESENT);
            mContext.registerReceiver(mReceiver, filter);
            mIsStarted = true;
        }
    }

    public synchronized void stop() {
        if (mIsStarted) {
            // Pending callbacks are dropped first, so no queued notification runs after stop.
            mHandler.removeCallbacksAndMessages(null);
            mContext.unregisterReceiver(mReceiver);
            mHandlerThread.quitSafely();
            mIsStarted = false;
        }
    }

    private void onUserPresent() {
        dispatchUserPresent();
    }

    private void dispatchUserPresent() {
        // Posting moves the listener call off the thread that delivers the broadcast and onto the
        // observer's handler thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mUserPresentListener.onUserPresent();
            }
        });
    }

    public interface UserPresentListener {
        void onUserPresent();
    }

    private static final class UserPresentReceiver extends BroadcastReceiver {
        private final UserPresentObserver mObserver;

        public UserPresentReceiver(UserPresentObserver observer) {
            mObserver = observer;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is matched ignoring case; a null intent or any other action is ignored.
            if (intent != null
                    && Intent.ACTION_USER_PRESENT.equalsIgnoreCase(intent.getAction())) {
                mObserver.onUserPresent();
            }
        }
    }
}
