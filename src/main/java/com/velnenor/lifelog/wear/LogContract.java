package com.velnenor.lifelog.wear;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * A contract class that acts as a definition of the database. It is used to
 * access the database information.
 *
 */
public final class LogContract {
    /**
     * Log entry states for uploads.
     */
    public static final int NOT_PENDING = 0;

    /** Authority for the log contract. */
    public static final String AUTHORITY = "com.velnenor.lifelog.logger.provider.log";

    /**
     * The {@link android.content.ContentProvider ContentProviders} base URI.
     */
    public static final Uri AUTHORITY_URI = Uri.parse("content://"
            + AUTHORITY);

    /**
     * Column names of the log table.
     */
    public interface LogColumns extends BaseColumns {

        /**
         * Subtype identifier for a log row.
         */
        String MIMETYPE = "mimetype";

        /**
         * Unique identifier for a log row.
         */
        String UUID = "uuid";

        /**
         * Data values.
         */
        String DATA1 = "data1";
        /**
         * DATA1 to DATA20 are generic slots whose meaning depends on the row's mimetype. For
         * example, DATA1 holds the accuracy in a location row but the start time in a physical
         * row, and only the location row uses DATA9, for its datum.
         */
        String DATA2 = "data2";
        String DATA3 = "data3";
        String DATA4 = "data4";
        String DATA5 = "data5";
        String DATA6 = "data6";
        String DATA7 = "data7";
        String DATA8 = "data8";
        String DATA9 = "data9";
        String DATA10 = "data10";
        String DATA11 = "data11";
        String DATA12 = "data12";
        String DATA13 = "data13";
        String DATA14 = "data14";
        String DATA15 = "data15";
        String DATA16 = "data16";
        String DATA17 = "data17";
        String DATA18 = "data18";
        String DATA19 = "data19";
        String DATA20 = "data20";

        /**
         * The Timestamp in UTC, at which data was created.
         */
        String TIME = "time";

        /**
         * The time zone offset, at which data was created.
         */
        String TIMEZONE_OFFSET = "timezone_offset";

        /**
         * The is_pending flag indicates if this log is ready for upload.
         */
        String IS_PENDING = "is_pending";

        /**
         * The RetryCount that describes how many tries of upload that has been
         * tried.
         */
        String RETRY_COUNT = "retry_count";

        /**
         * An upload UUID.
         */
        String UPLOAD_ID = "upload_id";

        /**
         * The last upload in UTC, at which data was uploaded.
         */
        String UPLOAD_TIME = "upload_time";

        String ACTIVITY_ID = "activity_id";

    }

    /**
     * This class holds the non-meta data for the "log" URI's and sub URI's.
     */
    public static final class Log implements LogColumns {
        /**
         * This utility class cannot be instantiated.
         */
        private Log() {
        };

        /**
         * Defines the MIME type for a directory of log data.
         */
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.sonymobile.lifelog.logger.provider.log";

        /**
         * The user ID.
         */
        public static final String USER = "user";

        /**
         * A content:// style uri to the log table that can be used to do
         * inserts and queries.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(
                AUTHORITY_URI, "log");

        /**
         * A content:// style uri for sessions.
         */
        public static final Uri CONTENT_URI_SESSIONS = Uri.withAppendedPath(
                AUTHORITY_URI, "session");

    }

}
