/*
 * Serves a single SQLite table of key/value rows through the content resolver. A static UriMatcher
 * sorts each URI into the whole table or one row by id, and every operation switches on that code.
 * The database is built lazily by the nested OpenHelper, which creates the table on first open.
 * Reads tie the cursor to the queried URI, and every write that changes rows sends a change
 * notification, so open cursors can learn of inserts, updates and deletes.
 */
package com.velnenor.lifelog.logger.provider;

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
 * ContentProvider of the logger settings: one key/value table, served as
 * {@link SettingsContract#CONTENT_URI} ("map") and "map/#" for one row. SettingsHelper keeps its
 * preferences here; SettingsManager reads the newest row of a changed key from it.
 */
public class SettingsProvider extends ContentProvider {

    /**
     * Match codes returned by sUriMatcher; any URI outside the two patterns yields
     * UriMatcher.NO_MATCH and falls to the default branches.
     */
    private static final int SETTINGS = 1;
    private static final int SETTINGS_ID = 2;

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI(SettingsContract.AUTHORITY, OpenHelper.TABLE, SETTINGS);
        // The '#' wildcard matches only a numeric path segment, so "map/7" is SETTINGS_ID while
        // "map/abc" matches nothing and is rejected.
        sUriMatcher.addURI(SettingsContract.AUTHORITY, OpenHelper.TABLE + "/#", SETTINGS_ID);
    }

    private SQLiteOpenHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        // Only builds the helper; the database file is opened, and created if new, on the first
        // getReadableDatabase or getWritableDatabase call.
        mOpenHelper = new OpenHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        final SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        final Cursor cursor;
        switch (sUriMatcher.match(uri)) {
            case SETTINGS:
                cursor = db.query(OpenHelper.TABLE, projection, selection, selectionArgs, null,
                        null, sortOrder);
                break;
            case SETTINGS_ID:
                // For a row URI the caller's selection and selectionArgs are ignored; the id
                // parsed from the last segment becomes the only filter, e.g. "map/7" queries
                // _id=7.
                cursor = db.query(OpenHelper.TABLE, projection, BaseColumns._ID + "=?",
                        new String[] {String.valueOf(ContentUris.parseId(uri))}, null, null,
                        sortOrder);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Ties the cursor to this URI so the notifications sent by insert, update and delete can
        // tell its holder to reload.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Returns the contract's directory or item MIME type; an unknown URI gives null here
        // rather than the exception the other methods throw.
        switch (sUriMatcher.match(uri)) {
            case SETTINGS:
                return SettingsContract.CONTENT_TYPE;
            case SETTINGS_ID:
                return SettingsContract.CONTENT_ITEM_TYPE;
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Rows are added to the whole map only, and each needs a key.
        if (sUriMatcher.match(uri) != SETTINGS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Checking the key here turns a keyless row into an exception before SQLite would refuse
        // it against the NOT NULL column.
        if (values == null || values.getAsString(SettingsContract.SettingsColumns.KEY) == null) {
            throw new IllegalArgumentException("A setting needs a key");
        }
        // Duplicate keys are not rejected: the table has no unique constraint, so inserting a key
        // again adds a newer row with a higher _id.
        long id = mOpenHelper.getWritableDatabase().insert(OpenHelper.TABLE, null, values);
        // insert returns -1 when SQLite refused the row; null then tells the caller nothing was
        // stored, and no notification is sent.
        if (id < 0) {
            return null;
        }
        // The row URI is built from the contract's CONTENT_URI rather than the caller's URI, e.g.
        // id 12 gives CONTENT_URI/12.
        Uri rowUri = ContentUris.withAppendedId(SettingsContract.CONTENT_URI, id);
        getContext().getContentResolver().notifyChange(rowUri, null);
        return rowUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int count;
        switch (sUriMatcher.match(uri)) {
            case SETTINGS:
                count = db.update(OpenHelper.TABLE, values, selection, selectionArgs);
                break;
            case SETTINGS_ID:
                count = db.update(OpenHelper.TABLE, values, BaseColumns._ID + "=?",
                        new String[] {String.valueOf(ContentUris.parseId(uri))});
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Observers are woken only when a row actually changed; the table URI is notified because
        // a selection may touch many rows.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(SettingsContract.CONTENT_URI, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int count;
        switch (sUriMatcher.match(uri)) {
            case SETTINGS:
                count = db.delete(OpenHelper.TABLE, selection, selectionArgs);
                break;
            case SETTINGS_ID:
                count = db.delete(OpenHelper.TABLE, BaseColumns._ID + "=?",
                        new String[] {String.valueOf(ContentUris.parseId(uri))});
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (count > 0) {
            getContext().getContentResolver().notifyChange(SettingsContract.CONTENT_URI, null);
        }
        return count;
    }

    private static class OpenHelper extends SQLiteOpenHelper {

        private static final String NAME = "LoggerSettings.db";
        /**
         * Also the path segment the UriMatcher matches, so changing it changes the provider's URIs
         * as well.
         */
        private static final String TABLE = "map";
        private static final int VERSION = 1;

        OpenHelper(Context context) {
            super(context, NAME, null, VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // AUTOINCREMENT keeps ids growing and never reuses them, so the highest _id of a key
            // is its newest row; KEY may not be null while VALUE may.
            db.execSQL("CREATE TABLE " + TABLE + " (" + BaseColumns._ID
                    + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + SettingsContract.SettingsColumns.KEY + " TEXT NOT NULL, "
                    + SettingsContract.SettingsColumns.VALUE + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
