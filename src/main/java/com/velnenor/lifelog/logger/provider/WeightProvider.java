/*
 * Keeps user weight readings in a separate SQLite database and exposes the whole table through a
 * single content URI for query, insert, delete and update. Every operation opens the database
 * through the nested OpenHelper and runs the caller's selection directly against the table. Writes
 * notify observers of the table URI, or of the new row URI for inserts. The timestamp column is
 * unique with replace-on-conflict, so inserting a reading for an existing timestamp replaces the
 * earlier row.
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
 * Content provider to store and retrieve values for user weight.
 */
public class WeightProvider extends ContentProvider {

    public static final String AUTHORITY = "com.velnenor.lifelog.logger.provider.weight";

    public static final Uri URI_WEIGHT = Uri.parse("content://" + AUTHORITY
            + "/" + OpenHelper.WEIGHT_TABLE);

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private static final int KEY_VALUE_MATCH = 120;

    /**
     * Created in onCreate; the database itself is opened on the first getReadableDatabase or
     * getWritableDatabase call.
     */
    private SQLiteOpenHelper mOpenHelper;

    static {
        sUriMatcher.addURI(AUTHORITY, OpenHelper.WEIGHT_TABLE, KEY_VALUE_MATCH);
    }

    @Override
    public boolean onCreate() {
        mOpenHelper = new OpenHelper(getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        switch (sUriMatcher.match(uri)) {
            case KEY_VALUE_MATCH:
                Cursor cursor = db.query(OpenHelper.WEIGHT_TABLE, projection, selection,
                        selectionArgs, null, null, sortOrder);
                // Registered on the table URI, which delete and update notify; insert notifies the
                // row URI instead.
                cursor.setNotificationUri(getContext().getContentResolver(), URI_WEIGHT);
                return cursor;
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
            case KEY_VALUE_MATCH: {
                // A row whose timestamp already exists is replaced by the new one under a new _id,
                // because of the ON CONFLICT REPLACE constraint.
                long id = mOpenHelper.getWritableDatabase().insert(OpenHelper.WEIGHT_TABLE, null,
                        values);
                Uri resultUri = ContentUris.withAppendedId(URI_WEIGHT, id);
                getContext().getContentResolver().notifyChange(resultUri, null);
                return resultUri;
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        switch (sUriMatcher.match(uri)) {
            case KEY_VALUE_MATCH:
                int nrOfAffectedRows =
                        mOpenHelper.getWritableDatabase().delete(OpenHelper.WEIGHT_TABLE,
                                selection, selectionArgs);
                // Notifies even when no rows were deleted.
                getContext().getContentResolver().notifyChange(URI_WEIGHT, null);
                return nrOfAffectedRows;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        switch (sUriMatcher.match(uri)) {
            case KEY_VALUE_MATCH:
                int nrOfAffectedRows =
                        mOpenHelper.getWritableDatabase().update(OpenHelper.WEIGHT_TABLE, values,
                                selection, selectionArgs);
                // Notifies even when no rows matched the selection.
                getContext().getContentResolver().notifyChange(URI_WEIGHT, null);
                return nrOfAffectedRows;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Column names for reading weights.
     */
    public interface WeightColumns extends BaseColumns {

        String WEIGHT = "weight";
        String TIMESTAMP = "timestamp";
    }

    private static class OpenHelper extends SQLiteOpenHelper {

        private static final int VERSION = 1;
        private static final String NAME = "WeightDatabase";
        private static final String WEIGHT_TABLE = "weight_table";

        /**
         * Weight is stored as FLOAT and timestamp as TEXT, so timestamps compare and sort as
         * strings in selections and sort orders.
         */
        private static final String CREATE_KEY_VALUE_TABLE =
                "CREATE TABLE IF NOT EXISTS " + WEIGHT_TABLE + "("
                        + WeightColumns._ID
                        + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + WeightColumns.WEIGHT
                        + " FLOAT, "
                        + WeightColumns.TIMESTAMP
                        + " TEXT NOT NULL UNIQUE ON CONFLICT REPLACE)";

        public OpenHelper(Context context) {
            super(context, NAME, null, VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            // Drops any existing table before creating it, so calling this from the upgrade or
            // downgrade paths discards all stored weights.
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + WEIGHT_TABLE);
            sqLiteDatabase.execSQL(CREATE_KEY_VALUE_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            // Any version change rebuilds the table empty.
            onCreate(sqLiteDatabase);
        }

        @Override
        public void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            onCreate(sqLiteDatabase);
        }
    }
}
