/*
 * Exposes one SQLite key/value table through a content provider. A static UriMatcher maps the
 * table URI and the table-plus-numeric-id URI to codes. Each operation switches on that code,
 * opens the database through the nested OpenHelper and, after writing, notifies observers. Only
 * delete accepts the id form; query, insert and update reject it.
 */
package com.velnenor.lifelog.logger.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

import com.velnenor.lifelog.activityengine.logging.Logger;

/**
 * ContentProvider for a database containing a key/value table.
 *
 */
public class DefaultKeyValueProvider extends ContentProvider {

    public static final String AUTHORITY = "com.velnenor.lifelog.logger.provider.keyvalue";
    /**
     * Base URI for the whole table: insert appends the new row id to it, and delete and update
     * notify on it.
     */
    public static final Uri URI_DEFAULT_KEY_VALUE = Uri.parse("content://" + AUTHORITY + "/"
            + OpenHelper.KEY_VALUE_TABLE);

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Codes the matcher returns; only their distinctness matters, since UriMatcher.NO_MATCH (-1)
     * is what an unknown URI yields.
     */
    private static final int KEY_VALUE_MATCH = 120;
    private static final int KEY_VALUE_MATCH_ID = 121;

    private SQLiteOpenHelper mOpenHelper;

    static {
        sUriMatcher.addURI(DefaultKeyValueProvider.AUTHORITY, OpenHelper.KEY_VALUE_TABLE,
                KEY_VALUE_MATCH);
        // The # wildcard matches only a numeric path segment, so key_value_table/7 matches while
        // key_value_table/abc falls to the default case.
        sUriMatcher.addURI(DefaultKeyValueProvider.AUTHORITY, OpenHelper.KEY_VALUE_TABLE + "/#",
                KEY_VALUE_MATCH_ID);
    }

    @Override
    public boolean onCreate() {
        // Constructing the helper does not open the file; the database is created or upgraded on
        // the first getReadableDatabase or getWritableDatabase call.
        mOpenHelper = new OpenHelper(getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        final SQLiteDatabase db = mOpenHelper.getReadableDatabase();

        // Only the whole-table URI is queried and the id URI throws here, so callers filter by id
        // through the selection.
        switch (sUriMatcher.match(uri)) {
            case KEY_VALUE_MATCH:
                return db.query(OpenHelper.KEY_VALUE_TABLE, projection, selection, selectionArgs,
                        null, null, sortOrder);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final SQLiteDatabase db;
        Uri resultUri;
        switch (sUriMatcher.match(uri)) {
            case KEY_VALUE_MATCH:
                db = mOpenHelper.getWritableDatabase();
                long id = db.insert(OpenHelper.KEY_VALUE_TABLE, null, values);
                // The returned and notified URI is the table URI with the id from db.insert
                // appended; for example, id 5 yields .../key_value_table/5.
                resultUri = ContentUris.withAppendedId(URI_DEFAULT_KEY_VALUE, id);
                getContext().getContentResolver().notifyChange(resultUri, null);
                return resultUri;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final SQLiteDatabase db;
        int nrOfAffectedRows;

        switch (sUriMatcher.match(uri)) {
            case KEY_VALUE_MATCH:
                db = mOpenHelper.getWritableDatabase();
                nrOfAffectedRows = db.delete(OpenHelper.KEY_VALUE_TABLE, selection, selectionArgs);
                break;
            case KEY_VALUE_MATCH_ID:

                // parseId reads the last path segment as a long, so .../key_value_table/7 deletes
                // the row whose _ID is 7, passed as a bound argument.
                String id = String.valueOf(ContentUris.parseId(uri));
                db = mOpenHelper.getWritableDatabase();
                nrOfAffectedRows = db.delete(OpenHelper.KEY_VALUE_TABLE,
                        KeyValueColumns._ID + "=?", new String[] {
                            id
                        });
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Observers of the table URI are notified after either branch, even when no row was
        // deleted.
        getContext().getContentResolver().notifyChange(URI_DEFAULT_KEY_VALUE, null);
        return nrOfAffectedRows;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] selectionArgs) {
        final SQLiteDatabase db;
        int nrOfAffected = 0;

        // A full disk during update is logged and 0 is returned; the unknown-URI exception is not
        // caught and reaches the caller.
        try {
            switch (sUriMatcher.match(uri)) {
                case KEY_VALUE_MATCH:
                    db = mOpenHelper.getWritableDatabase();
                    nrOfAffected = db.update(OpenHelper.KEY_VALUE_TABLE, values, where,
                            selectionArgs);
                    getContext().getContentResolver().notifyChange(URI_DEFAULT_KEY_VALUE, null);
                    break;

                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
                }
        } catch (SQLiteFullException sfe) {
            Logger.e("Failed to update " + sfe.getMessage());
        }
        return nrOfAffected;
    }

    /**
     * Owns the database file and schema; its table name constant also builds the provider's URIs
     * and matcher patterns.
     */
    private static class OpenHelper extends SQLiteOpenHelper {

        private static final String NAME = "DefaultKeyValueDatabase";
        private static final String KEY_VALUE_TABLE = "key_value_table";

        private static final int VERSION = 2;
        /**
         * _ID is an autoincrement integer key, KEY is required text and VALUE may be null; nothing
         * makes keys unique, so one key can appear in several rows.
         */
        private static final String CREATE_KEY_VALUE_TABLE = "CREATE TABLE IF NOT EXISTS "
                + KEY_VALUE_TABLE + "(" + KeyValueColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KeyValueColumns.KEY + " TEXT NOT NULL, " + KeyValueColumns.VALUE + " TEXT)";

        public OpenHelper(Context context) {
            super(context, NAME, null, VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Dropping first makes onCreate a full reset, which onUpgrade and onDowngrade reuse.
            db.execSQL("DROP TABLE IF EXISTS " + KEY_VALUE_TABLE);
            db.execSQL(CREATE_KEY_VALUE_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            // Any version change in either direction drops and recreates the table, so every
            // stored key/value row is discarded.
            onCreate(sqLiteDatabase);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onCreate(db);
        }
    }

    /**
     * Database key/value keys and column names.
     */
    public static class KeyValueColumns implements BaseColumns {

        /**
         * Must always have got the exact same name as the DB column. Column name "key" for String value.
         */
        public static final String KEY = "key";

        /**
         * Must always have got the exact same name as the DB column. Column name "value" for String value.
         */
        public static final String VALUE = "value";

        private KeyValueColumns() {
        }
    }
}
