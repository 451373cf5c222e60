package com.velnenor.lifelog.service;

import android.content.AsyncQueryHandler;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.velnenor.home.resourceprovider.BadgeProviderContract;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.logger.util.RuntimePermissionsUtils;
import com.velnenor.lifelog.provider.ContentHandler;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-wide holder of the unread-card count. It mirrors the count to the home badge provider
 * when present and tells listeners of each change. Every static call but setup throws
 * IllegalStateException until setup has run.
 */
public class BadgeHandler {

    /**
     * One thread runs reads and clears in submission order, so their results are posted in that
     * order too.
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();
    private static final String LAUNCHER_ACTIVITY_NAME = "com.velnenor.lifelog.login.StartActivity";
    private static final String PACKAGE_NAME = "com.velnenor.lifelog";

    private static BadgeHandler sInstance;

    private final ContentHandler mContentHandler;
    private final AtomicInteger mBadgeCount = new AtomicInteger(0);
    private final ArrayList<BadgeEventListener> mListeners = new ArrayList<>();
    private final boolean mXperiaDevice;
    private final AsyncQueryHandler mQueryHandler;

    private AsyncTask mUpdateBadgeTask;

    public interface BadgeEventListener {
        void onCountChanged(int newCount);
    }

    private BadgeHandler(Context context) {
        mContentHandler = new ContentHandler(context);
        mQueryHandler = new QueryHandler(context.getContentResolver());
        // Checked once at setup; a provider that appears later is not used.
        mXperiaDevice = hasBadgeProvider(context);
        syncBadgeCount();
    }

    public static synchronized void setup(Context context) {
        if (sInstance == null) {
            sInstance = new BadgeHandler(context);
        }
    }

    public static void addBadgeListener(BadgeEventListener eventListener) {
        checkIfInitialized();
        sInstance.addListener(eventListener);
    }

    public static void removeBadgeListener(BadgeEventListener eventListener) {
        checkIfInitialized();
        sInstance.removeListener(eventListener);
    }

    public static int getBadgeCount() {
        checkIfInitialized();
        return sInstance.getCount();
    }

    public static void clearBadgeCount() {
        checkIfInitialized();
        sInstance.clear();
    }

    public static void pushBadgeCount(int count) {
        checkIfInitialized();
        // Negative counts are ignored.
        if (count >= 0) {
            sInstance.pushNewBadge(count);
        }
    }

    private static void checkIfInitialized() {
        if (sInstance == null) {
            throw new IllegalStateException("Must call BadgeHandler.setup(Context context) before usage");
        }
    }

    private boolean hasBadgeProvider(Context context) {
        boolean result = false;
        // Needs both the insert permission and a reachable provider.
        if (RuntimePermissionsUtils.isAllPermissionsGranted(context,
                "com.velnenor.home.permission.PROVIDER_INSERT_BADGE")) {
            final ContentResolver contentResolver = context.getContentResolver();
            final ContentProviderClient client = contentResolver.acquireContentProviderClient(
                    BadgeProviderContract.CONTENT_URI);
            if (client != null) {
                result = true;
                // The client is acquired only to probe for the provider and is released at once.
                client.release();
            }
        }

        return result;
    }

    /**
     * Duplicates are kept. A listener added twice is called twice, and each remove takes one
     * entry.
     */
    private void addListener(BadgeEventListener eventListener) {
        if (eventListener != null) {
            mListeners.add(eventListener);
        }
    }

    private void removeListener(BadgeEventListener eventListener) {
        if (eventListener != null) {
            mListeners.remove(eventListener);
        }
    }

    /**
     * A listener that adds or removes listeners inside onCountChanged makes this loop throw
     * ConcurrentModificationException.
     */
    private void notifyListeners(int badgeCount) {
        for (BadgeEventListener listener : mListeners) {
            listener.onCountChanged(badgeCount);
        }
    }

    private int getCount() {
        return mBadgeCount.get();
    }

    private void clear() {
        new ClearBadgeTask().executeOnExecutor(sExecutor);
    }

    private void syncBadgeCount() {
        if (mUpdateBadgeTask != null) {
            // A cancelled read never reaches onPostExecute, so its stale count is not pushed.
            mUpdateBadgeTask.cancel(true);
        }

        mUpdateBadgeTask = new UpdateBadgeTask().executeOnExecutor(sExecutor);
    }

    private void pushNewBadge(int newCount) {
        // An unchanged count causes no provider write and no callbacks.
        if (newCount != mBadgeCount.get()) {
            mBadgeCount.set(newCount);
            if (mXperiaDevice) {
                updateBadgeProvider(newCount);
            }
            notifyListeners(newCount);
        }
    }

    private void updateBadgeProvider(int badgeCount) {
        ContentValues cv = new ContentValues();
        cv.put("badge_count", badgeCount);
        cv.put("package_name", PACKAGE_NAME);
        cv.put("activity_name", LAUNCHER_ACTIVITY_NAME);
        // The insert runs asynchronously, and a failure shows only as a null uri in
        // onInsertComplete.
        mQueryHandler.startInsert(0, null, BadgeProviderContract.CONTENT_URI, cv);
    }

    static class QueryHandler extends AsyncQueryHandler {
        public QueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onInsertComplete(int token, Object cookie, Uri uri) {
            if (uri == null) {
                Logger.w("Failed to update Xperia Home badge. Count:" + token);
            }
        }
    }

    private class UpdateBadgeTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void[] objects) {
            return mContentHandler.getUnreadCardsCount();
        }

        @Override
        protected void onPostExecute(Integer count) {
            // -1 means no count could be read, and the current count is kept.
            if (count != null && count != -1) {
                pushNewBadge(count);
            }
        }
    }

    private class ClearBadgeTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Cards are marked read before the count drops to zero, so a later sync also reads
            // zero.
            mContentHandler.setCardsRead();
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            pushNewBadge(0);
        }
    }
}
