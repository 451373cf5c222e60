/*
 * Turns an upload request into upload records in a background task. register unpacks the request
 * bundle and queues a RegistrationTask. The task finds log rows that match the requested mimetypes
 * and are neither cached nor pending, splits them into one or more upload rows and copies each log
 * row into the upload cache. Each finished upload is set to pending, reported to the weakly held
 * listener and announced to UploadService with ACTION_UPLOAD_CREATED. The remaining methods query
 * pending uploads through UploadUtils or send start and cancel intents to UploadService.
 */
package com.velnenor.lifelog.logger.upload;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;

import com.velnenor.lifelog.logger.provider.LogContract;
import com.velnenor.lifelog.logger.provider.UploadUtils;
import com.velnenor.lifelog.logger.provider.Uploads;
import com.velnenor.lifelog.logger.task.AbstractTask;
import com.velnenor.lifelog.logger.task.SerializedTaskManager;
import com.velnenor.lifelog.logger.util.CursorConverter;
import com.velnenor.lifelog.logger.util.DebugLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * This class registers new upload requests with the service. The service will
 * try to upload the data in proper time.
 */
public class UploadManagerImpl implements UploadManager {

    private static final String TASK_NAME = "registrar";

    private Context mContext;
    /**
     * Every registration task goes through this one manager, so cancelRequest can cancel queued
     * registrations with a single cancelAll call.
     */
    private SerializedTaskManager mTaskManager;

    public UploadManagerImpl(final Context context) {
        mContext = context;
        mTaskManager = new SerializedTaskManager(TASK_NAME);
    }

    @Override
    public void destroy() {
        mTaskManager.destroy();
    }

    @Override
    public void register(final Request request, final RequestListener l) {
        // Locking on this makes concurrent register calls unpack their bundles and queue their
        // tasks one after another.
        synchronized (this) {
            Bundle b = request.toBundle();
            ContentValues requestParams = b.getParcelable("upload_request_params");
            String[] mimetypes = b.getStringArray("upload_mimetypes");
            // Bundle.getInt returns 0 when the key is absent, and a limit of 0 or less puts all
            // matching log rows into a single upload.
            int limit = b.getInt("upload_size_limit");
            registerUpload(requestParams, l, limit, mimetypes);
        }
    }

    private void registerUpload(final ContentValues requestParams, final RequestListener l,
            final int limit, final String... mimetypes) {
        RegistrationTask task = new RegistrationTask(mContext, requestParams, l, limit, mimetypes);
        mTaskManager.execute(task);
    }

    @Override
    public void cancelRequest() {
        // This cancels registration tasks only; uploads already handed to UploadService are
        // cancelled through cancelPendingUploads instead.
        mTaskManager.cancelAll();
    }

    @Override
    public boolean hasPendingUploads() {
        return UploadUtils.hasPendingUploads(mContext);
    }

    @Override
    public long[] getPendingUploads() {
        return UploadUtils.getPendingUploads(mContext);
    }

    @Override
    public void startPendingUploads() {
        // Only the action is delivered here; the service runs its own login and settings checks
        // before it starts anything.
        Intent i = new Intent(mContext, UploadService.class);
        i.setAction(UploadService.ACTION_START_UPLOAD);
        mContext.startService(i);
    }

    @Override
    public void cancelPendingUploads() {
        Intent i = new Intent(mContext, UploadService.class);
        i.setAction(UploadService.ACTION_CANCEL_UPLOAD);
        mContext.startService(i);
    }

    /**
     * Registration task.
     */
    private static final class RegistrationTask extends AbstractTask {

        /**
         * Every column listed here is copied by CursorConverter into the values used for the log
         * update and the cache insert, so a column added here also lands in the upload cache
         * unless createUpload removes it.
         */
        private static final String[] PROJECTION = new String[] {
                "_id",
                "uuid",
                "user",
                "mimetype",
                "time",
                "timezone_offset",
                "is_pending",
                "data_version",
                "data1",
                "data2",
                "data3",
                "data4",
                "data5",
                "data6",
                "data7",
                "data8",
                "data9",
                "data10",
                "data11",
                "data12",
                "data13",
                "data14",
                "data15",
                "data16",
                "data17",
                "data18",
                "data19",
                "data20",
                "is_cached"
        };

        private static final String TAG_REGISTRAR = "registrar-task";

        private static final int CACHED = 1;
        private static final int NOT_CACHED = 0;
        private static final int NOT_PENDING = 0;

        /**
         * Means nothing was created; being non-positive, onResult reports it as a failure and
         * skips the status update.
         */
        private static final long NO_UPLOAD_ID = -2;

        private Context mContext;
        /**
         * Held weakly so a queued task does not keep the caller's listener alive; callbacks are
         * skipped once it has been collected.
         */
        private WeakReference<RequestListener> mListener;
        private ContentValues mRequestParams;
        private PowerManager mPowerManager;
        private int mLimit;
        private String[] mMimetyps;

        public RegistrationTask(final Context context, final ContentValues values,
                RequestListener l, final int limit, final String... mimetypes) {
            mContext = context;
            mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            mListener = new WeakReference<RequestListener>(l);
            mRequestParams = values;
            mLimit = limit;
            mMimetyps = mimetypes;
        }

        @Override
        public void execute() throws InterruptedException {
            ContentResolver resolver = mContext.getContentResolver();

            // For mimetypes {a, b} the result is mimetype IN ('a','b') AND is_cached=? AND
            // is_pending=?; with null mimetypes it is is_cached=? AND is_pending=?. The two
            // clauses are appended in the same order as the two selection arguments of the query
            // below, so these calls must keep that order.
            String logSelection = createMimetypeSelection(mMimetyps);
            logSelection = insertNotCachedLogSelection(logSelection);
            logSelection = insertNotPendingLogSelection(logSelection);
            PowerManager.WakeLock wakeLock = null;
            Cursor c = null;

            try {
                // A partial wake lock keeps the CPU running through the query and the many inserts
                // and updates; the finally block releases it on every exit, including
                // interruption.
                wakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG_REGISTRAR);
                wakeLock.acquire(); // will stay awake until someone calls release()

                c = resolver.query(LogContract.Log.CONTENT_URI, PROJECTION, logSelection, new String[] {
                        String.valueOf(NOT_CACHED), String.valueOf(NOT_PENDING)
                }, null);

                // Checked right after the query, so a task cancelled by now writes nothing.
                throwInterruptedExceptionIfNeeded();

                // A null cursor and an empty result both report NO_UPLOAD_ID, which reaches the
                // listener as failure code 1000.
                if (c == null) {
                    onResult(NO_UPLOAD_ID);
                    return;
                } else {
                    int count = c.getCount();
                    if (count == 0) {
                        onResult(NO_UPLOAD_ID);
                        return;
                    }
                }

                DebugLog.d("CREATE UPLOAD");
                long[] uploadIds = createUploads(resolver, c, mRequestParams, mLimit);

                // createUploads returns null when no upload was made, so nothing is announced in
                // that case.
                if (uploadIds != null) {
                    for (long l : uploadIds) {
                        onResult(l);
                    }
                }
            } catch (InterruptedException e) {
                // Rethrown so the cancellation reaches the caller after the finally block has
                // closed the cursor and released the wake lock.
                throw new InterruptedException(e.getMessage());
            } finally {
                if (c != null) {
                    c.close();
                }
                if (wakeLock != null) {
                    wakeLock.release();
                }
            }
        }

        /**
         * Creates uploads until the cursor is past its last row, and each createUpload call uses
         * up to limit rows. Example: 4 matching rows with limit 2 give two uploads of 2 rows each;
         * 5 rows give three uploads of 2, 2 and 1.
         */
        private long[] createUploads(final ContentResolver resolver, final Cursor c,
                final ContentValues params, final int limit) throws InterruptedException {
            List<Long> uploadIds = new ArrayList<Long>();
            try {
                while (!c.isAfterLast()) {
                    long uploadId = createUpload(resolver, c, params, limit);
                    if (uploadId != NO_UPLOAD_ID) {
                        uploadIds.add(uploadId);
                    }
                }
            } catch (InterruptedException e) {
                // Uploads completed before the interruption already hold cached rows, so they
                // are still announced.
                for (long id : uploadIds) {
                    onResult(id);
                }
                throw e;
            }

            // Left null rather than empty when no id was collected, which execute checks for.
            long[] array = null;
            if (!uploadIds.isEmpty()) {
                int size = uploadIds.size();
                array = new long[size];
                for (int i = 0; i < size; i++) {
                    array[i] = uploadIds.get(i);
                }
            }
            return array;
        }

        private long createUpload(final ContentResolver resolver, final Cursor c,
                final ContentValues params, int limit) throws InterruptedException {
            // With a limit of 0 or less, the row loop below runs until the cursor is exhausted.
            boolean setLimit = limit > 0;

            long now = System.currentTimeMillis();
            // The upload stays at STATUS_PAUSED while rows are attached and is only set to
            // STATUS_PENDING by onResult once it is complete or interrupted.
            params.put("status", Uploads.STATUS_PAUSED);
            params.put("control", Uploads.CONTROL_RUN);
            params.put("modified", now);
            // total_count holds the requested limit, not the number of rows actually attached; the
            // last upload can hold fewer rows.
            params.put("total_count", limit);

            // params and mRequestParams are the same object here, so the four values just put are
            // part of this insert; that object is reused and overwritten for every upload of the
            // task.
            Uri uri = resolver.insert(Uploads.CONTENT_URI, mRequestParams);

            // parseId reads the new row id from the last path segment of the returned uri.
            long uploadId = ContentUris.parseId(uri);

            // Checked after the upload row exists but before any log row is attached, so an
            // interruption here leaves this upload paused and empty.
            throwInterruptedExceptionIfNeeded();

            while (c.moveToNext()) {
                ContentValues values = new ContentValues();

                CursorConverter.cursorRowToContentValues(c, values);

                // _id is read before it is removed below; it identifies the log row to mark and is
                // stored again as log_id.
                long logId = values.getAsLong("_id");
                // Marking the log row cached keeps it out of the is_cached=? selection of later
                // registrations.
                values.put("is_cached", CACHED);

                resolver.update(LogContract.Log.CONTENT_URI, values, "_id" + "=?",
                        new String[] {
                            String.valueOf(logId)
                        });

                // The cache row keeps the log columns without the log's own _id and its two flags,
                // and adds links back to the upload and to the source log row.
                values.remove("_id");
                values.remove("is_cached");
                values.remove("is_pending");
                values.put("upload_id", uploadId);
                // Add the "upload_status"
                values.put("upload_status", Uploads.STATUS_PAUSED);
                values.put("log_id", logId);
                resolver.insert(Uploads.CACHE_URI, values);

                try {
                    // If interrupted after this row was cached, the upload is still announced
                    // before the exception reaches createUploads.
                    throwInterruptedExceptionIfNeeded();
                } catch (InterruptedException e) {
                    // This upload already holds cached rows, so it is announced before stopping.
                    onResult(uploadId);
                    throw e;
                }

                // Number of log-rows to insert for upload.
                if (setLimit && --limit <= 0) {
                    // Move the cursor to the next position.
                    if (c.isLast()) {
                        c.moveToNext();
                    }
                    break;
                }
            }

            // The cursor is left on the last attached row, so the next call's moveToNext continues
            // from the following row.
            return uploadId;
        }

        /**
         * Any real id is first set to STATUS_PENDING; positive ids then count as created, and
         * anything else, including NO_UPLOAD_ID, counts as failed.
         */
        protected void onResult(final long uploadId) {
            if (uploadId != NO_UPLOAD_ID) {
                updateStatus(uploadId, Uploads.STATUS_PENDING);
            }

            if (uploadId > 0) {
                notifyRequestCreated(uploadId);
            } else {
                notifyRequestFailed(uploadId);
            }
        }

        private void updateStatus(final long uploadId, final int status) {
            ContentResolver resolver = mContext.getContentResolver();

            ContentValues uploadTask = new ContentValues();
            uploadTask.put("_id", uploadId);
            UploadUtils.updateUploadStatus(resolver, uploadTask, status);
        }

        /**
         * Returns null when mimetypes is null, so the query is then not limited by type.
         */
        private String createMimetypeSelection(final String... mimetypes) {
            String selection = null;

            if (mimetypes != null) {
                StringBuilder builder = new StringBuilder();
                builder.append("mimetype").append(" IN ").append("(");

                for (int i = 0; i < mimetypes.length; i++) {
                    builder.append("'").append(mimetypes[i]).append("'");
                    if (i != (mimetypes.length - 1)) {
                        builder.append(",");
                    }
                }

                builder.append(")");
                selection = builder.toString();

            }
            return selection;
        }

        private String insertNotCachedLogSelection(String selection) {
            if (selection == null) {
                selection = "is_cached" + "=?";
            } else {
                selection += " AND " + "is_cached" + "=?";
            }
            return selection;
        }

        private String insertNotPendingLogSelection(String selection) {
            if (selection == null) {
                selection = "is_pending" + "=?";
            } else {
                selection += " AND " + "is_pending" + "=?";
            }
            return selection;
        }

        /**
         * The upload service is started even when the listener has been collected, so the upload
         * proceeds without a caller.
         */
        private void notifyRequestCreated(final long uploadId) {
            RequestListener l = mListener.get();
            if (l != null) {
                l.onRequestCreated(uploadId);
            }
            startUploadService(uploadId);
        }

        private void startUploadService(final long uploadId) {
            Intent intent = new Intent(mContext, UploadService.class);
            intent.setAction(UploadService.ACTION_UPLOAD_CREATED);
            intent.putExtra(UploadService.EXTRA_UPLOAD_ID, uploadId);
            mContext.startService(intent);
        }

        private void notifyRequestFailed(final long requestCode) {
            RequestListener l = mListener.get();

            if (l != null) {
                // NO_UPLOAD_ID is reported as 1000, and any other non-positive id as 1001.
                if (requestCode == NO_UPLOAD_ID) {
                    l.onRequestFailed(1000);
                } else {
                    l.onRequestFailed(1001);
                }
            }
        }
    }
}
