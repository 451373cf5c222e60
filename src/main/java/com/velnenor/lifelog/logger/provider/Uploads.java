package com.velnenor.lifelog.logger.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * <p>
 * Contract class for uploading log data. Each uploaded log is stored as a
 * single object in the Lifeog Uploads content provider.
 */
public class Uploads implements BaseColumns {
    /**
     * This is not a class that can be instantiated.
     */
    private Uploads() {
    }

    /**
     * The unique ID of a row.
     */
    public static final String _ID = "_id";

    /**
     * The MIME type of {@link #CONTENT_URI} providing a directory of uploads.
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.sonymobile.lifelog.logger.provider.upload";

    /**
     * The MIME type of a {@link #CONTENT_URI} sub-directory of a single
     * upload.
     */
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.upload";

    /**
     * Whether this upload was deleted or not. If this value is 1, the
     * upload has been deleted, and the entry itself needs to be wiped from
     * the database; if 0 the upload has not been deleted.
     * <P>
     * Type: INTEGER
     * </P>
     */
    public static final String DELETED = "deleted";

    /**
     * The status of the upload. <br>
     * <i>Value:</i>
     * One of the STATUS_ defined constants.
     * <P>
     * Type: INTEGER
     * </P>
     */
    public static final String STATUS = "status";

    /**
     * This upload has been waiting to start.
     */
    public static final int STATUS_PENDING = 100;

    /**
     * This upload has started. New data is added to an existing upload.
     */
    public static final int STATUS_RUNNING = 102;

    /**
     * This upload has been paused by the system, probably because of network
     * connectivity.
     */
    public static final int STATUS_PAUSED = 103;

    /**
     * This upload encountered some network error and is waiting before
     * retrying the request.
     */
    public static final int STATUS_WAITING_TO_RETRY = 104;

    /**
     * This upload is waiting for network connectivity to proceed.
     */
    public static final int STATUS_WAITING_FOR_NETWORK = 105;

    /**
     * This upload request exceeded a network time-out, so it was automatically
     * retried for the maximum number of allowed times, but has still failed.
     */
    public static final int STATUS_NETWORK_TIMEOUT = 107;

    /**
     * This upload has completed.
     */
    public static final int STATUS_SUCCESS = 200;

    /**
     * This upload was canceled.
     */
    public static final int STATUS_CANCELED = 400;

    /**
     * This upload can't be performed because it has an unknown error code. In
     * this state the upload will not be retried.
     */
    public static final int STATUS_UNKNOWN_ERROR = 401;

    /**
     * This upload has an invalid json object. In this state the upload will
     * not be retried.
     */
    public static final int STATUS_INVALID = 800;

    /**
     * The priority of the upload. One of the PRIORITY_ defined constants.
     * <P>
     * Type: INTEGER
     * </P>
     */
    public static final String PRIORITY = "priority";

    /** Default priority. Indicates that priority was not provided. */
    public static final int PRIORITY_UNKNOWN = 0;

    /** Priority for regular log data. */
    public static final int PRIORITY_LOG = 1;

    /** Priority for attachments to log data. */
    public static final int PRIORITY_ATTACHMENT = 2;

    /**
     * Counts total uploads in a set (log + attachments).
     * <P>
     * Type: INTEGER
     * </P>
     */
    public static final String TOTAL_COUNT = "total_count";

    /**
     * Counts how many uploads that are completed (log + attachments). Failure
     * to upload an attachment does not count.
     * <P>
     * Type: INTEGER
     * </P>
     */
    public static final String COMPLETION_COUNT = "completion_count";

    /**
     * This upload retry count. It increases every time there is an error.
     * 0 means no errors.
     * <P>
     * Type: INTEGER
     * </P>
     */
    public static final String RETRY_COUNT = "retry_count";

    /**
     * The time the upload was last modified, in {@link System#currentTimeMillis()
     * System.currentTimeMillis()} (wall clock) units.
     * <P>
     * Type: INTEGER (long)
     * </P>
     */
    public static final String DATE_MODIFIED = "modified";

    /**
     * Whether metered connections may be used for this upload.
     * <P>
     * Type: INTEGER
     * </P>
     */
    public static final String ALLOW_METERED = "allow_metered";

    /**
     * Whether roaming connections can be used.
     */
    public static final String ALLOW_ROAMING = "allow_roaming";

    /**
     * The network types allowed by this upload.
     */
    public static final String ALLOWED_NETWORK_TYPES = "allowed_network_types";

    /**
     * Visibility for the upload.
     */
    public static final String VISIBILITY = "visibility";

    /**
     * Whether to start the upload or not.
     * <P>
     * Type: INTEGER
     * </P>
     *
     * @see #CONTROL_RUN
     */
    public static final String CONTROL = "control";

    /**
     * Run upload.
     *
     * @see #CONTROL
     */
    public static final int CONTROL_RUN = 0;

    /**
     * Action for intent sent by the upload manager once an upload has
     * completed.
     *
     * @see android.content.IntentFilter#addAction(String)
     */
    public static final String ACTION_UPLOAD_COMPLETED =
            "com.velnenor.lifelog.logger.intent.action.UPLOAD_COMPLETED";

    /**
     * Authority for the UploadProvider database.
     */
    public static final String AUTHORITY = "com.velnenor.lifelog.logger.provider.upload";

    /** {@hide} */
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * The content:// style URI for this table.
     */
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "uploads");

    /** {@hide} */
    public static final Uri CACHE_URI = Uri.withAppendedPath(AUTHORITY_URI, "cache");

    /** {@hide} */
    public static final String CACHE_TYPE = "vnd.android.cursor.dir/vnd.sonymobile.lifelog.logger.provider.upload.cache";

    /** {@hide} */
    public static final String CACHE_ITEM_TYPE = "vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.upload.cache";

    /** {@hide} */
    public interface UploadableColumns {
        /** {@hide} */
        String UPLOAD_STATUS = "upload_status";

        /** {@hide} */
        String UPLOAD_ID = "upload_id";

        /** {@hide} */
        String DEVICE_ID = "device_id";

        /** {@hide} */
        String USER = "user";
    }

    /** {@hide} */
    public interface CacheColumns {
        /** {@hide} */
        String LOG_ID = "log_id";
    }

    /** {@hide} */
    public interface CacheableColumns {
        /** {@hide} */
        String IS_CACHED = "is_cached";
    }

}
