/*
 * Drains the rows of the Smartwear.Locations provider into location logs. execute holds a partial
 * wake lock, calls fetch, updates pending location logs through LogHandler, and then reports how
 * many rows were moved. Each row is read, inserted as a log, and deleted from the provider by its
 * id. An interruption checked between the steps ends the task silently, without notifying the
 * listener. The listener is held weakly, so a listener that has been collected is simply not
 * called.
 */
package com.velnenor.lifelog.logger.smartwear.locations;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.PowerManager;

import com.velnenor.lifelog.logger.provider.LogHandler;
import com.velnenor.lifelog.logger.smartwear.SmartWearFetcher;
import com.velnenor.lifelog.logger.smartwear.Smartwear;
import com.velnenor.lifelog.logger.task.AbstractTask;
import com.velnenor.lifelog.logger.util.CursorConverter;
import com.velnenor.lifelog.logger.util.DebugLog;

import java.lang.ref.WeakReference;

public class SwrLocationsFetch extends AbstractTask {
    private static final String TAG = SwrLocationsFetch.class.getSimpleName();

    private Context mContext;
    /**
     * A weak reference, so this task does not keep the listener alive.
     */
    private WeakReference<SmartWearFetcher.CompletedListener> mCompletedListener;
    private PowerManager mPowerManager;

    public SwrLocationsFetch(Context context,
            SmartWearFetcher.CompletedListener listener) {
        super();

        mContext = context;
        mCompletedListener = new WeakReference<SmartWearFetcher.CompletedListener>(
                listener);
        mPowerManager = (PowerManager) context
                .getSystemService(Context.POWER_SERVICE);
    }

    @Override
    public void execute() throws InterruptedException {
        PowerManager.WakeLock wakeLock = null;
        try {
            // A partial wake lock keeps the CPU running while the provider is read and written.
            wakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "smartware-fetch");
            wakeLock.acquire();

            // The task checks for interruption before each later step. If interrupted, it throws,
            // skips the remaining steps and the callback, and the catch block swallows the
            // exception.
            throwInterruptedExceptionIfNeeded();

            int count = fetch();

            throwInterruptedExceptionIfNeeded();

            // Update the pending location logs.
            LogHandler.updatePendingSwrLocationLogs(mContext);

            throwInterruptedExceptionIfNeeded();

            DebugLog.d("FETCH : COUNT=" + count);

            // This is reached only when no interruption occurred, so the count is never reported
            // for an aborted run.
            dispatchCompleted(count);
        } catch (InterruptedException e) {
            // Do nothing.
        } finally {
            // The lock may still be null if newWakeLock threw, hence the check before release.
            if (wakeLock != null) {
                wakeLock.release();
            }
        }
    }

    private void dispatchCompleted(int count) {
        SmartWearFetcher.CompletedListener listener = mCompletedListener.get();
        if (listener != null) {
            listener.onFetchCompleted(count);
        }
    }

    private int fetch() {
        int count = 0;

        Cursor cursor = null;
        try {
            // Sorting by time ascending means logs are inserted oldest first.
            cursor = mContext.getContentResolver().query(Smartwear.Locations.CONTENT_URI,
                    null, null, null, "time ASC");
            // A null cursor counts as zero rows fetched.
            if (cursor != null) {
                count = onCursorLoaded(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return count;
    }

    private int onCursorLoaded(Cursor cursor) {
        int count = 0;

        while (cursor.moveToNext()) {

            ContentValues values = new ContentValues();
            CursorConverter.cursorRowToContentValues(cursor, values);
            SwrLocation locationInfo = new SwrLocation(values);

            LogHandler.insertSwrLocationLog(mContext,
                    locationInfo.getDeviceInfo(), locationInfo.getTimestamp(),
                    locationInfo.getLocation());

            // The row is deleted only after its log insert returns, so a row is removed only once
            // it has been copied.
            removeLog(locationInfo.getId());
            count++;
        }

        return count;
    }

    /**
     * Deletes exactly the row whose _id matches, passing the id as a bound argument.
     */
    private void removeLog(long id) {
        String where = "_id=?";
        String[] params = new String[] {
            String.valueOf(id) };
        mContext.getContentResolver()
                .delete(Smartwear.Locations.CONTENT_URI, where, params);
    }
}
