/*
 * Stores heartbeat events as text rows in a dedicated SQLite database and serves them through a
 * content provider under the heartbeat authority from EventContract. Only the bare event path is
 * matched, and query, delete and update reject other URIs with IllegalArgumentException. Writes
 * notify observers of the event URI, except insert, which notifies with the new row's URI. The
 * nested OpenHelper creates a single table with an autoincrementing id and a required data column.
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

public class HeartbeatProvider extends ContentProvider {
    /**
     * Matcher code for the event path alone; a URI with an extra segment, such as a row id, does
     * not match.
     */
    private static final int HEARTBEAT_LOG_MATCH = 111;
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI(
                EventContract.AUTHORITY_HEARTBEAT_EVENT, "event", HEARTBEAT_LOG_MATCH);
    }

    /**
     * Set in onCreate, whose true result tells the platform the provider loaded; the database
     * itself opens lazily on first access.
     */
    private SQLiteOpenHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        mOpenHelper = new OpenHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        // Opened before the URI check, so a rejected query still creates the database on first
        // use.
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();

        switch (sUriMatcher.match(uri)) {
            case HEARTBEAT_LOG_MATCH:
                return db.query(OpenHelper.HEARTBEAT_EVENT_TABLE, projection, selection,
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
        Uri resultUri = null;

        switch (sUriMatcher.match(uri)) {
            case HEARTBEAT_LOG_MATCH:
                SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                // The values must include a data entry, because the data column is NOT NULL.
                long id = db.insert(OpenHelper.HEARTBEAT_EVENT_TABLE, null, values);

                // The new id is appended, so row 12 is returned as the heartbeat event URI
                // followed by /12.
                resultUri = ContentUris.withAppendedId(EventContract.URI_HEARTBEAT_EVENT, id);
        }

        getContext().getContentResolver().notifyChange(resultUri, null);

        return resultUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        switch (sUriMatcher.match(uri)) {
            case HEARTBEAT_LOG_MATCH:
                SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                // A null selection deletes every row; the returned count is the number of rows
                // removed.
                int nrOfAffectedRows =
                        db.delete(OpenHelper.HEARTBEAT_EVENT_TABLE, selection, selectionArgs);

                // Observers are notified even when no rows were removed.
                getContext().getContentResolver().notifyChange(
                        EventContract.URI_HEARTBEAT_EVENT, null);

                return nrOfAffectedRows;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        switch (sUriMatcher.match(uri)) {
            case HEARTBEAT_LOG_MATCH:
                SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                int nrOfAffectedRows = db.update(OpenHelper.HEARTBEAT_EVENT_TABLE, values,
                        selection, selectionArgs);

                getContext().getContentResolver().notifyChange(
                        EventContract.URI_HEARTBEAT_EVENT, null);

                return nrOfAffectedRows;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Package-private so the table name is readable within this package; each provider uses its
     * own database file, so both can name their table event without a clash.
     */
    static class OpenHelper extends SQLiteOpenHelper {
        static final String HEARTBEAT_EVENT_TABLE = "event";
        private static final String NAME = "heartbeat_event";
        private static final int VERSION = 1;

        /**
         * IF NOT EXISTS makes creation harmless if the table is already present, and AUTOINCREMENT
         * stops the ids of deleted rows from being reused.
         */
        private static final String CREATE_HEARTBEAT_EVENT_TABLE = "CREATE TABLE IF NOT EXISTS " +
                HEARTBEAT_EVENT_TABLE + "(" +
                    EventContract.EventColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    EventContract.EventColumns.DATA + " TEXT NOT NULL)";


        public OpenHelper(Context context) {
            super(context, NAME, null, VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_HEARTBEAT_EVENT_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Do nothing
        }
    }
}
