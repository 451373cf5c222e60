/*
 * Watches three smart wear content URIs and, after a short delay, runs the fetchers for three band
 * models on a background handler thread, starting a log upload when they fetch any rows. enable()
 * builds the thread, the fetch handler and the observer and registers the observer; disable()
 * unregisters it, drops queued fetches and stops the thread. flush() broadcasts a force-refresh
 * request and queues a flush fetch on the same handler that content changes use, so the observer
 * can see a pending flush and skip its own fetch. flush() does nothing until enable() has run.
 */
package com.velnenor.lifelog.logger.smartwear;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.logger.DataLogger;
import com.velnenor.lifelog.logger.setting.util.UploaderUtils;
import com.velnenor.lifelog.logger.smartwear.swr10.Swr10DataFetcher;
import com.velnenor.lifelog.logger.smartwear.swr12.Swr12DataCursorFetcher;
import com.velnenor.lifelog.logger.smartwear.swr30.Swr30DataFetcher;
import com.velnenor.lifelog.logger.util.HandlerThreadFactory;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * SmartWearDataLogger class is responsible for notifying
 * any activity changes to data fetcher class.
 */
public class SmartWearDataLogger implements DataLogger {

    /**
     * Each change removes and re-sends the pending message, so a burst of changes less than 5 s
     * apart yields one fetch.
     */
    private static final long DELAY_ON_CHANGE_RESPONSE = TimeUnit.SECONDS.toMillis(5);
    /**
     * Gives the band apps time to answer the refresh broadcast before the fetch reads their data.
     */
    private static final long DELAY_FLUSH_RESPONSE = TimeUnit.SECONDS.toMillis(5);

    /**
     * Both message codes run the same fetch; only the observer tells them apart, through
     * hasMessages.
     */
    private static final int MSG_ON_CHANGE = 0;
    private static final int MSG_FLUSH = 1;

    private final Context mContext;
    /**
     * Lets isEnabled() read the state without taking the lock that enable, disable and flush hold.
     */
    private final AtomicBoolean mIsEnabled = new AtomicBoolean(false);

    /**
     * These three are null until the first enable() and are rebuilt on every enable.
     */
    private SmartWearDataObserver mObserver;
    private Handler mFetchHandler;
    private HandlerThread mHandlerThread;

    /**
     * Constructor which receives context to take action
     * when a database change is found.
     * @param context : Context
     */
    public SmartWearDataLogger(Context context) {
        mContext = context;
    }

    @Override
    public boolean isEnabled() {
        return mIsEnabled.get();
    }

    @Override
    public synchronized void enable() {
        Logger.d(LogcatCategory.SMART_WEAR, "SmartWearDataLogger enable called");
        // compareAndSet makes repeated enable calls no-ops, so only one thread and one observer
        // are active.
        if (mIsEnabled.compareAndSet(false, true)) {
            Logger.d(LogcatCategory.SMART_WEAR, "SmartWearDataLogger enabled");
            // A new thread is built each time because the thread stopped by disable() cannot be
            // started again.
            mHandlerThread = HandlerThreadFactory.createHandlerThread("smartwear-fetcher-handler");
            mHandlerThread.start();
            mFetchHandler = new FetchHandler(mHandlerThread.getLooper(), mContext);
            mObserver = new SmartWearDataObserver(mFetchHandler);
            ContentResolver resolver = mContext.getContentResolver();
            // true also delivers changes to URIs below each registered one.
            resolver.registerContentObserver(Smartwear.Data.CONTENT_URI, true, mObserver);
            resolver.registerContentObserver(Smartwear.Lifelog.CONTENT_URI, true, mObserver);
            resolver.registerContentObserver(Smartwear.BodyMetrics.CONTENT_URI, true, mObserver);
        }
    }

    @Override
    public synchronized void disable() {
        Logger.d(LogcatCategory.SMART_WEAR, "SmartWearDataLogger disable called");
        if (mIsEnabled.compareAndSet(true, false)) {
            Logger.d(LogcatCategory.SMART_WEAR, "SmartWearDataLogger disabled");
            // Unregistering first stops new messages; queued fetches are then dropped, and a fetch
            // already running finishes before the looper quits.
            mContext.getContentResolver().unregisterContentObserver(mObserver);
            mFetchHandler.removeCallbacksAndMessages(null);
            mHandlerThread.quitSafely();
        }
    }

    @Override
    public void destroy() {
    }

    @Override
    public synchronized boolean flush() {
        Logger.d(LogcatCategory.SMART_WEAR, "flush called and wear is enabled ? : " + mIsEnabled.get());
        if (mIsEnabled.get()) {
            Intent refreshIntent = new Intent();
            refreshIntent.setAction("com.velnenor.smartwear.action.FORCE_REFRESH");
            // The flush fetch is only queued when some app has a receiver for the refresh action.
            if (existsReceivers(mContext, refreshIntent)) {
                // A second flush within 5 s pushes the single pending flush fetch back, rather
                // than adding another.
                mFetchHandler.removeMessages(MSG_FLUSH);
                mFetchHandler.sendEmptyMessageDelayed(MSG_FLUSH, DELAY_FLUSH_RESPONSE);
                mContext.sendBroadcast(refreshIntent);
                Logger.d(LogcatCategory.SMART_WEAR, "Intent sent to flush smartwear data , " + refreshIntent);
            } else {
                Logger.d(LogcatCategory.SMART_WEAR, "No smartband receivers found, no fetch called");
            }
        }
        // Always false, whether or not a fetch was queued.
        return false;
    }

    private boolean existsReceivers(Context context, Intent broadcastIntent) {
        PackageManager manager = context.getPackageManager();
        List<ResolveInfo> info = manager.queryBroadcastReceivers(broadcastIntent, 0);
        return info != null && !info.isEmpty();
    }

    private static final class FetchHandler extends Handler {

        private final Context mContext;

        public FetchHandler(Looper looper, Context context) {
            super(looper);
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            Logger.d(LogcatCategory.SMART_WEAR, "handleMessage : " + msg);
            // Row counts are summed over the three fetchers; for example 0 + 3 + 0 = 3 starts an
            // upload, while 0 from all three does not.
            int totalCount = 0;
            // New fetchers are built for each message, so no fetcher state lasts between fetches.
            Swr10DataFetcher swr10 = new Swr10DataFetcher(mContext);
            totalCount += swr10.fetch();
            Swr30DataFetcher swr30 = new Swr30DataFetcher(mContext);
            totalCount += swr30.fetch();
            Swr12DataCursorFetcher swr12 = new Swr12DataCursorFetcher(mContext);
            totalCount += swr12.fetch();
            Logger.d(LogcatCategory.SMART_WEAR, "Fetch completed with count : " + totalCount);
            if (totalCount > 0) {
                UploaderUtils.uploadLogs(mContext);
            }
        }
    }

    private static final class SmartWearDataObserver extends ContentObserver {

        private final Handler mLoggerFetchHandler;

        public SmartWearDataObserver(Handler fetcher) {
            // Handler() binds to the looper of the thread calling enable(), so that thread needs a
            // Looper and receives onChange.
            super(new Handler());
            mLoggerFetchHandler = fetcher;
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Logger.d(LogcatCategory.SMART_WEAR, "onChange : " + uri);
            // A pending flush already triggers a fetch, so no extra change fetch is scheduled.
            if (!mLoggerFetchHandler.hasMessages(MSG_FLUSH)) {
                // Replacing the pending change message restarts the delay, which is what collapses
                // bursts into one fetch.
                mLoggerFetchHandler.removeMessages(MSG_ON_CHANGE);
                mLoggerFetchHandler.sendEmptyMessageDelayed(MSG_ON_CHANGE, DELAY_ON_CHANGE_RESPONSE);
            }
        }
    }
}
