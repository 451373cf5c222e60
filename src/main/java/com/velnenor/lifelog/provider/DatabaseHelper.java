/*
 * Defines the SQLite schema for the lifelog store and hands out one shared open helper through
 * which the database is created, upgraded or rebuilt. Table names, column-name holder classes and
 * CREATE statements are static constants. onCreate runs every CREATE statement, onUpgrade applies
 * version-gated steps, and onDowngrade wipes and rebuilds. Many tables carry a UNIQUE ON CONFLICT
 * REPLACE key, so writing a row whose key already exists replaces the stored row instead of
 * failing. Full rebuilds run dropAll, then SharedPreferencesHelper.clearSyncValues, then onCreate,
 * using the context captured when the singleton was first built.
 */
package com.velnenor.lifelog.provider;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velnenor.lifelog.utils.SharedPreferencesHelper;

/**
 * Creates and updates the schema for the Lifelog database as well as opening and closing it. Also
 * contains the schema components, like column names and table names.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * File name handed to SQLiteOpenHelper, which opens the database under this name or creates it
     * on first use.
     */
    private static final String DATABASE_NAME = "LifeLogDatabase";

    // Database version code, should be increased if the schema is changed
    private static final int DATABASE_VERSION = 38;

    /**
     * Used only so the upgrade and downgrade paths can reset the sync values in shared
     * preferences. Because of the singleton, this is the context from the first getInstance call.
     */
    private final Context mContext;

    /**
     * Single shared helper, built on first request. SuppressLint silences the lint warning about a
     * static field that holds a context.
     */
    @SuppressLint("StaticFieldLeak")
    private static DatabaseHelper sInstance;

    /**
     * Gets a singleton instance of this class
     *
     * @param context
     *            Context of the calling Service or Activity
     * @return An instance of this class
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        // The class-level lock makes the null check and the construction one step, so concurrent
        // first callers get the same instance. Any context passed after the first call is ignored.
        if (sInstance == null) {
            sInstance = new DatabaseHelper(context);
        }
        return sInstance;
    }

    private DatabaseHelper(Context context) {
        // Passing the version lets SQLiteOpenHelper compare it with the version stored in the file
        // when the database is first opened. A new file triggers onCreate, a lower stored version
        // triggers onUpgrade, and a higher one triggers onDowngrade.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    protected static final String TABLE_HEARTRATE_DATA = "heartrate";

    static final String TABLE_LOCATIONS = "locations";

    protected static final String TABLE_LIFE_BOOKMARKS = "bookmarks";

    protected static final String TABLE_LOCATION_TYPES = "location_types";

    protected static final String TABLE_PHYSICAL_DATA = "physical_data";

    protected static final String TABLE_SLEEP_DATA = "sleep_data";

    protected static final String TABLE_GOALS = "goals";

    protected static final String TABLE_APPLICATION_DATA = "application_data";

    protected static final String TABLE_MUSIC_DATA = "music_data";

    protected static final String TABLE_PHOTO_DATA = "photo_data";

    protected static final String TABLE_WEATHER = "weather";

    protected static final String TABLE_STRESS_DATA = "stress";

    static final String TABLE_LOCAL_INSIGHTS = "local_insights";

    // Database creation SQL strings
    private static final String CREATE_HEARTRATE_TABLE = "CREATE TABLE IF NOT EXISTS "
            + TABLE_HEARTRATE_DATA + " (" + HeartRateColumns.KEY_ID + " INTEGER PRIMARY KEY"
            + " AUTOINCREMENT, " + HeartRateColumns.TIMESTAMP
            + " INTEGER UNIQUE ON CONFLICT REPLACE, " + HeartRateColumns.BPM + " INTEGER)";

    /**
     * server_id is the dedup key: inserting a location whose server id already exists deletes the
     * old row and inserts the new one, which gets a fresh id. Each row also carries its location
     * type's name and location in its own columns.
     */
    private static final String CREATE_LOCATION_TABLE = "CREATE TABLE IF NOT EXISTS "
            + TABLE_LOCATIONS + "(" + LocationColumns.KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + LocationColumns.SERVER_ID + " TEXT UNIQUE ON CONFLICT REPLACE NOT NULL, "
            + LocationColumns.START_TIME + " INTEGER, "
            + LocationColumns.END_TIME + " INTEGER, "
            + LocationColumns.LOCATION + " TEXT, "
            + LocationColumns.NAME + " TEXT, "
            + LocationColumns.LOCATION_TYPE + " TEXT, "
            + LocationColumns.LOCATION_TYPE_NAME + " TEXT, "
            + LocationColumns.LOCATION_TYPE_LOCATION + " TEXT)";

    /**
     * One bookmark per timestamp: a second bookmark with the same timestamp replaces the first.
     * has_sound is declared TEXT, not INTEGER.
     */
    private static final String CREATE_BOOKMARK_TABLE = "CREATE TABLE IF NOT EXISTS "
            + TABLE_LIFE_BOOKMARKS + " (" + BookmarkColumns.KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + BookmarkColumns.TIMESTAMP + " INTEGER UNIQUE ON CONFLICT REPLACE, "
            + BookmarkColumns.COMMENT + " TEXT, "
            + BookmarkColumns.HAS_SOUND + " TEXT)";

    /**
     * Location types are keyed on name. Writing a type whose name exists replaces that row, while
     * a null name makes the insert fail, because NOT NULL has no conflict clause here and so
     * aborts.
     */
    private static final String CREATE_LOCATION_TYPE_TABLE = "CREATE TABLE IF NOT EXISTS "
            + TABLE_LOCATION_TYPES + "(" + LocationTypeColumns.KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + LocationTypeColumns.TIMESTAMP + " INTEGER, "
            + LocationTypeColumns.LOCATION + " TEXT, "
            + LocationTypeColumns.NAME + " TEXT UNIQUE ON CONFLICT REPLACE NOT NULL, "
            + LocationTypeColumns.TYPE + " TEXT)";

    /**
     * Keyed on server_id like the other activity tables. The per-activity measures from step_count
     * to detailed_distance are declared TEXT, so each column holds whatever string the writer
     * produces rather than a single integer.
     */
    private static final String CREATE_PHYSICAL_DATA_TABLE = "CREATE TABLE IF NOT EXISTS "
            + TABLE_PHYSICAL_DATA + "(" + PhysicalDataColumns.KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + PhysicalDataColumns.SERVER_ID + " TEXT UNIQUE ON CONFLICT REPLACE NOT NULL, "
            + PhysicalDataColumns.USER_ID + " TEXT, "
            + PhysicalDataColumns.START_TIME + " INTEGER, "
            + PhysicalDataColumns.ACTIVITY_TYPE + " TEXT, "
            + PhysicalDataColumns.END_TIME + " INTEGER, "
            + PhysicalDataColumns.STEP_COUNT + " TEXT, "
            + PhysicalDataColumns.AEE + " TEXT, "
            + PhysicalDataColumns.FLOORS + " TEXT, "
            + PhysicalDataColumns.HITS + " TEXT, "
            + PhysicalDataColumns.DISTANCE + " TEXT, "
            + PhysicalDataColumns.DETAILED_DISTANCE + " TEXT)";

    /**
     * Keyed on server_id. sleep_state is TEXT and holds the state for the span between start_time
     * and end_time.
     */
    private static final String CREATE_SLEEP_DATA_TABLE = "CREATE TABLE IF NOT EXISTS "
            + TABLE_SLEEP_DATA + "(" + SleepDataColumns.KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + SleepDataColumns.SERVER_ID + " TEXT UNIQUE ON CONFLICT REPLACE NOT NULL, "
            + SleepDataColumns.USER_ID + " TEXT, "
            + SleepDataColumns.START_TIME + " INTEGER, "
            + SleepDataColumns.END_TIME + " INTEGER, "
            + SleepDataColumns.SLEEP_STATE + " TEXT)";

    /**
     * At most one goal per non-null category: writing a goal for an existing category replaces
     * that row. SQLite treats NULLs as distinct in a UNIQUE column, so rows with a null category
     * are never merged. notification_status becomes 0 when an insert omits it.
     */
    private static final String CREATE_GOALS_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_GOALS
            + "(" + GoalsColumns.KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + GoalsColumns.TIMESTAMP + " INTEGER, "
            + GoalsColumns.GOAL + " INTEGER,"
            + GoalsColumns.CATEGORY + " TEXT UNIQUE ON CONFLICT REPLACE,"
            + GoalsColumns.VISIBILITY + " INTEGER,"
            + GoalsColumns.TIME_REACHED + " INTEGER,"
            + GoalsColumns.NOTIFICATION_STATUS + " INTEGER DEFAULT 0)";

    /**
     * A row whose category is null is silently skipped by NOT NULL ON CONFLICT IGNORE instead of
     * raising an error. A repeated server_id replaces the stored row.
     */
    private static final String CREATE_APPLICATION_DATA_TABLE = "CREATE TABLE IF NOT EXISTS "
            + TABLE_APPLICATION_DATA + "(" + ApplicationDataColumns.KEY_ID + " INTEGER PRIMARY KEY"
            + " AUTOINCREMENT, " + ApplicationDataColumns.SERVER_ID
            + " TEXT UNIQUE ON CONFLICT REPLACE NOT NULL, "
            + ApplicationDataColumns.USER_ID + " TEXT, "
            + ApplicationDataColumns.APP_NAME + " TEXT, "
            + ApplicationDataColumns.START_TIME + " INTEGER, "
            + ApplicationDataColumns.END_TIME + " INTEGER, "
            + ApplicationDataColumns.PACKAGE_NAME + " TEXT, "
            + ApplicationDataColumns.CATEGORY + " TEXT NOT NULL ON CONFLICT IGNORE, "
            + ApplicationDataColumns.ICON_URI + " TEXT)";

    /**
     * Keyed on server_id. tracks is a single TEXT column per time span.
     */
    private static final String CREATE_MUSIC_DATA_TABLE = "CREATE TABLE IF NOT EXISTS "
            + TABLE_MUSIC_DATA + "(" + MusicDataColumns.KEY_ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT, " + MusicDataColumns.SERVER_ID
            + " TEXT UNIQUE ON CONFLICT REPLACE NOT NULL, "
            + MusicDataColumns.USER_ID + " TEXT, "
            + MusicDataColumns.START_TIME + " INTEGER, "
            + MusicDataColumns.END_TIME + " INTEGER, "
            + MusicDataColumns.TRACKS + " TEXT)";

    /**
     * Keyed on server_id. photos is a single TEXT column per time span.
     */
    private static final String CREATE_PHOTO_DATA_TABLE = "CREATE TABLE IF NOT EXISTS "
            + TABLE_PHOTO_DATA + "(" + PhotoDataColumns.KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + PhotoDataColumns.SERVER_ID + " TEXT UNIQUE ON CONFLICT REPLACE NOT NULL, "
            + PhotoDataColumns.USER_ID + " TEXT, " + PhotoDataColumns.START_TIME + " INTEGER,"
            + PhotoDataColumns.END_TIME + " INTEGER, "
            + PhotoDataColumns.PHOTOS + " TEXT)";

    /**
     * Cards, the player and the challenges are kept as the card and challenge handlers write
     * them; each row is keyed on its server id.
     */
    private static final String CREATE_CARDS_TABLE = "CREATE TABLE IF NOT EXISTS cards"
            + " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "server_id TEXT UNIQUE ON CONFLICT REPLACE NOT NULL, client TEXT, timestamp INTEGER, "
            + "items TEXT, summary TEXT, feedbacks TEXT, theme TEXT, created_at TEXT, "
            + "updated_at TEXT, topic TEXT, read INTEGER)";

    /**
     * No column here is unique, so every insert adds another row rather than replacing one. The
     * table name is spelled out and must match TABLE_PLAYER, which the drops use.
     */
    private static final String CREATE_PLAYER_TABLE = "CREATE TABLE IF NOT EXISTS player"
            + " (id INTEGER PRIMARY KEY AUTOINCREMENT, player_id TEXT, level INTEGER, "
            + "points INTEGER, next_level_at INTEGER)";

    /**
     * challenge_id is the replace key, but it is not declared NOT NULL, so rows with a null
     * challenge_id are not merged. mini_card_dismissed becomes 0 when an insert omits it.
     */
    private static final String CREATE_CHALLENGES_TABLE = "CREATE TABLE IF NOT EXISTS challenges"
            + " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "challenge_id TEXT UNIQUE ON CONFLICT REPLACE, progress INTEGER, state TEXT, "
            + "def_id TEXT, type TEXT, steps INTEGER, duration INTEGER, start_time INTEGER, "
            + "end_time INTEGER, finished_at_time INTEGER, theme TEXT, title TEXT, "
            + "list_component TEXT, detail_component TEXT, mini_card_dismissed INTEGER DEFAULT 0, "
            + "click_action TEXT)";

    /**
     * One weather row per start_time: a repeated start time replaces the earlier row, and a null
     * start time aborts the insert.
     */
    private static final String CREATE_WEATHER_TABLE = "CREATE TABLE IF NOT EXISTS "
            + TABLE_WEATHER + " (" + WeatherColumns.KEY_ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + WeatherColumns.START_TIME + " INTEGER UNIQUE ON CONFLICT REPLACE NOT NULL, "
            + WeatherColumns.END_TIME + " INTEGER, "
            + WeatherColumns.RAIN_LEVEL + " INTEGER, "
            + WeatherColumns.SNOW_LEVEL + " INTEGER, "
            + WeatherColumns.CLOUD_LEVEL + " INTEGER, "
            + WeatherColumns.TEMPERATURE + " TEXT, "
            + WeatherColumns.MOBILE_LINK + " TEXT)";

    /**
     * Same shape as the heart-rate table: one value per timestamp, with a repeated timestamp
     * replacing the earlier reading.
     */
    private static final String CREATE_STRESS_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_STRESS_DATA
            + " (" + StressColumns.KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + StressColumns.TIMESTAMP
            + " INTEGER UNIQUE ON CONFLICT REPLACE, " + StressColumns.VALUE + " INTEGER)";

    /**
     * uuid is both required and the replace key, so rewriting an insight with the same uuid swaps
     * the whole row.
     */
    private static final String CREATE_LOCAL_INSIGHTS_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_LOCAL_INSIGHTS
            + " (" + LocalInsightsColumns.KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + LocalInsightsColumns.KEY_UUID
            + " TEXT NOT NULL UNIQUE ON CONFLICT REPLACE, " + LocalInsightsColumns.TIMESTAMP
            + " INTEGER, " + LocalInsightsColumns.TYPE + " TEXT, " + LocalInsightsColumns.VALUES + " TEXT)";

    /**
     * Deletes every goal row but keeps the table and its schema.
     */
    private static final String CLEAR_GOALS_TABLE = "DELETE FROM " + TABLE_GOALS;

    /**
     * Protected, so these names are visible within the package and to subclasses.
     */
    protected static class LocationColumns {
        protected static final String KEY_ID = "id";

        protected static final String SERVER_ID = "server_id";

        protected static final String START_TIME = "start_time";

        protected static final String END_TIME = "end_time";

        protected static final String LOCATION = "location";

        /**
         * The place name ContentHandler stores with each location.
         */
        protected static final String NAME = "name";

        protected static final String LOCATION_TYPE = "location_type";

        protected static final String LOCATION_TYPE_NAME = "location_type_name";

        protected static final String LOCATION_TYPE_LOCATION = "location_type_location";
    }

    /**
     * TIMESTAMP maps to a column named "time", not "timestamp".
     */
    protected static class LocationTypeColumns {
        protected static final String KEY_ID = "id";

        protected static final String TIMESTAMP = "time";

        protected static final String LOCATION = "location";

        protected static final String NAME = "name";

        protected static final String TYPE = "type";
    }

    /**
     * No CREATE statement exists for this table. The name is kept only so the upgrade path and
     * dropAll can remove it.
     */
    private static final String TABLE_BODYEFFORT_DATA = "bodyeffort";

    /**
     * Inherits id, server_id, user_id, start_time and end_time from ActivityDataColumns, so the
     * physical-data CREATE statement reaches those shared names through this class.
     */
    public static class PhysicalDataColumns extends ActivityDataColumns {
        /**
         * The ActivityType of the physical data
         */
        public static final String ACTIVITY_TYPE = "activity_type";

        /**
         * The step_count of the physical data
         */
        public static final String STEP_COUNT = "step_count";

        /**
         * The AEE of the physical data
         */
        public static final String AEE = "aee";

        /**
         * The distance of the physical data
         */
        public static final String DISTANCE = "distance";

        /**
         * The detailed distance of the physical data
         */
        public static final String DETAILED_DISTANCE = "detailed_distance";

        /**
         * The floors climbed and the hits, one entry per minute like the step count
         */
        public static final String FLOORS = "floors";

        public static final String HITS = "hits";
    }

    /**
     * Adds only sleep_state to the inherited activity columns.
     */
    public static class SleepDataColumns extends ActivityDataColumns {
        /**
         * The SleepState of the sleep data
         */
        public static final String SLEEP_STATE = "sleep_state";
    }

    /**
     * As with location types, TIMESTAMP maps to the column "time".
     */
    protected static class GoalsColumns {
        protected static final String KEY_ID = "id";

        protected static final String TIMESTAMP = "time";

        protected static final String GOAL = "goal";

        protected static final String CATEGORY = "category";

        protected static final String VISIBILITY = "visibility";

        protected static final String TIME_REACHED = "time_reached";

        protected static final String NOTIFICATION_STATUS = "notification_status";
    }

    /**
     * Shared column names for the physical, sleep, application, music and photo tables. Each
     * subclass inherits these five constants, so all five tables use the same key and time
     * columns.
     */
    public static class ActivityDataColumns {
        /**
         * The ID of the activity data
         */
        public static final String KEY_ID = "id";

        /**
         * The SERVER_ID of the activity data
         */
        public static final String SERVER_ID = "server_id";

        /**
         * The USER_ID of the activity data
         */
        public static final String USER_ID = "user_id";

        /**
         * The START_TIME of the activity data
         */
        public static final String START_TIME = "start_time";

        /**
         * The END_TIME of the activity data
         */
        public static final String END_TIME = "end_time";
    }

    /**
     * The CREATE statement makes category required and makes an insert without it a silent no-op.
     */
    public static class ApplicationDataColumns extends ActivityDataColumns {
        /**
         * The APP_NAME of the app data
         */
        public static final String APP_NAME = "app_name";

        /**
         * The PACKAGE_NAME of the app
         */
        public static final String PACKAGE_NAME = "package_name";

        /**
         * The CATEGORY of the app
         */
        public static final String CATEGORY = "category";

        /**
         * The ICON_URI of the app
         */
        public static final String ICON_URI = "icon_uri";
    }

    public static class MusicDataColumns extends ActivityDataColumns {
        /**
         * The TRACKS of the music data
         */
        public static final String TRACKS = "tracks";
    }

    public static class PhotoDataColumns extends ActivityDataColumns {
        /**
         * The PHOTOS of the photo data
         */
        public static final String PHOTOS = "photos";
    }

    /**
     * Final holder. The CREATE statement for bookmarks reads all four names from it.
     */
    protected static final class BookmarkColumns {
        protected static final String KEY_ID = "id";

        protected static final String TIMESTAMP = "timestamp";

        protected static final String COMMENT = "comment";

        protected static final String HAS_SOUND = "has_sound";
    }

    protected static final class HeartRateColumns {
        protected static final String KEY_ID = "id";

        protected static final String TIMESTAMP = "timestamp";

        protected static final String BPM = "bpm";
    }

    protected static final class StressColumns {
        protected static final String KEY_ID = "id";

        protected static final String TIMESTAMP = "timestamp";

        protected static final String VALUE = "value";
    }

    /**
     * SQLiteOpenHelper calls this only when the file has no schema yet, and both full rebuilds
     * call it too. No table references another, so the order of statements does not matter. IF NOT
     * EXISTS makes a rerun over existing tables harmless.
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        db.execSQL(CREATE_LOCATION_TABLE);
        db.execSQL(CREATE_LOCATION_TYPE_TABLE);
        db.execSQL(CREATE_PHYSICAL_DATA_TABLE);
        db.execSQL(CREATE_SLEEP_DATA_TABLE);
        db.execSQL(CREATE_GOALS_TABLE);
        db.execSQL(CREATE_APPLICATION_DATA_TABLE);
        db.execSQL(CREATE_MUSIC_DATA_TABLE);
        db.execSQL(CREATE_PHOTO_DATA_TABLE);
        db.execSQL(CREATE_WEATHER_TABLE);
        db.execSQL(CREATE_BOOKMARK_TABLE);
        db.execSQL(CREATE_HEARTRATE_TABLE);
        db.execSQL(CREATE_STRESS_TABLE);
        db.execSQL(CREATE_LOCAL_INSIGHTS_TABLE);
        db.execSQL(CREATE_CARDS_TABLE);
        db.execSQL(CREATE_PLAYER_TABLE);
        db.execSQL(CREATE_CHALLENGES_TABLE);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Schemas older than 21 are not migrated. Every table is dropped, the sync values are
        // reset and the current schema is created, so all stored data is lost.
        if (oldVersion < 21) {
            dropAll(db);
            SharedPreferencesHelper.clearSyncValues(mContext);
            onCreate(db);
        } else {
            // Each step is its own if, so an older database passes through every later step in
            // turn. For example, oldVersion 24 drops bodyeffort, rebuilds stress, drops challenges
            // twice, drops player, then drops cards and creates local_insights. This branch never
            // creates the location, physical, sleep, goals, application, music, photo, weather or
            // bookmark tables, so they must already exist from the version 21 schema.
            if (oldVersion < 22) {
                db.execSQL(CREATE_HEARTRATE_TABLE);
            }
            if (oldVersion < 23) {
                // Removes the stored goals but keeps the goals table, whose schema is unchanged.
                db.execSQL(CLEAR_GOALS_TABLE);
            }
            if (oldVersion < 25) {
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_BODYEFFORT_DATA);
            }
            if (oldVersion < 26) {
                // Stress readings stored under the old schema are discarded, and the table is
                // rebuilt in its current form.
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_STRESS_DATA);
                db.execSQL(CREATE_STRESS_TABLE);
            }
            if (oldVersion < 31) {
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHALLENGES);
            }
            if (oldVersion < 36) {
                // A separate threshold from the one above: a database at 31 to 35 passes only this
                // drop, while one below 31 drops the table twice, which IF EXISTS makes harmless.
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHALLENGES);
            }
            if (oldVersion < 37) {
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_PLAYER);
            }
            if (oldVersion < 38) {
                // Cards are dropped so they are rebuilt with the current columns. local_insights
                // first appears at this version, so it is created here.
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_CARDS);
                db.execSQL(CREATE_LOCAL_INSIGHTS_TABLE);
            }
            // The tables dropped above in their old form are created in the current one.
            db.execSQL(CREATE_CARDS_TABLE);
            // These CREATE statements run on every upgrade from 21 onward. For any of the three
            // tables not dropped above they are no-ops; for example, from 37 only cards is
            // rebuilt.
            db.execSQL(CREATE_PLAYER_TABLE);
            db.execSQL(CREATE_CHALLENGES_TABLE);
        }
    }

    @Override
    public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Any downgrade, for example from 38 to 37, discards all data and builds the schema of the
        // running code. The order matters: drop, clear the sync values, then create.
        dropAll(db);
        SharedPreferencesHelper.clearSyncValues(mContext);
        onCreate(db);
    }

    /**
     * The list includes tables that onCreate no longer creates (bodyeffort, motion), so a wipe
     * starting from any older schema leaves none of them behind. IF EXISTS turns a drop of an absent table into a no-op.
     */
    private void dropAll(SQLiteDatabase db) {
        // Sync values are not touched here. Both callers clear them and call onCreate right after
        // this.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOCATIONS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOCATION_TYPES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PHYSICAL_DATA);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SLEEP_DATA);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_GOALS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_APPLICATION_DATA);
        // No CREATE statement exists for motion_data. Its name appears only here.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MOTION_DATA);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MUSIC_DATA);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_WEATHER);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LIFE_BOOKMARKS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PHOTO_DATA);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CARDS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_HEARTRATE_DATA);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_STRESS_DATA);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_BODYEFFORT_DATA);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PLAYER);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHALLENGES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOCAL_INSIGHTS);
    }

    /**
     * These three names must equal the literals in the cards, player and challenges CREATE
     * statements, because the drops use these constants while the CREATE statements spell the
     * names out.
     */
    private static final String TABLE_CHALLENGES = "challenges";

    private static final String TABLE_PLAYER = "player";

    private static final String TABLE_CARDS = "cards";

    protected static final String TABLE_MOTION_DATA = "motion_data";

    /**
     * VALUES maps to the column "content_values". KEY_ID is package-private while the other four
     * names are public.
     */
    public static final class LocalInsightsColumns {
        static final String KEY_ID = "id";
        public static final String KEY_UUID = "uuid";
        public static final String TIMESTAMP = "timestamp";
        public static final String TYPE = "type";
        public static final String VALUES = "content_values";
    }

    /**
     * START_TIME is the weather table's replace key. The level columns are INTEGER, while
     * temperature and mobile_link are TEXT.
     */
    protected static class WeatherColumns {
        protected static final String KEY_ID = "id";

        protected static final String START_TIME = "start_time";

        protected static final String END_TIME = "end_time";

        protected static final String RAIN_LEVEL = "rain_level";

        protected static final String SNOW_LEVEL = "snow_level";

        protected static final String CLOUD_LEVEL = "cloud_level";

        protected static final String TEMPERATURE = "temperature";

        protected static final String MOBILE_LINK = "mobile_link";
    }
}
