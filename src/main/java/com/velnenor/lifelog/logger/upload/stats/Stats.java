package com.velnenor.lifelog.logger.upload.stats;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The Stats database definition.
 */
public final class Stats {

    /**
     * The private constructor keeps this class a holder of constants only.
     */
    private Stats() {
        // Empty constructor to avoid instantiation.
    }

    /** The Stats Content Provider authority */
    public static final String AUTHORITY = "com.velnenor.lifelog.logger.provider.stats";

    /** The Stats Content Provider URI */
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    public static final class Network implements BaseColumns {
        /** URI path for network stats */
        private static final String PATH = "network_stats";

        /** The content URI for this table */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, PATH);

        /** The MIME-type for multiple network stats */
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.sonymobile.lifelog.logger.provider.stats.network";

        /** The MIME-type for a single network stat */
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.stats.network";

        // columns

        /** The Stats ID */
        public static final String _ID = "_id";

        /** The associated upload ID */
        public static final String UPLOAD_ID = "upload_id";

        /** The network type the upload was executed on */
        public static final String NETWORK_TYPE = "network_type";

        /** The status */
        public static final String STATUS = "status";

        /** The date the upload session started */
        public static final String DATE_STARTED = "date_started";

        /** The date when the upload was completed */
        public static final String DATE_COMPLETED = "date_completed";

        /** The total number of entries in the upload request */
        public static final String TOTAL_COUNT = "total_count";

        /** The total number of bytes uploaded in this session */
        public static final String TOTAL_BYTES = "total_bytes";

        /** Whether the network connection was roaming */
        public static final String IS_ROAMING = "is_roaming";

        /** Whether the network connection is metered */
        public static final String IS_METERED = "is_metered";

        /** The IDs of the entries that were sent */
        public static final String LOGS = "logs";
    }

    /**
     * Columns of the power_stats table. StatsHandler always writes both TIMESTAMP, as an ISO 8601
     * string, and STATUS.
     */
    public static final class Power implements BaseColumns {
        /** URI path for power stats */
        private static final String PATH = "power_stats";

        /** The content URI for this table */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, PATH);

        /** The MIME-type for multiple power stats */
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.sonymobile.lifelog.logger.provider.stats.power";

        /** The MIME-type for a single power stat */
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.stats.power";

        // columns

        /** The Stats ID */
        public static final String _ID = "_id";

        /** The timestamp of the power event */
        public static final String TIMESTAMP = "timestamp";

        /** The status of this status entry. */
        public static final String STATUS = "status";
    }

    /**
     * Columns of the debug_stats table. StatsHandler always writes TIMESTAMP. It leaves
     * CLASS_NAME, METHOD_NAME or MESSAGE out of the row when the matching argument is null.
     */
    public static final class Debug implements BaseColumns {
        /** URI path for debug stats */
        private static final String PATH = "debug_stats";

        /** The content URI for this table */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, PATH);

        /** The MIME-type for multiple debug stats */
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.sonymobile.lifelog.logger.provider.stats.debug";

        /** The MIME-type for a single debug stat */
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.stats.debug";

        // columns

        /** The Stats ID */
        public static final String _ID = "_id";

        /** The timestamp of the debug stats entry */
        public static final String TIMESTAMP = "timestamp";

        /** The class name that this call was made from */
        public static final String CLASS_NAME = "class_name";

        /** The method name that this call was made from */
        public static final String METHOD_NAME = "method_name";

        /** The message of the debug stats line */
        public static final String MESSAGE = "message";
    }

}
