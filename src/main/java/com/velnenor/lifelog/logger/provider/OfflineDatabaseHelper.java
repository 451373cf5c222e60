package com.velnenor.lifelog.logger.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database helper for the offline database.
 * The offline database has got four tables, physical data, sleep data, heart rate data and
 * stress data.
 */
public class OfflineDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Database version, increase this when creating new version.
     */
    private static final int DATABASE_VERSION = 3;

    /**
     * Name of the database.
     */
    private static final String DATABASE_NAME = "offline.db";

    /**
     * Table names are also the path segments of the OfflineProvider URIs, so renaming one changes
     * a public URI. In this table server_id is UNIQUE ON CONFLICT REPLACE: inserting an existing
     * server_id deletes the old row and stores a new one with a new id. A null server_id fails the
     * NOT NULL constraint.
     */
    public static final String TABLE_PHYSICAL_DATA = "physical_data";
    /**
     * The sleep table follows the same server_id replace rule as the physical table.
     */
    public static final String TABLE_SLEEP_DATA = "sleep_data";
    /**
     * Heart rate rows are unique by timestamp. A second sample with an equal timestamp replaces
     * the first, and rows with a null timestamp are not treated as duplicates of each other.
     */
    public static final String TABLE_HEARTRATE_DATA = "heartrate";
    /**
     * The stress table follows the same timestamp replace rule as the heart rate table.
     */
    public static final String TABLE_STRESS_DATA = "stress";

    /**
     * SQL statement to create the table for the physical data.
     */
    private static final String CREATE_PHYSICAL_DATA_TABLE = "CREATE TABLE IF NOT EXISTS "
            + TABLE_PHYSICAL_DATA + "(" + PhysicalDataColumns.KEY_ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + PhysicalDataColumns.SERVER_ID + " TEXT UNIQUE ON CONFLICT REPLACE NOT NULL, "
            + PhysicalDataColumns.START_TIME + " INTEGER, "
            + PhysicalDataColumns.ACTIVITY_TYPE + " TEXT, "
            + PhysicalDataColumns.END_TIME + " INTEGER, "
            + PhysicalDataColumns.STEP_COUNT + " TEXT, "
            + PhysicalDataColumns.AEE + " TEXT, "
            + PhysicalDataColumns.DISTANCE + " TEXT, "
            + PhysicalDataColumns.DETAILED_DISTANCE + " TEXT, "
            + PhysicalDataColumns.LOCATIONS + " TEXT)";

    /**
     * SQL statement to create the table for the sleep data.
     */
    private static final String CREATE_SLEEP_DATA_TABLE = "CREATE TABLE IF NOT EXISTS "
            + TABLE_SLEEP_DATA + "(" + SleepDataColumns.KEY_ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + SleepDataColumns.SERVER_ID + " TEXT UNIQUE ON CONFLICT REPLACE NOT NULL, "
            + SleepDataColumns.START_TIME + " INTEGER, "
            + SleepDataColumns.END_TIME + " INTEGER, "
            + SleepDataColumns.SLEEP_STATE + " TEXT)";

    /**
     * SQL statement to create the table for the heart rate data.
     */
    private static final String CREATE_HEARTRATE_TABLE = "CREATE TABLE IF NOT EXISTS "
            + TABLE_HEARTRATE_DATA + " (" + HeartRateColumns.KEY_ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + HeartRateColumns.TIMESTAMP + " INTEGER UNIQUE ON CONFLICT REPLACE, "
            + HeartRateColumns.BPM + " INTEGER)";

    /**
     * SQL statement to create the table for the stress data.
     */
    private static final String CREATE_STRESS_TABLE = "CREATE TABLE IF NOT EXISTS "
            + TABLE_STRESS_DATA + " (" + StressColumns.KEY_ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + StressColumns.TIMESTAMP + " INTEGER UNIQUE ON CONFLICT REPLACE, "
            + StressColumns.VALUE + " INTEGER)";

    /**
     * Static object to hold the instance of the database helper.
     */
    private static OfflineDatabaseHelper sInstance;

    /**
     * Drop all tables in the database.
     *
     * @param db The database from which to drop all the tables.
     */
    private void dropAll(SQLiteDatabase db) {
        // IF EXISTS lets this run against any older schema, including one that lacks some of these
        // tables.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PHYSICAL_DATA);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SLEEP_DATA);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_HEARTRATE_DATA);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_STRESS_DATA);
    }

    /**
     * Private constructor since it is a singleton.
     *
     * @param context The application context.
     */
    private OfflineDatabaseHelper(Context context) {
        // Opening a database stored with a different version triggers onUpgrade or onDowngrade.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Gets the instance of the database helper.
     *
     * @param context The application context.
     * @return The offline database helper.
     */
    public static synchronized OfflineDatabaseHelper getInstance(Context context) {
        // The method is synchronized so threads share one helper per process. Only the context of
        // the first caller is kept.
        if (sInstance == null) {
            sInstance = new OfflineDatabaseHelper(context);
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A fresh install creates all four tables directly at the current version, and onUpgrade
        // is not called.
        db.execSQL(CREATE_PHYSICAL_DATA_TABLE);
        db.execSQL(CREATE_SLEEP_DATA_TABLE);
        db.execSQL(CREATE_HEARTRATE_TABLE);
        db.execSQL(CREATE_STRESS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrades keep existing rows and only add tables. Because CREATE TABLE IF NOT EXISTS
        // leaves an existing table unchanged, a column change to such a table needs its own ALTER
        // step here.
        if (oldVersion < 2) {
            db.execSQL(CREATE_SLEEP_DATA_TABLE);
        }
        if (oldVersion < 3) {
            // If we upgrade from <2 we will pick up both steps (sleep table then heartrate and stress).
            // If we upgrade from 2 we only pick the upgrade to version 3 (heartrate and stress).
            db.execSQL(CREATE_HEARTRATE_TABLE);
            db.execSQL(CREATE_STRESS_TABLE);
        }
    }

    /**
     * Drops all tables and creates them again to prevent a crash on downgrade.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A downgrade loses all offline data. The drop is needed because the IF NOT EXISTS create
        // statements would otherwise keep tables built with a newer schema.
        dropAll(db);
        onCreate(db);
    }

    /**
     * Constant holder for the column names in the sleep table.
     */
    public static class SleepDataColumns {

        /**
         * Must always have got the exact same name as the DB column. Column name "id" for int
         * value.
         */
        public static final String KEY_ID = "id";

        /**
         * Must always have got the exact same name as the DB column. Column name "server_id" for
         * String value.
         */
        public static final String SERVER_ID = "server_id";

        /**
         * Must always have got the exact same name as the DB column. Column name "start_time" for
         * int value.
         */
        public static final String START_TIME = "start_time";

        /**
         * Must always have got the exact same name as the DB column. Column name "end_time" for int
         * value.
         */
        public static final String END_TIME = "end_time";

        /**
         * Must always have got the exact same name as the DB column. Column name "sleep_state" for
         * String value.
         */
        public static final String SLEEP_STATE = "sleep_state";
    }

    /**
     * Constant holder for the column names in the physical table.
     */
    public static class PhysicalDataColumns {

        /**
         * Must always have got the exact same name as the DB column. Column name "id" for int
         * value.
         */
        public static final String KEY_ID = "id";

        /**
         * Must always have got the exact same name as the DB column. Column name "server_id" for
         * String value.
         */
        public static final String SERVER_ID = "server_id";

        /**
         * Must always have got the exact same name as the DB column. Column name "start_time" for
         * int value.
         */
        public static final String START_TIME = "start_time";

        /**
         * Must always have got the exact same name as the DB column. Column name "activity_type"
         * for String value.
         */
        public static final String ACTIVITY_TYPE = "activity_type";

        /**
         * Must always have got the exact same name as the DB column. Column name "end_time" for int
         * value.
         */
        public static final String END_TIME = "end_time";

        /**
         * Must always have got the exact same name as the DB column. Column name "step_count" for
         * String value.
         */
        public static final String STEP_COUNT = "step_count";

        /**
         * Must always have got the exact same name as the DB column. Column name "aee" for String
         * value.
         */
        public static final String AEE = "aee";

        /**
         * Must always have got the exact same name as the DB column. Column name "distance" for
         * String value.
         */
        public static final String DISTANCE = "distance";

        /**
         * Must always have got the exact same name as the DB column. Column name
         * "detailed_distance" for String value.
         */
        public static final String DETAILED_DISTANCE = "detailed_distance";

        /**
         * Must always have got the exact same name as the DB column. Column name "locations" for
         * String value.
         */
        public static final String LOCATIONS = "locations";
    }

    /**
     * Constant holder for the column names in the heart rate table.
     */
    public static final class HeartRateColumns {

        /**
         * Must always have got the exact same name as the DB column. Column name "id" for int
         * value.
         */
        public static final String KEY_ID = "id";

        /**
         * Must always have got the exact same name as the DB column. Column name "timestamp" for
         * long value.
         */
        public static final String TIMESTAMP = "timestamp";


        /**
         * Must always have got the exact same name as the DB column. Column name "bpm" for int
         * value.
         */
        public static final String BPM = "bpm";

    }

    /**
     * Constant holder for the column names in the stress table.
     */
    public static final class StressColumns {

        /**
         * Must always have got the exact same name as the DB column. Column name "id" for int
         * value.
         */
        public static final String KEY_ID = "id";

        /**
         * Must always have got the exact same name as the DB column. Column name "timestamp" for
         * long value.
         */
        public static final String TIMESTAMP = "timestamp";

        /**
         * Must always have got the exact same name as the DB column. Column name "value" for int
         * value.
         */
        public static final String VALUE = "value";
    }
}
