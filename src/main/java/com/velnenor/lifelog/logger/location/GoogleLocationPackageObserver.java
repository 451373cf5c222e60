package com.velnenor.lifelog.logger.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class that observers if an update of Google Play Services has occurred.
 */
public class GoogleLocationPackageObserver {
    private static final String SCHEME_PACKAGE = "package";
    private GmsPackageReceiver mReceiver;
    private Context mContext;
    private PackageListener mListener;
    /**
     * This guards start and stop so that registration and unregistration each happen at most once
     * per cycle.
     */
    private AtomicBoolean mIsStarted;
    private Handler mHandler;

    /**
     * Default constructor.
     *
     * @param context the context used to register for receiving the corresponding broadcast.
     */
    public GoogleLocationPackageObserver(Context context) {
        mIsStarted = new AtomicBoolean(false);
        mContext = context;
        mReceiver = new GmsPackageReceiver(this);
    }

    /**
     * Start listening to package updates.
     */
    public void start() {
        // Only the first start after construction, or after stop, creates a thread and registers
        // the receiver.
        if (mIsStarted.compareAndSet(false, true)) {
            startObserver();
        }
    }

    /**
     * Sets a {@code PackageListener} in order to receive package updates directly from this class.
     *
     * @param packageListener the listener to set.
     */
    public void setListener(PackageListener packageListener) {
        mListener = packageListener;
    }

    /**
     * Start the observer and the corresponding handler.
     */
    private void startObserver() {
        // Each start creates a new thread. stop quits its looper, so a later start gets a fresh
        // one.
        HandlerThread handlerThread = new HandlerThread("gms-package-observer");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts carry a "package:" data URI. Without this scheme the filter would
        // match none of them.
        filter.addDataScheme(SCHEME_PACKAGE);
        // No handler is passed, so onReceive runs on the main thread. Only the listener callback
        // is moved to mHandler.
        mContext.registerReceiver(mReceiver, filter);
    }

    /**
     * Stop the observer and remove the corresponding handler.
     */
    public void stop() {
        if (mIsStarted.compareAndSet(true, false)) {
            mContext.unregisterReceiver(mReceiver);
            // Queued callbacks are removed before the looper quits, so no pending notification is
            // delivered after stop.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.getLooper().quitSafely();
            mHandler = null;
        }
    }

    /**
     * Called when Google Play Services package has been updated.
     */
    public void onPackageUpdated() {

        // mHandler is null before start and after stop, so updates arriving then are dropped.
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        // This runs on the observer's worker thread, as the PackageListener
                        // contract states.
                        mListener.onPackageChanged();
                    }
                }
            });
        }
    }

    /**
     * Class implementing the {@code PackageListener} must be able to react
     * when the Google Play Services package has changed on the device.
     */
    public interface PackageListener {
        /**
         * Called when changes occurred on the Google Play Services package.
         * This is executed on a worker thread, if an action on the main thread needs to be taken
         * this must be done on it.
         */
        void onPackageChanged();
    }

    /**
     * The class is static with an explicit observer reference, so the receiver holds no implicit
     * reference to an enclosing instance.
     */
    private final static class GmsPackageReceiver extends BroadcastReceiver {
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
                    // For a "package:" URI the scheme-specific part is the package name.
                    String updated = packageUri.getSchemeSpecificPart();
                    // Only updates to Google Play Services are forwarded; other packages are
                    // ignored.
                    if ("com.google.android.gms".equals(updated)) {
                        onGmsPackageAction(action);
                    }
                }
            }
        }

        private void onGmsPackageAction(String action) {

            if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
                mObserver.onPackageUpdated();
            }
        }
    }
}
