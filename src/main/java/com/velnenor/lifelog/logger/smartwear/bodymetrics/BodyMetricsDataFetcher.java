/*
 * Moves pending body metrics rows from the smartwear provider into the log store. execute() reads
 * every row in ascending time order, turns each row into a BodyMetricsLog for the stored user,
 * inserts it and then deletes the source row. It then updates the pending body metrics logs and
 * reports how many rows were moved to the listener.
 */
package com.velnenor.lifelog.logger.smartwear.bodymetrics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.velnenor.lifelog.logger.provider.LogHandler;
import com.velnenor.lifelog.logger.setting.AuthenticationStore;
import com.velnenor.lifelog.logger.smartwear.SmartWearFetcher;
import com.velnenor.lifelog.logger.smartwear.Smartwear;
import com.velnenor.lifelog.logger.task.AbstractTask;
import com.velnenor.lifelog.logger.util.CursorConverter;

import java.lang.ref.WeakReference;

/**
 * Fetches and handles data from smart wear devices.
 */
public class BodyMetricsDataFetcher extends AbstractTask  {

    private Context mContext;
    private final String mUserId;
    /**
     * Held weakly so this task does not keep the listener alive, and once the listener has been
     * collected the result is simply dropped.
     */
    private WeakReference<SmartWearFetcher.CompletedListener> mCompletedListener;

    /**
     * Constructor.
     * @param context the context.
     * @param completedListener Listener to notify when all pending bodymetrics items are
     *                          inserted in the database
     */
    public BodyMetricsDataFetcher(Context context, SmartWearFetcher.CompletedListener completedListener) {
        mContext = context;
        mCompletedListener = new WeakReference<SmartWearFetcher.CompletedListener>(completedListener);
        // The user id is read once here, so every log from this run carries the same user.
        mUserId = AuthenticationStore.loadUserId(context);
    }

    @Override
    public void execute() {
        // When the query returns no cursor or no rows, the count is 0, but the update and the
        // callback still run.
        int count = fetch();
        // If fetch() throws, this update and the callback are skipped, although the finally block
        // still closes the cursor.
        LogHandler.updatePendingBodyMetricsLogs(mContext);
        dispatchCompleted(count);
    }

    private void dispatchCompleted(int count) {
        SmartWearFetcher.CompletedListener listener = mCompletedListener.get();
        if (listener != null) {
            listener.onFetchCompleted(count);
        }
    }

    private int fetch() {
        int logCount = 0;
        Cursor cursor = null;
        try {
            String sortOrder = "time ASC";

            cursor = mContext.getContentResolver().query(Smartwear.BodyMetrics.CONTENT_URI, null, null, null,
                    sortOrder);

            if (cursor != null) {
                logCount = onCursorLoaded(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return logCount;
    }
    private int onCursorLoaded(Cursor cursor) {
        int count = 0;

        // Each row gets its own ContentValues, so no values carry over from one row to the next.
        while (cursor.moveToNext()) {
            ContentValues map = new ContentValues();

            CursorConverter.cursorRowToContentValues(cursor, map);

            BodyMetricsDataItem dataItem = new BodyMetricsDataItem(map);

            // Each log gets a fresh uuid, so the same source row fetched twice would be stored as
            // two separate logs.
            BodyMetricsLog bodyMetricsLog = new BodyMetricsLog(LogHandler.generateUuid(),
                    mUserId, dataItem);

            LogHandler.insertBodyMetricsLog(mContext, bodyMetricsLog);

            // The source row is deleted only after its log has been inserted, by the _id read into
            // the data item.
            removeLog(dataItem.getId());

            count++;
        }

        return count;
    }

    private void removeLog(long id) {
        String where = BaseColumns._ID + "=?";
        String[] selectionArgs = new String[] { String.valueOf(id) };

        mContext.getContentResolver().delete(Smartwear.BodyMetrics.CONTENT_URI, where, selectionArgs);
    }
}
