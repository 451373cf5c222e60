/*
 * Constants for the log content provider: its authority, the URIs built from it, and the column
 * names used by LogDatabaseHelper. LogColumns lists the columns of the log table and of its view.
 * Log adds the directory URI, its MIME type, a sessions URI and the user column. The view exposes
 * that user column as an alias joined from the users table. These strings must stay equal to the
 * names used in the SQL, or queries through them will fail.
 */
package com.velnenor.lifelog.logger.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Provides constants related to the {@code com.velnenor.lifelog.logger.provider.log}
 * authority, available URIs, and the database columns associated with those URIs.
 */
public final class LogContract {

    public static final String AUTHORITY = "com.velnenor.lifelog.logger.provider.log";

    /** The content URI for this package. */
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * Equals the DEFAULT 0 of the is_pending column in LogDatabaseHelper, so a row inserted
     * without that column starts out not pending.
     */
    public static final int NOT_PENDING = 0;

    /**
     * BaseColumns already declares _ID as "_id"; the declaration below uses the same value, so
     * either reference gives the same name.
     */
    public interface LogColumns extends BaseColumns {

        String _ID = "_id";

        /**
         * UUID that identifies a {@link Log}
         */
        String UUID = "uuid";

        /**
         * ID of the activity group of a {@link Log}
         */
        String ACTIVITY_ID = "activity_id";

        /**
         * Whether or not an activity is being uploaded
         */
        String IS_PENDING = "is_pending";

        /**
         * ID of the upload
         */
        String UPLOAD_ID = "upload_id";

        /**
         * The time it was uploaded to the backend
         */
        String UPLOAD_TIME = "upload_time";

        /**
         * The log table itself stores only mimetype_id; this name is the alias that view_log
         * exposes from the joined mimetypes table.
         */
        String MIMETYPE = "mimetype";

        /**
         * Integer column with DEFAULT 0 in the log table, so rows written without an offset read
         * back as 0.
         */
        String TIMEZONE_OFFSET = "timezone_offset";

        /**
         * How many times this has been retried
         */
        String RETRY_COUNT = "retry_count";

        /**
         * Time when {@link Log} started in UTC.
         */
        String TIME = "time";

        /**
         * DATA1 to DATA20 are untyped TEXT columns; the schema does not fix what each one holds.
         * All twenty appear in both the log table and view_log, so a new one must be added in both
         * places.
         */
        String DATA1 = "data1";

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

    }

    /**
     * Contains all logs.
     */
    public static final class Log implements LogColumns {

        private Log() { }

        public static final Uri CONTENT_URI =
                Uri.withAppendedPath(AUTHORITY_URI, "log");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of {@link Log} entries.
         */
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.sonymobile.lifelog.logger.provider.log";

        public static final Uri CONTENT_URI_SESSIONS =
                Uri.withAppendedPath(AUTHORITY_URI, "session");

        /**
         * User column
         */
        public static final String USER = "user";
    }

}
