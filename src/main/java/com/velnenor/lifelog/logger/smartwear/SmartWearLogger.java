/*
 * Links smart-wear data changes and a bookmark broadcast to data fetches, uploads and bookmark
 * logging. The constructor starts a private handler thread, whose looper delivers the
 * content-observer callbacks, and then builds the fetcher and the broadcast receiver. enable()
 * registers the observer on five content URIs and registers the receiver; disable() cancels
 * fetches and removes both. A content change runs through onChange, a settings check and onFetch
 * into the fetcher, which reports back through onFetchCompleted and starts an upload when anything
 * was fetched. A valid broadcast reaches onLifeBookmarkReceived, which stores a BookmarkLog and
 * notifies the bookmark listener; mEnabled is read and written only under the lock on this object.
 */
package com.velnenor.lifelog.logger.smartwear;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.velnenor.lifelog.logger.AbstractLogger;
import com.velnenor.lifelog.logger.LoggerConfig;
import com.velnenor.lifelog.logger.LoggerInitListener;
import com.velnenor.lifelog.logger.LoggerType;
import com.velnenor.lifelog.logger.SourceInfo;
import com.velnenor.lifelog.logger.provider.LogHandler;
import com.velnenor.lifelog.logger.setting.AuthenticationStore;
import com.velnenor.lifelog.logger.setting.util.SettingsManager;
import com.velnenor.lifelog.logger.setting.UploaderUtils;
import com.velnenor.lifelog.logger.smartwear.bookmark.SmartWearBookmark;
import com.velnenor.lifelog.logger.smartwear.bookmark.BookmarkLog;
import com.velnenor.lifelog.logger.util.DebugLog;
import com.velnenor.lifelog.logger.util.HandlerThreadFactory;

/**
 * SmartWear logger class.
 */
public class SmartWearLogger extends AbstractLogger implements SmartWearFetcher.CompletedListener {

    private static final String THREAD_NAME = "smartwear-logger";

    /**
     * True from enable() until disable(); read and written only inside synchronized (this).
     */
    private boolean mEnabled = false;

    private SmartWearFetcher mFetcher;

    /**
     * Its looper runs the observer's onChange callbacks, so they do not run on the thread that
     * registered the observer.
     */
    private final HandlerThread mHandlerThread;

    /**
     * May be null; onLifeBookmarkReceived checks before calling it.
     */
    private LifeBookmarkListener mLifeBookmarkListener;

    private DataObserver mObserver;

    private LifeBookmarkReceiver mReceiver;

    /**
     * Interface for listening life bookmark.
     */
    public interface LifeBookmarkListener {

        /**
         * On Life Bookmark received callback method.
         * @param timestamp The life bookmark timestamp.
         */
        void onLifeBookmarkReceived(long timestamp);
    }

    /**
     * Constructs SmartWearLogger.
     * @param context Context.
     * @param listener Logger init listener.
     * @param lifeBookmarkListener The life bookmark listener.
     */
    public SmartWearLogger(Context context, LoggerInitListener listener,
            LifeBookmarkListener lifeBookmarkListener) {
        super(context, listener);

        mLifeBookmarkListener = lifeBookmarkListener;

        mHandlerThread = HandlerThreadFactory.createHandlerThread(THREAD_NAME);
        // The thread must be started before getLooper() is called, because a HandlerThread that is
        // not alive returns a null looper.
        mHandlerThread.start();

        mObserver = new DataObserver(this, mHandlerThread.getLooper());
        mFetcher = new SmartWearFetcher(mContext);

        mReceiver = new LifeBookmarkReceiver(mContext, this);

        // The init listener is optional; success is reported at once because nothing above reports
        // failure.
        if (mInitListener != null) {
            mInitListener.onInitSucceeded(this);
        }
    }

    @Override
    public LoggerType getType() {
        return LoggerType.SMARTWEAR;
    }

    @Override
    public boolean enable() {
        DebugLog.d("");
        synchronized (this) {
            // A second enable() is a no-op, and the call returns true in both cases.
            if (mEnabled == false) {
                mEnabled = true;
                registerObserver();
                mReceiver.register();
            }
            return mEnabled;
        }
    }

    private void registerObserver() {
        ContentResolver resolver = mContext.getContentResolver();
        // The true flag also delivers changes on descendant URIs, but onFetch compares URIs
        // exactly, so a change on a child URI starts no fetch; changes on AelLog and Locations
        // also match no branch in onFetch.
        resolver.registerContentObserver(Smartwear.Data.CONTENT_URI, true,
                mObserver);
        resolver.registerContentObserver(Smartwear.Lifelog.CONTENT_URI, true,
                mObserver);
        resolver.registerContentObserver(Smartwear.AelLog.CONTENT_URI, true,
                mObserver);
        resolver.registerContentObserver(Smartwear.Locations.CONTENT_URI, true,
                mObserver);
        resolver.registerContentObserver(Smartwear.BodyMetrics.CONTENT_URI, true,
                mObserver);
    }

    @Override
    public void disable() {
        DebugLog.d("");
        synchronized (this) {
            // Calling disable() while disabled does nothing; after disabling, enable() can
            // register everything again.
            if (mEnabled) {
                mEnabled = false;
                mFetcher.cancel();
                unregisterObserver();
                mReceiver.unregister();
            }
        }
    }

    private void unregisterObserver() {
        ContentResolver resolver = mContext.getContentResolver();
        // One call removes the single observer from all five URIs it was registered on.
        resolver.unregisterContentObserver(mObserver);
    }

    @Override
    public void suspend() {
        // Do nothing
    }

    @Override
    public void restart() {
        // Do nothing
    }

    @Override
    public boolean isEnabled() {
        synchronized (this) {
            return mEnabled;
        }
    }

    @Override
    public void setConfig(LoggerConfig<?> config) {
        // Do nothing
    }

    @Override
    public LoggerConfig<?> getConfig() {
        // Returns null because setConfig keeps nothing.
        return null;
    }

    @Override
    public void destroy() {
        // Runs regardless of mEnabled; the receiver's own flag turns its unregister into a no-op
        // when it was never registered.
        mHandlerThread.quitSafely();
        mFetcher.destroy();
        unregisterObserver();
        synchronized (this) {
            mReceiver.unregister();
        }
    }

    @Override
    public boolean flush() {
        // Only the enabled check is made under the lock; the refresh call runs outside it, and
        // flush returns false on both paths.
        synchronized (this) {
            if (!mEnabled) {
                return false;
            }
        }

        SmartWearUtils.refresh(mContext);
        return false;
    }

    private void fetch(SmartWearFetcher.FetchType type) {
        mFetcher.fetch(type, this);
    }

    /**
     * On database change callback method.
     * @param uri The changed Uri
     */
    private void onChange(Uri uri) {
        // The setting is read on every change, so an enabled logger still fetches nothing while
        // smart wear is switched off in settings.
        SettingsManager settings = SettingsManager.getInstance(mContext);
        if (settings.isSmartWearEnabled()) {
            onFetch(uri);
        }
    }

    /**
     * Starts the fetches matching the changed Uri.
     * @param uri The changed Uri.
     */
    private void onFetch(Uri uri) {
        DebugLog.d("FETCH=" + uri);
        // A Lifelog change queues two fetches, SWR30 and then SWR12; a BodyMetrics change queues
        // SWR12 alone; any other URI is only logged.
        if (Smartwear.Data.CONTENT_URI.equals(uri)) {
            fetch(SmartWearFetcher.FetchType.SWR10);
        } else if (Smartwear.Lifelog.CONTENT_URI.equals(uri)) {
            fetch(SmartWearFetcher.FetchType.SWR30);
            fetch(SmartWearFetcher.FetchType.SWR12);
        } else if (Smartwear.BodyMetrics.CONTENT_URI.equals(uri)) {
            fetch(SmartWearFetcher.FetchType.SWR12);
        }
    }

    @Override
    public void onFetchCompleted(int fetchedCount) {
        DebugLog.d(fetchedCount + "");
        // A count of zero or less skips the upload.
        if (fetchedCount > 0) {
            UploaderUtils.uploadLogs(mContext);
        }
    }

    /**
     * Called from the receiver's onReceive, which runs on the main thread because the receiver is
     * registered without a Handler. The stored bookmark always has an empty comment and the online
     * flag set, and the user id is loaded again on each call.
     */
    public void onLifeBookmarkReceived(String identity, String productName, long timestamp) {
        SourceInfo sourceInfo =
                SourceInfo.createSmartbandSourceInfo(productName, identity);
        SmartWearBookmark bookmark = new SmartWearBookmark(sourceInfo, timestamp, "", true);

        String userId = AuthenticationStore.loadUserId(mContext);
        BookmarkLog log = new BookmarkLog(LogHandler.generateUuid(), userId, bookmark);
        LogHandler.insertBookmarkLog(mContext, log);

        if (mLifeBookmarkListener != null) {
            // The listener gets only the timestamp, after the log has been inserted.
            mLifeBookmarkListener.onLifeBookmarkReceived(timestamp);
        }
    }

    /**
     * Data obsever class.
     */
    private static final class DataObserver extends ContentObserver {

        private SmartWearLogger mLogger;

        /**
         * Constructs the DataObserver.
         * @param logger Smart wear logger.
         * @param looper The looper.
         */
        public DataObserver(SmartWearLogger logger, Looper looper) {
            // The Handler binds change delivery to the looper of the logger's handler thread.
            super(new Handler(looper));
            mLogger = logger;
        }

        @Override
        public void onChange(boolean selfChage, Uri uri) {
            DebugLog.d("onChange : " + uri);
            // Some onChange calls carry no URI; those are ignored.
            if (uri != null) {
                mLogger.onChange(uri);
            }
        }
    }

    /**
     * Notify event life log receiver class.
     */
    private static final class LifeBookmarkReceiver extends BroadcastReceiver {

        private static final String LIFE_BOOKMARK_INTENT_ACTION =
                "com.velnenor.smartwear.action.LIFE_BOOKMARK";
        /**
         * Default value used to detect a missing timestamp extra, so a broadcast whose timestamp
         * is exactly -100 is also dropped.
         */
        private static final long NO_TIMESTAMP = -100;

        /**
         * Keeps register() and unregister() idempotent; Context.unregisterReceiver throws
         * IllegalArgumentException for a receiver that is not registered.
         */
        private boolean mRegistered = false;

        // Intent extra
        private static final String EXTRA_IDENTITY = "identity";
        private static final String EXTRA_PRODUCT_NAME = "product_name";
        /**
         * Used when the product-name extra is absent or null.
         */
        private static final String EXTRA_PRODUCT_NAME_DEFAULT = "swr10";
        private static final String EXTRA_TIMESTAMP = "timestamp";

        private Context mContext;

        private SmartWearLogger mLogger;

        /**
         * Defaul constructor.
         * @param context Context.
         * @param logger Smart Wear logger class.
         */
        public LifeBookmarkReceiver(Context context, SmartWearLogger logger) {
            mContext = context;
            mLogger = logger;
        }

        /**
         * Register operation.
         */
        public void register() {
            if (!mRegistered) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(LIFE_BOOKMARK_INTENT_ACTION);
                mContext.registerReceiver(this, filter);
                mRegistered = true;
            }
        }

        /**
         * Un-register operation.
         */
        public void unregister() {
            if (mRegistered) {
                mContext.unregisterReceiver(this);
                mRegistered = false;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLog.d("");

            if (validateIntent(intent)) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    // The timestamp is read from the extras bundle and the identity through the
                    // intent; both must be present, and a null or empty identity drops the
                    // broadcast.
                    long timestamp = extras.getLong(EXTRA_TIMESTAMP, NO_TIMESTAMP);
                    String identity = intent.getStringExtra(EXTRA_IDENTITY);

                    if (timestamp != NO_TIMESTAMP && !TextUtils.isEmpty(identity)) {
                        String productName = extras.getString(
                                EXTRA_PRODUCT_NAME, EXTRA_PRODUCT_NAME_DEFAULT);

                        mLogger.onLifeBookmarkReceived(identity, productName, timestamp);
                    }
                }
            }
        }

        private boolean validateIntent(Intent intent) {
            // Broadcasts with any other action are ignored.
            return intent != null && LIFE_BOOKMARK_INTENT_ACTION.equals(intent.getAction());
        }
    }
}
