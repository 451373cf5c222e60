/*
 * Passes the system user-present broadcast, which is sent once the keyguard is gone after the
 * device wakes, to the registered UserPresentListener callbacks. start() sets up the inherited
 * handler and registers a private receiver, and stop() unregisters it. Both check the inherited
 * started flag while holding the observer's lock, so a repeated call is a no-op. The receiver
 * checks the intent and calls back into the observer, which posts delivery to the listeners onto
 * the handler.
 */
package com.velnenor.lifelog.logger.observer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.velnenor.lifelog.logger.location.observer.AbstractObserver;

public class UserPresentObserver extends AbstractObserver<UserPresentObserver.UserPresentListener> {

    private UserPresentReceiver mReceiver;

    public UserPresentObserver(Context context) {
        super(context);

        mThreadName = "user-present-observer";
        mReceiver = new UserPresentReceiver(this);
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
        // Runs before registration so the handler exists before the first broadcast can be
        // received.
        setupHandler();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_PRESENT);
        mContext.registerReceiver(mReceiver, filter);
    }

    public void stop() {
        synchronized(this) {
            if (mStarted) {
                stopObserver();
                mStarted = false;
            }
        }
    }

    private void stopObserver() {
        mContext.unregisterReceiver(mReceiver);
    }

    private void onUserPresent() {
        dispatchUserPresent();
    }

    private void dispatchUserPresent() {
        // Without a handler the event is dropped. With one, every listener is called on the
        // handler's thread and not inside onReceive.
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (UserPresentListener l : mListeners) {
                        l.onUserPresent();
                    }
                }
            });
        }
    }

    public interface UserPresentListener {
        public void onUserPresent();
    }

    private static final class UserPresentReceiver extends BroadcastReceiver {

        private UserPresentObserver mObserver;

        public UserPresentReceiver(UserPresentObserver observer) {
            mObserver = observer;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // validateIntent guarantees that both the intent and its action are non-null, so the
            // getAction().equals call below cannot throw a NullPointerException.
            if (validateIntent(intent)) {
                if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                    onUserPresent();
                }
            }
        }

        /**
         * The receiver is a static nested class, so it reaches the observer only through
         * mObserver, which is set once in its constructor.
         */
        private void onUserPresent() {
            mObserver.onUserPresent();
        }

        private boolean validateIntent(Intent intent) {
            boolean valid = false;
            if (intent != null) {
                final String action = intent.getAction();
                if (action != null) {
                    valid = true;
                }
            }
            return valid;
        }
    }
}
