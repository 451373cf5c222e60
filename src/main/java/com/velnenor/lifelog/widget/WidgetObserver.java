/*
 * Keeps LifeLog widgets current by refreshing their content when goal progress or user data
 * changes, and by passing sync start and completion to the widget helpers. One shared instance,
 * created on first request, holds the context passed in then. startListening registers one content
 * observer on both provider URIs plus a sync listener, and stopListening removes them. A flag
 * makes repeated starts, or stops without a start, do nothing.
 */
package com.velnenor.lifelog.widget;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.provider.GoalProviderAPI;
import com.velnenor.lifelog.service.SyncManager;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Observe data changes that should cause an update for any LifeLog widgets.
 */
class WidgetObserver implements SyncManager.SyncListener {

    private static WidgetObserver sInstance;

    private final Context mContext;

    private final AtomicBoolean mSetup = new AtomicBoolean();

    /**
     * The Handler is built when the instance is constructed, so onChange runs on the looper of the
     * thread that first called getInstance, and that thread needs a looper.
     */
    private final ContentObserver mContentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            WidgetUtils.updateContent(mContext);
        }
    };

    private WidgetObserver(Context context) {
        mContext = context;
    }

    /**
     * Get the singleton object.
     *
     * @param context The context.
     * @return The single instance.
     */
    static synchronized WidgetObserver getInstance(Context context) {
        if (sInstance == null) {
            // Only the first caller's context is stored; contexts passed on later calls are
            // ignored.
            sInstance = new WidgetObserver(context);
        }
        return sInstance;
    }

    /**
     * Start observing data that should trigger a widget update.
     */
    void startListening() {
        if (!mSetup.get()) {
            // Passing true also reports changes to any URI beneath these roots.
            mContext.getContentResolver().registerContentObserver(GoalProviderAPI.URI_GOAL_PROGRESS, true, mContentObserver);
            mContext.getContentResolver().registerContentObserver(GoalProviderAPI.URI_USER_DATA, true, mContentObserver);
            SyncManager.getInstance(mContext).addSyncListener(this);
            mSetup.set(true);
            Logger.d(this.getClass().getSimpleName() + " Started observing data change.");
        } else {
            Logger.d(this.getClass().getSimpleName() + " Widget's data observer already set up.");
        }
    }

    /**
     * Stop observing data that should trigger a widget update.
     */
    void stopListening() {
        if (mSetup.get()) {
            // One call drops both URI registrations, because both use this same observer.
            mContext.getContentResolver().unregisterContentObserver(mContentObserver);
            SyncManager.getInstance(mContext).removeSyncListener(this);
            mSetup.set(false);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onSyncStarted() {
        WidgetUtils.syncStarted(mContext);
    }

    /** {@inheritDoc} */
    @Override
    public void onSyncCompleted(boolean success) {
        WidgetUtils.syncCompleted(mContext, success);
    }
}
