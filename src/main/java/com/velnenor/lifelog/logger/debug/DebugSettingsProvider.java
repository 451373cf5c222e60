/*
 * Exposes one key/value table in a private SQLite database as a content provider, with one URI for
 * the whole table and one for a single row by numeric id. Each public entry point first puts the
 * shared DatabaseHelper into a per-thread holder. Insert, update and delete then open or join a
 * per-thread Transaction, run the matching InTransaction method, and mark the changed row URIs
 * dirty. When the transaction ends, observers of those URIs are notified. bulkInsert and
 * applyBatch open the transaction as a batch so the single-row calls nested inside them reuse it,
 * and they periodically yield the database lock to waiting threads.
 */
package com.velnenor.lifelog.logger.debug;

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
import android.provider.BaseColumns;
import android.support.annotation.NonNull;

import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.logger.provider.ProjectionMap;
import com.velnenor.lifelog.logger.provider.Transaction;

import java.util.ArrayList;
import java.util.List;

/**
 * Content provider to store application settings in the debug data base
 */
public class DebugSettingsProvider extends ContentProvider implements SQLiteTransactionListener {

    /**
     * URI match codes: SETTINGS for the table path alone, SETTINGS_ID for the table path followed
     * by a numeric id segment.
     */
    private static final int SETTINGS = 1000;
    private static final int SETTINGS_ID = 1001;

    /**
     * Columns a query may select; setTablesProjectionMap attaches them to every query builder.
     */
    private static final ProjectionMap sSettingsProjectionMap;

    /**
     * onCreate fills this only on its own thread, and a ThreadLocal value is not seen by other
     * threads, so every public entry point sets it again before use.
     */
    private ThreadLocal<DatabaseHelper> mSettingsHelper;
    /**
     * Holds the thread's open Transaction from startTransaction until endTransaction, so nested
     * calls on the same thread join it instead of opening a second one.
     */
    private ThreadLocal<Transaction> mTransactionHolder;
    private Context mContext;
    /**
     * Scratch copy of the caller's values, cleared and refilled by insertSetting and
     * updateSetting; this single instance is reused by every call on the provider.
     */
    private final ContentValues mValues = new ContentValues();
    private static final String SETTINGS_DATABASE_TAG = DatabaseHelper.Tables.SETTINGS;

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Milliseconds passed to yieldIfContendedSafely, the pause after a contended yield before the
     * transaction is taken again.
     */
    protected static final int SLEEP_AFTER_YIELD_DELAY = 4000;

    /**
     * Maximum number of operations allowed in a batch between yield points.
     */
    private static final int MAX_OPERATIONS_PER_YIELD_POINT = 500;

    /**
     * bulkInsert offers a yield after every this many rows; with 120 rows, yields are offered
     * after rows 50 and 100.
     */
    private static final int BULK_INSERTS_PER_YIELD_POINT = 50;

    static {
        UriMatcher matcher = sUriMatcher;
        String authority = "com.velnenor.lifelog.logger.provider.settings.debug";
        matcher.addURI(authority, SETTINGS_DATABASE_TAG, SETTINGS);
        // The # wildcard matches only a numeric segment, so a non-numeric id gives NO_MATCH.
        matcher.addURI(authority, SETTINGS_DATABASE_TAG + "/#", SETTINGS_ID);

        // The only columns a query may select are the row id, key and value.
        sSettingsProjectionMap = ProjectionMap.builder()
                .add(BaseColumns._ID)
                .add("key")
                .add("value")
                .build();
    }

    private DatabaseHelper mDatabaseHelper;

    /**
     * Returns true after creating the per-thread holders; SQLiteOpenHelper opens the database file
     * lazily, on the first getReadableDatabase or getWritableDatabase call.
     */
    @Override
    public boolean onCreate() {
        mContext = getContext();
        // One helper per process is shared by all instances of this provider.
        mDatabaseHelper = DatabaseHelper.getInstance(mContext);
        mSettingsHelper = new ThreadLocal<DatabaseHelper>();
        mSettingsHelper.set(mDatabaseHelper);
        mTransactionHolder = new ThreadLocal<Transaction>();
        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {

        mSettingsHelper.set(mDatabaseHelper);
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        int type = sUriMatcher.match(uri);

        Cursor cursor = null;
        switch (type) {
            case SETTINGS: {
                setTablesProjectionMap(type, queryBuilder);
                cursor = querySetting(queryBuilder, projection, selection, selectionArgs,
                        sortOrder);
                break;
            }
            case SETTINGS_ID: {
                setTablesProjectionMap(type, queryBuilder);
                String settingId = uri.getLastPathSegment();
                // The id argument goes first because the builder puts the appendWhere clause ahead
                // of the caller's selection. For selectionArgs {"a"} and id 7 the arguments become
                // {"7", "a"}.
                selectionArgs = insertSelectionArg(selectionArgs, settingId);

                queryBuilder.appendWhere(BaseColumns._ID + "=?");
                cursor = querySetting(queryBuilder, projection, selection, selectionArgs,
                        sortOrder);
                break;
            }
            // Any other URI leaves the cursor null, and null is returned.
            default:
        }

        if (cursor != null) {
            ContentResolver contentResolver = mContext.getContentResolver();
            // Lets the cursor's observers be told when a change notification is later sent for
            // this URI.
            cursor.setNotificationUri(contentResolver, uri);
        }

        return cursor;
    }

    /**
     * Runs the prepared builder on a readable database with no grouping, having clause or limit;
     * the caller owns and closes the returned cursor.
     */
    private Cursor querySetting(SQLiteQueryBuilder queryBuilder, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {

        DatabaseHelper helper = mSettingsHelper.get();
        SQLiteDatabase db = helper.getReadableDatabase();

        Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null,
                sortOrder, null);
        return cursor;
    }

    /**
     * Returns the thread's open transaction, or begins a new one on the writable database. The
     * callerIsBatch flag of whichever caller opens it decides whether the transaction is a batch.
     */
    private Transaction startTransaction(boolean callerIsBatch) {
        Transaction transaction = mTransactionHolder.get();
        if (transaction == null) {
            DatabaseHelper helper = mSettingsHelper.get();
            SQLiteDatabase db = helper.getWritableDatabase();
            transaction = new Transaction(callerIsBatch);
            // This provider is registered as the transaction listener; its onBegin, onCommit and
            // onRollback do nothing.
            transaction.startTransactionForDb(db, SETTINGS_DATABASE_TAG, this);
            mTransactionHolder.set(transaction);
        }
        return transaction;
    }

    private void endTransaction(boolean callerIsBatch) {
        Transaction transaction = mTransactionHolder.get();
        if (transaction != null) {
            // A batch transaction is ended only by a batch caller. The single insert, update or
            // delete calls made inside bulkInsert or applyBatch therefore leave it open for the
            // outer loop.
            if (!transaction.isBatch() || callerIsBatch) {
                try {
                    if (transaction.isDirty()) {
                        notifyChange(transaction.getDirtyUris());
                    }
                    transaction.finish(callerIsBatch);
                } finally {
                    // Cleared even if finish throws, so the next call on this thread begins a
                    // fresh transaction.
                    mTransactionHolder.set(null);
                }
            }
        }
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        mSettingsHelper.set(mDatabaseHelper);
        Uri uriInsert;
        // Joins the thread's open transaction if there is one, as when called from bulkInsert or
        // applyBatch.
        Transaction transaction = startTransaction(false);
        try {
            uriInsert = insertInTransaction(uri, values);
            // A failed insert returns null and marks nothing dirty.
            if (uriInsert != null) {
                List<Uri> dirtyUris = new ArrayList<Uri>();
                dirtyUris.add(uriInsert);
                transaction.markDirty(dirtyUris);
            }
            transaction.markSuccessful(false);
        } finally {
            endTransaction(false);
        }
        return uriInsert;
    }

    /**
     * Only the whole-table URI inserts a row. The result is the given URI with the new row id
     * appended, or null when the database insert fails.
     */
    protected Uri insertInTransaction(Uri uri, ContentValues values) {

        int type = sUriMatcher.match(uri);
        long id = 0;

        switch (type) {
            case SETTINGS: {
                id = insertSetting(type, values);
                break;
            }

            default:
        }
        Uri insertedUri = null;
        // SQLiteDatabase.insert reports failure as -1.
        if (id < 0) {
            insertedUri = null;
        } else {
            insertedUri = ContentUris.withAppendedId(uri, id);
        }
        return insertedUri;
    }

    private long insertSetting(int type, ContentValues values) {

        // Copying into the scratch buffer leaves the caller's ContentValues unchanged.
        mValues.clear();
        mValues.putAll(values);

        DatabaseHelper helper = mSettingsHelper.get();
        SQLiteDatabase db = helper.getWritableDatabase();

        long settingId = 0;
        switch (type) {
            case SETTINGS: {
                settingId = db.insert(DatabaseHelper.Tables.SETTINGS, null, mValues);
                break;
            }

            default:
        }
        return settingId;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {

        mSettingsHelper.set(mDatabaseHelper);

        int result = 0;
        Transaction transaction = startTransaction(false);
        try {
            List<Uri> dirtyUris = deleteInTransaction(uri, selection, selectionArgs);
            if (dirtyUris != null) {
                // The returned count is the number of row URIs collected by deleteInTransaction; a
                // null list gives 0.
                result = dirtyUris.size();
                if (result > 0) {
                    transaction.markDirty(dirtyUris);
                }
            }
            transaction.markSuccessful(false);
        } finally {
            endTransaction(false);
        }
        return result;
    }

    /**
     * For a single-row URI the caller's selection is ignored and the row is chosen by the parsed
     * id alone. Any other URI returns null.
     */
    protected List<Uri> deleteInTransaction(Uri uri, String selection, String[] selectionArgs) {

        List<Uri> dirtyUris = null;
        long id = 0;
        int type = sUriMatcher.match(uri);
        switch (type) {

            case SETTINGS: {
                dirtyUris = deleteSetting(selection, selectionArgs);
                break;
            }
            case SETTINGS_ID: {
                id = ContentUris.parseId(uri);
                dirtyUris = deleteSetting(BaseColumns._ID + "=?", new String[] {
                        String.valueOf(id)
                });
                break;
            }
            default:

        }
        return dirtyUris;
    }

    /**
     * Finds matching rows through this provider's own query on the whole-table URI, then deletes
     * each one by its id. This gives every removed row its own URI for notification.
     */
    private List<Uri> deleteSetting(String selection, String[] selectionArgs) {

        int dirty = 0;
        Uri settingsUris = DebugSettings.CONTENT_URI;
        List<Uri> dirtyUris = new ArrayList<Uri>();

        Cursor cursor = query(settingsUris, SettingsDeleteQuery.COLUMNS, selection, selectionArgs,
                null);
        if (cursor != null) {
            DatabaseHelper helper = mSettingsHelper.get();
            try {
                // The cursor is closed in the finally block even if a delete throws.
                while (cursor.moveToNext()) {
                    SQLiteDatabase db = helper.getWritableDatabase();
                    long settingsId = cursor.getLong(SettingsDeleteQuery._ID);
                    dirty += db.delete(DatabaseHelper.Tables.SETTINGS, BaseColumns._ID + "=?",
                            new String[] {
                                String.valueOf(settingsId)
                            });
                    if (dirty > 0) {
                        Uri dirtyUri = ContentUris.withAppendedId(DebugSettings.CONTENT_URI,
                                settingsId);
                        dirtyUris.add(dirtyUri);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return dirtyUris;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        mSettingsHelper.set(mDatabaseHelper);

        int result = 0;
        Transaction transaction = startTransaction(false);
        try {
            List<Uri> dirtyUris = updateInTransaction(uri, values, selection, selectionArgs);
            if (dirtyUris != null) {
                // As with delete, the count is the number of row URIs collected, one for each
                // matched row that was written.
                result = dirtyUris.size();
                if (result > 0) {
                    transaction.markDirty(dirtyUris);
                }
            }
            transaction.markSuccessful(false);
        } finally {
            endTransaction(false);
        }
        return result;
    }

    /**
     * Sets up the same table, projection and id clause that query uses, then hands the builder to
     * updateSetting.
     */
    protected List<Uri> updateInTransaction(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        List<Uri> dirtyUris = null;
        int type = sUriMatcher.match(uri);
        switch (type) {
            case SETTINGS: {
                setTablesProjectionMap(type, queryBuilder);
                dirtyUris = updateSetting(queryBuilder, values, selection, selectionArgs);
                break;
            }
            case SETTINGS_ID: {
                setTablesProjectionMap(type, queryBuilder);
                String settingId = uri.getLastPathSegment();
                // Prepended for the same reason as in query: the id clause comes before the
                // caller's selection.
                selectionArgs = insertSelectionArg(selectionArgs, settingId);

                queryBuilder.appendWhere(BaseColumns._ID + "=?");
                dirtyUris = updateSetting(queryBuilder, values, selection, selectionArgs);
                break;
            }
            default:
        }
        return dirtyUris;
    }

    private List<Uri> updateSetting(SQLiteQueryBuilder queryBuilder, ContentValues values,
            String selection, String[] selectionArgs) {

        List<Uri> dirtyUris = new ArrayList<Uri>();

        mValues.clear();
        mValues.putAll(values);
        // The row id is dropped, so an update never rewrites the primary key.
        mValues.remove(BaseColumns._ID);

        DatabaseHelper helper = mSettingsHelper.get();
        SQLiteDatabase db = helper.getWritableDatabase();

        // The target rows are read on the writable database inside the current transaction, then
        // each one is updated separately by its id.
        Cursor cursor = queryBuilder.query(db, SettingsUpdateQuery.COLUMNS, selection,
                selectionArgs, null, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    long settingId = cursor.getLong(SettingsUpdateQuery._ID);
                    // If values held only the id, or nothing at all, no row is written and no URI
                    // is collected, so update returns 0.
                    if (mValues.size() > 0) {
                        db.update(DatabaseHelper.Tables.SETTINGS, mValues, BaseColumns._ID + " =?",
                                new String[] {
                                    String.valueOf(settingId)
                                });
                        Uri dirtyUri = ContentUris.withAppendedId(DebugSettings.CONTENT_URI,
                                settingId);
                        dirtyUris.add(dirtyUri);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return dirtyUris;
    }

    @Override
    public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] values) {
        mSettingsHelper.set(mDatabaseHelper);
        // Taken before any insert and returned unchanged, whatever each insert returns.
        final int numValues = values.length;

        // Opened as a batch, so each nested insert call joins this transaction and its
        // endTransaction(false) leaves it open.
        Transaction transaction = startTransaction(true);
        try {
            int opCount = 0;
            for (ContentValues value : values) {
                insert(uri, value);
                opCount++;
                if (opCount >= BULK_INSERTS_PER_YIELD_POINT) {
                    opCount = 0;
                    try {
                        yield(transaction);
                    } catch (RuntimeException re) {
                        // Records the failed yield on the transaction before the exception
                        // propagates; endTransaction still runs from the finally block.
                        transaction.markYieldFailed();
                        throw re;
                    }
                }
            }
            transaction.markSuccessful(true);
        } finally {
            endTransaction(true);
        }
        return numValues;
    }

    @Override
    @NonNull
    public ContentProviderResult[] applyBatch(@NonNull ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        mSettingsHelper.set(mDatabaseHelper);
        int ypCount = 0;
        int opCount = 0;
        Transaction transaction = startTransaction(true);
        try {
            int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];

            for (int i = 0; i < numOperations; i++) {
                // opCount counts operations since the last yield point, including the current one.
                // Operations at indices 0 to 498 pass with no yield, and index 499 throws,
                // reporting how many yields succeeded so far.
                if (++opCount >= MAX_OPERATIONS_PER_YIELD_POINT) {
                    throw new OperationApplicationException("Too many operations between yield "
                            + "points.", ypCount);
                }
                final ContentProviderOperation operation = operations.get(i);
                // The operation at index 0 never yields. Any later operation that allows yielding
                // resets the count, whether or not a yield actually happens.
                if (i > 0 && operation.isYieldAllowed()) {
                    opCount = 0;
                    boolean yield;
                    try {
                        yield = yield(transaction);
                    } catch (RuntimeException re) {
                        transaction.markYieldFailed();
                        throw re;
                    }
                    if (yield) {
                        ypCount++;
                    }
                }

                // Each operation calls back into this provider's insert, update or delete, which
                // join the open batch transaction. Earlier results are passed so operations can
                // refer back to them.
                results[i] = operation.apply(this, results, i);
            }
            transaction.markSuccessful(true);
            return results;
        } finally {
            endTransaction(true);
        }
    }

    /**
     * Yields only when another thread is waiting on the database lock, and returns true if it did.
     * It returns false when the transaction holds no database under this tag.
     */
    protected boolean yield(Transaction transaction) {
        SQLiteDatabase db = transaction.getDbForTag(SETTINGS_DATABASE_TAG);
        return db != null && db.yieldIfContendedSafely(SLEEP_AFTER_YIELD_DELAY);
    }

    /**
     * A null or empty list gives one notification on the authority URI; otherwise each changed row
     * URI is notified on its own.
     */
    protected void notifyChange(List<Uri> changedUris) {
        if (changedUris == null) {
            notifyChange();
        } else {
            int size = changedUris.size();
            if (size == 0) {
                notifyChange();
            } else {
                for (Uri uri : changedUris) {
                    mContext.getContentResolver().notifyChange(uri, null);
                }
            }
        }
    }

    protected void notifyChange() {
        mContext.getContentResolver().notifyChange(DebugSettings.AUTHORITY_URI, null);
    }

    /**
     * Returns the directory MIME type for the table URI and the item type for a single-row URI;
     * any other URI throws IllegalArgumentException.
     */
    @Override
    public String getType(@NonNull Uri uri) {
        int type = sUriMatcher.match(uri);
        String mimeType = null;
        String typedPackage = "sonymobile.lifelog.logger.provider";
        switch (type) {
            case SETTINGS: {
                mimeType = ContentResolver.CURSOR_DIR_BASE_TYPE
                        + "/vnd." + typedPackage
                        + ".settings.debug." + DatabaseHelper.Tables.SETTINGS;
                break;
            }
            case SETTINGS_ID: {
                mimeType = ContentResolver.CURSOR_ITEM_BASE_TYPE
                        + "/vnd." + typedPackage
                        + ".settings.debug." + DatabaseHelper.Tables.SETTINGS;
                break;
            }
            default: {
                throw new IllegalArgumentException();
            }
        }
        return mimeType;
    }

    /**
     * Columns read by deleteSetting; _ID is the position of the row id within COLUMNS.
     */
    private interface SettingsDeleteQuery {
        String[] COLUMNS = new String[] {
                BaseColumns._ID,
                "key"

        };
        int _ID = 0;
    }

    /**
     * Columns read by updateSetting; _ID is the position of the row id within COLUMNS.
     */
    private interface SettingsUpdateQuery {
        String[] COLUMNS = new String[] {
                BaseColumns._ID,
                "key"

        };
        int _ID = 0;
    }

    /**
     * Sets the table and allowed columns for both match codes. Strict mode is switched on for
     * every type, unmatched ones included.
     */
    private void setTablesProjectionMap(int type, SQLiteQueryBuilder queryBuilder) {

        switch (type) {
            case SETTINGS:
            case SETTINGS_ID: {
                ProjectionMap projectionMap;
                String tables;

                projectionMap = sSettingsProjectionMap;
                tables = DatabaseHelper.Tables.SETTINGS;

                queryBuilder.setTables(tables);
                queryBuilder.setProjectionMap(projectionMap);
                break;
            }

            default:
                break;
        }
        queryBuilder.setStrict(true);
    }

    /**
     * Returns a new array with arg first and the given arguments after it; a null array gives a
     * one-element array.
     */
    private String[] insertSelectionArg(String[] selectionArgs, String arg) {
        String[] newSelectionArgs;
        if (selectionArgs == null) {
            newSelectionArgs = new String[] {
                    arg
            };
        } else {
            newSelectionArgs = new String[selectionArgs.length + 1];
            newSelectionArgs[0] = arg;
            System.arraycopy(selectionArgs, 0, newSelectionArgs, 1, selectionArgs.length);
        }
        return newSelectionArgs;
    }

    /**
     * Transaction listener callbacks; all three take no action.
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
     * Opens the settings database file and creates its single key/value table.
     */
    private static final class DatabaseHelper extends SQLiteOpenHelper {

        static final int DATABASE_VERSION = 1;
        private static final String DATABASE_NAME = "debug_settings.db";
        private static DatabaseHelper sInstance = null;

        /**
         * Synchronized so that concurrent first calls create only one helper; the context from the
         * first call is the one kept.
         */
        public static synchronized DatabaseHelper getInstance(Context context) {
            if (sInstance == null) {
                sInstance = new DatabaseHelper(context, DATABASE_NAME);
            }
            return sInstance;
        }

        protected DatabaseHelper(Context context, String databaseName) {
            super(context, databaseName, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createMapTable(db);
        }

        public interface Tables {
            String SETTINGS = "map";
        }

        /**
         * Drops any existing table first, so running this on a database that already has the table
         * empties it.
         */
        private void createMapTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + Tables.SETTINGS);
            // AUTOINCREMENT stops SQLite from reusing the ids of deleted rows.
            db.execSQL("CREATE TABLE " + Tables.SETTINGS + " (" + BaseColumns._ID
                    + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "key" + " TEXT,"
                    + "value" + " TEXT"
                    + ");");
        }

        /**
         * An upgrade only logs the version change and keeps the existing table and its rows.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.d(oldVersion + " -> " + newVersion);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.d(oldVersion + " -> " + newVersion);
            // A downgrade recreates the table, discarding every stored setting.
            onCreate(db);
        }
    }
}
