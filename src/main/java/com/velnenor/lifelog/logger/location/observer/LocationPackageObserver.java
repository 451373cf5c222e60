/*
 * Watches package-replaced broadcasts and, when the replaced package is Google Play services,
 * notifies listeners on a private handler thread. start registers the receiver and starts the
 * thread under the object lock, and stop unregisters it and quits the thread; the mStarted flag
 * turns repeat calls of either into no-ops. The receiver checks the action and the package name in
 * the intent data before calling onPackageUpdated, which posts one Runnable that walks the
 * listener list.
 */
package com.velnenor.lifelog.logger.location.observer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import com.velnenor.lifelog.logger.location.util.Threads;

public class LocationPackageObserver extends AbstractObserver<LocationPackageObserver.LocationPackageListener> {
    private GmsPackageReceiver mReceiver = new GmsPackageReceiver(this);
    private HandlerThread mHandlerThread;
    /**
     * This field hides the inherited mHandler, so the base setupHandler is not used here;
     * startObserver builds its own thread and handler.
     */
    private Handler mHandler;

    private static final String SCHEME_PACKAGE = "package";

    private static final class GmsPackageReceiver extends BroadcastReceiver {
        private LocationPackageObserver mObserver;

        public GmsPackageReceiver(LocationPackageObserver observer) {
            mObserver = observer;
        }

        private static final String GMS_PACKAGE_NAME = "com.google.android.gms";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (validateIntent(intent)) {
                String action = intent.getAction();

                Uri packageUri = intent.getData();
                if (packageUri != null) {
                    // For a package: data URI the scheme-specific part is the bare package name,
                    // which is compared with GMS_PACKAGE_NAME.
                    String packageName = packageUri.getSchemeSpecificPart();
                    if (GMS_PACKAGE_NAME.equals(packageName)) {
                        onGmsPackageAction(action);
                    }
                }
            }
        }

        private void onGmsPackageAction(String action) {
            // Only ACTION_PACKAGE_REPLACED is acted on, the one action registered in
            // startObserver.
            if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
                mObserver.onPackageUpdated();
            }
        }

        private boolean validateIntent(Intent intent) {
            boolean valid = false;
            if (intent != null) {
                String action = intent.getAction();
                if (action != null) {
                    valid = true;
                }
            }

            return valid;
        }
    }

    public LocationPackageObserver(Context context) {
        super(context);
    }

    @Override
    public void start() {
        // Locking on this makes start and stop exclusive, so checking the flag and registering
        // happen as one step.
        synchronized (this) {
            if (!mStarted) {
                startObserver();
                mStarted = true;
            }
        }
    }

    private void startObserver() {
        mHandlerThread = new HandlerThread(Threads.GMS_PACKAGE_OBSERVER);
        mHandlerThread.start();

        mHandler = new Handler(mHandlerThread.getLooper());

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts carry a package: data URI, and a filter with no data scheme would not
        // match them.
        filter.addDataScheme(SCHEME_PACKAGE);

        // With no handler argument onReceive runs on the main thread; only the listener calls are
        // moved to the handler thread.
        mContext.registerReceiver(mReceiver, filter);
    }

    @Override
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

        if (mHandlerThread != null) {
            // A later start creates a new thread and handler that replace these.
            mHandlerThread.quitSafely();
        }
    }

    public void onPackageUpdated() {
        dispatchPackageUpdated();
    }

    private void dispatchPackageUpdated() {
        // Before the first start mHandler is null and the update is ignored.
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the observer's handler thread, over a snapshot of the listener list.
                    for (LocationPackageListener l : mListeners) {
                        if (l != null) {
                            l.onPackageUpdated();
                        }
                    }
                }
            });
        }
    }

    public interface LocationPackageListener {
        public void onPackageUpdated();
    }
}
