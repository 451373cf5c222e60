/*
 * Watches the system broadcasts for the current user moving to the background or to the
 * foreground, and passes each one to the registered UserStateListener callbacks. start() prepares
 * the inherited handler and registers a private receiver. The receiver turns the broadcast action
 * into a call on the observer, which posts a loop over the listeners onto that handler. stop()
 * unregisters the receiver, and both calls check the inherited started flag while holding the
 * observer's lock, so a repeated start or stop does nothing.
 */
package com.velnenor.lifelog.logger.observer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.velnenor.lifelog.logger.location.observer.AbstractObserver;

public class UserObserver extends AbstractObserver<UserObserver.UserStateListener> {

    /**
     * Created once in the constructor and then reused, so start() registers and stop() unregisters
     * the same receiver instance across repeated cycles.
     */
    private UserStateReceiver mReceiver;

    public UserObserver(Context context) {
        super(context);
        mThreadName = "user-observer";
        mReceiver = new UserStateReceiver(this);
    }

    public void start() {
        synchronized(this) {
            if (!mStarted) {
                startObserver();
                mStarted = true;
            }
        }
    }

    private void startObserver() {
        // Runs before the receiver is registered, so whatever handler it prepares is in place
        // before the first broadcast can arrive.
        setupHandler();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.USER_BACKGROUND");
        filter.addAction("android.intent.action.USER_FOREGROUND");
        // Only these two actions are delivered to the receiver, so onReceive never sees any other
        // action from this registration.
        mContext.registerReceiver(mReceiver, filter);
    }

    public void stop() {
        synchronized(this) {
            if (mStarted) {
                mContext.unregisterReceiver(mReceiver);
                mStarted = false;
            }
        }
    }

    private void onUserBackground() {
        // With no handler the event is dropped. Otherwise the listener loop is posted, not run
        // inline, so listeners run on the handler's thread and not inside onReceive.
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (UserStateListener l : mListeners) {
                        // Null entries in the listener collection are skipped instead of throwing.
                        if (l != null) {
                            l.onUserBackground();
                        }
                    }
                }
            });
        }
    }

    private void onUserForeground() {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (UserStateListener l : mListeners) {
                        if (l != null) {
                            l.onUserForeground();
                        }
                    }
                }
            });
        }
    }

    public interface UserStateListener {
        public void onUserBackground();
        public void onUserForeground();
    }

    private static final class UserStateReceiver extends BroadcastReceiver {

        private UserObserver mObserver;

        public UserStateReceiver(UserObserver observer) {
            mObserver = observer;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent, a null action or any unmatched action is ignored without error.
            if (intent != null) {
                final String action = intent.getAction();
                if (action != null) {
                    if (action.equals("android.intent.action.USER_BACKGROUND")) {
                        mObserver.onUserBackground();
                    } else if (action.equals("android.intent.action.USER_FOREGROUND")) {
                        mObserver.onUserForeground();
                    }
                }
            }
        }
    }
}
