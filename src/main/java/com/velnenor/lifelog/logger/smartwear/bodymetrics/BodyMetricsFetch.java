/*
 * Moves body metric rows from the smartwear provider into the logger's own storage as a task.
 * execute holds a partial wake lock while fetch reads every row oldest first, converts each to a
 * BodyMetrics, inserts it through LogHandler and then deletes it from the source by id. After that
 * the pending body metrics logs are updated and the listener gets the number of rows moved.
 * Between stages the task checks for interruption and, if interrupted, stops without notifying.
 */
package com.velnenor.lifelog.logger.smartwear.bodymetrics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.PowerManager;

import com.velnenor.lifelog.logger.provider.LogHandler;
import com.velnenor.lifelog.logger.smartwear.SmartWearFetcher;
import com.velnenor.lifelog.logger.smartwear.Smartwear;
import com.velnenor.lifelog.logger.task.AbstractTask;
import com.velnenor.lifelog.logger.util.CursorConverter;
import com.velnenor.lifelog.logger.util.DebugLog;

import java.lang.ref.WeakReference;

/**
 * A fetch task of smartwear body metrics.
 */
public class BodyMetricsFetch extends AbstractTask {
    private static final String TAG = BodyMetricsFetch.class.getSimpleName();

    /**
     * Held weakly so the task does not keep the listener alive; if it has been collected,
     * completion is not reported.
     */
    private WeakReference<SmartWearFetcher.CompletedListener> mCompletedListener = null;

    private Context mContext = null;
    private PowerManager mPowerManager = null;

    public BodyMetricsFetch(Context context, SmartWearFetcher.CompletedListener listener) {
        mContext = context;
        mCompletedListener = new WeakReference<SmartWearFetcher.CompletedListener>(listener);
        mPowerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
    }

    @Override
    public void execute() throws InterruptedException {
        PowerManager.WakeLock wakelock = null;
        try {
            // The finally block releases this lock on every exit path, interruption included.
            wakelock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "smartware-fetch");
            wakelock.acquire();

            // Stopping after fetch leaves rows already moved, but skips the pending update and
            // callback.
            throwInterruptedExceptionIfNeeded();

            int count = fetch();

            throwInterruptedExceptionIfNeeded();
            LogHandler.updatePendingBodyMetricsLogs(mContext);

            throwInterruptedExceptionIfNeeded();
            DebugLog.d("FETCH : COUNT=" + count);
            dispatchCompleted(count);
        } catch (InterruptedException e) {
            return;
        } finally {
            if(wakelock != null){
                wakelock.release();
            }
        }
    }

    private void dispatchCompleted(int count){
        SmartWearFetcher.CompletedListener listener = mCompletedListener.get();
        if(listener != null){
            listener.onFetchCompleted(count);
        }
    }

    private int fetch() {
        Uri uri = Smartwear.BodyMetrics.CONTENT_URI;
        int count = 0;
        Cursor cursor = null;
        try{
            // A null cursor gives a count of 0, and the listener is still called with 0.
            cursor = mContext.getContentResolver().query(uri, null, null, null, "time ASC");
            if(cursor != null){
                count = onCursorLoaded(cursor);
            }
        }finally{
            if(cursor != null){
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

            BodyMetrics log = new BodyMetrics(values);
            LogHandler.insertBodyMetricsLog(mContext, log);

            // The source row is deleted only after its insert call returns, so a throwing insert
            // leaves it in place.
            removeLog(log.getId());
            ++count;
        }

        return count;
    }

    private void removeLog(long id) {
        String where = "_id=?";
        String[] whereArgs = { String.valueOf(id) };
        mContext.getContentResolver().delete(Smartwear.BodyMetrics.CONTENT_URI, where, whereArgs);
    }

}
