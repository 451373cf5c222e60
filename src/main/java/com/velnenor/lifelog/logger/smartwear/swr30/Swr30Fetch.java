/*
 * Copies raw smartwear lifelog rows into the log store, one product name at a time, deleting each
 * source row after handling it. execute holds a partial wake lock, and for each product fetch
 * queries through LogLoader while onCursorLoaded walks the rows in end_time order. Motion and
 * stairs rows pass through a MotionActivityMerger, which calls back onActivityFixed to insert the
 * activity log and a linked step log. Sleep rows are inserted at once, and bookmark rows become
 * bookmarks, with attachments looked up by AttachmentFetcher. After each product
 * LogHandler.updatePendingSwr30Logs runs, and at the end the total row count goes to the
 * completion listener.
 */
package com.velnenor.lifelog.logger.smartwear.swr30;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.PowerManager;

import com.velnenor.lifelog.logger.provider.LogHandler;
import com.velnenor.lifelog.logger.smartwear.DeviceInfo;
import com.velnenor.lifelog.logger.smartwear.SmartWearFetcher;
import com.velnenor.lifelog.logger.smartwear.Smartwear;
import com.velnenor.lifelog.logger.connecteddevices.Timestamp;
import com.velnenor.lifelog.logger.smartwear.bookmark.AttachableBookmark;
import com.velnenor.lifelog.logger.task.AbstractTask;
import com.velnenor.lifelog.logger.util.CursorConverter;
import com.velnenor.lifelog.logger.util.DebugLog;

import java.lang.ref.WeakReference;

/**
 * Clones Smart Life-Logging raw data from the Lifelog smartwear database
 */
public class Swr30Fetch extends AbstractTask
    implements MotionActivityMerger.MergeListener {

    private static final String TAG_SMARTWEAR_FETCH = "smartware-fetch";

    private Context mContext;
    /**
     * Held weakly; if the listener has been collected, the completion count is dropped.
     */
    private WeakReference<SmartWearFetcher.CompletedListener> mCompletedListener;
    private AttachmentFetcher mAttachmentFetcher;
    private PowerManager mPowerManager;
    /**
     * One merger shared by all products; its pending log is flushed at the end of each cursor, so
     * nothing carries over between products.
     */
    private MotionActivityMerger mMerger;

    /**
     * Create Swr30Fetch.
     *
     * @param context  Application context.
     * @param listener Listener for listen completion event.
     */
    public Swr30Fetch(final Context context, final SmartWearFetcher.CompletedListener listener) {
        mContext = context;
        mAttachmentFetcher = new AttachmentFetcher(mContext);
        mCompletedListener = new WeakReference<SmartWearFetcher.CompletedListener>(listener);
        mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mMerger = new MotionActivityMerger(this);
    }

    @Override
    public void execute() throws InterruptedException {
        PowerManager.WakeLock wakeLock = null;
        try {
            // The partial wake lock keeps the CPU awake for the whole copy and is released in
            // finally on every exit, interrupt included.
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
                // Runs after each product's rows are handled, with that product's name.
                LogHandler.updatePendingSwr30Logs(mContext, productName);

                throwInterruptedExceptionIfNeeded();
                DebugLog.d("FETCH : COUNT=" + count);
            }
            // Skipped when a checkpoint throws, so an interrupted run never notifies the listener;
            // the total counts every row read, handled or not.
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
        LogLoader loader = new LogLoader(mContext);
        throwInterruptedExceptionIfNeeded();

        int logCount = 0;
        Cursor cursor = null;
        try {
            cursor = loader.load(productName);
            throwInterruptedExceptionIfNeeded();

            // ContentResolver.query can return null; the product then counts as 0 rows and the
            // merger is not touched.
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
        try {
            while (cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                CursorConverter.cursorRowToContentValues(cursor, values);

                // handle
                Log log = new Log(values);
                // handleLog may only hand the row to the merger, so its activity can be inserted
                // after this row is deleted, when a later row or finalizeActivity flushes it.
                handleLog(log);

                // remove log once it has been handled.
                removeLog(log);

                cursorCount++;
                throwInterruptedExceptionIfNeeded();
            }
        } finally {
            // In finally so the last pending activity of this cursor is inserted even when an
            // interrupt ends the loop early.
            mMerger.finalizeActivity();
        }

        return cursorCount;
    }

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
                // Sleep rows bypass the merger and are inserted at once, so a pending motion
                // activity is still held and may be inserted after them.
                onSleepLog(log);
                break;
            case 4:
                onBookmarkLog(log);
                break;
            default:
                break;
        }
    }

    private void removeLog(Log log) {
        String whereClause = "_id=?";
        String[] selectionArgs = new String[] {
                String.valueOf(log.getId())
        };
        mContext.getContentResolver().delete(Smartwear.Lifelog.CONTENT_URI, whereClause, selectionArgs);

        // A bookmark row's primary data is the attachment row id, and values below 1 mean none, so
        // only positive ids delete an attachment row. The attachment is deleted whether or not a
        // bookmark was inserted.
        if (log.getActivityType() == 4) {
            long attachmentId = log.getPrimaryData();
            if (attachmentId > 0) {
                whereClause = "_id=?";
                selectionArgs = new String[] {
                        String.valueOf(attachmentId)
                };
                mContext.getContentResolver().delete(Smartwear.Attachments.CONTENT_URI,
                        whereClause, selectionArgs);
            }
        }
    }

    private void onActivityLog(Log log) {
        mMerger.merge(log);
    }

    /**
     * Called by the merger for each finished activity. The returned uuid of the activity log is
     * stored with the step log, linking the two; e.g. a merged (1, 120, 3) gives an activity log
     * and a step log of 120 steps, while steps of -1 give only the activity log.
     */
    @Override
    public void onActivityFixed(DeviceInfo deviceInfo, Timestamp timestamp, Swr30Activity activity) {
        // insert activity log.
        String activityUuid = LogHandler.insertSwr30ActivityLog(mContext, deviceInfo, timestamp,
                activity);

        final int type = activity.getType();
        switch (type) {
            case 1:
                // fall through
            case 2:
                // fall through
            case 5:
                // fall through
            case 6:
                // fall through
            case 7:
                // fall through
            case 8:
                /*
                 * insert step log if possible.
                 */
                int numOfSteps = activity.getPrimaryData();
                if (numOfSteps != Swr30Activity.NO_DATA) {
                    LogHandler.insertSwr30StepLog(mContext, deviceInfo, timestamp, numOfSteps,
                            activityUuid);
                }
                break;
            default:
                break;
        }
    }

    private void onSleepLog(Log log) {
        // insert log.
        DeviceInfo deviceInfo = log.getDeviceInfo();
        Timestamp timestamp = log.getTimestamp();
        Swr30Activity activity = log.getActivity();
        LogHandler.insertSwr30ActivityLog(mContext, deviceInfo, timestamp, activity);
    }

    /**
     * A bookmark is inserted only if one could be built; when the attachment row is missing
     * nothing is inserted, though the source row is still deleted.
     */
    protected void onBookmarkLog(Log log) {
        final AttachableBookmark bookmark = getAttachableBookmark(log);
        if (bookmark != null) {
            LogHandler.bulkInsertBookmarkAndAttachment(mContext, bookmark);
        }
    }

    private AttachableBookmark getAttachableBookmark(Log log) {
        AttachableBookmark bookmark;

        // Primary data below 1 means the bookmark has no attachment, and its time is the row's end
        // time.
        if (log.getPrimaryData() < 1) {
            // without attachment
            DeviceInfo deviceInfo = log.getDeviceInfo();
            Timestamp timestamp = log.getTimestamp();
            long time = timestamp.getEndTime();
            bookmark = new AttachableBookmark(deviceInfo, time, false);
        } else {
            // with attachment
            bookmark = mAttachmentFetcher.fetch(log);
        }

        return bookmark;
    }

    /**
     * Looks up the attachment row named by a bookmark row and builds a bookmark that carries its
     * URI and content type.
     */
    private static final class AttachmentFetcher {

        private static final String[] ATTACHMENT_PROJECTION = {
                "_id",
                "attachment_uri",
                "content_type",
        };

        private Context mContext;

        public AttachmentFetcher(final Context context) {
            mContext = context;
        }

        public AttachableBookmark fetch(Log log) {
            AttachableBookmark bookmark = null;
            Cursor cursor = null;
            DeviceInfo deviceInfo = log.getDeviceInfo();
            Timestamp timestamp = log.getTimestamp();
            long time = timestamp.getEndTime();
            int attachmentId = log.getPrimaryData();

            ContentResolver resolver = mContext.getContentResolver();
            try {
                final String selection = "_id=?";
                final String[] selectionArgs = new String[] {
                        String.valueOf(attachmentId),
                };

                // Selection is by _id, so the DESC LIMIT 1 sort order just caps the result at one
                // row.
                final String sortOrder = "_id DESC LIMIT 1";
                cursor = resolver.query(Smartwear.Attachments.CONTENT_URI, ATTACHMENT_PROJECTION,
                        selection, selectionArgs, sortOrder);
                // Null is returned both for a null cursor and for an id with no matching row.
                if (cursor == null) {
                    return null;
                }

                if (cursor.moveToNext()) {
                    ContentValues values = new ContentValues();
                    CursorConverter.cursorRowToContentValues(cursor, values);

                    final String uriStr = values.getAsString("attachment_uri");
                    final String contentType = values.getAsString("content_type");
                    final Uri attachmentUri = Uri.parse(uriStr);

                    bookmark = new AttachableBookmark(deviceInfo, time, attachmentUri, contentType,
                            false);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return bookmark;
        }
    }
}
