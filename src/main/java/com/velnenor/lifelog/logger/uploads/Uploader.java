/*
 * Sends one batch of session logs from the sessions content provider through LifelogApi and
 * reports the outcome to a listener. Each call runs an UploadTask on a shared single-thread
 * executor. The task first looks for sessions already stamped with an upload id and resends that
 * batch with its stored metadata. Only when there is no such batch does it take up to ten of the
 * oldest sessions, build a new upload and stamp those rows with its upload id and time. The status
 * code then decides the rows' fate: 200 and 422 delete them, 500 raises their retry count and
 * deletes them once it passes the limit, and any other code leaves them stamped for the next call.
 * onPostExecute maps server codes and local codes (no network, authentication problems, empty
 * content, exceptions) onto onSuccess or onFailure.
 */
package com.velnenor.lifelog.logger.uploads;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.activityengine.authentication.Authentication;
import com.velnenor.lifelog.logger.setting.AuthenticationStore;
import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.logger.util.SystemProxy;
import com.velnenor.lifelog.logger.provider.SessionContract;
import com.velnenor.lifelog.logger.service.LifelogApi;
import com.velnenor.lifelog.logger.service.LifelogResponse;
import com.velnenor.lifelog.logger.service.content.Logs;
import com.velnenor.lifelog.logger.service.content.MetadataLogs;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

/**
 * Takes care of creating uploads and uploads them asynchronously, if possible.
 */
class Uploader {

    /**
     * The check runs after increaseRetryCountSessions has raised the metadata count and uses a
     * strict greater-than, so a batch is dropped only once its count reaches 6.
     */
    private static final int RETRY_UPLOAD_ON_500_LIMIT = 5;

    /**
     * Shared by every UploadTask, so tasks run strictly one after another and two tasks never read
     * or stamp the sessions table at the same time.
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();
    /**
     * Matches rows stamped by setUploadIdInSession, that is, sessions that belong to a batch built
     * earlier whose rows have not been deleted yet.
     */
    private static final String FIRST_RETRY_SELECTION = "upload_id NOT NULL";

    /**
     * Receives a task's outcome from onPostExecute, which AsyncTask runs on the main thread.
     */
    interface UploadResultListener {
        /**
         * Used in {@link #onFailure(int, long)} when no retry-after time applies.
         */
        long NO_TIME = -1;

        /**
         * Informs listener when an upload attempt has completed.
         *
         * @param success True if logs were uploaded successfully,
         *                false if there was nothing to upload
         */
        void onSuccess(boolean success);

        /**
         * Informs listener when uploading has failed, includes a RETRY_AFTER value in case the
         * server asks the client to wait before performing the request again.
         *
         * @param errorCode Identifier. Does not necessarily need to be a server code.
         * @param retryAfterSeconds value specifying how long to wait before submitting the next request.
         *                      In case retry after value is not in the request, -1 should be sent.
         */
        void onFailure(int errorCode, long retryAfterSeconds);
    }

    /**
     * Makes an asynchronous call to create uploads and uploads them.
     * Only handles uploads one at a time.
     *
     * @param context to get contentResolver from.
     * @param api to get LifelogResponse from call to upload service.
     * @param listener to get success/failure callback
     */
    static void createAndUploadLogs(Context context, LifelogApi api, UploadResultListener listener) {
        UploadTask task = new UploadTask(context, api, listener);
        // Using sExecutor instead of the default executor queues calls behind each other, which is
        // how only one upload runs at a time.
        task.executeOnExecutor(sExecutor);
    }

    /**
     * Only the static entry point is used, so no instances are created.
     */
    private Uploader() {
    }

    /**
     * doInBackground builds, sends and cleans up one batch; onPostExecute turns the returned
     * status into a listener callback.
     */
    private static class UploadTask extends AsyncTask<Void, Void, LifelogResponse> {

        private final Context mContext;
        private final LifelogApi mApi;
        private final UploadResultListener mUploadListener;

        private UploadTask(Context context, LifelogApi api, UploadResultListener listener) {
            mContext = context;
            mApi = api;
            mUploadListener = listener;
        }

        @Override
        protected LifelogResponse doInBackground(Void... params) {
            // A pending stamped batch is resent first, under its original upload id, before any
            // new sessions are gathered. getSessionLogs never returns null, but it may return an
            // empty Logs.
            Logs content = getRetrySessions();
            if (content == null || content.isEmpty()) {
                content = getSessionLogs();
            }

            LifelogResponse response;
            if (content != null && !content.isEmpty()) {
                response = upload(mApi, content);
                // Only server outcomes touch the database here; the local codes from upload fall
                // through to default and leave the rows stamped, so they are retried as the same
                // batch on the next call.
                switch (response.getStatusCode()) {
                    case 200:
                    // A 422 is logged as a partial upload, but it is handled like 200 and its rows
                    // are deleted so they are not sent again.
                    case 422:
                        deleteSessionsFromDatabase(mContext.getContentResolver(), content);
                        break;
                    // An authorization failure keeps the rows and their upload id, so the same
                    // batch is tried again after login.
                    case 401:
                        Logger.d(LogcatCategory.LOGIN, "Uploader.UploadTask#onPostExecute, ERROR_AUTHORIZATION "
                                + response.getMessage());
                        break;
                    case 500:
                        // Worked example: a batch stored with retry_count 5 gets a 500, its count
                        // goes to 6, 6 > 5, and the rows are deleted instead of being retried.
                        increaseRetryCountSessions(mContext.getContentResolver(), content);
                        if (content.getMetadata().getRetryCount() > RETRY_UPLOAD_ON_500_LIMIT) {
                            deleteSessionsFromDatabase(mContext.getContentResolver(), content);
                        }
                        break;
                    default:
                        break;
                }
            } else {
                // 5004 is a local code for "nothing to upload"; onPostExecute turns it into
                // onSuccess(false).
                response = new LifelogResponse(5004, "Empty content", 0L);
            }
            return response;
        }

        /**
         * Reads only the first stamped row to get its upload id, upload time and retry count, then
         * queries every row carrying that id so the whole batch is rebuilt. Returns null when no
         * row is stamped or the metadata is invalid. If building the content throws, the error is
         * reported to analytics and the Logs created with the metadata is returned as it stands.
         */
        private Logs getRetrySessions() {
            Logs content = null;

            Cursor cursor = null;
            Cursor logCursor = null;
            try {
                ContentResolver cResolver = mContext.getContentResolver();

                cursor = cResolver.query(SessionContract.CONTENT_URI_SESSIONS, null,
                        FIRST_RETRY_SELECTION, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    int colIdUploadId = cursor.getColumnIndex("upload_id");
                    int colIdRetryCount = cursor.getColumnIndex("retry_count");
                    int colIdUploadTime = cursor.getColumnIndex("upload_time");
                    String uploadId = cursor.getString(colIdUploadId);
                    String uploadTime = cursor.getString(colIdUploadTime);
                    int retryCount = cursor.getInt(colIdRetryCount);

                    MetadataLogs metadata =
                            new MetadataLogs(uploadId, uploadTime, retryCount);
                    if (metadata.isValid()) {
                        // The upload id is quoted directly into the selection; no selection
                        // arguments are passed.
                        String selection = "upload_id = '" + uploadId + "'";
                        logCursor = cResolver.query(SessionContract.CONTENT_URI_SESSIONS, null,
                                selection, null, null);
                        if (logCursor != null) {
                            try {
                                logCursor.getCount();
                                if (logCursor.moveToFirst()) {
                                    content = new Logs(mContext, metadata);
                                    content = UploadCreator.createUploadContent(logCursor,
                                            content);
                                }
                            } catch (Throwable e) {
                                Event event = EventFactory.createExceptionEvent(e);
                                Analytics.createBuilder(AnalyticService.GOOGLE)
                                        .setAccountType(AccountType.CLIENT)
                                        .addUserEvent(event)
                                        .reportEvents();
                            }
                        }
                    }
                }
            } finally {
                // Both cursors are closed in every case, including when the metadata check fails
                // or an error propagates.
                close(cursor);
                close(logCursor);
            }

            return content;
        }

        /**
         * Builds a new batch from at most ten sessions, oldest start_time first. The rows are
         * stamped with the new metadata's uuid and timestamp before any upload is attempted, so a
         * batch that is never cleared is picked up by getRetrySessions. Returns an empty Logs when
         * there are no rows; on an error it returns whatever content had been assigned so far.
         */
        private Logs getSessionLogs() {
            Logs content = new Logs(mContext);
            ContentResolver cResolver = mContext.getContentResolver();

            Cursor cursor = null;

            try {
                // The limit is appended to the sort-order argument, which caps the batch at ten
                // rows.
                cursor = cResolver.query(SessionContract.CONTENT_URI_SESSIONS, null,
                        null, null, "start_time ASC LIMIT 10");

                if (cursor != null) {
                    try {
                        cursor.getCount();
                        if (cursor.moveToFirst()) {
                            content = UploadCreator.createUploadContent(cursor, content);
                            setUploadIdInSession(cResolver, content.getUuids(),
                                    content.getMetadata().getUuid(), content.getMetadata().getTimestamp());
                        }
                    } catch (Throwable e) {
                        Event event = EventFactory.createExceptionEvent(e);
                        Analytics.createBuilder(AnalyticService.GOOGLE)
                                .setAccountType(AccountType.CLIENT)
                                .addUserEvent(event)
                                .reportEvents();
                    }
                }
            } finally {
                close(cursor);
            }

            return content;
        }

        /**
         * Increments the retry count in the batch metadata and writes the new value to every row,
         * so getRetrySessions reads the same count back from whichever row comes first.
         */
        private void increaseRetryCountSessions(ContentResolver cResolver, Logs content) {
            List<String> uuids = content.getUuids();
            int retryCount = content.getMetadata().increaseRetryCount();

            ContentValues updateValues = new ContentValues();
            updateValues.put("retry_count", retryCount);

            // The guard is required: with no uuids, createSelectionString finds no comma and
            // substring(0, -1) would throw.
            if (uuids.size() > 0) {
                String selection = createSelectionString(uuids, "uuid");
                Logger.d(LogcatCategory.LOGGER_UPLOAD, "Increasing retry count, selection: " + selection);
                cResolver.update(SessionContract.CONTENT_URI_SESSIONS, updateValues, selection, null);
            }
        }

        /**
         * Removes every row of the batch by uuid; the upload id is not used for matching.
         */
        private void deleteSessionsFromDatabase(ContentResolver cResolver, Logs content) {
            List<String> uuids = content.getUuids();
            if (uuids.size() > 0) {
                String selection = createSelectionString(uuids, "uuid");
                Logger.d(LogcatCategory.LOGGER_UPLOAD, "Deleting session logs, selection: " + selection);
                cResolver.delete(SessionContract.CONTENT_URI_SESSIONS, selection, null);
            }
        }

        /**
         * Writes the same upload id and time to each row so they are later treated as one batch.
         */
        private void setUploadIdInSession(ContentResolver cResolver,
                List<String> uuids, String uploadId, String uploadTime) {
            if (uuids.size() > 0) {
                String selection = createSelectionString(uuids, "uuid");
                Logger.d(LogcatCategory.LOGGER_UPLOAD, "Updating logs, selection: " + selection);
                ContentValues updateValues = new ContentValues();
                updateValues.put("upload_id", uploadId);
                updateValues.put("upload_time", uploadTime);

                cResolver.update(SessionContract.CONTENT_URI_SESSIONS, updateValues, selection, null);
            }
        }

        /**
         * Needs a non-empty list. Example: ["a", "b"] builds "uuid IN ('a', 'b', ", is cut at the
         * last comma to "uuid IN ('a', 'b'", and then gets ")" appended.
         */
        private String createSelectionString(List<String> uuids, String columnName) {
            StringBuilder selectionBuilder = new StringBuilder(columnName);
            selectionBuilder.append(" IN (");
            for (String uuid : uuids) {
                selectionBuilder.append("'").append(uuid).append("', ");
            }
            String tmpString = selectionBuilder.substring(
                    0, selectionBuilder.lastIndexOf(","));
            return tmpString + ")";
        }

        @Override
        // Upload task, calls mUploadListener and provide either success or failure.
        protected void onPostExecute(LifelogResponse lifelogResponse) {
            // A null response produces no callback at all.
            if (lifelogResponse != null) {
                int statusCode = lifelogResponse.getStatusCode();
                String message = lifelogResponse.getMessage();

                switch (statusCode) {
                    // Both 200 and 422 report true; their rows were already deleted in
                    // doInBackground.
                    case 200:
                        Logger.d(LogcatCategory.LOGGER_UPLOAD,
                                "Logs successfully uploaded, status: " + statusCode + " " + message);
                        mUploadListener.onSuccess(true);
                        break;
                    case 401:
                        Logger.d(LogcatCategory.LOGIN, "Uploader.UploadTask#onPostExecute, ERROR_AUTHORIZATION "
                                + message);
                        mUploadListener.onFailure(statusCode, UploadResultListener.NO_TIME);
                        break;
                    case 422:
                        Logger.d(LogcatCategory.LOGGER_UPLOAD,
                                "Logs partially uploaded, status: " + statusCode + " " + message);
                        mUploadListener.onSuccess(true);
                        break;
                    case 5004:
                        Logger.d(LogcatCategory.LOGGER_UPLOAD,
                                "Attempt to upload empty logs, status: " + statusCode + " " + message);
                        mUploadListener.onSuccess(false);
                        break;
                    // This branch covers 500, every other server code and the local codes 1000,
                    // 2000, 2001, 4005 and 8000, each passed on with the response's retry-after
                    // value.
                    default:
                        long waitTime = lifelogResponse.getRetryAfter();
                        Logger.d(LogcatCategory.LOGGER_UPLOAD,
                                "Upload failed: " + statusCode
                                        + " retry_after: " + waitTime + " " + message);
                        mUploadListener.onFailure(statusCode,waitTime);
                        break;
                }
            }
        }

        /**
         * Uploads Logs content
         * @param api which handles the upload of the logs.
         * @param content which is supposed to be uploaded.
         * @return a LifelogResponse with a specified response when the request is finished.
         */
        private LifelogResponse upload(LifelogApi api, Logs content) {
            // The checks run in a fixed order: connectivity (1000), authentication validity (401),
            // user id (2000), access token (2001). Only after all of them pass is the API called.
            LifelogResponse result;

            if (!SystemProxy.isConnected(mContext)) {
                result = new LifelogResponse(1000, "", 0L);
            } else {
                Authentication auth = AuthenticationStore.loadAuthentication(mContext);
                if (!auth.isValid()) {
                    // The local invalid-authentication result reuses 401, so doInBackground and
                    // onPostExecute handle it exactly like a server authorization error.
                    result = new LifelogResponse(401, "INVALID AUTH", 0L);
                } else {
                    String userId = auth.getUserId();
                    if (userId == null) {
                        result = new LifelogResponse(2000, "NO USER ID", 0L);
                    } else {
                        String token = auth.getAccessToken();
                        if (token == null) {
                            result = new LifelogResponse(2001, "NO TOKEN", 0L);
                        } else {
                            try {
                                result = api.uploadContent(auth, userId, content);
                            } catch (InterruptedException e) {
                                result = new LifelogResponse(8000, "", 0L);
                            } catch (IOException|JSONException e) {
                                // IO and JSON failures are reported to analytics and logged, then
                                // mapped to local code 4005, which keeps the batch for a later
                                // retry.
                                Event event = EventFactory.createExceptionEvent(e);
                                Analytics.createBuilder(AnalyticService.GOOGLE)
                                        .setAccountType(AccountType.CLIENT)
                                        .addUserEvent(event)
                                        .reportEvents();
                                Logger.d(LogcatCategory.LOGGER_UPLOAD, "Failed to upload ", e);
                                result = new LifelogResponse(4005, "", 0L);
                            }
                        }
                    }
                }
            }
            return result;
        }

        /**
         * Null-safe because either cursor may never have been opened.
         */
        private void close(Cursor cursor) {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
