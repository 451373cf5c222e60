/*
 * Watches for the Google Play services package being replaced and notifies a PackageListener on a
 * private background thread. start creates the HandlerThread and registers a broadcast receiver
 * for ACTION_PACKAGE_REPLACED on the package data scheme. The receiver keeps only the
 * com.google.android.gms package and calls back into the observer, which posts onPackageChanged to
 * that thread. An atomic flag keeps start and stop paired, so a repeated call of either does
 * nothing.
 */
package com.velnenor.lifelog.activityengine.engine.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.atomic.AtomicBoolean;

public class GoogleLocationPackageObserver {

    private static final String GMS_PACKAGE_OBSERVER = "gms-package-observer";
    private static final String SCHEME_PACKAGE="package";

    private final Context mContext;

    private Handler mHandler;

    private final PackageListener mListener;

    private final AtomicBoolean mIsStarted = new AtomicBoolean(false);

    private final GmsPackageReceiver mReceiver;

    private HandlerThread mHandlerThread;

    public GoogleLocationPackageObserver(final Context context, PackageListener listener) {
        mContext = context;
        mReceiver = new GmsPackageReceiver(this);
        mListener = listener;
    }

    public void start(){
        if(mIsStarted.compareAndSet(false,true)) {
            startObserver();
        }
    }

    private void startObserver(){
        mHandlerThread = new HandlerThread(GMS_PACKAGE_OBSERVER);
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts carry a package: URI, and the filter matches none of them unless that
        // scheme is declared.
        intentFilter.addDataScheme(SCHEME_PACKAGE);
        mContext.registerReceiver(mReceiver, intentFilter);
    }

    public void stop(){
        if(mIsStarted.compareAndSet(true, false)) {
            mContext.unregisterReceiver(mReceiver);
            // Removing pending callbacks before quitting means a listener call queued before stop
            // does not run afterwards.
            mHandler.removeCallbacksAndMessages(null);
            mHandlerThread.quitSafely();
            mHandlerThread = null;
        }
    }

    private void onPackageUpdated(){
        // The handler is null only until the first start, when no thread exists to post to.
        if(mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the observer's own thread rather than the thread that delivered the
                    // broadcast.
                    mListener.onPackageChanged();
                }
            });
        }
    }

    public interface PackageListener{
        public void onPackageChanged();
    }


    /**
     * Static, so it holds only the observer reference passed to its constructor.
     */
    private static final class GmsPackageReceiver extends BroadcastReceiver {

        private final GoogleLocationPackageObserver mObserver;

        public GmsPackageReceiver(GoogleLocationPackageObserver observer) {
            mObserver = observer;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                Uri dataUri = intent.getData();
                if (dataUri != null && action != null) {
                    // For a URI such as package:com.google.android.gms, the scheme-specific part
                    // is the bare package name.
                    String packageName = dataUri.getSchemeSpecificPart();
                    if ("com.google.android.gms".equals(packageName)) {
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
