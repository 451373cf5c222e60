/*
 * Stores key/value strings in a single SQLite table and exposes it through a content provider with
 * its own authority. query, insert, update and delete each match the URI against the one table
 * path, and any other URI throws IllegalArgumentException. The nested open helper creates the
 * table, in which inserting an existing key replaces the old row. Each write notifies observers of
 * the table URI, or of the new row's URI for an insert, and StringColumns gives callers the column
 * names for projections, selections and values.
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
import android.support.annotation.NonNull;

public class AuthenticationProvider extends ContentProvider {

    /**
     * AUTHORITY and STRING_TABLE are compile-time constants, so they are inlined even though
     * AUTHORITY is declared further down. The result is the content scheme, the authority, then
     * "/strings".
     */
    public static final Uri URI_STRINGS = Uri.parse("content://" + AuthenticationProvider.AUTHORITY + "/" + OpenHelper.STRING_TABLE);

    private static final String AUTHORITY = "com.velnenor.lifelog.authorization";

    private static final int STRING_MATCH = 100;

    private SQLiteOpenHelper mOpenHelper;

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Only the bare table path matches. A URI with a row id appended, such as the one insert
        // returns, gets NO_MATCH and is rejected by every method.
        sUriMatcher.addURI(AUTHORITY, OpenHelper.STRING_TABLE, STRING_MATCH);
    }



    @Override
    public boolean onCreate() {
        // No database work happens here. The helper opens or creates the database only when the
        // first get*Database call in an operation needs it.
        mOpenHelper = new OpenHelper(getContext());
        return false;
    }

    @Override
    public Cursor query(@NonNull Uri uri,
                        String[] projection,
                        String selection,
                        String[] selectionArgs,
                        String sortOrder) {

        // The database is opened before the URI is checked, so even a rejected URI causes the
        // open.
        SQLiteDatabase database = mOpenHelper.getReadableDatabase();

        int match = sUriMatcher.match(uri);

        Cursor cursor;
        switch(match) {
            case STRING_MATCH:
                cursor = database.query(OpenHelper.STRING_TABLE,
                        projection,
                        selection,
                        selectionArgs,
                        null, //group by
                        null, //having
                        sortOrder);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return cursor;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues contentValues) {
        int match = sUriMatcher.match(uri);
        switch(match) {
            case STRING_MATCH: {
                SQLiteDatabase database = mOpenHelper.getWritableDatabase();
                Uri resultUri;

                // Because the key column is UNIQUE ON CONFLICT REPLACE, inserting an existing key
                // removes the old row and adds a new one with a fresh _id. If insert fails it
                // returns -1, which gives a result URI ending in "/-1".
                long rowId = database.insert(OpenHelper.STRING_TABLE, null, contentValues);
                resultUri = ContentUris.withAppendedId(URI_STRINGS, rowId);
                getContext().getContentResolver().notifyChange(resultUri, null);

                return resultUri;
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        int nrOfAffectedRows;
        int match = sUriMatcher.match(uri);

        switch(match) {
            case STRING_MATCH: {
                SQLiteDatabase database = mOpenHelper.getWritableDatabase();
                nrOfAffectedRows =  database.delete(OpenHelper.STRING_TABLE, selection, selectionArgs);
                // The table URI is notified whatever the row count, zero included. A null
                // selection deletes every row.
                getContext().getContentResolver().notifyChange(URI_STRINGS, null);
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return nrOfAffectedRows;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        int nrOfAffectedRows;
        int match = sUriMatcher.match(uri);

        switch(match) {
            case STRING_MATCH: {
                SQLiteDatabase database = mOpenHelper.getWritableDatabase();
                nrOfAffectedRows =  database.update(OpenHelper.STRING_TABLE, contentValues, selection, selectionArgs);
                // As with delete, the notification is sent even when no row changed.
                getContext().getContentResolver().notifyChange(URI_STRINGS, null);
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return nrOfAffectedRows;
    }


    /**
     * Keeps the database named by NAME at schema VERSION. onUpgrade is empty, so raising VERSION
     * changes only the stored version number and leaves the existing table as it is.
     */
    private static class OpenHelper extends SQLiteOpenHelper {

        private static final String NAME = "Auth";

        private static final String STRING_TABLE = "strings";

        private static final int VERSION = 1;

        /**
         * Example: storing key "a" with value "x" and then again with value "y" leaves one row,
         * value "y", under a larger _id. VALUE may be null, but KEY may not.
         */
        private static final String CREATE_STRINGS_TABLE = "CREATE TABLE IF NOT EXISTS " + STRING_TABLE +
                "(" + StringColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                StringColumns.KEY + " TEXT NOT NULL UNIQUE ON CONFLICT REPLACE, " +
                StringColumns.VALUE + " TEXT" + ")";

        public OpenHelper(Context context) {
            super(context, NAME, null, VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            sqLiteDatabase.execSQL(CREATE_STRINGS_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

        }

    }

    /**
     * The private constructor blocks instantiation, and the _ID column name comes from
     * BaseColumns.
     */
    public static class StringColumns implements BaseColumns {

        private StringColumns() {}

        public static final String KEY = "key";
        public static final String VALUE = "value";
    }
}
