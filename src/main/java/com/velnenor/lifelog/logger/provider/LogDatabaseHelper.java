/*
 * SQLiteOpenHelper for log.db, which owns the whole schema: users and mimetypes name tables, a log
 * table that points to them by id, a view_log view joining all three so readers see names instead
 * of ids, and a separate sessions table. Callers get the single per-process instance through
 * getInstance. getUserId and getMimetypeId turn a name into a row id, inserting it the first time
 * it is seen, and getLogMimetype turns a log id back into its mimetype name. onUpgrade applies its
 * steps in version order. Any SQLiteException that escapes a step, and any downgrade, falls back
 * to onCreate, which drops and rebuilds every table.
 */
package com.velnenor.lifelog.logger.provider;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.logger.util.DebugLog;

/**
 * Helper to create database for log entries.
 */
public class LogDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "log.db";

    /**
     * Raising this makes the framework call onUpgrade on existing databases, so each new version
     * needs its own step there. onCreate only runs for a new file.
     */
    static final int DATABASE_VERSION = 8;

    private static LogDatabaseHelper sInstance = null;

    private final Context mContext;

    /**
     * Synchronized so that two first calls at the same time still create only one helper. The
     * Context of the first call is kept for the process lifetime, and later contexts are ignored.
     */
    public static synchronized LogDatabaseHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LogDatabaseHelper(context, DATABASE_NAME);
        }
        return sInstance;
    }

    /**
     * The file name is a parameter so that a subclass can open another file; getInstance always
     * uses log.db.
     */
    protected LogDatabaseHelper(Context context, String databaseName) {
        super(context, databaseName, null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // reset(true) calls the first method alone, so the sessions table is kept out of it on
        // purpose.
        createAllTablesExceptSessions(db);
        createSessionTable(db);
    }

    private void createAllTablesExceptSessions(SQLiteDatabase db) {
        createUserTable(db);
        createMimetypeTable(db);
        createLogTable(db);
        // The view is rebuilt last, after the three tables it joins have been recreated.
        createLogView(db);
    }

    private void createUserTable(SQLiteDatabase db) {
        // Every create method drops its object first, so calling it on an existing database
        // empties that table; reset depends on this.
        db.execSQL("DROP TABLE IF EXISTS users");
        db.execSQL(
                "CREATE TABLE users ("
              + UsersColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
              + UsersColumns.USER + " TEXT NOT NULL);");
        // The unique index keeps each user name on one row. A second insert of the same name
        // fails, so lookupUserId always queries before it inserts.
        db.execSQL("CREATE UNIQUE INDEX user_index ON users (" + UsersColumns.USER + ");");
    }

    private void createMimetypeTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS mimetypes");
        db.execSQL(
                "CREATE TABLE mimetypes (" +
                MimetypesColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
              + MimetypesColumns.MIMETYPE + " TEXT NOT NULL);");
        db.execSQL("CREATE UNIQUE INDEX mime_type ON mimetypes (" + MimetypesColumns.MIMETYPE + ");");
    }

    private void createLogTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS log");
        // The time, timezone offset, pending flag, upload time and retry count columns all default
        // to 0. An insert only has to supply uuid, user_id and mimetype_id plus its data columns.
        db.execSQL(
                "CREATE TABLE log ("
              + LogContract.LogColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
              + LogContract.LogColumns.UUID + " TEXT,"
              + LogColumns.USER_ID + " INTEGER REFERENCES user(_id) NOT NULL,"
              + LogColumns.MIMETYPE_ID
                      + " INTEGER REFERENCES mimetype(_id) NOT NULL,"
              + LogContract.LogColumns.TIME + " INTEGER NOT NULL DEFAULT 0,"
              + LogContract.LogColumns.TIMEZONE_OFFSET + " INTEGER NOT NULL DEFAULT 0,"
              + LogContract.LogColumns.IS_PENDING + " INTEGER NOT NULL DEFAULT 0,"
              + LogContract.LogColumns.UPLOAD_ID + " TEXT,"
              + LogContract.LogColumns.ACTIVITY_ID + " TEXT, "
              + LogContract.LogColumns.UPLOAD_TIME + " INTEGER NOT NULL DEFAULT 0,"
              + LogContract.LogColumns.RETRY_COUNT + " INTEGER NOT NULL DEFAULT 0,"
              + LogContract.LogColumns.DATA1 + " TEXT,"
              + LogContract.LogColumns.DATA2 + " TEXT,"
              + LogContract.LogColumns.DATA3 + " TEXT,"
              + LogContract.LogColumns.DATA4 + " TEXT,"
              + LogContract.LogColumns.DATA5 + " TEXT,"
              + LogContract.LogColumns.DATA6 + " TEXT,"
              + LogContract.LogColumns.DATA7 + " TEXT,"
              + LogContract.LogColumns.DATA8 + " TEXT,"
              + LogContract.LogColumns.DATA9 + " TEXT,"
              + LogContract.LogColumns.DATA10 + " TEXT,"
              + LogContract.LogColumns.DATA11 + " TEXT,"
              + LogContract.LogColumns.DATA12 + " TEXT,"
              + LogContract.LogColumns.DATA13 + " TEXT,"
              + LogContract.LogColumns.DATA14 + " TEXT,"
              + LogContract.LogColumns.DATA15 + " TEXT,"
              + LogContract.LogColumns.DATA16 + " TEXT,"
              + LogContract.LogColumns.DATA17 + " TEXT,"
              + LogContract.LogColumns.DATA18 + " TEXT,"
              + LogContract.LogColumns.DATA19 + " TEXT,"
              + LogContract.LogColumns.DATA20 + " TEXT"
              +");");
    }

    private void createLogView(SQLiteDatabase db) {
        db.execSQL("DROP VIEW IF EXISTS view_log");
        // _id exists in all three joined tables, so the id columns are qualified with their table
        // name; uuid, user, mimetype and the rest belong to only one table and stay bare. Because
        // these are inner joins, a log row whose user_id or mimetype_id matches no row is left out
        // of the view.
        String logSelect =
                "SELECT "
                        + LogColumns.CONCRETE_ID + " AS _id, "
                        + LogContract.LogColumns.UUID + ", "
                        + LogColumns.CONCRETE_USER_ID + ", "
                        + UsersColumns.USER + " AS user, "
                        + LogColumns.CONCRETE_MIMETYPE_ID + ", "
                        + MimetypesColumns.MIMETYPE
                                + " AS mimetype, "
                        + LogContract.LogColumns.IS_PENDING + ", "
                        + LogContract.LogColumns.UPLOAD_ID + ", "
                        + LogContract.LogColumns.ACTIVITY_ID + ", "
                        + LogContract.LogColumns.UPLOAD_TIME + ", "
                        + LogContract.LogColumns.RETRY_COUNT + ", "
                        + LogContract.LogColumns.TIME + ", "
                        + LogContract.LogColumns.TIMEZONE_OFFSET + ","
                        + LogContract.LogColumns.DATA1 + ", "
                        + LogContract.LogColumns.DATA2 + ", "
                        + LogContract.LogColumns.DATA3 + ", "
                        + LogContract.LogColumns.DATA4 + ", "
                        + LogContract.LogColumns.DATA5 + ", "
                        + LogContract.LogColumns.DATA6 + ", "
                        + LogContract.LogColumns.DATA7 + ", "
                        + LogContract.LogColumns.DATA8 + ", "
                        + LogContract.LogColumns.DATA9 + ", "
                        + LogContract.LogColumns.DATA10 + ", "
                        + LogContract.LogColumns.DATA11 + ", "
                        + LogContract.LogColumns.DATA12 + ", "
                        + LogContract.LogColumns.DATA13 + ", "
                        + LogContract.LogColumns.DATA14 + ", "
                        + LogContract.LogColumns.DATA15 + ", "
                        + LogContract.LogColumns.DATA16 + ", "
                        + LogContract.LogColumns.DATA17 + ", "
                        + LogContract.LogColumns.DATA18 + ", "
                        + LogContract.LogColumns.DATA19 + ", "
                        + LogContract.LogColumns.DATA20 + ""
                        + " FROM " + Tables.LOG
                        + " JOIN " + Tables.MIMETYPES
                                + " ON (" + LogColumns.CONCRETE_MIMETYPE_ID + "="
                                + MimetypesColumns.CONCRETE_ID + ")"
                        + " JOIN " + Tables.USERS
                                + " ON (" + LogColumns.CONCRETE_USER_ID + "="
                                + UsersColumns.CONCRETE_ID + ")";

        db.execSQL("CREATE VIEW " + Views.LOG + " AS " + logSelect);
    }

    /**
     * Sessions hold their own json and source_info text and are not part of view_log.
     */
    private void createSessionTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + Tables.SESSIONS);
        db.execSQL(
                "CREATE TABLE " + Tables.SESSIONS
              + " (" + SessionsColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
              + SessionsColumns.START_TIME + " INTEGER NOT NULL DEFAULT 0,"
              + SessionsColumns.END_TIME + " INTEGER NOT NULL DEFAULT 0,"
              + SessionsColumns.JSON + " TEXT NOT NULL,"
              + SessionsColumns.SOURCE_INFO + " TEXT NOT NULL,"
              + SessionsColumns.UUID + " TEXT, "
              + SessionsColumns.UPLOAD_ID + " TEXT,"
              + SessionsColumns.UPLOAD_TIME + " INTEGER NOT NULL DEFAULT 0,"
              + SessionsColumns.RETRY_COUNT + " INTEGER NOT NULL DEFAULT 0"
              + ");");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The version checks are separate ifs, not else-if, so all later steps run in order. For
        // example, from version 4 only addGroupId runs, then upgradeSessionTable recreates the
        // sessions table because 4 < 7, then the view is rebuilt.
        DebugLog.d(oldVersion + " -> " + newVersion);
        try {
            if (oldVersion < 2) {
                // The users table is created before the user_id column that points to it; existing
                // log rows get user_id 1.
                createUserTable(db);
                addUserIdColumn(db);
            }
            if (oldVersion < 3) {
                removeCachedLogs(db);
                addVersion3Columns(db);
                // Besides changing log.db, this step deletes the separate uploads.db file through
                // the Context kept at construction.
                mContext.deleteDatabase("uploads.db");
            }
            if (oldVersion < 4) {
                addTimezoneOffset(db);
            }
            if (oldVersion < 5) {
                addGroupId(db);
            }
            // These run on every upgrade. view_log names its columns one by one, so columns added
            // to log only show up once the view is recreated.
            upgradeSessionTable(db, oldVersion);
            createLogView(db);
        } catch (SQLiteException e) {
            Logger.d(LogcatCategory.DEFAULT, "onUpgrade failed for log.db, " + e.getMessage() + "calling onCreate");
            Logger.toAnalytics("onUpgrade failed for log.db, " + e.getMessage() + "calling onCreate");
            onCreate(db);
        }
    }

    private void upgradeSessionTable(SQLiteDatabase db, int oldVersion) throws SQLiteException {
        // Below 7 the sessions table is rebuilt empty; exactly 7 keeps its rows and adds the two
        // time columns with default 0; 8 needs no change.
        if (oldVersion < 7) {
            // create the table from scratch
            createSessionTable(db);
        } else if (oldVersion < 8) {
            // added start_time and end_time
            db.execSQL("ALTER TABLE " + Tables.SESSIONS
                    + " ADD " + SessionsColumns.START_TIME + " INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE " + Tables.SESSIONS
                    + " ADD " + SessionsColumns.END_TIME + " INTEGER NOT NULL DEFAULT 0");
        }
    }

    /**
     * Its SQLiteException is ignored because the delete filters on an is_cached column that the
     * current CREATE TABLE does not define.
     */
    private void removeCachedLogs(SQLiteDatabase logDatabase) {
        try {
            logDatabase.execSQL(
                    "DELETE FROM " + Tables.LOG + " WHERE is_cached = 1");
        } catch (SQLiteException e) {
            // Ignore
        }
    }

    /**
     * Unlike addTimezoneOffset and addGroupId, these statements are not wrapped in a try. A column
     * that already exists makes the whole upgrade fall back to onCreate.
     */
    private void addVersion3Columns(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + Tables.LOG + " ADD " + LogContract.LogColumns.UPLOAD_ID + " TEXT");
        db.execSQL("ALTER TABLE " + Tables.LOG + " ADD "
                + LogContract.LogColumns.UPLOAD_TIME + " INTEGER NOT NULL DEFAULT 0; ");
        db.execSQL("ALTER TABLE " + Tables.LOG + " ADD " + LogContract.LogColumns.RETRY_COUNT
                + " INTEGER NOT NULL DEFAULT 0;");
    }

    /**
     * The exception is swallowed, so if the column already exists the step does nothing and the
     * upgrade goes on.
     */
    private void addTimezoneOffset(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE " + Tables.LOG + " ADD " + LogContract.LogColumns.TIMEZONE_OFFSET
                    + " INTEGER NOT NULL DEFAULT 0; ");
        } catch (SQLiteException e) {
            // Ignore
        }
    }

    private void addGroupId(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE " + Tables.LOG + " ADD " + LogContract.LogColumns.ACTIVITY_ID + " TEXT;");
        } catch (SQLiteException e) {
            // Ignore
        }
    }

    /**
     * SQLite does not allow a NOT NULL column to be added without a non-null default, which is why
     * DEFAULT 1 is given.
     */
    private void addUserIdColumn(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + Tables.LOG + " ADD " + LogColumns.USER_ID
                + " INTEGER REFERENCES user(_id) NOT NULL DEFAULT 1");
    }

    /**
     * Any move to a lower version rebuilds from scratch and drops all rows. Without this override,
     * SQLiteOpenHelper refuses a downgrade with an exception.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DebugLog.d(oldVersion + " -> " + newVersion);
        onCreate(db);
    }

    /**
     * @return A {@link Views#LOG} view.
     */
    public String getLogView() {
        return Views.LOG;
    }

    /**
     * Compiles a one-value query over log joined to mimetypes and binds logId as parameter 1. If
     * no row matches, for example for a deleted id, simpleQueryForString throws
     * SQLiteDoneException, so the method returns null.
     */
    public String getLogMimetype(long logId) {
        SQLiteDatabase db = getWritableDatabase();

        String mimetype = null;

        // Get mimetype from Log within Uri
        String logQuery = "SELECT "
                + MimetypesColumns.MIMETYPE
                + " FROM " + Tables.LOG_JOIN_MIMETYPES
                + " WHERE " + LogColumns.CONCRETE_ID + "=?";
        SQLiteStatement mimetypeQuery = db.compileStatement(logQuery);
        try {
            DatabaseUtils.bindObjectToProgram(mimetypeQuery, 1, logId);
            mimetype = mimetypeQuery.simpleQueryForString();
        } catch (SQLiteDoneException e) {
            // No results, we return null
        } finally {
            // Closed in finally so the compiled statement is released even when the query throws.
            mimetypeQuery.close();
        }

        return mimetype;
    }

    /**
     * Returns the existing id for the name, or the id of a newly inserted row; a failed insert
     * throws IllegalStateException instead of returning -1.
     */
    public long getMimetypeId(String mimetype) {
        SQLiteDatabase db = getWritableDatabase();
        return lookupMimetypeId(db, mimetype);
    }

    public long getUserId(String user) {
        SQLiteDatabase db = getWritableDatabase();
        return lookupUserId(db, user);
    }

    /**
     * Both statements are compiled up front and closed in finally, even when the insert one is
     * never used. The select runs first; if it finds no row it throws SQLiteDoneException, and the
     * name is inserted and its new rowid used. For example, the first lookup of a new name inserts
     * it and gets id 1, and later lookups find 1.
     */
    private long lookupMimetypeId(SQLiteDatabase db, String mimetype) {
        long id = -1;
        String mimetypeQuery =
                "SELECT " + MimetypesColumns._ID
                + " FROM " + Tables.MIMETYPES
                + " WHERE " + MimetypesColumns.MIMETYPE + "=?";
        String mimetypeInsert =
                "INSERT INTO " + Tables.MIMETYPES
                + "(" + MimetypesColumns.MIMETYPE + ") VALUES (?)";

        final SQLiteStatement mimetypeQueryStatement = db.compileStatement(mimetypeQuery);
        final SQLiteStatement mimetypeInsertStatement = db.compileStatement(mimetypeInsert);

        try {
            // Look up the _ID of an existing mimetype
            DatabaseUtils.bindObjectToProgram(mimetypeQueryStatement, 1, mimetype);
            id = mimetypeQueryStatement.simpleQueryForLong();
        } catch (SQLiteDoneException e) {
            // This means that the mimetype doesn't exist, insert it
            DatabaseUtils.bindObjectToProgram(mimetypeInsertStatement, 1, mimetype);
            id = mimetypeInsertStatement.executeInsert();
        } finally {
            // Be sure to close all SQLiteStatements
            mimetypeQueryStatement.close();
            mimetypeInsertStatement.close();
        }

        // executeInsert returns -1 when the insert fails, and -1 is also the start value, so
        // reaching here means neither path produced an id.
        if (id == -1) {
            throw new IllegalStateException();
        }

        return id;
    }

    /**
     * Same query-then-insert pattern as lookupMimetypeId, over the users table, which has its own
     * unique index.
     */
    private long lookupUserId(SQLiteDatabase db, String user) {
        long id = -1;
        String userQuery = "SELECT " + UsersColumns._ID
                           + " FROM " + Tables.USERS
                           + " WHERE " + UsersColumns.USER + "=?";
        String userInsert = "INSERT INTO " + Tables.USERS
                            + "(" + UsersColumns.USER + ") VALUES (?)";

        final SQLiteStatement userQueryStatement = db.compileStatement(userQuery);
        final SQLiteStatement userInsertStatement = db.compileStatement(userInsert);

        try {
            // Look up the _ID of an existing user
            DatabaseUtils.bindObjectToProgram(userQueryStatement, 1, user);
            id = userQueryStatement.simpleQueryForLong();
        } catch (SQLiteDoneException e) {
            // This means that the user doesn't exist, insert it
            DatabaseUtils.bindObjectToProgram(userInsertStatement, 1, user);
            id = userInsertStatement.executeInsert();
        } finally {
            // Be sure to close all SQLiteStatements
            userQueryStatement.close();
            userInsertStatement.close();
        }

        if (id == -1) {
            throw new IllegalStateException();
        }

        return id;
    }

    /**
     * Recreate the database.
     * @param retainSessions whether the sessions table is kept
     */
    public void reset(boolean retainSessions) {
        // With retainSessions true, users, mimetypes, log and view_log are dropped and rebuilt
        // empty while session rows remain; with false, sessions are emptied as well.
        SQLiteDatabase db = getWritableDatabase();
        if (retainSessions) {
            createAllTablesExceptSessions(db);
        } else {
            onCreate(db);
        }
    }

    public interface Views {

        String LOG = "view_log";
    }
    public interface Tables {

        static final String USERS = "users";
        static final String MIMETYPES = "mimetypes";
        static final String LOG = "log";
        static final String SESSIONS = "sessions";

        /**
         * Used as the FROM clause in getLogMimetype; "log.mimetype_id" here has the same value as
         * LogColumns.CONCRETE_MIMETYPE_ID.
         */
        static final String LOG_JOIN_MIMETYPES = "log JOIN mimetypes ON (" +
                "log.mimetype_id" + " = " + MimetypesColumns.CONCRETE_ID + ")";

    }
    /**
     * Log table columns that LogContract does not list, the two foreign ids, plus table-qualified
     * forms for joins where _id would be ambiguous.
     */
    interface LogColumns {
        static final String USER_ID = "user_id";
        static final String MIMETYPE_ID = "mimetype_id";

        static final String CONCRETE_ID = Tables.LOG + "." + LogContract.LogColumns._ID;
        static final String CONCRETE_USER_ID = Tables.LOG + "." + USER_ID;
        static final String CONCRETE_MIMETYPE_ID = Tables.LOG + "." + MIMETYPE_ID;
    }

    public interface UsersColumns {
        static final String _ID = "_id";
        static final String USER = "user";

        static final String CONCRETE_ID = Tables.USERS + "." + _ID;
    }

    public interface MimetypesColumns {
        static final String _ID = "_id";
        static final String MIMETYPE = "mimetype";

        static final String CONCRETE_ID = Tables.MIMETYPES + "." + _ID;
    }
    /**
     * The upload fields reuse LogContract's names, so log and sessions rows name their upload id,
     * upload time and retry count the same way.
     */
    public interface SessionsColumns {
        static final String _ID = "_id";
        static final String START_TIME = "start_time";
        static final String END_TIME = "end_time";
        static final String JSON = "json";
        static final String SOURCE_INFO = "source_info";
        static final String UUID = "uuid";
        static final String UPLOAD_ID = LogContract.LogColumns.UPLOAD_ID;
        static final String UPLOAD_TIME = LogContract.LogColumns.UPLOAD_TIME;
        static final String RETRY_COUNT = LogContract.LogColumns.RETRY_COUNT;
    }
}
