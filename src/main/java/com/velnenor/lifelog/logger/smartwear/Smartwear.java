package com.velnenor.lifelog.logger.smartwear;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.velnenor.lifelog.logger.connecteddevices.ConnectedDevicesUtil;

/**
 * Defines the schema for the daily life logging database. This class contains information on
 * how data is represented in the database. Both raw data and processed data is defined.
 */
public class Smartwear {
    public static final String AUTHORITY = "com.velnenor.lifelog.logger.provider.smartwear";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
    public static final String ACCESS_LIFE_LOG_PERMISSION =
            "com.velnenor.smartwear.permission.ACCESS_LIFE_LOG";

    public static final String ACTION_OPEN_BOOKMARK_INTENT =
            "com.velnenor.smartwear.intent.action.START_BOOKMARK_LIST";
    public static final String ACTION_OPEN_GRAPHVIEW_INTENT =
            "com.velnenor.smartwear.intent.action.EDIT_GRAPH_ACTIVITY";
    public static final String EXTRA_OPEN_BOOKMARK_INTENT_AUDIO_BOOKMARK = "audio_bookmark_extra";
    public static final String EXTRA_OPEN_GRAPHVIEW_INTENT_DATATYPE = "data_type_extra";

    /**
     * Base cursor MIME types; each table appends its own vnd subtype to form CONTENT_TYPE and
     * CONTENT_ITEM_TYPE.
     */
    private static final String BASE_DIR_TYPE = "vnd.android.cursor.dir";
    private static final String BASE_ITEM_TYPE = "vnd.android.cursor.item";

    public static final String PRODUCT_NAME_SWR30 = "swr30";
    public static final String PRODUCT_NAME_SWR10 = "swr10";
    public static final String PRODUCT_NAME_SMART_WATCH3 = "smartwatch3";
    /**
     * Upper case unlike the others; isProductNameAvailable ignores case, so sbh70 matches as well.
     */
    public static final String PRODUCT_NAME_SBH70 = "SBH70";
    public static final String PRODUCT_NAME_SWR12 = "swr12";

    /**
     * Only names listed here pass isProductNameAvailable; a new product name must be added here as
     * well as declared above.
     */
    public static final String[] AVAILABLE_PRODUCT_NAMES = {
            PRODUCT_NAME_SWR10, PRODUCT_NAME_SWR30, PRODUCT_NAME_SMART_WATCH3,
            PRODUCT_NAME_SBH70, PRODUCT_NAME_SWR12};

    /**
     * Checks case-insensitively whether the product name is one of the available product names.
     */
    public static boolean isProductNameAvailable(String productName) {
        // Null or empty input returns false without looping.
        if (!TextUtils.isEmpty(productName)) {
            for (String availableName : AVAILABLE_PRODUCT_NAMES) {
                if (productName.equalsIgnoreCase(availableName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Shared by the lifelog and ael_log tables through LifelogColumns and AelLogColumns.
     */
    public interface Swr30BaseColumns {
        String _ID = "_id";
        String IDENTITY = "identity";
        String PRODUCT_NAME = "product_name";
        String ACTIVITY_TYPE = "activity_type";
        String ACTIVITY_DATA = "activity_data";
        /** in milliseconds epoch time */
        String START_TIME = "start_time";
        String END_TIME = "end_time";
    }

    /**
     * The Life Bookmark API
     */
    public static final class Intents {

        /**
         * Holds only constants and is never instantiated.
         */
        private Intents() {
        }

        /**
         * This intent action allows a client to update the user goal.
         **/
        public static final String ACTION_SET_USER_GOAL =
                "com.velnenor.smartwear.action.SET_USER_GOAL";

        /**
         * Intent extra key "user_goal" - The user goal that the client wants to set.
         **/
        public static final String EXTRA_USER_GOAL = "user_goal";

        /**
         * Intent extra key "timestamp" - The time at time of bookmark. Epoch time in milliseconds.
         **/
        public static final String EXTRA_TIMESTAMP = "timestamp";

        /**
         * Intent extra key "identity" - The identity string.
         */
        public static final String EXTRA_IDENTITY = "identity";

        /**
         * Intent extra key "product_name" - The product name.
         */
        public static final String EXTRA_PRODUCT_NAME = "product_name";

        /**
         * Action that will inform the main UI (the activity that the user typically
         * sees) to refresh itself.
         */
        public static final String ACTION_FORCE_REFRESH =
                "com.velnenor.smartwear.action.FORCE_REFRESH";
        /**
         * Action that will add a life bookmark to the life log.
         */
        public static final String ACTION_LIFE_BOOKMARK =
                "com.velnenor.smartwear.action.LIFE_BOOKMARK";

        /**
         * The attachment uri associated with the log entry.
         */
        public static final String EXTRA_ATTACHMENT_URI = "attachment_uri";

        /**
         * The attachment content type.
         */
        public static final String EXTRA_ATTACHMENT_CONTENT_TYPE = "content_type";
    }

    public static interface BodyMetricsColumns {
        String _ID = "_id";
        String PRODUCT_NAME = "product_name";
        String IDENTITY = "identity";
        String TIME = "time";
        String TYPE = "type";
        String VALUE = "value";
    }

    /**
     * Contains the body metrics of the user.
     */
    public static final class BodyMetrics implements BodyMetricsColumns {

        private BodyMetrics() {
        }

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "body_metrics");

        /**
         * The MIME type of a directory of items
         */
        public static final String CONTENT_TYPE = BASE_DIR_TYPE
                + "/vnd.sonymobile.lifelog.logger.provider.smartwear.body_metrics";

        /**
         * The MIME type of a single item
         */
        public static final String CONTENT_ITEM_TYPE = BASE_ITEM_TYPE
                + "/vnd.sonymobile.lifelog.logger.provider.smartwear.body_metrics";

    }

    public static interface LocationColumns {
        String _ID = "_id";
        String IDENTITY = "identity";
        String PRODUCT_NAME = "product_name";
        String LATITUDE = "latitude";
        String LONGITUDE = "longitude";
        String ALTITUDE = "altitude";
        String ACCURACY = "accuracy";
        /** in milliseconds epoch time */
        String TIME = "time";
    }

    /**
     * Contains information about the locations visited by the user.
     */
    public static final class Locations implements LocationColumns {

        private Locations() {
        }

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "locations");

        /**
         * The MIME type of a directory of items
         */
        public static final String CONTENT_TYPE = BASE_DIR_TYPE
                + "/vnd.sonymobile.lifelog.logger.provider.smartwear.locations";

        /**
         * The MIME type of a single item
         */
        public static final String CONTENT_ITEM_TYPE = BASE_ITEM_TYPE
                + "/vnd.sonymobile.lifelog.logger.provider.smartwear.locations";
    }

    /**
     * Adds no columns: the lifelog table uses exactly the Swr30BaseColumns names.
     */
    public static interface LifelogColumns extends Swr30BaseColumns {
    }

    /**
     * This contains all rolled up daily logs with timeline etc.
     * The table design is generic for all activities, step rate and daily sum steps.
     */
    public static final class Lifelog implements LifelogColumns {

        private Lifelog() {
        }

        /**
         * Allowed activity types in the column ACTIVITY_TYPE.
         * Identifies also the rolled up blocks in LIFELOG table.
         */
        public static final int ACTIVITY_TYPE_WALK = 1;
        /**
         * These integers are the values held in ACTIVITY_TYPE, so renumbering changes how existing
         * rows are read. Types 1 to 4 have the same values as in Data.
         */
        public static final int ACTIVITY_TYPE_RUN = 2;
        public static final int ACTIVITY_TYPE_SLEEP = 3;
        public static final int ACTIVITY_TYPE_LIFE_BOOKMARK = 4;
        public static final int ACTIVITY_TYPE_STAIRS_UP = 5;
        public static final int ACTIVITY_TYPE_STAIRS_DOWN = 6;
        public static final int ACTIVITY_TYPE_OTHER = 7;
        public static final int ACTIVITY_TYPE_STILL = 8;

        /**
         * Allowed sleep state values in the ACTIVITY_DATA column.
         */
        public static final int SLEEP_STATE_AWAKE = 0;
        /**
         * Sleep states 0 to 2 match Data, which adds 3 and 4 for manual and auto.
         */
        public static final int SLEEP_STATE_LIGHT = 1;
        public static final int SLEEP_STATE_DEEP = 2;

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "lifelog");

        /**
         * The MIME type of a directory of items
         */
        public static final String CONTENT_TYPE = BASE_DIR_TYPE
                + "/vnd.sonymobile.lifelog.logger.provider.smartwear.lifelog";

        /**
         * The MIME type of a single item
         */
        public static final String CONTENT_ITEM_TYPE = BASE_ITEM_TYPE
                + "/vnd.sonymobile.lifelog.logger.provider.smartwear.lifelog";

    }

    /**
     * Adds no columns: the ael_log table uses exactly the Swr30BaseColumns names.
     */
    public static interface AelLogColumns extends Swr30BaseColumns {
    }

    /**
     * This table contains all the data direct out from the AEL algorithms not processed.
     * This data should only be used for debugging.
     */
    public static final class AelLog implements AelLogColumns {

        private AelLog() {
        }

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "ael_log");

        /**
         * The MIME type of a directory of items
         */
        public static final String CONTENT_TYPE = BASE_DIR_TYPE
                + "/vnd.sonymobile.lifelog.logger.provider.smartwear.ael_log";

        /**
         * The MIME type of a single item
         */
        public static final String CONTENT_ITEM_TYPE = BASE_ITEM_TYPE
                + "/vnd.sonymobile.lifelog.logger.provider.smartwear.ael_log";

    }

    /**
     * Unlike the other tables, rows here have one TIMESTAMP instead of start and end times, and no
     * product name column.
     */
    public static interface DataColumns {
        String _ID = "_id";

        /**
         * The activity type of the row.
         */
        String ACTIVITY_TYPE = "activity_type";

        /**
         * The column name that "identifies" the device from which this data came.
         */
        String IDENTITY = "identity";

        /**
         * A string value describing the activity's data
         */
        String ACTIVITY_DATA = "activity_data";

        /**
         * The time from which the activity data was logged.
         */
        String TIMESTAMP = "timestamp";
    }

    /**
     * This is the environmental data in an un-separated structure.
     * This structure is different compared to other tables.
     */
    public static final class Data implements DataColumns {

        private Data() {
        }

        /**
         * Allowed activity types in the column ACTIVITY_TYPE.
         */
        public static final int ACTIVITY_TYPE_WALK = 1;
        /**
         * Only types 1 to 4 are listed here; Lifelog adds 5 to 8 for stairs, other and still.
         */
        public static final int ACTIVITY_TYPE_RUN = 2;
        public static final int ACTIVITY_TYPE_SLEEP = 3;
        public static final int ACTIVITY_TYPE_LIFE_BOOKMARK = 4;

        /**
         * Allowed sleep state in values in the ACTIVITY_DATA column.
         */
        public static final int SLEEP_STATE_AWAKE = 0;
        public static final int SLEEP_STATE_LIGHT = 1;
        public static final int SLEEP_STATE_DEEP = 2;
        public static final int SLEEP_STATE_MANUAL = 3;
        public static final int SLEEP_STATE_AUTO = 4;

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "data");

        /**
         * The MIME type of a directory of items
         */
        public static final String CONTENT_TYPE = BASE_DIR_TYPE
                + "/vnd.sonymobile.lifelog.logger.provider.smartwear";

        /**
         * The MIME type of a single item
         */
        public static final String CONTENT_ITEM_TYPE = BASE_ITEM_TYPE
                + "/vnd.sonymobile.lifelog.logger.provider.smartwear";
    }

    public interface AttachmentsColumns {
        String _ID = "_id";
        String LOG_ID = "log_id";
        String ATTACHMENT_URI = "attachment_uri";
        String ATTACHMENT_CONTENT_TYPE = "content_type";
    }

    /**
     * Contains attachments related to the life log entries.
     */
    public static final class Attachments implements AttachmentsColumns {

        private Attachments() {
        }

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI =
                Uri.withAppendedPath(AUTHORITY_URI, "life_bookmark_attachments");

        /**
         * The MIME type of a directory of items
         */
        public static final String CONTENT_TYPE = BASE_DIR_TYPE
                + "/vnd.sonymobile.lifelog.logger.provider.smartwear.life_bookmark_attachments";

        /**
         * The MIME type of a single item
         */
        public static final String CONTENT_ITEM_TYPE = BASE_ITEM_TYPE
                + "/vnd.sonymobile.lifelog.logger.provider.smartwear.life_bookmark_attachments";
    }

    /**
     * Told whether the host apps were asked to refresh (written from its caller,
     * LogUploaderService).
     */
    public interface SmartWearListener {

        /** No SmartWear host app is installed, so there is nothing to refresh. */
        void onHostAppNotFound();

        /** The host apps were asked to refresh their data. */
        void onFetchRequested();
    }

    /**
     * Sends the force refresh broadcast when a host app is installed, and tells the listener which
     * of the two happened.
     */
    public static void refresh(Context context, SmartWearListener listener) {
        if (!ConnectedDevicesUtil.isAnyHostAppInstalled(context)) {
            listener.onHostAppNotFound();
            return;
        }
        SmartWearUtils.refresh(context);
        listener.onFetchRequested();
    }
}
