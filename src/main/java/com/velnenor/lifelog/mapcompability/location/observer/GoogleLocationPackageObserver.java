package com.velnenor.lifelog.mapcompability.location.observer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import com.velnenor.lifelog.logger.location.util.Threads;
import com.velnenor.lifelog.mapcompatibility.api.AbstractPackageObserver;

/**
 * Location package observer
 *
 * <p>
 * This class is only used to check if com.google.android.gms package is
 * replaced.
 * </p>
 * <p>
 * Other package related events are not checked.
 * </p>
 * <p>
 * It depends on
 * {@link Context#registerReceiver(BroadcastReceiver, IntentFilter)} to get
 * <code>package</code> broadcasts.
 * </p>
 * <p>
 * <code>GoogleLocationPackageObserver#mHandlerThread</code> is only used to
 * dispatch package listener callbacks.
 * </p>
 */
public class GoogleLocationPackageObserver extends
        AbstractPackageObserver {

    /**
     * Package broadcasts carry a "package:<name>" URI, so the filter needs this scheme or it
     * matches none of them.
     */
    private static final String SCHEME_PACKAGE = "package";

    /**
     * Created once per observer and reused for every start/stop cycle, so register and unregister
     * always refer to the same instance.
     */
    private GmsPackageReceiver mReceiver;

    /**
     * A new thread is started on each start() and quit on each stop(); it is null until the first
     * start().
     */
    private HandlerThread mHandlerThread;

    /**
     * Null until the first start(), so a package update arriving before then is dropped without
     * reaching listeners.
     */
    private Handler mHandler;

    /**
     * Create GoogleLocationPackageObserver instance
     *
     * @param context {@link Context} to access system resources
     */
    public GoogleLocationPackageObserver(Context context) {
        super(context);

        mReceiver = new GmsPackageReceiver(this);
    }

    @Override
    public void start() {
        // mStarted is guarded by this lock, which keeps start/stop from registering or
        // unregistering the receiver twice.
        synchronized (this) {
            if (!mStarted) {
                startObserver();

                mStarted = true;
            }
        }
    }

    /**
     * <p>
     * Start {@code #GmsPackageReceiver} to catch com.google.android.gms
     * package replacing.
     * </p>
     */
    private void startObserver() {
        // The receiver runs on the main thread; listener callbacks are posted to this thread
        // instead.
        mHandlerThread = new HandlerThread(Threads.GMS_PACKAGE_OBSERVER);
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addDataScheme(SCHEME_PACKAGE);

        // The filter matches every package; the receiver picks out the GMS package.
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
     * <p>
     * Unregister {@code #GmsPackageReceiver} and stop the thread to catch
     * com.google.android.gms package replacing.
     * </p>
     */
    private void stopObserver() {
        // Only reached while mStarted is true, so the receiver is known to be registered here.
        mContext.unregisterReceiver(mReceiver);

        if (mHandlerThread != null) {
            mHandlerThread.quitSafely();
        }
    }

    /**
     * <p>
     * Called when package com.google.android.gms is updated. Then call
     * {@link #dispatchPackageUpdated()} to also notify all
     * {@link PackageListener}.
     * </p>
     */
    public void onPackageUpdated() {
        dispatchPackageUpdated();
    }

    /**
     * <p>
     * Notify package com.google.android.gms is updated by calling all
     * {@link PackageListener} on a specific thread.
     * </p>
     */
    private void dispatchPackageUpdated() {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // mListeners is a CopyOnWriteArrayList, so this loop sees a snapshot and
                    // listeners may add or remove themselves during the callback.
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

        private static final String GMS_PACKAGE = "com.google.android.gms";

        private static final String ACTION_REPLACED = Intent.ACTION_PACKAGE_REPLACED;

        private GoogleLocationPackageObserver mObserver;

        public GmsPackageReceiver(GoogleLocationPackageObserver observer) {
            mObserver = observer;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                Uri uri = intent.getData();

                if (uri != null && action != null) {
                    // For "package:com.google.android.gms" this yields "com.google.android.gms".
                    String pkg = uri.getSchemeSpecificPart();
                    if (GMS_PACKAGE.equals(pkg)) {
                        onGmsPackageAction(action);
                    }
                }
            }
        }

        private void onGmsPackageAction(String action) {
            // The filter admits only ACTION_PACKAGE_REPLACED, so any other action is ignored here.
            if (action.equals(ACTION_REPLACED)) {
                mObserver.onPackageUpdated();
            }
        }
    }

}
