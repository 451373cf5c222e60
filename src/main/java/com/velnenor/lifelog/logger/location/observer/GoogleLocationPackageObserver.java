/*
 * Reports updates of the Google Play services package to the listeners kept by AbstractObserver.
 * start registers a receiver for package-replaced broadcasts and creates a handler thread. The
 * receiver keeps only broadcasts whose package URI names the Play services package and calls
 * onPackageUpdated. That method posts the listener loop onto the handler thread, so listeners run
 * there rather than in onReceive. start and stop lock this object and check mStarted, so the
 * receiver is registered and unregistered at most once per cycle.
 */
package com.velnenor.lifelog.logger.location.observer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import com.velnenor.lifelog.logger.location.api.AbstractObserver;

public class GoogleLocationPackageObserver extends AbstractObserver {

    /**
     * Package broadcasts carry a package: URI, so the filter needs this data scheme to match them.
     */
    private static final String SCHEME_PACKAGE = "package";

    private HandlerThread mHandlerThread;
    private Handler mHandler;
    /**
     * One receiver per observer, reused across start/stop cycles; it holds a reference back to
     * this observer.
     */
    private GmsPackageReceiver mReceiver = new GmsPackageReceiver(this);

    public GoogleLocationPackageObserver(Context context) {
        super(context);
    }

    @Override
    public void start() {
        synchronized (this) {
            // mStarted is set only after the receiver and thread are in place.
            if (!mStarted) {
                startObserver();
                mStarted = true;
            }
        }
    }

    private void startObserver() {
        mHandlerThread = new HandlerThread("gms-package-observer");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addDataScheme(SCHEME_PACKAGE);
        mContext.registerReceiver(mReceiver, filter);
    }

    @Override
    public void stop() {
        synchronized (this) {
            if (mStarted) {
                stopObserver();
                mStarted = false;
            }
        }
    }

    /**
     * Unregistering first stops broadcasts from posting new work; quitSafely still runs any
     * dispatch already queued.
     */
    private void stopObserver() {
        mContext.unregisterReceiver(mReceiver);

        if (mHandlerThread != null) {
            mHandlerThread.quitSafely();
        }
    }

    public void onPackageUpdated() {
        dispatchPackageUpdated();
    }

    private void dispatchPackageUpdated() {
        // mHandler is null only before the first start, and in that case the update is dropped.
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Null entries in the listener collection are skipped.
                    for (PackageListener l : mListeners) {
                        if (l != null) {
                            l.onPackageChanged();
                        }
                    }
                }
            });
        }
    }

    private static final class GmsPackageReceiver extends BroadcastReceiver {
        private GoogleLocationPackageObserver mObserver;

        public GmsPackageReceiver(GoogleLocationPackageObserver observer) {
            mObserver = observer;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                Uri packageUri = intent.getData();
                if (packageUri != null && action != null) {
                    // For a package: URI, the scheme-specific part is the bare package name.
                    String updated = packageUri.getSchemeSpecificPart();
                    if ("com.google.android.gms".equals(updated)) {
                        onGmsPackageAction(action);
                    }
                }
            }
        }

        private void onGmsPackageAction(String action) {
            // Matches the single action in the filter; any other action is ignored.
            if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
                mObserver.onPackageUpdated();
            }
        }
    }
}
