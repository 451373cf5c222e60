/*
 * Serves the physical, sleep, heart rate and stress tables through one content provider backed by
 * the shared OfflineDatabaseHelper singleton. Each entry point maps the request URI to a table
 * name and a notify URI with the static UriMatcher, runs the SQL and notifies observers of
 * changes. bulkInsert and applyBatch also call doTableCleanup, which counts calls in instance
 * state. On every hundredth counted call it trims the touched tables to their newest
 * MAX_TABLE_DATA_SIZE rows. Single insert, update and delete never trigger cleanup.
 */
package com.velnenor.lifelog.logger.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;

import com.velnenor.lifelog.activityengine.logging.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * ContentProvider for the offline database in the LifeLog plugin.
 *
 */
public class OfflineProvider extends ContentProvider {

    /**
     * The authority used for the offline database.
     */
    public static final String AUTHORITY = "com.velnenor.lifelog.logger.provider.offline";

    /**
     * Content URI to the physical data table.
     */
    public static final Uri URI_PHYSICAL_DATA = Uri.parse("content://" + AUTHORITY + "/"
            + OfflineDatabaseHelper.TABLE_PHYSICAL_DATA);

    /**
     * Content URI to the sleep data table.
     */
    public static final Uri URI_SLEEP_DATA = Uri.parse("content://" + AUTHORITY + "/"
            + OfflineDatabaseHelper.TABLE_SLEEP_DATA);

    /**
     * Content URI to the heart rate data table.
     */
    public static final Uri URI_HEARTRATE_DATA = Uri.parse("content://" + AUTHORITY + "/"
            + OfflineDatabaseHelper.TABLE_HEARTRATE_DATA);

    /**
     * Content URI to the stress data table.
     */
    public static final Uri URI_STRESS_DATA = Uri.parse("content://" + AUTHORITY + "/"
            + OfflineDatabaseHelper.TABLE_STRESS_DATA);

    /**
     * Maximum number of items we allow in a table of this database.
     */
    protected static final int MAX_TABLE_DATA_SIZE = 1000;

    /**
     * Number of counted doTableCleanup calls between trims: the hundredth bulkInsert that inserts
     * a row, or batch that writes, runs the DELETE, and the next ninety-nine do not.
     */
    private static final int TABLE_CLEANUP_COUNTER_LIMIT = 100;

    /**
     * Match codes for the four table URIs; no id-suffixed pattern is registered, so any path
     * beyond a table name is rejected as unknown.
     */
    private static final int PHYSICAL_DATA = 1;

    private static final int SLEEP_DATA = 2;

    private static final int HEARTRATE_DATA = 3;

    private static final int STRESS_DATA = 4;

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private OfflineDatabaseHelper mOpenHelper;

    /**
     * Count of doTableCleanup calls since the last trim, shared by bulkInsert and applyBatch; it
     * is held only in memory and starts again at 0 when the provider is recreated.
     */
    private int mCallCounter = 0;

    static {
        sUriMatcher.addURI(AUTHORITY, OfflineDatabaseHelper.TABLE_PHYSICAL_DATA,
                PHYSICAL_DATA);
        sUriMatcher.addURI(AUTHORITY, OfflineDatabaseHelper.TABLE_SLEEP_DATA,
                SLEEP_DATA);
        sUriMatcher.addURI(AUTHORITY, OfflineDatabaseHelper.TABLE_HEARTRATE_DATA,
                HEARTRATE_DATA);
        sUriMatcher.addURI(AUTHORITY, OfflineDatabaseHelper.TABLE_STRESS_DATA,
                STRESS_DATA);
    }

    @Override
    public boolean onCreate() {
        // The helper is a process-wide singleton, so this provider and any other caller of
        // getInstance share one SQLiteOpenHelper.
        mOpenHelper = OfflineDatabaseHelper.getInstance(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        final SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor cursor;
        // Each known URI queries its table with the caller's projection, selection and order;
        // grouping and having are not used.
        switch (sUriMatcher.match(uri)) {
            case PHYSICAL_DATA:
                cursor = db.query(OfflineDatabaseHelper.TABLE_PHYSICAL_DATA, projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            case SLEEP_DATA:
                cursor = db.query(OfflineDatabaseHelper.TABLE_SLEEP_DATA, projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            case HEARTRATE_DATA:
                cursor = db.query(OfflineDatabaseHelper.TABLE_HEARTRATE_DATA, projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            case STRESS_DATA:
                cursor = db.query(OfflineDatabaseHelper.TABLE_STRESS_DATA, projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        if (cursor != null) {
            // Registering the request URI on the cursor lets its observers learn of later
            // notifyChange calls for that table.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final SQLiteDatabase db;
        long id;
        Uri notifyUri = null;
        String tableName = null;
        // Unknown URIs leave notifyUri null, which is the condition checked below before throwing.
        switch (sUriMatcher.match(uri)) {
            case PHYSICAL_DATA:
                tableName = OfflineDatabaseHelper.TABLE_PHYSICAL_DATA;
                notifyUri = URI_PHYSICAL_DATA;
                break;
            case SLEEP_DATA:
                tableName = OfflineDatabaseHelper.TABLE_SLEEP_DATA;
                notifyUri = URI_SLEEP_DATA;
                break;
            case HEARTRATE_DATA:
                tableName = OfflineDatabaseHelper.TABLE_HEARTRATE_DATA;
                notifyUri = URI_HEARTRATE_DATA;
                break;
            case STRESS_DATA:
                tableName = OfflineDatabaseHelper.TABLE_STRESS_DATA;
                notifyUri = URI_STRESS_DATA;
                break;
            default:
                // We will throw an exception below
                break;
        }

        if (notifyUri != null) {
            db = mOpenHelper.getWritableDatabase();
            // Because server_id and timestamp columns are UNIQUE ON CONFLICT REPLACE, inserting a
            // duplicate removes the old row and stores the new one under a new id rather than
            // failing.
            id = db.insert(tableName, null, values);
            // ID = -1 means db.insert() failed
            if (id > 0) {
                // db.insert returns -1 on failure, so only a positive id yields a row URI such as
                // URI_HEARTRATE_DATA/42 and a notification; otherwise null is returned and nothing
                // is notified.
                Uri resultUri = ContentUris.withAppendedId(notifyUri, id);
                getContext().getContentResolver().notifyChange(resultUri, null);
                return resultUri;
            }
            return null;
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Inserts all rows into one table and, if any row was inserted, runs the table cleanup and
     * notifies observers.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // Counts only rows whose insert returned a positive id; a failed row is skipped and the
        // loop moves on to the next one.
        int nrOfInserted = 0;
        String tableName = null;
        Uri notifyUri = null;
        switch (sUriMatcher.match(uri)) {
            case PHYSICAL_DATA:
                tableName = OfflineDatabaseHelper.TABLE_PHYSICAL_DATA;
                notifyUri = URI_PHYSICAL_DATA;
                break;
            case SLEEP_DATA:
                tableName = OfflineDatabaseHelper.TABLE_SLEEP_DATA;
                notifyUri = URI_SLEEP_DATA;
                break;
            case HEARTRATE_DATA:
                tableName = OfflineDatabaseHelper.TABLE_HEARTRATE_DATA;
                notifyUri = URI_HEARTRATE_DATA;
                break;
            case STRESS_DATA:
                tableName = OfflineDatabaseHelper.TABLE_STRESS_DATA;
                notifyUri = URI_STRESS_DATA;
                break;
            default:
                // Throw will happen below since tableName == null
                break;
        }

        if (tableName != null) {
            final SQLiteDatabase db
                    = mOpenHelper.getWritableDatabase();
            // No transaction is opened here, so each row is written on its own and earlier rows
            // stay stored whatever happens to later ones.
            for (ContentValues value : values) {
                long id = db.insert(tableName, null, value);
                if (id > 0) {
                    nrOfInserted++;
                }
            }

            // An empty array, or one whose inserts all failed, returns 0 without counting a
            // cleanup call or notifying. Otherwise any trim finishes before the single table-level
            // notification.
            if (nrOfInserted > 0) {
                List<Uri> uris = new ArrayList<>();
                uris.add(notifyUri);
                doTableCleanup(db, uris);
                getContext().getContentResolver().notifyChange(notifyUri, null);
            }
            return nrOfInserted;
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        final SQLiteDatabase db;
        int nrOfAffected;
        Uri notifyUri = null;
        String tableName = null;
        switch (sUriMatcher.match(uri)) {
            case PHYSICAL_DATA:
                tableName = OfflineDatabaseHelper.TABLE_PHYSICAL_DATA;
                notifyUri = URI_PHYSICAL_DATA;
                break;
            case SLEEP_DATA:
                tableName = OfflineDatabaseHelper.TABLE_SLEEP_DATA;
                notifyUri = URI_SLEEP_DATA;
                break;
            case HEARTRATE_DATA:
                tableName = OfflineDatabaseHelper.TABLE_HEARTRATE_DATA;
                notifyUri = URI_HEARTRATE_DATA;
                break;
            case STRESS_DATA:
                tableName = OfflineDatabaseHelper.TABLE_STRESS_DATA;
                notifyUri = URI_STRESS_DATA;
                break;
            default:
                // Throw will happen below since tableName == null
                break;
        }

        if (tableName != null) {
            db = mOpenHelper.getWritableDatabase();
            // The caller's where clause and arguments pass straight to SQLite, so a null where
            // deletes every row in the table; observers hear of it only when at least one row
            // went.
            nrOfAffected = db.delete(tableName, where, whereArgs);
            if (notifyUri != null && nrOfAffected > 0) {
                getContext().getContentResolver().notifyChange(notifyUri, null);
            }
            return nrOfAffected;
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] selectionArgs) {
        final SQLiteDatabase db;
        int nrOfAffected = 0;
        Uri notifyUri = null;
        String tableName = null;
        switch (sUriMatcher.match(uri)) {
            case PHYSICAL_DATA:
                tableName = OfflineDatabaseHelper.TABLE_PHYSICAL_DATA;
                notifyUri = URI_PHYSICAL_DATA;
                break;
            case SLEEP_DATA:
                tableName = OfflineDatabaseHelper.TABLE_SLEEP_DATA;
                notifyUri = URI_SLEEP_DATA;
                break;
            case HEARTRATE_DATA:
                tableName = OfflineDatabaseHelper.TABLE_HEARTRATE_DATA;
                notifyUri = URI_HEARTRATE_DATA;
                break;
            case STRESS_DATA:
                tableName = OfflineDatabaseHelper.TABLE_STRESS_DATA;
                notifyUri = URI_STRESS_DATA;
                break;
            default:
                // Throw will happen below since tableName == null
                break;
        }

        if (tableName != null) {
            db = mOpenHelper.getWritableDatabase();
            // A full disk is logged, no notification is sent and 0 is returned instead of
            // throwing; other failures propagate.
            try {
                nrOfAffected = db.update(tableName, values, where, selectionArgs);
                if (notifyUri != null && nrOfAffected > 0) {
                    getContext().getContentResolver().notifyChange(notifyUri, null);
                }
            } catch (SQLiteFullException sfe) {
                Logger.e("Failed to update " + sfe.getMessage());
            }
            return nrOfAffected;
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // The operations call back into this provider's insert, update and delete, which fetch the
        // same database from the singleton helper on this thread and so join this transaction.
        db.beginTransactionNonExclusive();
        try {
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            List<Uri> updatedUris = new ArrayList<>();
            for (int i = 0; i < numOperations; i++) {
                ContentProviderOperation operation = operations.get(i);
                // Each distinct URI of a write operation is recorded once, compared by equality,
                // for cleanup and notification; reads add nothing.
                if (operation.isWriteOperation()
                        && !updatedUris.contains(operation.getUri())) {
                    updatedUris.add(operation.getUri());
                }
                // Passing results and i lets an operation back-reference ids produced earlier in
                // the batch. If any operation throws, setTransactionSuccessful is skipped and
                // endTransaction rolls back the whole batch.
                results[i] = operation.apply(this, results, i);
            }
            db.setTransactionSuccessful();
            if (!updatedUris.isEmpty()) {
                // A batch with any write counts as one cleanup call whatever its size, and each
                // distinct written table is trimmed when the counter fires.
                doTableCleanup(db, updatedUris);
            }
            final ContentResolver resolver = getContext().getContentResolver();
            // One notification goes out per distinct written URI, in addition to any sent by the
            // individual operations.
            for (Uri uri : updatedUris) {
                resolver.notifyChange(uri, null);
            }
            return results;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Every TABLE_CLEANUP_COUNTER_LIMIT calls, trims each table matching the given URIs down to
     * its newest MAX_TABLE_DATA_SIZE rows. URIs that match no table are skipped.
     */
    private void doTableCleanup(SQLiteDatabase db, List<Uri> uris) {
        mCallCounter++;
        // Example: calls 1 to 99 only raise the counter; call 100 resets it to 0 and trims, and
        // call 200 trims again.
        if (mCallCounter >= TABLE_CLEANUP_COUNTER_LIMIT) {
            mCallCounter = 0;
            for (Uri uri : uris) {
                String tableName = null;
                String idStr = null;
                String referenceStr = null;
                // idStr is the table's id column and referenceStr the time column that ranks rows
                // by age: start_time for physical and sleep, timestamp for heart rate and stress.
                switch (sUriMatcher.match(uri)) {
                    case PHYSICAL_DATA:
                        tableName = OfflineDatabaseHelper.TABLE_PHYSICAL_DATA;
                        idStr = OfflineDatabaseHelper.PhysicalDataColumns.KEY_ID;
                        referenceStr = OfflineDatabaseHelper.PhysicalDataColumns.START_TIME;
                        break;
                    case SLEEP_DATA:
                        tableName = OfflineDatabaseHelper.TABLE_SLEEP_DATA;
                        idStr = OfflineDatabaseHelper.SleepDataColumns.KEY_ID;
                        referenceStr = OfflineDatabaseHelper.SleepDataColumns.START_TIME;
                        break;
                    case HEARTRATE_DATA:
                        tableName = OfflineDatabaseHelper.TABLE_HEARTRATE_DATA;
                        idStr = OfflineDatabaseHelper.HeartRateColumns.KEY_ID;
                        referenceStr = OfflineDatabaseHelper.HeartRateColumns.TIMESTAMP;
                        break;
                    case STRESS_DATA:
                        tableName = OfflineDatabaseHelper.TABLE_STRESS_DATA;
                        idStr = OfflineDatabaseHelper.StressColumns.KEY_ID;
                        referenceStr = OfflineDatabaseHelper.StressColumns.TIMESTAMP;
                        break;
                    default:
                        break;
                }

                if (tableName != null) {
                    // Rows are ranked newest first by the time column, ties broken by lower id
                    // first. OFFSET skips the first 1000, LIMIT -1 takes all the rest, and those
                    // ids are deleted. With 1250 heart rate rows, the 250 with the oldest
                    // timestamps go; a table of 1000 or fewer rows is untouched. SQLite sorts NULL
                    // last in descending order, so rows without a time are removed first.
                    String sql = "DELETE FROM " +tableName + " WHERE " + idStr + " IN "
                            + "("
                            + "SELECT " + idStr + " FROM " +tableName + " ORDER BY "
                            + referenceStr + " DESC, " + idStr + " "
                            + "LIMIT -1 OFFSET " + MAX_TABLE_DATA_SIZE
                            + ")";

                    db.execSQL(sql);

                }
            }
        }
    }
}
