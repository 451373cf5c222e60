/*
 * Exposes two SQLite tables, upload entries and the cached data rows that belong to each upload,
 * through four content URIs: a table URI and a single-row URI for each. Each public entry point
 * first binds the shared DatabaseHelper to the calling thread, then sends the matched URI code to
 * a table-specific helper. Writes run inside a per-thread Transaction that is started by
 * startTransaction and closed by endTransaction. A content-change notification is sent when a
 * closing transaction is dirty. Bulk inserts and batches keep a single transaction open across
 * many operations and yield the database at intervals. A database trigger copies an upload's
 * status onto its cache rows.
 */
package com.velnenor.lifelog.logger.provider;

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
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteTransactionListener;
import android.net.Uri;

import com.velnenor.lifelog.logger.util.DebugLog;

import java.util.ArrayList;

/**
 * {@link ContentProvider} that stores upload entries and the cached data
 * belonging to each upload.
 */
public class UploadProvider extends ContentProvider implements SQLiteTransactionListener {

    /**
     * Match codes returned by sUriMatcher; every switch in the provider branches on these four
     * values, and anything else falls to a default branch or NO_MATCH.
     */
    private static final int UPLOADS = 1000;
    private static final int UPLOADS_ID = 1001;

    private static final int CACHE = 2000;
    private static final int CACHE_ID = 2001;

    /**
     * The maximum number of {@link ContentProviderOperation}s allowed between
     * yield points. Batches exceeding it fail with
     * {@link OperationApplicationException}.
     */
    private static final int MAX_OPERATIONS_PER_YIELD_POINT = 500;

    /**
     * The number of milliseconds to sleep for after yielding the database
     */
    protected static final int SLEEP_AFTER_YIELD_DELAY = 4000;

    /**
     * The number of inserts between yield points during a bulk insert
     */
    private static final int BULK_INSERTS_PER_YIELD_POINT = 50;

    /**
     * The "#" patterns only match a numeric last segment, so the *_ID codes guarantee that
     * getLastPathSegment and ContentUris.parseId receive a row id.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sUriMatcher.addURI("com.velnenor.lifelog.logger.provider.upload", "uploads", UPLOADS);
        sUriMatcher.addURI("com.velnenor.lifelog.logger.provider.upload", "uploads/#", UPLOADS_ID);
        sUriMatcher.addURI("com.velnenor.lifelog.logger.provider.upload", "cache", CACHE);
        sUriMatcher.addURI("com.velnenor.lifelog.logger.provider.upload", "cache/#", CACHE_ID);
    }

    private static final String UPLOADS_DATABASE_TAG = "uploads";

    /**
     * Whitelist of columns clients may request from the uploads table; with strict mode set in
     * setTablesProjectionMapForUploads, the query builder rejects any requested column missing
     * from this map.
     */
    private static final ProjectionMap sUploadsProjectionMap = ProjectionMap.builder()
            .add("_id")
            .add("priority")
            .add("visibility")
            .add("control")
            .add("status")
            .add("modified")
            .add("total_count")
            .add("completion_count")
            .add("allowed_network_types")
            .add("allow_roaming")
            .add("allow_metered")
            .add("retry_count")
            .add("deleted")
            .build();

    /**
     * Whitelist for the cache table, used with strict mode in the same way as the uploads map; it
     * must gain an entry whenever createCacheTable or an upgrade step adds a column.
     */
    private static final ProjectionMap sCacheProjectionMap = ProjectionMap.builder()
            .add("_id")
            .add("upload_id")
            .add("upload_status")
            .add("device_id")
            .add("uuid")
            .add("user")
            .add("mimetype")
            .add("time")
            .add("timezone_offset")
            .add("data_version")
            .add("data1")
            .add("data2")
            .add("data3")
            .add("data4")
            .add("data5")
            .add("data6")
            .add("data7")
            .add("data8")
            .add("data9")
            .add("data10")
            .add("data11")
            .add("data12")
            .add("data13")
            .add("data14")
            .add("data15")
            .add("data16")
            .add("data17")
            .add("data18")
            .add("data19")
            .add("data20")
            .add("log_id")
            .build();

    /**
     * Projection read by deleteUploads; only the id column at index _ID is used to delete rows one
     * by one.
     */
    private interface UploadsDeleteQuery {
        String[] COLUMNS = new String[] {
                "_id",
                "status",
                "deleted",
        };

        int _ID = 0;
    }

    /**
     * Projection read by deleteCache; only index _ID, the row id, drives the per-row delete.
     */
    private interface CacheDeleteQuery {
        String[] COLUMNS = new String[] {
                "_id",
                "upload_id",
                "upload_status",
                "uuid",
                "user",
                "mimetype",
                "data1",
        };

        int _ID = 0;
    }

    /**
     * Projection for the row scan in updateUploads; only the id at index _ID is read back.
     */
    private interface UploadsUpdateQuery {
        String[] COLUMNS = new String[] {
                "_id",
                "control",
                "status",
                "modified",
                "completion_count",
                "allowed_network_types",
                "allow_roaming",
                "allow_metered",
                "retry_count",
                "deleted",
        };

        int _ID = 0;
    }

    /**
     * Projection for the row scan in updateCache; only the id at index _ID is read back.
     */
    private interface CacheUpdateQuery {
        String[] COLUMNS = new String[] {
                "_id",
                "upload_id",
                "upload_status",
                "uuid",
                "user",
                "mimetype",
        };

        int _ID = 0;
    }

    /**
     * Per-thread reference to the helper, read through get() by every private query, insert,
     * delete and update helper; since a value set on one thread is invisible on others, each
     * public entry point sets it before doing any work.
     */
    private ThreadLocal<DatabaseHelper> mUploadHelper;
    private DatabaseHelper mDatabaseHelper;
    private Context mContext;
    /**
     * Holds the open Transaction of the current thread, so that nested calls such as insert inside
     * bulkInsert reuse the outer transaction instead of opening a new one.
     */
    private ThreadLocal<Transaction> mTransactionHolder;

    /**
     * Scratch copy of the caller's values, cleared and refilled by each insert and update helper
     * so that keys can be removed without changing the caller's object.
     */
    private final ContentValues mValues = new ContentValues();

    @Override
    public boolean onCreate() {
        mContext = getContext();

        // One helper instance is shared process-wide through getInstance, so every provider call
        // works on the same database file.
        mDatabaseHelper = DatabaseHelper.getInstance(mContext);

        mUploadHelper = new ThreadLocal<>();
        // Covers only the thread running onCreate; other binder threads get their value from the
        // set calls at the top of each entry point.
        mUploadHelper.set(mDatabaseHelper);

        mTransactionHolder = new ThreadLocal<>();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        mUploadHelper.set(mDatabaseHelper);
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        Cursor cursor = null;
        String[] args;
        // Unmatched URIs leave cursor null, and null is returned without a notification URI.
        switch (sUriMatcher.match(uri)) {
            case UPLOADS: {
                setTablesProjectionMapForUploads(qb);
                cursor = queryUploads(qb, projection, selection, selectionArgs, sortOrder);
                break;
            }
            case UPLOADS_ID: {
                setTablesProjectionMapForUploads(qb);
                String id = uri.getLastPathSegment();
                // Example: selectionArgs ["5"] on uploads/7 becomes ["7","5"]. The id goes first
                // because the builder places the appended "_id=?" clause ahead of the caller's
                // selection in the WHERE text.
                args = insertSelectionArg(selectionArgs, id);
                qb.appendWhere("_id=?");
                cursor = queryUploads(qb, projection, selection, args, sortOrder);
                break;
            }
            case CACHE: {
                setTablesProjectionMapForCache(qb);
                cursor = queryUploads(qb, projection, selection, selectionArgs, sortOrder);
                break;
            }
            case CACHE_ID: {
                setTablesProjectionMapForCache(qb);
                String id = uri.getLastPathSegment();
                args = insertSelectionArg(selectionArgs, id);
                qb.appendWhere("_id=?");
                cursor = queryUploads(qb, projection, selection, args, sortOrder);
                break;
            }
        }
        if (cursor != null) {
            final ContentResolver contentResolver = mContext.getContentResolver();
            // Registers the requested URI so observers are told when notifyChange later fires on
            // the authority URI.
            cursor.setNotificationUri(contentResolver, uri);
        }
        return cursor;
    }

    /**
     * Runs the query and copies the result into an in-memory cursor.
     *
     * @return the copied cursor, or null if the query returned none
     */
    private Cursor queryUploads(SQLiteQueryBuilder qb, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        DatabaseHelper helper = mUploadHelper.get();
        // Reads use the thread's helper, so the caller must already have set mUploadHelper; query
        // and the delete helpers that call query do this.
        SQLiteDatabase db = helper.getReadableDatabase();

        MemoryCursor memoryCursor = null;
        Cursor resolverCursor = qb.query(db, projection, selection, selectionArgs, null, null,
                sortOrder, null);
        if (resolverCursor != null) {
            // Copy the request cursor over to our own
            try {
                // The rows are copied and the database cursor is closed in finally, so the
                // returned cursor holds no open database cursor even if filling throws.
                memoryCursor = new MemoryCursor(null, resolverCursor.getColumnNames());
                memoryCursor.fillFromCursor(resolverCursor);
            } finally {
                resolverCursor.close();
            }
        }
        return memoryCursor;
    }

    /**
     * Gets a transaction for the operation
     *
     * @return Transaction
     */
    private Transaction startTransaction(boolean callerIsBatch) {
        // A thread that already holds a transaction gets it back unchanged, and the callerIsBatch
        // flag of the first caller is the one that sticks.
        Transaction transaction = mTransactionHolder.get();
        if (transaction == null) {
            DatabaseHelper helper = mUploadHelper.get();
            SQLiteDatabase db = helper.getWritableDatabase();
            // The provider passes itself as the SQLiteTransactionListener, which is why the empty
            // onBegin, onCommit and onRollback callbacks exist.
            transaction = new Transaction(callerIsBatch);
            transaction.startTransactionForDb(db, UPLOADS_DATABASE_TAG, this);
            mTransactionHolder.set(transaction);
        }
        return transaction;
    }

    /**
     * Closes the transaction for the operation
     */
    private void endTransaction(boolean callerIsBatch) {
        // A single insert, update or delete called with false inside a batch transaction leaves
        // the transaction open; only the batch caller passing true finishes it. A non-batch
        // transaction is finished by any caller.
        Transaction transaction = mTransactionHolder.get();
        // Don't finish a batch started transaction
        if (transaction != null && (!transaction.isBatch() || callerIsBatch)) {
            try {
                if (transaction.isDirty()) {
                    // Notification is sent before finish so that a single change, or a whole
                    // batch, produces one notifyChange on the authority URI.
                    notifyChange();
                }
                transaction.finish(callerIsBatch);
            } finally {
                // Clearing the holder in finally lets the next call on this thread start a fresh
                // transaction even if finish threw.
                mTransactionHolder.set(null);
            }
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        mUploadHelper.set(mDatabaseHelper);
        // Inside bulkInsert or applyBatch this returns the batch transaction already held by the
        // thread, so each row joins it.
        Transaction transaction = startTransaction(false);
        try {
            Uri result = insertInTransaction(uri, values);
            if (result != null) {
                transaction.markDirty();
            }
            // The insert counts as successful even when the result is null, so a failed row does
            // not by itself stop the transaction from completing.
            transaction.markSuccessful(false);
            return result;
        } finally {
            endTransaction(false);
        }
    }

    /**
     * Only the two table URIs accept inserts. db.insert returns -1 on failure, which becomes a
     * null result; otherwise the new row id is appended to the given URI, for example cache plus
     * 12 gives cache/12.
     */
    protected Uri insertInTransaction(Uri uri, ContentValues values) {
        long id = 0;
        switch (sUriMatcher.match(uri)) {
            case UPLOADS: {
                id = insertUploads(values);
                break;
            }
            case CACHE: {
                id = insertCache(values);
                break;
            }
            default: {
                break;
            }
        }
        if (id < 0) {
            return null;
        } else {
            return ContentUris.withAppendedId(uri, id);
        }
    }

    private long insertUploads(ContentValues values) {
        mValues.clear();
        mValues.putAll(values);

        DatabaseHelper helper = mUploadHelper.get();
        SQLiteDatabase db = helper.getWritableDatabase();
        return db.insert(DatabaseHelper.Tables.UPLOADS, null, mValues);
    }

    private long insertCache(ContentValues values) {
        mValues.clear();
        mValues.putAll(values);

        // Cache rows must name their owning upload, because the status trigger finds cache rows by
        // upload_id.
        if (!mValues.containsKey("upload_id")) {
            throw new IllegalArgumentException("upload_id is required");
        }

        DatabaseHelper helper = mUploadHelper.get();
        SQLiteDatabase db = helper.getWritableDatabase();
        return db.insert(DatabaseHelper.Tables.CACHE, null, mValues);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        mUploadHelper.set(mDatabaseHelper);
        Transaction transaction = startTransaction(false);
        try {
            // The count decides whether the transaction is marked dirty and therefore whether
            // observers are notified.
            int numCacheRows = deleteInTransaction(uri, selection, selectionArgs);
            if (numCacheRows > 0) {
                transaction.markDirty();
            }
            transaction.markSuccessful(false);
            return numCacheRows;
        } finally {
            endTransaction(false);
        }
    }

    /**
     * The id variants ignore the caller's selection and delete exactly the parsed row id;
     * unmatched URIs delete nothing and return 0.
     */
    protected int deleteInTransaction(Uri uri, String selection, String[] selectionArgs) {
        int numberOfRowsDeleted = 0;
        long id = 0;

        switch (sUriMatcher.match(uri)) {
            case UPLOADS: {
                numberOfRowsDeleted = deleteUploads(selection, selectionArgs);
                break;
            }
            case UPLOADS_ID: {
                id = ContentUris.parseId(uri);
                numberOfRowsDeleted = deleteUploads("_id=?", new String[] {
                    String.valueOf(id)
                });
                break;
            }
            case CACHE: {
                numberOfRowsDeleted = deleteCache(selection, selectionArgs);
                break;
            }
            case CACHE_ID: {
                id = ContentUris.parseId(uri);
                numberOfRowsDeleted = deleteCache("_id=?", new String[] {
                    String.valueOf(id)
                });
                break;
            }
            default: {
                break;
            }
        }

        return numberOfRowsDeleted;
    }

    private int deleteUploads(String selection, String[] selectionArgs) {
        int numberOfRowsDeleted = 0;

        Uri uri = Uploads.CONTENT_URI;
        // The caller's selection is first resolved through query, which applies the strict
        // projection map, and the matching rows are then deleted one id at a time, so the returned
        // total equals the rows actually removed.
        Cursor cursor = query(uri, UploadsDeleteQuery.COLUMNS, selection, selectionArgs, null);
        if (cursor != null) {
            DatabaseHelper helper = mUploadHelper.get();
            try {
                while (cursor.moveToNext()) {
                    SQLiteDatabase db = helper.getWritableDatabase();
                    long uploadId = cursor.getLong(UploadsDeleteQuery._ID);
                    numberOfRowsDeleted += db.delete(DatabaseHelper.Tables.UPLOADS, "_id=?",
                            new String[] {
                                String.valueOf(uploadId)
                            });
                }
            } finally {
                cursor.close();
            }
        }
        return numberOfRowsDeleted;
    }

    private int deleteCache(String selection, String[] selectionArgs) {
        int numberOfRowsDeleted = 0;

        Uri uri = Uploads.CACHE_URI;
        // Same two-step pattern as deleteUploads: select the matching ids through query, then
        // delete each cache row by id and sum the counts.
        Cursor cursor = query(uri, CacheDeleteQuery.COLUMNS, selection, selectionArgs, null);
        if (cursor != null) {
            DatabaseHelper helper = mUploadHelper.get();
            try {
                while (cursor.moveToNext()) {
                    SQLiteDatabase db = helper.getWritableDatabase();

                    long cacheId = cursor.getLong(CacheDeleteQuery._ID);
                    numberOfRowsDeleted += db.delete(DatabaseHelper.Tables.CACHE,
                            "_id=?", new String[] {
                                    String.valueOf(cacheId)
                            });
                }
            } finally {
                cursor.close();
            }
        }
        return numberOfRowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        mUploadHelper.set(mDatabaseHelper);
        Transaction transaction = startTransaction(false);
        try {
            // Returns the number of rows matched, which may exceed the rows actually changed; a
            // positive count marks the transaction dirty.
            int numUploadRows = updateInTransaction(uri, values, selection, selectionArgs);
            if (numUploadRows > 0) {
                transaction.markDirty();
            }
            transaction.markSuccessful(false);
            return numUploadRows;
        } finally {
            endTransaction(false);
        }
    }

    protected int updateInTransaction(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        int numberOfRowsUpdated = 0;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String[] args;

        // Unlike delete, the id variants here keep the caller's selection and add "_id=?" in front
        // of it, so both conditions must hold.
        switch (sUriMatcher.match(uri)) {
            case UPLOADS: {
                setTablesProjectionMapForUploads(qb);
                numberOfRowsUpdated = updateUploads(qb, values, selection, selectionArgs);
                break;
            }
            case UPLOADS_ID: {
                setTablesProjectionMapForUploads(qb);
                String uploadId = uri.getLastPathSegment();
                args = insertSelectionArg(selectionArgs, uploadId);
                qb.appendWhere("_id=?");
                numberOfRowsUpdated = updateUploads(qb, values, selection, args);
                break;
            }
            case CACHE: {
                setTablesProjectionMapForCache(qb);
                numberOfRowsUpdated = updateCache(qb, values, selection, selectionArgs);
                break;
            }
            case CACHE_ID: {
                setTablesProjectionMapForCache(qb);
                String cacheId = uri.getLastPathSegment();
                args = insertSelectionArg(selectionArgs, cacheId);
                qb.appendWhere("_id=?");
                numberOfRowsUpdated = updateCache(qb, values, selection, args);
                break;
            }
            default: {
                break;
            }
        }
        return numberOfRowsUpdated;
    }

    private int updateUploads(SQLiteQueryBuilder qb, ContentValues values, String selection,
            String[] selectionArgs) {
        int numberOfRowsUpdated = 0;

        mValues.clear();
        mValues.putAll(values);
        // The primary key is stripped so an update can never renumber a row.
        mValues.remove("_id");

        DatabaseHelper helper = mUploadHelper.get();
        SQLiteDatabase db = helper.getWritableDatabase();
        // Rows are picked through the strict query builder, then written one by one by id.
        // Changing status on an uploads row fires the status_update trigger, which rewrites
        // upload_status on every cache row with that upload_id.
        Cursor cursor = qb.query(db, UploadsUpdateQuery.COLUMNS, selection, selectionArgs, null,
                null, null, null);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    long uploadId = cursor.getLong(UploadsUpdateQuery._ID);
                    // When no writable keys remain, nothing is written but each matched row is
                    // still counted, so the return value reflects matches and not changes.
                    if (mValues.size() > 0) {
                        db.update(DatabaseHelper.Tables.UPLOADS,  mValues, "_id =?",
                                new String[] {
                                    String.valueOf(uploadId)
                                });
                    }
                    numberOfRowsUpdated++;
                }
            } finally {
                cursor.close();
            }
        }

        return numberOfRowsUpdated;
    }

    private int updateCache(SQLiteQueryBuilder qb, ContentValues values, String selection,
            String[] selectionArgs) {
        int numberOfRowsUpdated = 0;

        mValues.clear();
        mValues.putAll(values);
        mValues.remove("_id");
        // Id, uuid, user and mimetype are dropped so these identity columns of a cache row are
        // fixed after insert; an update carrying only these keys becomes a no-op that still
        // reports matches.
        mValues.remove("uuid");
        mValues.remove("user");
        mValues.remove("mimetype");

        DatabaseHelper helper = mUploadHelper.get();
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor cursor = qb.query(db, CacheUpdateQuery.COLUMNS, selection, selectionArgs, null,
                null, null, null);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    long cacheId = cursor.getLong(CacheUpdateQuery._ID);
                    if (mValues.size() > 0) {
                        db.update(DatabaseHelper.Tables.CACHE, mValues, "_id =?",
                                new String[] {
                                    String.valueOf(cacheId)
                                });
                    }
                    numberOfRowsUpdated++;
                }
            } finally {
                cursor.close();
            }
        }

        return numberOfRowsUpdated;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        mUploadHelper.set(mDatabaseHelper);
        // Opens the shared batch transaction before the loop, so every nested insert call joins it
        // and cannot end it.
        Transaction transaction = startTransaction(true);
        int numValues = values.length;
        int iopCount = 0;
        try {
            for (ContentValues value : values) {
                // Each row goes through insert, so a row whose insert fails is skipped silently
                // rather than aborting the batch.
                insert(uri, value);
                ++iopCount;
                // Every 50 rows the database is offered for yielding. For example, 120 values
                // yield after rows 50 and 100, and the counter resets each time.
                if (iopCount >= BULK_INSERTS_PER_YIELD_POINT) {
                    iopCount = 0;
                    try {
                        yield(transaction);
                    } catch (RuntimeException re) {
                        // A yield failure is recorded on the transaction before rethrowing, so
                        // endTransaction sees the failed state while closing.
                        transaction.markYieldFailed();
                        throw re;
                    }
                }
            }
            transaction.markSuccessful(true);
        } finally {
            endTransaction(true);
        }

        // Reports the number of values supplied, not the number actually inserted.
        return numValues;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        mUploadHelper.set(mDatabaseHelper);
        // Caches if an operation was yielded
        boolean yielded = false;
        int ypCount = 0;
        int opCount = 0;
        Transaction transaction = startTransaction(true);
        try {
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                // The counter resets at each yield point. Without yield points, the batch throws
                // on its 500th operation, and the thrown error carries the number of successful
                // yields so far.
                if (++opCount >= MAX_OPERATIONS_PER_YIELD_POINT) {
                    throw new OperationApplicationException("Too many operations between yield " +
                                "points.", ypCount);
                }
                final ContentProviderOperation operation = operations.get(i);
                // The first operation never yields, since the transaction has done no work to give
                // up yet.
                if (i > 0 && operation.isYieldAllowed()) {
                    opCount = 0;
                    try {
                        yielded = yield(transaction);
                    } catch (RuntimeException re) {
                        transaction.markYieldFailed();
                        throw re;
                    }
                    if (yielded) {
                        ypCount++;
                    }
                }
                // Each operation gets the results array so far, so back-references can use ids
                // produced by earlier operations in the same batch.
                results[i] = operation.apply(this, results, i);
            }
            transaction.markSuccessful(true);
            return results;
        } finally {
            endTransaction(true);
        }
    }

    /**
     * Yield the transaction where the current transaction is halted.
     *
     * @param transaction Transaction
     * @return boolean True if the db yielding is successful.
     */
    protected boolean yield(Transaction transaction) {
        SQLiteDatabase db = transaction.getDbForTag(UPLOADS_DATABASE_TAG);
        // yieldIfContendedSafely only yields when another thread is waiting for the database lock,
        // then sleeps for the given 4000 ms before continuing; a missing database counts as not
        // yielded.
        boolean yielded = db != null && db.yieldIfContendedSafely(SLEEP_AFTER_YIELD_DELAY);
        return yielded;
    }

    /**
     * Listener callbacks are empty; the provider only needs to register itself when transactions
     * start.
     */
    @Override
    public void onBegin() {
    }

    @Override
    public void onCommit() {
    }

    @Override
    public void onRollback() {
    }

    /**
     * Notify changes to the Upload Provider when changes happen to the Upload Database
     *
     */
    protected void notifyChange() {
        // A single notification on the authority URI reaches observers of any uploads or cache URI
        // registered with descendant matching.
        mContext.getContentResolver().notifyChange(Uploads.AUTHORITY_URI, null);
    }

    @Override
    public String getType(Uri uri) {
        String res;
        // Directory types cover the two table URIs and item types cover the numeric id URIs; any
        // other URI throws.
        switch (sUriMatcher.match(uri)) {
            case UPLOADS:
                res = "vnd.android.cursor.dir/vnd.sonymobile.lifelog.logger.provider.upload";
                break;
            case UPLOADS_ID:
                res = "vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.upload";
                break;
            case CACHE:
                res = "vnd.android.cursor.dir/vnd.sonymobile.lifelog.logger.provider.upload.cache";
                break;
            case CACHE_ID:
                res = "vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.upload.cache";
                break;
            default:
                throw new IllegalArgumentException();
        }
        return res;
    }

    private void setTablesProjectionMapForUploads(SQLiteQueryBuilder qb) {
        qb.setTables(DatabaseHelper.Tables.UPLOADS);
        qb.setProjectionMap(sUploadsProjectionMap);
        // Strict mode makes the builder reject projection columns absent from
        // sUploadsProjectionMap.
        qb.setStrict(true);
    }

    private void setTablesProjectionMapForCache(SQLiteQueryBuilder qb) {
        qb.setTables(DatabaseHelper.Tables.CACHE);
        qb.setProjectionMap(sCacheProjectionMap);
        // Strict mode makes the builder reject projection columns absent from sCacheProjectionMap.
        qb.setStrict(true);
    }

    /**
     * Returns a new array that is one longer than the input, with the object
     * to include at the front of array.
     *
     * @param selectionArgs
     * @param toInclude
     * @return new array with the input contents, plus one more element at the front
     */
    private String[] insertSelectionArg(String[] selectionArgs, String toInclude) {
        String[] args;
        // A null array gives a single-element array, for example [id]. Otherwise the id is placed
        // at index 0 and the caller's arguments move up one place.
        if (selectionArgs == null) {
            args = new String[] {
                    toInclude,
            };
        } else {
            args = new String[selectionArgs.length + 1];
            args[0] = toInclude;
            System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
        }
        return args;
    }

    /**
     * Drops and recreates all tables of the upload database.
     */
    public void reset() {
        // Runs through the shared helper instance directly and opens no transaction of the
        // provider's own.
        mDatabaseHelper.reset();
    }

    /**
     * Helper class for providing database access through an open helper
     * and helps manage the lifecycle of the helper
     *
     */
    private final static class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * The current version of the database. Each database upgrade has to
         * increment this value!
         */
        static final int DATABASE_VERSION = 4;
        private static final String DATABASE_NAME = "uploads.db";
        private static DatabaseHelper sInstance = null;

        /**
         * Synchronized so that concurrent first calls still create a single helper instance.
         */
        public static synchronized DatabaseHelper getInstance(Context context) {
            if (sInstance == null) {
                sInstance = new DatabaseHelper(context, DATABASE_NAME);
            }
            return sInstance;
        }

        /**
         * Constructor for initializing a database helper
         *
         * @param context
         * @param databaseName
         */
        protected DatabaseHelper(Context context, String databaseName) {
            // A null cursor factory gives the default cursors; DATABASE_VERSION drives onUpgrade
            // and onDowngrade.
            super(context, databaseName, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The trigger must be created after both tables, because its body refers to the
            // uploads and cache tables.
            createUploadsTable(db);
            createCacheTable(db);
            createStatusUpdateTrigger(db);
        }

        private void createUploadsTable(SQLiteDatabase db) {
            // The table is dropped first, so onCreate also serves as a full reset when onDowngrade
            // or reset call it.
            db.execSQL("DROP TABLE IF EXISTS " + Tables.UPLOADS);

            db.execSQL("CREATE TABLE " + Tables.UPLOADS
                    + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "priority INTEGER NOT NULL DEFAULT 0,"
                    + "visibility INTEGER NOT NULL DEFAULT 0,"
                    + "control INTEGER,"
                    + "status"
                            + " INTEGER NOT NULL DEFAULT 100,"
                    + "modified INTEGER,"
                    + "total_count INTEGER,"
                    + "completion_count INTEGER,"
                    + "allowed_network_types INTEGER,"
                    + "allow_roaming BOOLEAN,"
                    + "allow_metered BOOLEAN,"
                    + "retry_count INTEGER NOT NULL DEFAULT 0,"
                    + "deleted BOOLEAN"
                    + ");");
        }

        private void createCacheTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + Tables.CACHE);

            db.execSQL("CREATE TABLE " + Tables.CACHE
                    + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "upload_id INTEGER,"
                    + "upload_status"
                            + " INTEGER NOT NULL DEFAULT 100,"
                    + "device_id TEXT,"
                    + "uuid TEXT,"
                    + "user TEXT,"
                    + "mimetype TEXT,"
                    + "time INTEGER NOT NULL DEFAULT 0,"
                    + "timezone_offset INTEGER NOT NULL DEFAULT 0,"
                    + "data_version INTEGER NOT NULL DEFAULT 0,"
                    + "data1 TEXT,"
                    + "data2 TEXT,"
                    + "data3 TEXT,"
                    + "data4 TEXT,"
                    + "data5 TEXT,"
                    + "data6 TEXT,"
                    + "data7 TEXT,"
                    + "data8 TEXT,"
                    + "data9 TEXT,"
                    + "data10 TEXT,"
                    + "data11 TEXT,"
                    + "data12 TEXT,"
                    + "data13 TEXT,"
                    + "data14 TEXT,"
                    + "data15 TEXT,"
                    + "data16 TEXT,"
                    + "data17 TEXT,"
                    + "data18 TEXT,"
                    + "data19 TEXT,"
                    + "data20 TEXT,"
                    + "log_id INTEGER"
                    + ");");
        }

        private void createStatusUpdateTrigger(SQLiteDatabase db) {
            // Dropping first lets reset and onDowngrade rebuild the trigger without a name
            // conflict.
            db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.STATUS_UPDATE);

            // Copies the status of an upload to all of its cache rows
            db.execSQL("CREATE TRIGGER " + Triggers.STATUS_UPDATE
                    + " UPDATE OF status"
                    + " ON " + Tables.UPLOADS
                    + " BEGIN "
                    + "UPDATE " + Tables.CACHE
                    + " SET upload_status"
                    + " = NEW.status"
                    + " WHERE upload_id = NEW._id"
                    + "; "
                    + "END;");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
            DebugLog.d(oldV + " -> " + newV);
            // The steps are cumulative. For example, upgrading from 1 to 4 adds the user column,
            // then log_id, then priority; upgrading from 3 runs only the priority step.
            if (oldV < 2) {
                addUserIdColumn(db);
            }
            if (oldV < 3) {
                addLogIdColumn(db);
            }
            if (oldV < 4) {
                addPriorityColumn(db);
            }
        }

        private void addUserIdColumn(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE " + Tables.CACHE + " ADD user TEXT;");
        }

        private void addLogIdColumn(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE " + Tables.CACHE + " ADD log_id"
                    + " INTEGER;");
            // Existing rows get their own row id as log_id, so every row that exists at upgrade
            // time has a log_id value.
            db.execSQL("UPDATE " + Tables.CACHE + " SET log_id"
                    + " = _id;");
        }

        private void addPriorityColumn(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE " + Tables.UPLOADS + " ADD priority"
                    + " INTEGER DEFAULT 0;");
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldV, int newV) {
            // Drops and recreates all tables.
            DebugLog.d(oldV + " -> " + newV);
            // Downgrading discards all stored data, because onCreate drops and recreates both
            // tables and the trigger.
            onCreate(db);
        }

        public void reset() {
            // Uses the same table and trigger builders as onCreate, so a reset database matches a
            // freshly created one.
            SQLiteDatabase writable = getWritableDatabase();
            createUploadsTable(writable);
            createCacheTable(writable);
            createStatusUpdateTrigger(writable);
        }

        /**
         * Tables the {@link UploadProvider#UPLOADS_DATABASE_TAG}
         * database creates
         *
         */
        public interface Tables {
            /**
             * Table names shared by the schema builders, the insert, update and delete helpers,
             * and the trigger definition.
             */
            String UPLOADS = "uploads";
            String CACHE = "cache";
        }

        /**
         * Table triggers the {@link UploadProvider#UPLOADS_DATABASE_TAG}
         * database creates
         *
         */
        public interface Triggers {
            String STATUS_UPDATE = "status_update";
        }
    }
}
