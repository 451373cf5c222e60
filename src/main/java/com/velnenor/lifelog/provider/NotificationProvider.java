/*
 * Exposes one SQLite table of notification rows as a content provider under a single URI, storing
 * a data id, integer-coded data type, notification type and state, and an optional data string.
 * Query, insert, delete and update each match the URI against the one registered path, throw
 * IllegalArgumentException for anything else, then run against the table and notify observers.
 * applyBatch wraps a list of operations in one transaction, so NotificationHandler's
 * delete-then-insert sequence commits or rolls back as a unit. The integer constants are the
 * encoding both classes share for the typed columns.
 */
package com.velnenor.lifelog.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class NotificationProvider extends ContentProvider {

    public static final String AUTHORITY = "com.velnenor.lifelog.notification";

    /**
     * Content URI for the whole table; insert appends the new row id to it for the URI it returns
     * and notifies.
     */
    public static final Uri URI_NOTIFICATIONS = Uri.parse("content://"
            + AUTHORITY + "/notification");

    /**
     * Matches only AUTHORITY plus the path notification, registered in the static block; a URI
     * with an appended row id does not match and is rejected by every operation.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private static final int NOTIFICATION_MATCH = 666;

    /**
     * Created in onCreate; the database file itself is opened on the first get...Database call.
     */
    private SQLiteOpenHelper mOpenHelper;

    @Deprecated
    public static final int DATA_TYPE_CHALLENGE = 1;

    /**
     * Codes stored in the typed columns; NotificationHandler converts its enums to and from these
     * values, reading any code other than the system type or show state back as badge or hidden.
     */
    public static final int DATA_TYPE_CARD = 0;

    public static final int NOTIFICATION_TYPE_BADGE = 1;

    public static final int NOTIFICATION_TYPE_SYSTEM = 0;

    public static final int NOTIFICATION_STATE_SHOW = 0;

    public static final int NOTIFICATION_STATE_HIDE = 1;

    private static class OpenHelper extends SQLiteOpenHelper {

        private static final String NOTIFICATION_TABLE = "notification";

        private static final String NAME = "notifications";

        private static final int VERSION = 1;

        /**
         * _ID auto-increments, so rows re-inserted by a replace batch get new ids; every column
         * except data is NOT NULL, so an insert missing data id, a type or state fails.
         */
        private static final String CREATE_NOTIFICATION_TABLE =
                "CREATE TABLE IF NOT EXISTS "
                        + NOTIFICATION_TABLE
                        + "("
                        + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + NotificationProvider.NotificationColumns.DATA_ID + " TEXT NOT NULL, "
                        + NotificationProvider.NotificationColumns.DATA_TYPE + " INTEGER NOT NULL, "
                        + NotificationProvider.NotificationColumns.NOTIFICATION_TYPE + " INTEGER NOT NULL, "
                        + NotificationProvider.NotificationColumns.DATA + " TEXT, "
                        + NotificationProvider.NotificationColumns.STATE + " INTEGER NOT NULL"
                        + ")";

        public OpenHelper(Context context) {
            super(context, NAME, null, VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_NOTIFICATION_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase arg0, int arg1, int arg2) {

        }
    }

    static {
        sUriMatcher.addURI(AUTHORITY, "notification", NOTIFICATION_MATCH);
    }

    @Override
    public boolean onCreate() {
        mOpenHelper = new OpenHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // A readable handle is enough for queries; the cursor is returned open and the caller must
        // close it.
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor cursor;
        switch (sUriMatcher.match(uri)) {
        case NOTIFICATION_MATCH:
            cursor = db.query(OpenHelper.NOTIFICATION_TABLE,
                    projection,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    sortOrder);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri resultUri;
        switch (sUriMatcher.match(uri)) {
        case NOTIFICATION_MATCH:
            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            // The row id from insert becomes the last path segment of the returned URI, e.g. row 5
            // gives .../notification/5.
            long rowId = db.insert(OpenHelper.NOTIFICATION_TABLE, null, values);
            resultUri = ContentUris.withAppendedId(URI_NOTIFICATIONS, rowId);
            getContext().getContentResolver().notifyChange(resultUri, null);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return resultUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int nrOfAffectedRows;
        switch (sUriMatcher.match(uri)) {
        case NOTIFICATION_MATCH:
            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            // A null selection deletes all rows; observers of the table URI are notified even when
            // no row matched.
            nrOfAffectedRows = db.delete(OpenHelper.NOTIFICATION_TABLE, selection, selectionArgs);
            getContext().getContentResolver().notifyChange(URI_NOTIFICATIONS, null);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return nrOfAffectedRows;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int nrOfAffectedRows;
        switch (sUriMatcher.match(uri)) {
        case NOTIFICATION_MATCH:
            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            nrOfAffectedRows =
                    db.update(OpenHelper.NOTIFICATION_TABLE, values, selection, selectionArgs);
            getContext().getContentResolver().notifyChange(URI_NOTIFICATIONS, null);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return nrOfAffectedRows;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        try {
            // A non-exclusive transaction lets readers continue while the batch writes; the insert
            // and delete calls made by each operation fetch the same database through mOpenHelper,
            // so their work commits or rolls back together.
            db.beginTransactionNonExclusive();

            ContentProviderResult[] result = new ContentProviderResult[operations.size()];
            Set<Uri> modifiedTables = new HashSet<Uri>();
            int i = 0;
            for (ContentProviderOperation operation : operations) {
                modifiedTables.add(operation.getUri());
                // Each operation receives the results so far and its own index, which lets it
                // refer back to earlier results; i is incremented only after being passed.
                result[i] = operation.apply(this, result, i++);
            }

            // Marked successful only after every operation has applied; if any throws,
            // endTransaction in finally rolls the whole batch back and the batch-level
            // notifications are skipped.
            db.setTransactionSuccessful();
            ContentResolver contentResolver = getContext().getContentResolver();
            // Each distinct URI is notified once after the batch, in addition to the per-operation
            // notifications sent by insert and delete.
            for (Uri uri : modifiedTables) {
                contentResolver.notifyChange(uri, null);
            }

            return result;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Column names shared by the table definition, the handler's selection strings and the values
     * it inserts.
     */
    public static class NotificationColumns implements BaseColumns {

        private NotificationColumns() {

        }

        public static final String DATA_ID = "data_id";

        public static final String DATA_TYPE = "data_type";

        public static final String NOTIFICATION_TYPE = "notification_type";

        public static final String STATE = "state";

        public static final String DATA = "data";
    }
}
