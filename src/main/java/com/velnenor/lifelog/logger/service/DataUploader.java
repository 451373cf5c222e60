/*
 * Uploads one batch of cached rows, named by an upload id, as a task run by a named
 * SerializedTaskManager. start builds an UploadTask. The task checks the network, the account, the
 * user id and the token. It then reads the batch's rows from the cache provider while holding a
 * partial wake lock, builds either a log payload or a bookmark attachment payload, and sends it
 * through the API. Each outcome becomes an upload status, which is written to the provider and
 * kept in a network stats record saved when the query path ends. Progress, completion and errors
 * are posted to a CallbackHandler, which calls the listener on the main thread.
 */
package com.velnenor.lifelog.logger.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;

import com.velnenor.lifelog.activityengine.analytics.AnalyticsAccountType;
import com.velnenor.lifelog.activityengine.analytics.GoogleAnalyticsFactory;
import com.velnenor.lifelog.logger.provider.UploadUtils;
import com.velnenor.lifelog.logger.provider.Uploads;
import com.velnenor.lifelog.logger.service.content.BookmarkAttachment;
import com.velnenor.lifelog.logger.service.content.Logs;
import com.velnenor.lifelog.logger.service.content.PhoneInfo;
import com.velnenor.lifelog.logger.service.content.UploadContent;
import com.velnenor.lifelog.logger.task.AbstractTask;
import com.velnenor.lifelog.logger.task.SerializedTaskManager;
import com.velnenor.lifelog.logger.upload.Uploader;
import com.velnenor.lifelog.logger.upload.stats.StatsHandler;
import com.velnenor.lifelog.logger.util.BuildUtils;
import com.velnenor.lifelog.logger.util.CursorConverter;
import com.velnenor.lifelog.logger.util.DebugLog;
import com.velnenor.lifelog.logger.util.SslCertificateUtils;
import com.velnenor.lifelog.logger.util.SystemProxy;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

/**
 * Class responsible for uploading data.
 */
public class DataUploader implements Uploader {

    /**
     * Used as the source name when debug stats are written from uploadContent and onResponse.
     */
    private static final String TAG = DataUploader.class.getSimpleName();

    /**
     * Name given to the task manager that runs every UploadTask of this uploader.
     */
    private static final String TASK_NAME = "data_uploader";

    private Context mContext;

    private LifelogAccount mAccount;

    private LifelogApi mApi;

    private SerializedTaskManager mTaskManager;

    /**
     * Rejects a null context, api or account with IllegalArgumentException, so the fields set
     * below are never null here.
     */
    public DataUploader(Context context, LifelogApi api, LifelogAccount account) {
        if (context == null || api == null || account == null) {
            throw new IllegalArgumentException("arguments should not be null");
        }
        mContext = context;
        mAccount = account;
        mApi = api;
        mTaskManager = new SerializedTaskManager(TASK_NAME);
    }

    @Override
    public void start(long uploadId, UploadListener listener) {
        DebugLog.d("UPLOAD#START");
        // A new task is built for each call, and its constructor registers it as the shared api's
        // traffic observer. The most recently built task therefore receives byte counts, even when
        // an earlier task is still queued.
        UploadTask task = new UploadTask(mContext, mAccount, mApi, uploadId, listener);
        mTaskManager.execute(task);
    }

    @Override
    public void cancel() {
        DebugLog.d("UPLOAD#CANCEL");
        // If cancellation reaches a running task as an InterruptedException, execute or
        // uploadContent reports ERROR_INTERRUPTED, and the status is stored as STATUS_CANCELED.
        mTaskManager.cancelAll();
    }

    @Override
    public boolean isUploading() {
        return mTaskManager.hasRunningTask();
    }

    @Override
    public void destroy() {
        // Analytics are reported or persisted before the task manager is destroyed. After destroy,
        // start should not be called again.
        GoogleAnalyticsFactory.getManager(mContext, AnalyticsAccountType.LOGGER)
                .reportOrPersist();

        mTaskManager.destroy();
    }

    /**
     * One upload attempt for one upload id. It also acts as the api's TrafficObserver, adding sent
     * byte counts to its stats record.
     */
    private static final class UploadTask extends AbstractTask implements TrafficObserver {

        private static final String TAG_UPLOADER = "uploader-task";

        private Context mContext;

        /**
         * Carries results to the listener on the main looper, whatever thread execute runs on.
         */
        private CallbackHandler mHandler;

        private PowerManager mPowerManager;

        private ContentResolver mContentResolver;

        private SystemProxy mSystemProxy;

        private LifelogAccount mAccount;

        private LifelogApi mApi;

        private long mUploadId;

        /**
         * Stats for this attempt: status, network type, roaming, metered, log ids, bytes and
         * times. Its status follows every stored status change, and it is saved to the provider in
         * execute's inner finally block.
         */
        private StatsHandler.NetworkStatsBuilder mStats;

        public UploadTask(Context context, LifelogAccount account, LifelogApi api,
                long uploadId, UploadListener listener) {
            mContext = context;
            mHandler = new CallbackHandler(context, listener);
            mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            mContentResolver = mContext.getContentResolver();
            mSystemProxy = new SystemProxy(mContext);
            mAccount = account;
            mApi = api;
            // This replaces any observer set by an earlier task on the same api object.
            mApi.setTrafficObserver(this);
            mUploadId = uploadId;
            // The network type is sampled when the task is built, not when it runs, so a network
            // change while queued is not reflected.
            int networkType = mSystemProxy.getActiveNetworkType();
            mStats = new StatsHandler.NetworkStatsBuilder(mUploadId, networkType);
            mStats.setStatus(Uploads.STATUS_PENDING);
        }

        /**
         * The checks run in a fixed order: connectivity, account, user id, token. The first
         * failure reports its error and returns without taking a wake lock or querying, and no
         * stats are saved on these paths because the save sits in the inner finally block. A lost
         * connection is stored as STATUS_WAITING_FOR_NETWORK; account and token failures are
         * stored as STATUS_WAITING_TO_RETRY.
         */
        @Override
        public void execute() throws InterruptedException {
            ContentValues upload = new ContentValues();
            upload.put("_id", mUploadId);
            if (!mSystemProxy.isConnected()) {
                DebugLog.d("ERROR_NETWORK_CONNECTION");
                onError(upload, UploadError.ERROR_NETWORK_CONNECTION);
            } else if (mAccount == null) {
                DebugLog.d("ERROR_ACCOUNT");
                onError(upload, UploadError.ERROR_ACCOUNT, "NO ACCOUNT");
            } else {
                String userId = mAccount.getUserId();
                if (userId == null) {
                    DebugLog.d("ERROR_ACCOUNT");
                    onError(upload, UploadError.ERROR_ACCOUNT, "NO USER ID");
                } else if (!mAccount.hasToken()) {
                    DebugLog.d("ERROR_ACCESS_TOKEN");
                    onError(upload, UploadError.ERROR_ACCESS_TOKEN, "NO TOKEN");
                } else {
                    PowerManager.WakeLock wakeLock = null;
                    Cursor cursor = null;
                    try {
                        // A partial wake lock keeps the CPU running during the query and the
                        // network send while the screen is off. The finally block releases it on
                        // every exit from this try.
                        wakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                                TAG_UPLOADER);
                        wakeLock.acquire();
                        String selection = "upload_id=?";
                        // Selects every cached row whose upload_id equals this task's id, reading
                        // the PROJECTION columns.
                        cursor = mContentResolver.query(Uploads.CACHE_URI,
                                PROJECTION, selection, new String[] {String.valueOf(mUploadId)},
                                null);
                        if (cursor == null) {
                            DebugLog.d("ERROR_CONTENT");
                            onError(upload, UploadError.ERROR_CONTENT, "NULL CONTENT");
                        } else {
                            int count = cursor.getCount();
                            if (count == 0) {
                                DebugLog.d("ERROR_CONTENT");
                                onError(upload, UploadError.ERROR_CONTENT, "NO CONTENT");
                            } else {
                                // These interruption checkpoints come before the status is set to
                                // running and before the network send. A task cancelled before the
                                // first checkpoint leaves no STATUS_RUNNING written and ends as
                                // STATUS_CANCELED.
                                throwInterruptedExceptionIfNeeded();
                                // Marks the upload as running before the content is parsed. An
                                // IllegalStateException from createUploadContent is not caught in
                                // this method, but the finally block still closes the cursor,
                                // saves the stats and releases the wake lock.
                                onStart(upload);
                                UploadContent content = createUploadContent(cursor);
                                throwInterruptedExceptionIfNeeded();
                                uploadContent(upload, userId, content);
                            }
                        }
                    } catch (InterruptedException e) {
                        DebugLog.d("ERROR_INTERRUPTED");
                        onError(upload, UploadError.ERROR_INTERRUPTED);
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                        // This overwrites any completed time set by onCompleted or onError, so the
                        // saved record ends at the end of execute.
                        mStats.setCompletedTime(System.currentTimeMillis());
                        StatsHandler.putNetworkStats(mContentResolver, mStats.toContentValues());
                        if (wakeLock != null) {
                            wakeLock.release();
                        }
                    }
                }
            }
        }

        /**
         * Copies each row into a ContentValues and offers it to both a Logs payload and a
         * BookmarkAttachment payload. A batch must fill only one of the two. The method returns
         * the logs payload if it is non-empty, otherwise the attachment payload if non-empty,
         * otherwise null. uploadContent turns a null result into ERROR_CONTENT with the message
         * "EMPTY CONTENT".
         */
        private UploadContent createUploadContent(Cursor cursor) {

            UploadContent uploadContent = null;
            List<Long> logIdList = new ArrayList<Long>();

            // The row count, used later to size the log id array.
            int last = cursor.getCount();

            String androidId = Settings.Secure.getString(
                    mContentResolver, Settings.Secure.ANDROID_ID);
            // androidModel and model both come from BuildUtils.getModel(), so PhoneInfo receives
            // the same value twice.
            String androidModel = BuildUtils.getModel();
            String networkName = mSystemProxy.getSimOperatorName();
            String manufacturer = BuildUtils.getManufacturer();
            String model = BuildUtils.getModel();

            // Makes phone information contents.
            PhoneInfo phoneInfo = new PhoneInfo.Builder(androidId, androidModel)
                    .setOperator(networkName)
                    .setManufacturer(manufacturer)
                    .setModel(model)
                    .build();
            // Makes upload contents.
            UploadContent logs = new Logs(phoneInfo, mContext);
            UploadContent attachments = new BookmarkAttachment();
            // Parse upload contents.
            while (cursor.moveToNext()) {
                ContentValues row = new ContentValues();
                CursorConverter.cursorRowToContentValues(cursor, row);
                // One log id is added per row, so logIdList ends with exactly as many entries as
                // there are rows.
                logIdList.add(Long.valueOf(row.getAsLong("log_id")));
                logs.add(row);
                attachments.add(row);
            }
            // A batch with both non-empty log content and non-empty attachment content is
            // rejected, not split.
            if (!logs.isEmpty() && !attachments.isEmpty()) {
                throw new IllegalStateException("cannot upload such content");
            }
            mStats.setIsRoaming(mSystemProxy.isNetworkRoaming());
            mStats.setIsMetered(mSystemProxy.isActiveNetworkMetered());
            // The array is sized to the row count, so toArray fills it in place. For example, 3
            // rows give a Long[3] holding the 3 log ids in cursor order.
            final Long[] logIds = new Long[last];
            mStats.setLogs(logIdList.toArray(logIds));
            if (!logs.isEmpty()) {
                uploadContent = logs;
            } else if (!attachments.isEmpty()) {
                uploadContent = attachments;
            }
            return uploadContent;
        }

        /**
         * Loads an SSL context from the bundled certificate asset and sets it on the api. It then
         * picks the endpoint by the payload's runtime type and passes the response to onResponse.
         * SocketTimeoutException and FileNotFoundException are subclasses of IOException, so their
         * catch blocks must come before the IOException catch or they would be reported as
         * ERROR_UPLOAD. Only the general IOException case also writes debug stats.
         */
        private void uploadContent(ContentValues upload, String userId,
                UploadContent content) throws InterruptedException {
            try {
                if (content == null || content.isEmpty()) {
                    DebugLog.d("ERROR_CONTENT");
                    onError(upload, UploadError.ERROR_CONTENT, "EMPTY CONTENT");
                } else {
                    DebugLog.d("UPLOAD");

                    AssetManager assetManager = mContext.getAssets();
                    SSLContext sslContext = SslCertificateUtils.getSslContext(
                            "certificates/DigiCertSHA2HighAssuranceServerCA.crt", assetManager);

                    mApi.setSslContext(sslContext);

                    AccessToken token = mAccount.getToken();
                    LifelogResponse response = null;
                    // A payload that is neither Logs nor BookmarkAttachment leaves response null,
                    // which onResponse reports as ERROR_UPLOAD with the message "NO RESPONSE".
                    if (content instanceof Logs) {
                        response = mApi.uploadLogs(token, userId, content);
                    } else if (content instanceof BookmarkAttachment) {
                        response = mApi.uploadAttachment(token, userId, content);
                    }
                    // content.size() is the count later passed to onCompleted and to the listener
                    // on success.
                    onResponse(upload, content.size(), response);
                }
            } catch (SocketTimeoutException e) {
                DebugLog.d("ERROR_NETWORK_TIMEOUT : " + e.getMessage());
                onError(upload, UploadError.ERROR_NETWORK_TIMEOUT);
            } catch (InterruptedException e) {
                DebugLog.d("ERROR_INTERRUPTED : " + e.getMessage());
                onError(upload, UploadError.ERROR_INTERRUPTED);
            } catch (FileNotFoundException e) {
                DebugLog.d("ERROR_FILE_NOT_FOUND : " + e.getMessage());
                onError(upload, UploadError.ERROR_FILE_NOT_FOUND);
            } catch (IOException e) {
                DebugLog.d("ERROR_NETWORK_IO : " + e.getMessage());
                StatsHandler.putDebugStats(mContext, TAG, "uploadContent",
                        e.toString() + ", " + e.getMessage());
                onError(upload, UploadError.ERROR_UPLOAD, e.getMessage());
            } catch (IllegalStateException e) {
                DebugLog.d("ERROR_ILLEGAL_STATE : " + e.getMessage());
                onError(upload, UploadError.ERROR_UPLOAD, e.getMessage());
            } catch (Exception e) {
                DebugLog.d("ERROR_UNKNOWN : " + e.getMessage());
                onError(upload, UploadError.ERROR_UPLOAD, e.getMessage());
            }
        }

        /**
         * The status code and message of every response are written to debug stats before mapping.
         * Only 200 counts as success. For example, 422 becomes ERROR_INVALID_DATA and is stored as
         * STATUS_INVALID; 503 becomes ERROR_SERVER_UNAVAILABLE and is stored as
         * STATUS_WAITING_TO_RETRY; 500 becomes ERROR_SERVER and is stored as STATUS_UNKNOWN_ERROR.
         * Any unlisted code, such as 302, becomes ERROR_UPLOAD with the server's message.
         */
        private void onResponse(ContentValues upload, int count, LifelogResponse response) {
            if (response == null) {
                onError(upload, UploadError.ERROR_UPLOAD, "NO RESPONSE");
            } else {
                int statusCode = response.getStatusCode();
                String message = response.getMessage();
                StatsHandler.putDebugStats(mContext, TAG, "onResponse",
                        "STATUS=" + statusCode + ", MSG=" + message);
                switch (statusCode) {
                    case HttpStatusCode.OK:
                        onCompleted(upload, count);
                        break;
                    case HttpStatusCode.BAD_REQUEST:
                    case HttpStatusCode.UNPROCESSABLE_ENTITY:
                        onError(upload, UploadError.ERROR_INVALID_DATA, message);
                        break;
                    case HttpStatusCode.UNAUTHORIZED:
                    case HttpStatusCode.FORBIDDEN:
                        onError(upload, UploadError.ERROR_AUTHORIZATION, message);
                        break;
                    case HttpStatusCode.INTERNAL_ERROR:
                        onError(upload, UploadError.ERROR_SERVER, message);
                        break;
                    case HttpStatusCode.UNAVAILABLE:
                        onError(upload, UploadError.ERROR_SERVER_UNAVAILABLE, message);
                        break;
                    case HttpStatusCode.REQUEST_TIMEOUT:
                        onError(upload, UploadError.ERROR_NETWORK_TIMEOUT);
                        break;
                    case HttpStatusCode.NOT_FOUND:
                        onError(upload, UploadError.ERROR_NOT_FOUND);
                        break;
                    default:
                        onError(upload, UploadError.ERROR_UPLOAD, message);
                }
            }
        }

        /**
         * Records the start time in the stats, then stores STATUS_RUNNING and notifies the
         * listener.
         */
        private void onStart(ContentValues upload) {
            mStats.setStartedTime(System.currentTimeMillis());
            long uploadId = upload.getAsLong("_id");
            updateStatus(uploadId, upload, Uploads.STATUS_RUNNING);
        }

        /**
         * Keeps the stats status equal to the status just written to the provider, then posts a
         * STATUS_CHANGED message.
         */
        private void onStatusUpdated(long uploadId, int status) {
            mStats.setStatus(status);
            notifyStatusUpdated(uploadId, status);
        }

        /**
         * Called by the api's traffic reporting. Each reported count is added to the running byte
         * total in the stats.
         */
        @Override
        public void onTrafficOccurred(int numOfBytes) {
            mStats.addBytes(numOfBytes);
        }

        /**
         * Stores STATUS_SUCCESS before posting COMPLETED. Both messages go through the same
         * handler, so the listener sees the status change before the completion.
         */
        private void onCompleted(ContentValues upload, int count) {
            mStats.setTotalCount(count);
            mStats.setCompletedTime(System.currentTimeMillis());
            long uploadId = upload.getAsLong("_id");
            updateStatus(uploadId, upload, Uploads.STATUS_SUCCESS);
            notifyCompleted(uploadId, count);
        }

        /**
         * Errors without a message pass an empty string, so the listener never receives a null
         * message from this path.
         */
        private void onError(ContentValues upload, int errorCode) {
            onError(upload, errorCode, "");
        }

        /**
         * Maps the error code to a stored status, then always posts an ERROR message. A code with
         * no case here leaves the stored status unchanged but is still reported. For example,
         * ERROR_NETWORK_CONNECTION stores STATUS_WAITING_FOR_NETWORK, so the listener gets
         * STATUS_CHANGED and then ERROR.
         */
        private void onError(
                ContentValues upload, int errorCode, String errorMessage) {
            mStats.setCompletedTime(System.currentTimeMillis());
            long uploadId = upload.getAsLong("_id");
            switch (errorCode) {
                case UploadError.ERROR_NETWORK_CONNECTION:
                    updateStatus(uploadId, upload, Uploads.STATUS_WAITING_FOR_NETWORK);
                    break;
                case UploadError.ERROR_ACCOUNT:
                case UploadError.ERROR_ACCESS_TOKEN:
                case UploadError.ERROR_TOKEN_EXPIRED:
                case UploadError.ERROR_AUTHORIZATION:
                case UploadError.ERROR_SERVER_UNAVAILABLE:
                case UploadError.ERROR_UPLOAD:
                    updateStatus(uploadId, upload, Uploads.STATUS_WAITING_TO_RETRY);
                    break;
                case UploadError.ERROR_INVALID_DATA:
                case UploadError.ERROR_FILE_NOT_FOUND:
                case UploadError.ERROR_CONTENT:
                    updateStatus(uploadId, upload, Uploads.STATUS_INVALID);
                    break;
                case UploadError.ERROR_SERVER:
                case UploadError.ERROR_NOT_FOUND:
                    updateStatus(uploadId, upload, Uploads.STATUS_UNKNOWN_ERROR);
                    break;
                case UploadError.ERROR_INTERRUPTED:
                    updateStatus(uploadId, upload, Uploads.STATUS_CANCELED);
                    break;
                case UploadError.ERROR_NETWORK_TIMEOUT:
                    updateStatus(uploadId, upload, Uploads.STATUS_NETWORK_TIMEOUT);
                    break;
                default:
            }
            notifyError(uploadId, errorCode, errorMessage);
        }

        /**
         * Writes the status to the upload row through UploadUtils first, then updates the stats
         * and notifies, so the listener hears about a status only after it has been stored.
         */
        private void updateStatus(long uploadId, ContentValues upload, int status) {
            UploadUtils.updateUploadStatus(mContentResolver, upload, status);
            onStatusUpdated(uploadId, status);
        }

        /**
         * Status, completion and error messages carry their values in a Bundle under
         * CallbackHandler's EXTRA keys, which handleMessage reads back by the same keys.
         */
        private void notifyStatusUpdated(long uploadId, int status) {
            Bundle data = new Bundle();
            data.putLong(CallbackHandler.EXTRA_UPLOAD_ID, uploadId);
            data.putInt(CallbackHandler.EXTRA_STATUS, status);
            Message message = new Message();
            message.what = CallbackHandler.STATUS_CHANGED;
            message.setData(data);
            mHandler.sendMessage(message);
        }

        private void notifyCompleted(long uploadId, int count) {
            Bundle data = new Bundle();
            data.putLong(CallbackHandler.EXTRA_UPLOAD_ID, uploadId);
            data.putInt(CallbackHandler.EXTRA_COUNT, count);
            Message message = new Message();
            message.what = CallbackHandler.COMPLETED;
            message.setData(data);
            mHandler.sendMessage(message);
        }

        private void notifyError(
                long uploadId, int error, String errorMessage) {
            Bundle data = new Bundle();
            data.putLong(CallbackHandler.EXTRA_UPLOAD_ID, uploadId);
            data.putInt(CallbackHandler.EXTRA_ERROR_CODE, error);
            data.putString(CallbackHandler.EXTRA_ERROR_MESSAGE, errorMessage);
            Message message = new Message();
            message.what = CallbackHandler.ERROR;
            message.setData(data);
            mHandler.sendMessage(message);
        }
    }

    /**
     * Bound to the context's main looper, so listener methods run on the main thread. The listener
     * is held through a WeakReference, so a queued message does not keep it alive. A callback is
     * dropped if the listener has already been collected.
     */
    private static final class CallbackHandler extends Handler {

        /**
         * The STATUS_CHANGED, COMPLETED and ERROR codes go into Message.what and choose the
         * dispatch branch in handleMessage.
         */
        public static final int STATUS_CHANGED = 100;

        public static final int COMPLETED = 101;

        public static final int ERROR = 102;

        public static final String EXTRA_UPLOAD_ID = "upload_id";

        public static final String EXTRA_STATUS = "upload_status";

        public static final String EXTRA_COUNT = "upload_count";

        public static final String EXTRA_ERROR_CODE = "upload_error_code";

        public static final String EXTRA_ERROR_MESSAGE = "upload_error_message";

        private WeakReference<UploadListener> mListener;

        public CallbackHandler(Context context, UploadListener listener) {
            super(context.getMainLooper());
            mListener = new WeakReference<UploadListener>(listener);
        }

        /**
         * A message with an unknown what value, or with no data, is ignored.
         */
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            Bundle data = msg.getData();
            if (data != null) {
                long uploadId = data.getLong(EXTRA_UPLOAD_ID);
                switch (what) {
                    case STATUS_CHANGED:
                        int status = data.getInt(EXTRA_STATUS);
                        dispatchStatusUpdated(uploadId, status);
                        break;
                    case COMPLETED:
                        int count = data.getInt(EXTRA_COUNT);
                        dispatchCompleted(uploadId, count);
                        break;
                    case ERROR:
                        int error = data.getInt(EXTRA_ERROR_CODE);
                        String message = data.getString(EXTRA_ERROR_MESSAGE);
                        dispatchError(uploadId, error, message);
                        break;
                    default:
                }
            }
        }

        /**
         * Each dispatch method reads the weak reference again when the message is handled, not
         * when it was posted.
         */
        private void dispatchStatusUpdated(long uploadId, int status) {
            UploadListener listener = mListener.get();
            if (listener != null) {
                listener.onStatusChanged(uploadId, status);
            }
        }

        private void dispatchCompleted(long uploadId, int count) {
            UploadListener listener = mListener.get();
            if (listener != null) {
                listener.onCompleted(uploadId, count);
            }
        }

        private void dispatchError(long uploadId, int error, String errorMessage) {
            UploadListener listener = mListener.get();
            if (listener != null) {
                listener.onError(uploadId, error, errorMessage);
            }
        }
    }

    /**
     * Columns read from the upload cache. log_id is required by createUploadContent. The whole row
     * is passed to both payload builders, which take whichever data columns they use.
     */
    private static final String[] PROJECTION = {
            "_id",
            "upload_id",
            "upload_status",
            "uuid",
            "user",
            "mimetype",
            "time",
            "timezone_offset",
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
            "log_id"
    };
}
