/*
 * Stores usage events as text rows in a separate SQLite database, served under the usage-log
 * authority from EventContract. It follows the same routing and schema as the heartbeat provider,
 * but insert and delete catch SQLiteFullException, log its message and return null or 0 so that
 * full storage does not propagate to the caller. Query and update let that exception through. Only
 * the bare event path is matched, and each write notifies observers.
 */
package com.velnenor.lifelog.activityengine.provider;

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

import com.velnenor.lifelog.activityengine.logging.Logger;

public class UsageLogProvider extends ContentProvider {
    /**
     * Matcher code for the event path alone; row URIs with an id segment do not match.
     */
    private static final int USAGE_LOG_MATCH = 113;
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI(
                EventContract.AUTHORITY_USER_EVENT, "event", USAGE_LOG_MATCH);
    }

    private SQLiteOpenHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        mOpenHelper = new OpenHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        // Opened before the URI is matched, so a rejected query still creates the database on
        // first use.
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();

        switch (sUriMatcher.match(uri)) {
            case USAGE_LOG_MATCH:
                return db.query(OpenHelper.USER_EVENT_TABLE, projection, selection,
                        selectionArgs, null, null, sortOrder);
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
        // The try covers opening the database, the insert and the notification, so a
        // SQLiteFullException from any of these steps ends in a logged failure and a null result.
        try {
            Uri resultUri = null;

            switch (sUriMatcher.match(uri)) {
                case USAGE_LOG_MATCH:
                    SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                    // The data column is NOT NULL, so values without a data entry are not stored.
                    long id = db.insert(OpenHelper.USER_EVENT_TABLE, null, values);

                    // Appends the new id, so id 7 is returned as the usage event URI followed by
                    // /7.
                    resultUri = ContentUris.withAppendedId(EventContract.URI_USER_EVENT, id);
            }

            getContext().getContentResolver().notifyChange(resultUri, null);

            return resultUri;
        } catch (SQLiteFullException sfe) {
            // Only the exception message is logged, and the caller receives null instead of a row
            // URI.
            Logger.e("Failed to insert " + sfe.getMessage());
            return null;
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Only SQLiteFullException is caught, so an unknown URI still throws
        // IllegalArgumentException to the caller.
        try {
            switch (sUriMatcher.match(uri)) {
                case USAGE_LOG_MATCH:
                    SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                    // A null selection deletes every row; the returned count is the number of rows
                    // removed.
                    int nrOfAffectedRows =
                            db.delete(OpenHelper.USER_EVENT_TABLE, selection, selectionArgs);

                    getContext().getContentResolver().notifyChange(
                            EventContract.URI_USER_EVENT, null);

                    return nrOfAffectedRows;
                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }
        } catch (SQLiteFullException sfe) {
            Logger.e("Failed to delete " + sfe.getMessage());
            // After logging, reports zero affected rows to the caller.
            return 0;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Unlike insert and delete, update has no SQLiteFullException handling, so that error
        // reaches the caller.
        switch (sUriMatcher.match(uri)) {
            case USAGE_LOG_MATCH:
                SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                int nrOfAffectedRows = db.update(OpenHelper.USER_EVENT_TABLE, values,
                        selection, selectionArgs);

                // Observers of the usage event URI are notified even when no row changed.
                getContext().getContentResolver().notifyChange(EventContract.URI_USER_EVENT, null);

                return nrOfAffectedRows;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Uses its own user_event database file, so its event table is separate from the heartbeat
     * table of the same name.
     */
    static class OpenHelper extends SQLiteOpenHelper {
        static final String USER_EVENT_TABLE = "event";
        private static final String NAME = "user_event";
        private static final int VERSION = 1;

        /**
         * Same layout as the heartbeat table: AUTOINCREMENT keeps the ids of deleted rows from
         * being reused, and data is required text.
         */
        private static final String CREATE_USAGE_EVENT_TABLE = "CREATE TABLE IF NOT EXISTS " +
                USER_EVENT_TABLE + "(" +
                    EventContract.EventColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    EventContract.EventColumns.DATA + " TEXT NOT NULL)";


        public OpenHelper(Context context) {
            super(context, NAME, null, VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_USAGE_EVENT_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Do nothing
        }
    }
}
