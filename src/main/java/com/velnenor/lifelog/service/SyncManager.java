package com.velnenor.lifelog.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.velnenor.lifelog.activityengine.model.IntentUtils;
import com.velnenor.lifelog.logger.LoggerHostService;
import com.velnenor.lifelog.utils.SharedPreferencesHelper;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Handles synchronization of data between the logger API and this app's database
 */
public class SyncManager {
    private static final long DATA_SYNC_TIME_PERIOD = TimeUnit.MINUTES.toMillis(3);
    /**
     * Single worker thread, so tasks submitted here run one after another.
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();
    /**
     * Holds only the application context taken in getInstance, never an activity.
     */
    @SuppressLint("StaticFieldLeak")
    private static SyncManager sInstance;
    private final CopyOnWriteArrayList<SyncListener> mSyncListeners = new CopyOnWriteArrayList<>();
    private final Context mContext;
    private final Handler mHandler;
    private final DataRetriever mDataRetriever;
    /**
     * Action sent as a Broadcast when the first synchronization attempt has started, i.e. this
     * action is sent before the actual synchronization has started. See {@link SyncListener} for
     * details about the synchronization timing.
     */
    public static final String ACTION_SYNC_STARTED =
            "com.velnenor.lifelog.ACTION_SYNC_STARTED";
    /**
     * Action sent as a Broadcast when the current synchronization attempt has completed, i.e. this
     * action is sent after all data has been synchronized. See {@link SyncListener} for details
     * about the synchronization timing.
     */
    public static final String ACTION_SYNC_COMPLETED =
            "com.velnenor.lifelog.ACTION_SYNC_COMPLETED";

    /**
     * Used with {@link #ACTION_SYNC_COMPLETED} to indicate if the synchronization was successful
     * or not. The value is a Boolean.
     */
    public static final String EXTRA_SYNC_COMPLETED_RESULT = "sync_result";

    private Timer mDataSyncTimer;
    private boolean mSetUp;

    /**
     * Gets the current instance.
     * @param context context to get the application context from.
     * @return the SyncManager instance.
     */
    public static synchronized SyncManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SyncManager(context.getApplicationContext());
        }
        return sInstance;
    }

    private SyncManager(Context context) {
        mContext = context;
        // Handler() binds to the looper of the thread that first calls getInstance. That thread
        // must have a looper, and timer ticks are posted there.
        mHandler = new Handler();
        mDataRetriever = new DataRetriever(mContext);
        setup();
    }

    /**
     * Interface for something that listens to synchronization events.
     * Calls to the listeners are made from a background thread; the listener implementation must
     * take care of switching to e.g. the main thread.
     * Listeners must be added by calling {@link #addSyncListener(SyncListener)} and removed by
     * calling {@link #removeSyncListener(SyncListener)}.
     */
    public interface SyncListener {
        /**
         * Called when a data synchronization starts, before any data is fetched.
         */
        void onSyncStarted();

        /**
         * Called when the data synchronization has finished.
         * @param success tells if the synchronization was successful or not.
         */
        void onSyncCompleted(boolean success);
    }

    /**
     * Add a SyncListener which will receive callbacks about synchronization events.
     * See {@link SyncListener} for details.
     * @param listener a listener to receive synchronization events.
     */
    public void addSyncListener(SyncListener listener) {
        // A listener already registered is not added again.
        if (!mSyncListeners.contains(listener)) {
            mSyncListeners.add(listener);
        }
    }

    /**
     * Removes a listener.
     * @param listener a previously registered listener.
     */
    public void removeSyncListener(SyncListener listener) {
        mSyncListeners.remove(listener);
    }

    /**
     * Starts periodic sync.
     * The first sync attempt will take place immediately. Successive sync attempts will be
     * done in a regular intervals.
     * Use {@link #addSyncListener(SyncListener)} to receive sync events.
     * @param resetTimer if true, timer is reset even it is already running.
     */
    public void startSyncTimer(boolean resetTimer) {
        if (!mSetUp) {
            setup();
        }
        if (mDataSyncTimer == null || resetTimer) {
            if (mDataSyncTimer != null) {
                // Cancel stops the old timer thread. Purge drops its cancelled tasks.
                mDataSyncTimer.cancel();
                mDataSyncTimer.purge();
            }

            mDataSyncTimer = new Timer();
            mDataSyncTimer.schedule(new TimerTask() {
                public void run() {
                    // Timer runs on its own thread, and the flush request is moved to mHandler's
                    // thread.
                    mHandler.post(new Runnable() {
                        public void run() {
                            // A minimum of 0 flushes on every tick as long as any time has passed
                            // since the last attempt.
                            flushAndSync(0);
                        }
                    });
                }
            }, 0, DATA_SYNC_TIME_PERIOD);
        }
    }

    private void setup() {
        mDataRetriever.enableSync();
        mSetUp = true;
    }

    /**
     * Triggers the logger to flush and, on success, triggers the sync as well.
     * @param minTimeSinceLastSyncMs minimum time since last sync to have elapsed for the sync
     * to be executed
     */
    public void flushAndSync(long minTimeSinceLastSyncMs) {
        // The comparison is strict. With a minimum of 60000 ms and a last attempt 59 s ago,
        // nothing happens.
        if (minTimeSinceLastSyncMs < getTimeSinceLastSyncAttempt()) {
            // This only asks the logger to flush. The sync itself starts when the logger
            // broadcasts UPLOAD_COMPLETED, which LoggerApiReceiver passes to startSync.
            Intent intent = new Intent(mContext, LoggerHostService.class);
            intent.setPackage(mContext.getPackageName());
            intent.setAction("com.velnenor.lifelog.logger.intent.action.FLUSH");
            IntentUtils.startServiceWithExceptionHandling(mContext, intent);
        }
    }

    /* Package */ void startSync() {
        // The attempt time is saved before syncing, so the throttle in flushAndSync counts failed
        // attempts too.
        SharedPreferencesHelper.saveSyncTimeAttemptMillis(mContext, System.currentTimeMillis());
        mDataRetriever.syncData(mSyncListeners);
    }

    private long getTimeSinceLastSyncAttempt() {
        long lastSyncAttempt = SharedPreferencesHelper.getLastSyncAttemptTimeMillis(mContext);
        long now = System.currentTimeMillis();
        if (lastSyncAttempt > now) {
            // The last attempt lies in the future, e.g. after the system time was rolled back.
            // Treat it as if no sync has been attempted for a long time.
            return Long.MAX_VALUE;
        }

        return now - lastSyncAttempt;
    }
}
