/*
 * Serves the "sessions" table of the database reached through LogDatabaseHelper as a content
 * provider with two URI shapes: the whole table ("session") and one row by numeric id
 * ("session/#"). Each operation matches the URI, opens a readable or writable database from the
 * helper and runs the SQL. For item URIs, an "_id=?" clause is added and insertSelectionArg puts
 * the id argument first. Inserts are accepted only on the table URI, and writes notify observers
 * only when at least one row changed. Queries register the requested URI for notification so their
 * cursors can be refreshed after those writes.
 */
package com.velnenor.lifelog.logger.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

public class SessionProvider extends ContentProvider {

    /**
     * Codes returned by sUriMatcher: SESSION for the table URI and SESSION_ID for a single row
     * whose last path segment is digits; any other URI matches NO_MATCH (-1).
     */
    private static final int SESSION = 2000;
    private static final int SESSION_ID = 2001;
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);


    static {
        sUriMatcher.addURI("com.velnenor.lifelog.logger.provider.session", "session", SESSION);
        sUriMatcher.addURI("com.velnenor.lifelog.logger.provider.session", "session/#",
                SESSION_ID);

    }

    /**
     * Set in onCreate and used by every operation to open the database, so onCreate must have run
     * before any query, insert, delete or update.
     */
    private LogDatabaseHelper mSessionDatabaseHelper;
    private Context mContext;

    @Override
    public boolean onCreate() {
        mContext = getContext();
        mSessionDatabaseHelper = LogDatabaseHelper.getInstance(mContext);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        // An unmatched URI falls through the switch with cursor still null, so query returns null
        // instead of throwing as the other operations do.
        final int uriSearch = sUriMatcher.match(uri);
        Cursor cursor = null;

        switch (uriSearch) {

            case SESSION: {
                queryBuilder.setTables("sessions");
                cursor = queryLog(queryBuilder, projection, selection,
                        selectionArgs, sortOrder);
                break;
            }

            case SESSION_ID: {
                queryBuilder.setTables("sessions");
                // The "#" pattern guarantees this segment is digits, e.g. "session/42" yields
                // "42".
                String id = uri.getLastPathSegment();
                String[] newSelectionArgs = insertSelectionArg(selectionArgs, id);
                // The builder puts this appended clause ahead of the caller's selection, which
                // matches the id sitting first in newSelectionArgs; e.g. selection "start_time>?"
                // with args {"100"} tests _id against "42" before start_time against "100".
                queryBuilder.appendWhere(BaseColumns._ID + "=?");
                cursor = queryLog(queryBuilder, projection, selection, newSelectionArgs, sortOrder);
                break;
            }

        }

        if (cursor != null) {
            ContentResolver cr = mContext.getContentResolver();
            // Observers of this exact URI are told when insert, delete or update calls
            // notifyChange on it.
            cursor.setNotificationUri(cr, uri);
        }

        return cursor;
    }

    private Cursor queryLog(SQLiteQueryBuilder queryBuilder, String[] projection,
                            String selection, String[] selectionArgs, String sortOrder) {

        // Both query branches use this; the builder already carries the table and any id clause,
        // and no grouping, having or limit is applied.
        SQLiteDatabase db = mSessionDatabaseHelper.getReadableDatabase();
        return queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder,
                null);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final int uriSearch = sUriMatcher.match(uri);

        switch (uriSearch) {
            case SESSION: {
                SQLiteDatabase db = mSessionDatabaseHelper.getWritableDatabase();
                // SQLiteDatabase.insert returns -1 on failure, so a failed insert skips this block
                // and reaches the exception below.
                long rowId = db.insert("sessions", null, values);

                if (rowId >= 0) {
                    // The new row URI is the request URI plus the row id, e.g. ".../session" with
                    // row 7 becomes ".../session/7", and that row URI is the one notified.
                    Uri insertedUri = ContentUris.withAppendedId(uri, rowId);
                    mContext.getContentResolver().notifyChange(insertedUri, null);
                    return insertedUri;
                }
                break;

            }
            default:
                break;
        }

        // Reached for any URI other than the table URI, including item URIs, and for a failed
        // insert.
        throw new IllegalArgumentException("Unsupported Uri : " + uri + " and values : " + values);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final int uriSearch = sUriMatcher.match(uri);
        int nbrOfDeletion;

        switch (uriSearch) {

            case SESSION: {
                SQLiteDatabase db = mSessionDatabaseHelper.getWritableDatabase();
                // A null selection deletes every row; observers of the table URI are notified only
                // if something was removed.
                nbrOfDeletion = db.delete("sessions", selection, selectionArgs);
                if (nbrOfDeletion > 0) {
                    mContext.getContentResolver()
                            .notifyChange(SessionContract.CONTENT_URI_SESSIONS, null);
                }
                break;
            }

            case SESSION_ID: {
                SQLiteDatabase db = mSessionDatabaseHelper.getWritableDatabase();
                // The caller's selection and arguments are not used here; only the id parsed from
                // the URI decides which row is removed.
                nbrOfDeletion = db.delete("sessions", BaseColumns._ID + "=?",
                        new String[] {String.valueOf(ContentUris.parseId(uri))});
                if (nbrOfDeletion > 0) {
                    mContext.getContentResolver().notifyChange(uri, null);
                }
                break;
            }
            default: {
                throw new IllegalArgumentException("Unsupported Uri : " + uri);
            }
        }

        return nbrOfDeletion;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        final int uriSearch = sUriMatcher.match(uri);
        String[] newSelectionArgs;
        int nbrOfUpdated = 0;

        switch (uriSearch) {
            case SESSION: {
                SQLiteDatabase db = mSessionDatabaseHelper.getWritableDatabase();
                // Whole-table update with the caller's selection as given; zero updated rows sends
                // no notification.
                nbrOfUpdated = db.update("sessions", values, selection, selectionArgs);
                if (nbrOfUpdated > 0) {
                    mContext.getContentResolver()
                            .notifyChange(SessionContract.CONTENT_URI_SESSIONS, null);
                }
                break;
            }

            case SESSION_ID: {
                // The id from the path is prepended to the caller's arguments so that it binds to
                // the leading "_id=?".
                newSelectionArgs = insertSelectionArg(selectionArgs, uri.getLastPathSegment());
                queryBuilder.appendWhere(BaseColumns._ID + "=?");
                // The id argument comes first, so the id clause must lead the where clause
                String where = DatabaseUtils.concatenateWhere(BaseColumns._ID + "=?", selection);
                SQLiteDatabase db = mSessionDatabaseHelper.getWritableDatabase();
                // A null or empty selection leaves the where clause as just "_id=?", so only that
                // row changes.
                nbrOfUpdated = db.update("sessions", values, where,
                        newSelectionArgs);
                if (nbrOfUpdated > 0) {
                    mContext.getContentResolver().notifyChange(uri, null);
                }
                break;
            }
            default: {
                throw new IllegalArgumentException("Unsupported Uri : " + uri);
            }
        }

        return nbrOfUpdated;
    }

    /**
     * Returns a new array with id at index 0 followed by the caller's arguments, e.g. id "42" with
     * {"a","b"} gives {"42","a","b"} and with null gives {"42"}; the caller's array is not
     * modified.
     */
    private String[] insertSelectionArg(String[] selectionArgs, String id) {
        String[] newSelectionArgs;

        if (selectionArgs == null) {
            newSelectionArgs = new String[] {
                    id
            };
        } else {
            newSelectionArgs = new String[selectionArgs.length + 1];
            newSelectionArgs[0] = id;
            System.arraycopy(selectionArgs, 0, newSelectionArgs, 1, selectionArgs.length);
        }
        return newSelectionArgs;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }
}
