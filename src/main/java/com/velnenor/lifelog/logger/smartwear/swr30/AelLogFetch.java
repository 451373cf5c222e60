/*
 * Copies raw activity rows from the AEL content provider into the log store, one product name at a
 * time, and deletes each source row once it is read. execute holds a partial wake lock and, for
 * every name in Smartwear.AVAILABLE_PRODUCT_NAMES, calls fetch, which queries through AelLogLoader
 * and walks the cursor in onCursorLoaded. Rows of handled types are inserted through
 * LogHandler.insertAelLog, and every row read is removed. After each product
 * LogHandler.updatePendingAelLogs runs, and once all products are done the summed row count goes
 * to the completion listener.
 */
package com.velnenor.lifelog.logger.smartwear.swr30;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.PowerManager;

import com.velnenor.lifelog.logger.provider.LogHandler;
import com.velnenor.lifelog.logger.smartwear.DeviceInfo;
import com.velnenor.lifelog.logger.smartwear.SmartWearFetcher;
import com.velnenor.lifelog.logger.smartwear.Smartwear;
import com.velnenor.lifelog.logger.connecteddevices.Timestamp;
import com.velnenor.lifelog.logger.task.AbstractTask;
import com.velnenor.lifelog.logger.util.CursorConverter;
import com.velnenor.lifelog.logger.util.DebugLog;

import java.lang.ref.WeakReference;

/**
 * Clones Smart Life-Logging raw data from the AEL Database.
 */
public class AelLogFetch extends AbstractTask {

    /**
     * Wake lock tag; Swr30Fetch uses the same string.
     */
    private static final String TAG_SMARTWEAR_FETCH = "smartware-fetch";

    private Context mContext;
    /**
     * Held weakly, so this task does not keep the listener alive; if it has been collected, the
     * completion count is dropped.
     */
    private WeakReference<SmartWearFetcher.CompletedListener> mCompletedListener;
    private PowerManager mPowerManager;

    /**
     * Create AelLogFetch.
     *
     * @param context  Application context.
     * @param listener Listener for listen completion event.
     */
    public AelLogFetch(final Context context, final SmartWearFetcher.CompletedListener listener) {
        mContext = context;
        mCompletedListener = new WeakReference<SmartWearFetcher.CompletedListener>(listener);
        mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    @Override
    public void execute() throws InterruptedException {
        PowerManager.WakeLock wakeLock = null;
        try {
            // A partial wake lock keeps the CPU running while the screen may be off, so the copy
            // is not suspended halfway; the finally block releases it on every exit path,
            // interrupt included.
            wakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    TAG_SMARTWEAR_FETCH);
            wakeLock.acquire();
            throwInterruptedExceptionIfNeeded();

            int totalCount = 0;
            for (String productName : Smartwear.AVAILABLE_PRODUCT_NAMES) {
                DebugLog.d("FETCH FOR : " + productName);
                int count = fetch(productName);
                totalCount += count;

                throwInterruptedExceptionIfNeeded();
                LogHandler.updatePendingAelLogs(mContext);

                throwInterruptedExceptionIfNeeded();
                DebugLog.d("FETCH : COUNT=" + count);
            }
            // Reached only if no checkpoint threw, so an interrupted run reports nothing to the
            // listener. The count covers all rows read, including rows of unhandled types that
            // were deleted without an insert; e.g. 4 rows for one product and 0 for the rest give
            // 4.
            dispatchCompleted(totalCount);
        } catch (InterruptedException e) {
            // do nothing.
        } finally {
            if (wakeLock != null) {
                wakeLock.release();
            }
        }
    }

    /**
     * Dispatches completed fetching
     *
     * @param count Fetched count.
     */
    protected void dispatchCompleted(int count) {
        SmartWearFetcher.CompletedListener listener = mCompletedListener.get();
        if (listener != null) {
            listener.onFetchCompleted(count);
        }
    }

    private int fetch(String productName) throws InterruptedException {
        AelLogLoader loader = new AelLogLoader(mContext);
        throwInterruptedExceptionIfNeeded();

        int logCount = 0;
        Cursor cursor = null;
        try {
            cursor = loader.load(productName);
            throwInterruptedExceptionIfNeeded();

            // ContentResolver.query can return null, e.g. when the provider is unavailable; that
            // product then counts as 0 rows.
            if (cursor == null) {
                DebugLog.d("cursor is null");
                return 0;
            }

            logCount = onCursorLoaded(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return logCount;
    }

    private int onCursorLoaded(Cursor cursor) throws InterruptedException {
        int cursorCount = 0;

        throwInterruptedExceptionIfNeeded();
        // Each row is inserted and deleted before the next is read, so an interrupt between rows
        // leaves only the unread rows in the provider.
        while (cursor.moveToNext()) {
            ContentValues values = new ContentValues();
            CursorConverter.cursorRowToContentValues(cursor, values);

            // handle
            Log log = new Log(values);
            handleLog(log);

            // remove log once it has been handled.
            removeLog(log.getId());

            cursorCount++;
            throwInterruptedExceptionIfNeeded();
        }

        return cursorCount;
    }

    /**
     * Types 1, 2, 5, 6, 7 and 8 and type 3 are inserted the same way. Any other type is not
     * inserted, but the caller still deletes its row.
     */
    private void handleLog(Log log) {
        int type = log.getActivityType();
        switch (type) {
            case 1:
            case 2:
            case 5:
            case 6:
            case 7:
            case 8:
                onActivityLog(log);
                break;
            case 3:
                onSleepLog(log);
                break;
            default:
                break;
        }
    }

    /**
     * Deletes a single source row by _id, matched through a bound argument.
     */
    private void removeLog(long id) {
        String whereClause = "_id=?";
        String[] selectionArgs = new String[] {
                String.valueOf(id)
        };
        mContext.getContentResolver().delete(Smartwear.AelLog.CONTENT_URI, whereClause, selectionArgs);
    }

    private void onActivityLog(Log log) {
        // insert log.
        DeviceInfo deviceInfo = log.getDeviceInfo();
        Timestamp timestamp = log.getTimestamp();
        Swr30Activity activity = log.getActivity();
        LogHandler.insertAelLog(mContext, deviceInfo, timestamp, activity);
    }

    private void onSleepLog(Log log) {
        // insert log.
        DeviceInfo deviceInfo = log.getDeviceInfo();
        Timestamp timestamp = log.getTimestamp();
        Swr30Activity activity = log.getActivity();
        LogHandler.insertAelLog(mContext, deviceInfo, timestamp, activity);
    }
}
