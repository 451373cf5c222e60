/*
 * Moves raw SWR10 rows from the smartwear provider into the app's own logs while holding a partial
 * wake lock. execute runs three steps in order: activity rows, then
 * LogHandler.updatePendingSwr10Logs, then life-bookmark rows, checking for interruption before
 * each step. Each loaded row is written through LogHandler according to its activity_type and then
 * deleted from the source provider. Walk and run rows that fall in the same rounded minute are
 * merged into one activity log with a matching step log. The total row count goes to a weakly held
 * listener.
 */
package com.velnenor.lifelog.logger.smartwear.swr10;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.PowerManager;

import com.velnenor.lifelog.logger.provider.LogHandler;
import com.velnenor.lifelog.logger.setting.AuthenticationStore;
import com.velnenor.lifelog.logger.smartwear.DeviceInfo;
import com.velnenor.lifelog.logger.smartwear.SmartWearFetcher;
import com.velnenor.lifelog.logger.smartwear.Smartwear;
import com.velnenor.lifelog.logger.smartwear.bookmark.SmartWearBookmark;
import com.velnenor.lifelog.logger.task.AbstractTask;
import com.velnenor.lifelog.logger.util.CursorConverter;
import com.velnenor.lifelog.logger.util.DebugLog;

import java.lang.ref.WeakReference;

public class Swr10Fetch extends AbstractTask {

    private static final String TAG_SMARTWEAR_FETCH = "smartware-fetch";

    /**
     * Duration in ms given to every step log; it is one minute, matching the minute granularity of
     * the rounded activity timestamps.
     */
    protected static final int DEFAULT_DURATION_SWR10 = 60000;

    private static final int OFFLINE_BOOKMARK = 0;

    private Context mContext;

    /**
     * Held weakly, so this task does not keep the listener alive; the reference may be cleared by
     * the time fetching ends.
     */
    private WeakReference<SmartWearFetcher.CompletedListener> mCompletedListener;

    private String mUserId;

    private PowerManager mPowerManager;

    public Swr10Fetch(Context context, SmartWearFetcher.CompletedListener completedListener) {
        mContext = context;
        mUserId = AuthenticationStore.loadUserId(mContext);
        mCompletedListener = new WeakReference<SmartWearFetcher.CompletedListener>(completedListener);
        mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    @Override
    public void execute() throws InterruptedException {
        PowerManager.WakeLock wakeLock = null;
        try {
            wakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG_SMARTWEAR_FETCH);
            wakeLock.acquire();

            throwInterruptedExceptionIfNeeded();
            int numberOfActivities = fetch(Swr10ActivityLog.CONTENT_ITEM_TYPE);

            throwInterruptedExceptionIfNeeded();
            LogHandler.updatePendingSwr10Logs(mContext);

            throwInterruptedExceptionIfNeeded();
            int numberOfBookmarks = fetch(
                    "vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.smartwear.life-bookmark");

            // Reached only when every step finishes. An interruption skips it and goes straight to
            // the finally block, which still releases the wake lock.
            dispatchCompleted(numberOfActivities + numberOfBookmarks);
        } catch (InterruptedException ex) {
            // Interrupted, stop fetching without notifying the listener.
        } finally {
            if (wakeLock != null) {
                wakeLock.release();
            }
        }
    }

    protected void dispatchCompleted(int logs) {
        SmartWearFetcher.CompletedListener listener = mCompletedListener.get();
        if (listener != null) {
            listener.onFetchCompleted(logs);
        }
    }

    /**
     * Returns the number of rows read for logType, or 0 when the provider gives no cursor. The
     * finally block closes the cursor on every path, including interruption.
     */
    protected int fetch(String logType) throws InterruptedException {
        LogLoader loader = new LogLoader(mContext);

        throwInterruptedExceptionIfNeeded();

        Cursor cursor = null;
        try {
            cursor = loader.load(logType);

            throwInterruptedExceptionIfNeeded();

            if (cursor == null) {
                DebugLog.d("cursor == null");
                return 0;
            }

            return onCursorLoaded(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Rows arrive in timestamp order, so each walk or run row is compared only with lastActivity,
     * the last walk or run log inserted from this cursor. Sleep and bookmark rows leave
     * lastActivity unchanged.
     */
    private int onCursorLoaded(Cursor cursor) throws InterruptedException {
        int numberOfLogs = 0;
        Swr10ActivityLog lastActivity = null;

        throwInterruptedExceptionIfNeeded();

        while (cursor.moveToNext()) {
            ContentValues values = new ContentValues();
            CursorConverter.cursorRowToContentValues(cursor, values);
            Log log = new Log(values);
            int activityType = log.getActivityType();
            switch (activityType) {
                case 1: // Walk
                case 2: // Run
                    Swr10ActivityLog newActivity = new Swr10ActivityLog(LogHandler.generateUuid(),
                                                                               mUserId,
                                                                               log.getDeviceInfo(),
                                                                               log.getTimestamp(),
                                                                               log.getActivity());
                    // lastActivity moves only when a new log was inserted. After a merge it stays
                    // on the merged log, so further rows in that minute keep adding to it.
                    if (onActivityLog(newActivity, lastActivity)) {
                        lastActivity = newActivity;
                    }
                    break;
                case 3: // Sleep
                    onSleepLog(log);
                    break;
                case 4: // Life bookmark
                    onBookmarkLog(log);
                    break;
                default:
                    break;
            }

            // Every row, including unknown types, is deleted and counted, but only after it has
            // been handled. An exception thrown earlier leaves the row in the provider.
            removeLog(log.getId());

            numberOfLogs++;
            throwInterruptedExceptionIfNeeded();
        }

        return numberOfLogs;
    }

    private void removeLog(long id) {
        String where = "_id" + "=?";
        String[] selectionArgs = new String[] {String.valueOf(id)};
        mContext.getContentResolver().delete(Smartwear.Data.CONTENT_URI,
                                             where,
                                             selectionArgs);
    }

    /**
     * Returns true when newActivity was inserted, and false when it was folded into lastActivity.
     * Example: last at 10:05 holds 30 walk steps and a new run row at 10:05 has 50. Since 30 <=
     * 50, the type becomes run and the value 80, and both stored records are updated. Equal counts
     * also take the new type.
     */
    private boolean onActivityLog(Swr10ActivityLog newActivity, Swr10ActivityLog lastActivity) throws InterruptedException {
        boolean hasInserted = true;
        if (lastActivity == null) {
            insertSwr10Log(newActivity);
        } else {
            long lastTimestamp = lastActivity.getRoundedTimestamp();
            int lastValue = lastActivity.getValue();
            int newType = newActivity.getType();

            long newTimestamp = newActivity.getRoundedTimestamp();
            int newValue = newActivity.getValue();

            if (newTimestamp == lastTimestamp) {
                if (lastValue <= newValue) {
                    // Set the swr10 activity log type to correspond with the most steps
                    lastActivity.setType(newType);
                }
                lastValue += newValue;
                lastActivity.setValue(lastValue);
                updateSwr10Log(lastActivity);
                hasInserted = false;
            } else {
                insertSwr10Log(newActivity);
            }
        }
        return hasInserted;
    }

    /**
     * Each inserted walk or run entry produces two records: the activity log, and a one-minute
     * step log carrying the same rounded timestamp, device info, value and UUID.
     */
    private void insertSwr10Log(Swr10ActivityLog newActivity) {
        LogHandler.insertSwr10ActivityLog(mContext, newActivity);
        long timestamp = newActivity.getRoundedTimestamp();
        DeviceInfo deviceInfo = newActivity.getDeviceInfo();
        LogHandler.insertSwr10StepLog(mContext,
                                      deviceInfo,
                                      timestamp,
                                      DEFAULT_DURATION_SWR10,
                                      newActivity.getValue(),
                                      newActivity.getUuid());
    }

    /**
     * Counterpart of insertSwr10Log for a merged minute: both records are rewritten with the
     * summed value. The step log update gets device info, timestamp and duration but no UUID.
     */
    private void updateSwr10Log(Swr10ActivityLog activityLog) {
        LogHandler.updateSwr10ActivityLog(mContext, activityLog);
        int newValue = activityLog.getValue();
        long timestamp = activityLog.getRoundedTimestamp();
        DeviceInfo deviceInfo = activityLog.getDeviceInfo();
        LogHandler.updateSwr10StepLog(mContext, deviceInfo, timestamp, DEFAULT_DURATION_SWR10,
                                      newValue);
    }

    /**
     * Sleep rows skip merging and step logs. Each one is inserted as its own activity log, passing
     * the row's raw timestamp.
     */
    protected void onSleepLog(Log log) {
        DeviceInfo deviceInfo = log.getDeviceInfo();
        long timestamp = log.getTimestamp();
        Swr10Activity activity = log.getActivity();

        LogHandler.insertSwr10ActivityLog(mContext, deviceInfo, timestamp, activity);
    }

    /**
     * Each life-bookmark row becomes a separate bookmark log built from the row's device info and
     * timestamp.
     */
    protected void onBookmarkLog(Log log) {
        DeviceInfo deviceInfo = log.getDeviceInfo();
        long timestamp = log.getTimestamp();
        SmartWearBookmark bookmark = new SmartWearBookmark(deviceInfo, timestamp, false);
        LogHandler.insertBookmarkLog(mContext, bookmark);
    }
}
