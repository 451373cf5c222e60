/*
 * Stores key/value strings in one SQLite table and serves them through a content provider at a
 * single strings URI. A UriMatcher routes each query, insert, delete and update to that table and
 * rejects any other URI with IllegalArgumentException. Each write notifies content observers so
 * that open cursors can refresh. The nested OpenHelper creates the database on first access, and
 * its table declares the key column UNIQUE ON CONFLICT REPLACE, so inserting a key that already
 * exists replaces the old row instead of adding a second one.
 */
package com.velnenor.lifelog.activityengine.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * ContentProvider storing key/value string data.
 */
public class AuthenticationProvider extends ContentProvider {
    private static final String AUTHORITY = "com.velnenor.lifelog.authorization";
    /**
     * Base URI for every operation; insert appends the new row id to it, so row 5 is returned as
     * this URI followed by /5.
     */
    public static final Uri URI_STRINGS = Uri.parse("content://" + AUTHORITY + "/strings");
    private static final int STRING_MATCH = 100;
    /**
     * Matches only the exact strings path, so a URI with an appended id, like the one insert
     * returns, maps to NO_MATCH and is rejected by query, insert, delete and update.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI(AUTHORITY, "strings", STRING_MATCH);
    }

    /**
     * Set in onCreate; the database file itself is opened only on the first getReadableDatabase or
     * getWritableDatabase call.
     */
    private SQLiteOpenHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        mOpenHelper = new OpenHelper(getContext());

        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        // The database is opened before the URI is checked, so even a rejected query creates the
        // database on first use.
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();

        switch (sUriMatcher.match(uri)) {
            case STRING_MATCH:
                // Projection, selection, arguments and sort order pass straight through, with no
                // grouping or having clause.
                return db.query(OpenHelper.STRING_TABLE, projection, selection, selectionArgs,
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
        switch (sUriMatcher.match(uri)) {
            case STRING_MATCH:
                SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                // Because key is UNIQUE ON CONFLICT REPLACE, inserting a key that is already
                // present deletes the old row and stores a new one with a fresh _id.
                long id = db.insert(OpenHelper.STRING_TABLE, null, values);

                Uri resultUri = ContentUris.withAppendedId(URI_STRINGS, id);

                // Notifies with the row-specific URI, while delete and update notify the base URI
                // because they may touch several rows.
                getContext().getContentResolver().notifyChange(resultUri, null);

                return resultUri;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        switch (sUriMatcher.match(uri)) {
            case STRING_MATCH:
                SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                // A null selection deletes every row; the returned count is the number of rows
                // removed.
                int nrOfAffectedRows = db.delete(OpenHelper.STRING_TABLE, selection, selectionArgs);

                // Observers are notified even when no row matched the selection.
                getContext().getContentResolver().notifyChange(URI_STRINGS, null);

                return nrOfAffectedRows;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        switch (sUriMatcher.match(uri)) {
            case STRING_MATCH:
                SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                // Changing a key to one that another row already holds removes that other row,
                // because the column's REPLACE conflict rule also applies to updates.
                int nrOfAffectedRows = db.update(OpenHelper.STRING_TABLE, values,
                        selection, selectionArgs);

                getContext().getContentResolver().notifyChange(URI_STRINGS, null);

                return nrOfAffectedRows;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Column names for the strings table; _ID comes from BaseColumns, and the private constructor
     * prevents instances.
     */
    public static class StringColumns implements BaseColumns {
        public static final String KEY = "key";
        public static final String VALUE = "value";

        private StringColumns() {

        }
    }

    private static class OpenHelper extends SQLiteOpenHelper {
        private static final String NAME = "Auth";
        private static final int VERSION = 1;
        private static final String STRING_TABLE = "strings";

        /**
         * _id autoincrements, key must be present and unique, and value may be null; IF NOT EXISTS
         * makes onCreate harmless if the table is already there.
         */
        private static final String CREATE_STRINGS_TABLE = "CREATE TABLE IF NOT EXISTS " +
                STRING_TABLE + "(" +
                    StringColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    StringColumns.KEY + " TEXT NOT NULL UNIQUE ON CONFLICT REPLACE, " +
                    StringColumns.VALUE + " TEXT" +
                ")";


        public OpenHelper(Context context) {
            super(context, NAME, null, VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_STRINGS_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // do nothing.
        }
    }
}
