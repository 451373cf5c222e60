/*
 * Serves three SQLite tables of statistics (network, power and debug records) through the Android
 * ContentProvider interface. Each URI is matched either to a whole table or to one row of it by
 * numeric id. Reads go through a strict SQLiteQueryBuilder and are handed back in a MemoryCursor.
 * Writes run inside a Transaction kept in a per-thread holder, so inserts made during bulkInsert,
 * and writes made during applyBatch, join the batch's transaction instead of opening their own.
 * Deletes and updates first look up the matching ids, then touch rows one at a time by _id. A
 * transaction that changed rows sends one change notice for the whole authority when it ends, and
 * a nested singleton helper creates, upgrades and, on downgrade, rebuilds the schema.
 */
package com.velnenor.lifelog.logger.upload.stats;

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

import com.velnenor.lifelog.logger.provider.MemoryCursor;
import com.velnenor.lifelog.logger.provider.ProjectionMap;
import com.velnenor.lifelog.logger.provider.Transaction;
import com.velnenor.lifelog.logger.util.DebugLog;

import java.util.ArrayList;

/**
 * Provides access to the Stats database.
 * <p/>
 * {@link DatabaseHelper} creates and upgrades the tables that hold the data. {@link StatsProvider}
 * itself dispatches the ContentProvider calls to the matching tables and handles the low-level
 * transactions.
 */
public class StatsProvider extends ContentProvider implements SQLiteTransactionListener {

    /**
     * Key under which the writable database is handed to the Transaction and later looked up again
     * by yield.
     */
    private static final String STATS_DATABASE_TAG = "stats";

    /** Maximum number of operations allowed in a single batch between yield points */
    private static final int MAX_OPERATIONS_PER_YIELD_POINT = 500;

    /** Number of database inserts to perform at a time before yielding the database. */
    private static final int BULK_INSERTS_PER_YIELD_POINT = 50;

    /** Amount of time to sleep after a successful yield */
    protected static final int SLEEP_AFTER_YIELD_DELAY = 4000;

    /**
     * Match codes come in pairs: the round value stands for a whole table, and the value plus one
     * for a single row whose numeric id is the last path segment. Each pair shares its table and
     * projection choice in setTablesProjectionMapForStats.
     */
    private static final int NETWORK_STATS = 1000;
    private static final int NETWORK_STATS_ID = 1001;

    private static final int POWER_STATS = 2000;
    private static final int POWER_STATS_ID = 2001;

    private static final int DEBUG_STATS = 4000;
    private static final int DEBUG_STATS_ID = 4001;

    /**
     * Starts from NO_MATCH, so any URI not registered below falls into the default branch of each
     * switch: query returns null, the write paths touch no row, and getType throws.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        final UriMatcher matcher = sUriMatcher;
        matcher.addURI("com.velnenor.lifelog.logger.provider.stats", "network_stats",
                NETWORK_STATS);
        // The # wildcard matches only a numeric segment, so a path such as network_stats/abc
        // matches none of the codes.
        matcher.addURI("com.velnenor.lifelog.logger.provider.stats", "network_stats" + "/#",
                NETWORK_STATS_ID);

        matcher.addURI("com.velnenor.lifelog.logger.provider.stats", "power_stats",
                POWER_STATS);
        matcher.addURI("com.velnenor.lifelog.logger.provider.stats", "power_stats" +
                "/#", POWER_STATS_ID);

        matcher.addURI("com.velnenor.lifelog.logger.provider.stats", "debug_stats",
                DEBUG_STATS);
        matcher.addURI("com.velnenor.lifelog.logger.provider.stats", "debug_stats" + "/#",
                DEBUG_STATS_ID);
    }

    /**
     * Columns a caller may name in a projection for the network table; the query builder maps
     * requested names through it and rejects names not listed.
     */
    private static final ProjectionMap sNetworkStatsProjectionMap =
            ProjectionMap.builder()
                    .add("_id")
                    .add("upload_id")
                    .add("status")
                    .add("date_started")
                    .add("date_completed")
                    .add("total_count")
                    .add("total_bytes")
                    .add("network_type")
                    .add("is_roaming")
                    .add("is_metered")
                    .add("logs")
                    .build();

    private static final ProjectionMap sPowerStatsProjectionMap =
            ProjectionMap.builder()
                    .add("_id")
                    .add("timestamp")
                    .add("status")
                    .build();

    private static final ProjectionMap sDebugStatsProjectionMap =
            ProjectionMap.builder()
                    .add("_id")
                    .add("timestamp")
                    .add("class_name")
                    .add("method_name")
                    .add("message")
                    .build();

    /**
     * Column sets for the id lookup that precedes each delete; _ID must stay equal to the position
     * of _id within COLUMNS, because the delete loop reads the id by that index.
     */
    private interface NetworkStatsDeleteQuery {
        String[] COLUMNS = {
                "_id",
                "upload_id"
        };

        int _ID = 0;
    }

    private interface PowerStatsDeleteQuery {
        String[] COLUMNS = {
                "_id",
                "timestamp"
        };

        int _ID = 0;
    }

    private interface DebugStatsDeleteQuery {
        String[] COLUMNS = {
                "_id",
                "timestamp"
        };

        int _ID = 0;
    }

    /**
     * Column sets for the id lookup that precedes each update; only the column at index _ID is
     * read from the resulting cursor.
     */
    private interface NetworkStatsUpdateQuery {
        String[] COLUMNS = {
                "_id",
                "upload_id",
                "status",
                "date_started",
                "date_completed",
                "total_count",
                "total_bytes",
                "network_type",
                "is_roaming",
                "is_metered"
        };

        int _ID = 0;
    }

    private interface PowerStatsUpdateQuery {
        String[] COLUMNS = {
                "_id",
                "timestamp",
                "status"
        };

        int _ID = 0;
    }

    private interface DebugStatsUpdateQuery {
        String[] COLUMNS = {
                "_id",
                "timestamp"
        };
    }

    private Context mContext;
    /**
     * Holds the Transaction in progress on the current thread; a null entry means no transaction
     * is open, so the next write starts one.
     */
    private ThreadLocal<Transaction> mTransactionHolder;
    /**
     * Process-wide helper obtained from DatabaseHelper.getInstance in onCreate.
     */
    private DatabaseHelper mDatabaseHelper;
    /**
     * Per-thread reference to the helper. A ThreadLocal value set in onCreate is seen only by the
     * thread that ran onCreate, so every public entry point sets it again before the private
     * methods read it with get().
     */
    private ThreadLocal<DatabaseHelper> mStatsHelper;

    /*
     * We use this for information conveyance between methods
     */
    private final ContentValues mValues = new ContentValues();

    /**
     * Only looks up the helper; SQLiteOpenHelper opens or creates the database file when a
     * readable or writable database is first requested.
     */
    @Override
    public boolean onCreate() {
        mContext = getContext();
        mDatabaseHelper = DatabaseHelper.getInstance(mContext);

        mStatsHelper = new ThreadLocal<DatabaseHelper>();
        mStatsHelper.set(mDatabaseHelper);

        mTransactionHolder = new ThreadLocal<Transaction>();

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Calls can arrive on threads other than the one that ran onCreate, whose ThreadLocal
        // entry would otherwise be empty.
        mStatsHelper.set(mDatabaseHelper);

        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // Stays null for an unmatched URI, and that null is what query returns.
        Cursor result = null;

        final int match = sUriMatcher.match(uri);
        switch (match) {
            default:
                break;

            case NETWORK_STATS:
            case POWER_STATS:
            case DEBUG_STATS: {
                setTablesProjectionMapForStats(match, qb);
                result = queryStats(qb, projection, selection, selectionArgs, sortOrder);
                break;
            }

            // The id from the path is put first in the arguments, because the builder places the
            // appended _id=? ahead of the caller's selection. For example, network_stats/7 with
            // selection status=? and args {"200"} yields args {"7","200"} for WHERE (_id=?) AND
            // (status=?).
            case NETWORK_STATS_ID: {
                setTablesProjectionMapForStats(match, qb);
                final String networkId = uri.getLastPathSegment();
                selectionArgs = insertSelectionArg(selectionArgs, networkId);
                qb.appendWhere("_id" + "=?");
                result = queryStats(qb, projection, selection, selectionArgs, sortOrder);
                break;
            }

            // Same prepending of the path id as for a single network row, here against the power
            // table.
            case POWER_STATS_ID: {
                setTablesProjectionMapForStats(match, qb);
                final String powerId = uri.getLastPathSegment();
                selectionArgs = insertSelectionArg(selectionArgs, powerId);
                qb.appendWhere("_id" + "=?");
                result = queryStats(qb, projection, selection, selectionArgs, sortOrder);
                break;
            }

            // Same prepending of the path id, here against the debug table.
            case DEBUG_STATS_ID: {
                setTablesProjectionMapForStats(match, qb);
                final String debugId = uri.getLastPathSegment();
                selectionArgs = insertSelectionArg(selectionArgs, debugId);
                qb.appendWhere("_id" + "=?");
                result = queryStats(qb, projection, selection, selectionArgs, sortOrder);
                break;
            }
        }

        // Ties the returned cursor to the requested URI so it can be told of changes notified for
        // it.
        if (result != null) {
            final ContentResolver cr = mContext.getContentResolver();
            result.setNotificationUri(cr, uri);
        }

        return result;
    }

    /**
     * Reads through the per-thread helper and passes the SQLite cursor to a new MemoryCursor with
     * the same column names via fillFromCursor. The SQLite cursor is closed in finally even if
     * filling fails, so the caller only ever holds the MemoryCursor.
     */
    private Cursor queryStats(SQLiteQueryBuilder qb, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        final DatabaseHelper statsHelper = mStatsHelper.get();
        final SQLiteDatabase db = statsHelper.getReadableDatabase();

        final Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder,
                null);
        final MemoryCursor memory;
        // A null cursor from the builder is passed on as null.
        if (c == null) {
            memory = null;
        } else {
            try {
                memory = new MemoryCursor(null, c.getColumnNames());
                memory.fillFromCursor(c);
            } finally {
                c.close();
            }
        }
        return memory;
    }

    /**
     * Returns the transaction already open on this thread if there is one, in which case the
     * callerIsBatch flag of the joining call is ignored. This is how an insert called from
     * bulkInsert joins the batch. Otherwise it opens the writable database, hands it to a new
     * Transaction under STATS_DATABASE_TAG with this provider passed along, and stores that
     * transaction for the thread.
     */
    private Transaction startTransaction(boolean callerIsBatch) {
        Transaction transaction = mTransactionHolder.get();
        if (transaction == null) {
            final DatabaseHelper statsHelper = mStatsHelper.get();
            final SQLiteDatabase db = statsHelper.getWritableDatabase();
            transaction = new Transaction(callerIsBatch);
            transaction.startTransactionForDb(db, STATS_DATABASE_TAG, this);
            mTransactionHolder.set(transaction);
        }
        return transaction;
    }

    /**
     * Ends the thread's transaction only when the caller owns it: a batch caller always, a
     * non-batch caller only if the transaction is not a batch one. So the inner insert() calls of
     * bulkInsert leave the batch open, and its final endTransaction(true) closes it. A dirty
     * transaction triggers one notifyChange before finish, and the holder is cleared even if
     * finish throws, so the next write on this thread starts fresh.
     */
    private void endTransaction(boolean callerIsBatch) {
        final Transaction transaction = mTransactionHolder.get();
        if (transaction != null && (callerIsBatch || !transaction.isBatch())) {
            try {
                if (transaction.isDirty()) {
                    notifyChange();
                }
                transaction.finish(callerIsBatch);
            } finally {
                mTransactionHolder.set(null);
            }
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        mStatsHelper.set(mDatabaseHelper);

        // Joins the batch transaction if bulkInsert or applyBatch has one open on this thread.
        final Transaction transaction = startTransaction(false);
        try {
            final Uri result = insertInTransaction(uri, values);
            // A null result means no row was written, so no change notice is due.
            if (result != null) {
                transaction.markDirty();
            }
            // Reached only when insertInTransaction returns normally; an exception skips it and
            // goes straight to endTransaction.
            transaction.markSuccessful(false /* callerIsBatch */);
            return result;
        } finally {
            endTransaction(false /* callerIsBatch */);
        }
    }

    /**
     * Only the three table URIs accept inserts; a single-row URI matches none of these cases and
     * no row is written.
     */
    protected Uri insertInTransaction(Uri uri, ContentValues values) {
        final int match = sUriMatcher.match(uri);
        long id = 0;

        switch (match) {
            default:
                break;

            case NETWORK_STATS:
            case POWER_STATS:
            case DEBUG_STATS:
                id = insertStats(match, values);
                break;
        }

        // SQLiteDatabase.insert returns -1 on failure, which becomes a null result; a new id such
        // as 12 on power_stats gives power_stats/12.
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    /**
     * Copies the caller's values into the shared mValues object before inserting, so the caller's
     * ContentValues is not changed. A column the table lacks makes SQLiteDatabase.insert fail and
     * return -1.
     */
    private long insertStats(int match, ContentValues values) {
        long id = 0;
        mValues.clear();
        mValues.putAll(values);
        final DatabaseHelper statsHelper = mStatsHelper.get();
        final SQLiteDatabase db = statsHelper.getWritableDatabase();
        switch (match) {
            default:
                break;

            case NETWORK_STATS: {
                id = db.insert(DatabaseHelper.Tables.NETWORK_STATS,
                        null, mValues);
                break;
            }

            case POWER_STATS: {
                id = db.insert(DatabaseHelper.Tables.POWER_STATS,
                        null, mValues);
                break;
            }

            case DEBUG_STATS: {
                id = db.insert(DatabaseHelper.Tables.DEBUG_STATS,
                        null, mValues);
                break;
            }
        }
        return id;
    }

    /**
     * Marks the transaction dirty only when at least one row went away, so deleting nothing sends
     * no change notice.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        mStatsHelper.set(mDatabaseHelper);
        final Transaction transaction = startTransaction(false);
        try {
            final int count = deleteInTransaction(uri, selection, selectionArgs);
            if (count > 0) {
                transaction.markDirty();
            }
            transaction.markSuccessful(false /* callerIsBatch */);
            return count;
        } finally {
            endTransaction(false /* callerIsBatch */);
        }
    }

    /**
     * Table URIs delete by the caller's selection. Single-row URIs ignore the caller's selection
     * and arguments and delete only by the id parsed from the path.
     */
    protected int deleteInTransaction(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        final int match = sUriMatcher.match(uri);
        switch (match) {
            default:
                break;

            case NETWORK_STATS:
                count = deleteNetworkStats(selection, selectionArgs);
                break;

            case NETWORK_STATS_ID: {
                final long networkStatsId = ContentUris.parseId(uri);
                count = deleteNetworkStats("_id" + "=?",
                        new String[] {String.valueOf(networkStatsId)});
                break;
            }

            case POWER_STATS: {
                count = deletePowerStats(selection, selectionArgs);
                break;
            }

            case POWER_STATS_ID: {
                final long powerStatsId = ContentUris.parseId(uri);
                count = deletePowerStats("_id" + "=?",
                        new String[]{ String.valueOf(powerStatsId)});
                break;
            }

            case DEBUG_STATS: {
                count = deleteDebugStats(selection, selectionArgs);
                break;
            }

            case DEBUG_STATS_ID: {
                final long debugStatsId = ContentUris.parseId(uri);
                count = deleteDebugStats("_id" + "=?",
                        new String[]{ String.valueOf(debugStatsId)});
                break;
            }
        }
        return count;
    }

    /**
     * Works in two steps. It first runs the selection through this provider's own query on
     * Stats.Network.CONTENT_URI, getting back a MemoryCursor of ids, then deletes each listed row
     * by _id and adds up the per-row results. A null selection lists every row, so the whole table
     * is emptied.
     */
    private int deleteNetworkStats(String selection, String[] selectionArgs) {
        int count = 0;
        final Uri uri = Stats.Network.CONTENT_URI;
        final Cursor cursor = query(uri, NetworkStatsDeleteQuery.COLUMNS, selection, selectionArgs,
                null);
        if (cursor != null) {
            try {
                final DatabaseHelper statsHelper = mStatsHelper.get();
                while (cursor.moveToNext()) {
                    final SQLiteDatabase db = statsHelper.getWritableDatabase();
                    final long id = cursor.getLong(NetworkStatsDeleteQuery._ID);
                    count += db.delete(DatabaseHelper.Tables.NETWORK_STATS,
                            "_id" + "=?", new String[] {String.valueOf(id)});
                }
            } finally {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Same two-step lookup and per-row delete as deleteNetworkStats, against the power table.
     */
    private int deletePowerStats(String selection, String[] selectionArgs) {
        int count = 0;
        final Uri uri = Stats.Power.CONTENT_URI;
        final Cursor cursor = query(uri, PowerStatsDeleteQuery.COLUMNS, selection, selectionArgs,
                null);
        if (cursor != null) {
            try {
                final DatabaseHelper statsHelper = mStatsHelper.get();
                while (cursor.moveToNext()) {
                    final SQLiteDatabase db = statsHelper.getWritableDatabase();
                    final long id = cursor.getLong(PowerStatsDeleteQuery._ID);
                    count += db.delete(DatabaseHelper.Tables.POWER_STATS,
                            "_id" + "=?", new String[] {String.valueOf(id)});
                }
            } finally {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Same two-step lookup and per-row delete as deleteNetworkStats, against the debug table.
     */
    private int deleteDebugStats(String selection, String[] selectionArgs) {
        int count = 0;
        final Uri uri = Stats.Debug.CONTENT_URI;
        final Cursor cursor = query(uri, DebugStatsDeleteQuery.COLUMNS, selection, selectionArgs,
                null);
        if (cursor != null) {
            try {
                final DatabaseHelper statsHelper = mStatsHelper.get();
                while (cursor.moveToNext()) {
                    final SQLiteDatabase db = statsHelper.getWritableDatabase();
                    final long id = cursor.getLong(DebugStatsDeleteQuery._ID);
                    count += db.delete(DatabaseHelper.Tables.DEBUG_STATS,
                            "_id" + "=?", new String[] {String.valueOf(id)});
                }
            } finally {
                cursor.close();
            }
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        mStatsHelper.set(mDatabaseHelper);
        // Like delete, the transaction is marked dirty only when the returned count is above zero.
        final Transaction transaction = startTransaction(false);
        try {
            final int count = updateInTransaction(uri, values, selection, selectionArgs);
            if (count > 0) {
                transaction.markDirty();
            }
            transaction.markSuccessful(false /* callerIsBatch */);
            return count;
        } finally {
            endTransaction(false /* callerIsBatch */);
        }
    }

    /**
     * Unlike delete, single-row URIs keep the caller's selection: the path id is prepended as in
     * query, so a row must match both the id and the selection.
     */
    protected int updateInTransaction(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        int count = 0;
        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        final int match = sUriMatcher.match(uri);
        switch (match) {
            default:
                break;

            case NETWORK_STATS: {
                setTablesProjectionMapForStats(match, qb);
                count = updateNetworkStats(qb, values, selection, selectionArgs);
                break;
            }

            case NETWORK_STATS_ID: {
                setTablesProjectionMapForStats(match, qb);
                final String networkStatsId = uri.getLastPathSegment();
                selectionArgs = insertSelectionArg(selectionArgs, networkStatsId);
                qb.appendWhere("_id" + "=?");
                count = updateNetworkStats(qb, values, selection, selectionArgs);
                break;
            }

            case POWER_STATS: {
                setTablesProjectionMapForStats(match, qb);
                count = updatePowerStats(qb, values, selection, selectionArgs);
                break;
            }

            case POWER_STATS_ID: {
                setTablesProjectionMapForStats(match, qb);
                final String powerStatsId = uri.getLastPathSegment();
                selectionArgs = insertSelectionArg(selectionArgs, powerStatsId);
                qb.appendWhere("_id" + "=?");
                count = updatePowerStats(qb, values, selection, selectionArgs);
                break;
            }

            case DEBUG_STATS: {
                setTablesProjectionMapForStats(match, qb);
                count = updateDebugStats(qb, values, selection, selectionArgs);
                break;
            }

            case DEBUG_STATS_ID: {
                setTablesProjectionMapForStats(match, qb);
                final String debugStatsId = uri.getLastPathSegment();
                selectionArgs = insertSelectionArg(selectionArgs, debugStatsId);
                qb.appendWhere("_id" + "=?");
                count = updateDebugStats(qb, values, selection, selectionArgs);
                break;
            }
        }
        return count;
    }

    /**
     * Removes _id from the copied values so a row's key cannot be rewritten, selects the matching
     * ids through the prepared builder, then updates each row by _id. The count is the number of
     * matched rows: with values holding only _id, mValues ends up empty, no update runs, and three
     * matching rows still return 3, which also marks the transaction dirty.
     */
    private int updateNetworkStats(SQLiteQueryBuilder builder, ContentValues values,
            String selection, String[] selectionArgs) {
        int count = 0;
        mValues.clear();
        mValues.putAll(values);
        mValues.remove("_id");

        final DatabaseHelper statsHelper = mStatsHelper.get();
        final SQLiteDatabase db = statsHelper.getWritableDatabase();
        final Cursor c = builder.query(db, NetworkStatsUpdateQuery.COLUMNS, selection,
                selectionArgs, null, null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    final long id = c.getLong(NetworkStatsUpdateQuery._ID);
                    if (mValues.size() > 0) {
                        db.update(DatabaseHelper.Tables.NETWORK_STATS, mValues, "_id" +
                                " =?", new String[] { String.valueOf(id)});
                    }
                    count++;
                }
            } finally {
                c.close();
            }
        }
        return count;
    }

    /**
     * Same select-then-update-by-_id steps and count rule as updateNetworkStats, against the power
     * table.
     */
    private int updatePowerStats(SQLiteQueryBuilder builder, ContentValues values, String selection,
            String[] selectionArgs) {
        int count = 0;
        mValues.clear();
        mValues.putAll(values);
        mValues.remove("_id");

        final DatabaseHelper statsHelper = mStatsHelper.get();
        final SQLiteDatabase db = statsHelper.getWritableDatabase();
        final Cursor c = builder.query(db, PowerStatsUpdateQuery.COLUMNS, selection, selectionArgs,
                null, null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    final long id = c.getLong(PowerStatsUpdateQuery._ID);
                    if (mValues.size() > 0) {
                        db.update(DatabaseHelper.Tables.POWER_STATS, mValues, "_id" +
                                " =?", new String[] { String.valueOf(id)});
                    }
                    count++;
                }
            } finally {
                c.close();
            }
        }
        return count;
    }

    /**
     * Same select-then-update-by-_id steps and count rule as updateNetworkStats, against the debug
     * table.
     */
    private int updateDebugStats(SQLiteQueryBuilder builder, ContentValues values, String selection,
            String[] selectionArgs) {
        int count = 0;
        mValues.clear();
        mValues.putAll(values);
        mValues.remove("_id");

        final DatabaseHelper statsHelper = mStatsHelper.get();
        final SQLiteDatabase db = statsHelper.getWritableDatabase();
        final Cursor c = builder.query(db, DebugStatsUpdateQuery.COLUMNS, selection, selectionArgs,
                null, null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    // the _id column is the first one of DebugStatsUpdateQuery.COLUMNS
                    final long id = c.getLong(0);
                    if (mValues.size() > 0) {
                        db.update(DatabaseHelper.Tables.DEBUG_STATS, mValues, "_id" +
                                " =?", new String[] { String.valueOf(id)});
                    }
                    count++;
                }
            } finally {
                c.close();
            }
        }
        return count;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        mStatsHelper.set(mDatabaseHelper);
        // Opens the batch transaction before the loop, so every insert() call below joins it
        // instead of committing on its own.
        final Transaction transaction = startTransaction(true);
        final int numValues = values.length;
        try {
            int numberInserted = 0;
            for (ContentValues value : values) {
                insert(uri, value);
                numberInserted++;
                // Offers the database to other threads after every 50 inserts; for 120 values,
                // yields happen after the 50th and 100th insert and the last 20 run without one.
                if (numberInserted >= BULK_INSERTS_PER_YIELD_POINT) {
                    numberInserted = 0;
                    try {
                        yield(transaction);
                    } catch (RuntimeException re) {
                        // Records the failed yield on the transaction before rethrowing;
                        // endTransaction still runs from finally, and markSuccessful is skipped.
                        transaction.markYieldFailed();
                        throw re;
                    }
                }
            }
            transaction.markSuccessful(true /* callerIsBatch */);
        } finally {
            endTransaction(true /* callerIsBatch */);
        }
        // Returns values.length whether or not each insert actually produced a row.
        return numValues;
    }

    /**
     * Runs every operation inside one batch transaction; each operation's apply calls back into
     * insert, update or delete on this provider, which join it. The results array is passed to
     * apply so later operations can refer back to earlier results.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        mStatsHelper.set(mDatabaseHelper);
        int numOperations;
        int opNum;
        boolean yieldSuccessful;
        int opsSinceLastYieldPoint = 0;
        int numYieldPointsSuccessful = 0;
        final Transaction transaction = startTransaction(true);
        final ContentProviderResult[] results;
        try {
            numOperations = operations.size();
            results = new ContentProviderResult[numOperations];
            for (opNum = 0; opNum < numOperations; opNum++) {
                // The counter is raised before the check, so a run of 500 operations with no
                // yield-allowed one in between fails on its 500th, before it runs. With no yield
                // points at all, indices 0 to 498 are applied and index 499 throws, carrying the
                // count of successful yields.
                if (++opsSinceLastYieldPoint >= MAX_OPERATIONS_PER_YIELD_POINT) {
                    throw new OperationApplicationException("Too many operations between yield " +
                            "points.", numYieldPointsSuccessful);
                }
                final ContentProviderOperation operation = operations.get(opNum);
                // A yield flag on the first operation is ignored. Any later yield-allowed
                // operation resets the counter whether or not the yield actually happened.
                if (opNum > 0 && operation.isYieldAllowed()) {
                    opsSinceLastYieldPoint = 0;
                    try {
                        yieldSuccessful = yield(transaction);
                    } catch (RuntimeException re) {
                        transaction.markYieldFailed();
                        throw re;
                    }
                    if (yieldSuccessful) {
                        numYieldPointsSuccessful += 1;
                    }
                }
                results[opNum] = operation.apply(this, results, opNum);
            }
            transaction.markSuccessful(true /* callerIsBatch */);
        } finally {
            endTransaction(true /* callerIsBatch */);
        }
        return results;
    }

    /**
     * The transaction listener callbacks do nothing; the provider is passed to the Transaction but
     * reacts to no begin, commit or rollback.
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
     * Looks up the database registered under STATS_DATABASE_TAG. If another thread is waiting for
     * the lock, yieldIfContendedSafely ends the transaction, treating the work so far as
     * successful, then sleeps SLEEP_AFTER_YIELD_DELAY milliseconds before starting a new one. It
     * returns whether it yielded, and a missing database counts as no yield.
     */
    protected boolean yield(Transaction transaction) {
        final SQLiteDatabase db = transaction.getDbForTag(STATS_DATABASE_TAG);
        return db != null && db.yieldIfContendedSafely(SLEEP_AFTER_YIELD_DELAY);
    }

    protected void notifyChange() {
        final ContentResolver resolver = mContext.getContentResolver();
        // Sends one notice for the whole authority URI rather than for the changed row or table;
        // the null observer means no observer is left out.
        resolver.notifyChange(Stats.AUTHORITY_URI, null);
    }

    /**
     * Gives a directory MIME type for table URIs and an item type for single-row URIs; an
     * unmatched URI throws IllegalArgumentException rather than returning null.
     */
    @Override
    public String getType(Uri uri) {
        String type = null;
        final int match = sUriMatcher.match(uri);
        switch (match) {

            case NETWORK_STATS:
                type = "vnd.android.cursor.dir/vnd.sonymobile.lifelog.logger.provider.stats.network";
                break;

            case NETWORK_STATS_ID:
                type = "vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.stats.network";
                break;

            case POWER_STATS:
                type = "vnd.android.cursor.dir/vnd.sonymobile.lifelog.logger.provider.stats.power";
                break;

            case POWER_STATS_ID:
                type = "vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.stats.power";
                break;

            case DEBUG_STATS:
                type = "vnd.android.cursor.dir/vnd.sonymobile.lifelog.logger.provider.stats.debug";
                break;

            case DEBUG_STATS_ID:
                type = "vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.stats.debug";
                break;

            default:
                throw new IllegalArgumentException();
        }
        return type;
    }

    /**
     * Points the builder at the table for a match code and sets that table's projection map; an
     * unknown code leaves the builder without a table. Strict mode, in which the builder checks
     * the caller's selection before running it, is switched on in every case.
     */
    private void setTablesProjectionMapForStats(int match, SQLiteQueryBuilder qb) {
        String table;
        ProjectionMap map;
        switch (match) {
            default:
                break;

            case NETWORK_STATS:
            case NETWORK_STATS_ID:
                map = sNetworkStatsProjectionMap;
                table = DatabaseHelper.Tables.NETWORK_STATS;
                qb.setTables(table);
                qb.setProjectionMap(map);
                break;

            case POWER_STATS:
            case POWER_STATS_ID:
                map = sPowerStatsProjectionMap;
                table = DatabaseHelper.Tables.POWER_STATS;
                qb.setTables(table);
                qb.setProjectionMap(map);
                break;

            case DEBUG_STATS:
            case DEBUG_STATS_ID:
                map = sDebugStatsProjectionMap;
                table = DatabaseHelper.Tables.DEBUG_STATS;
                qb.setTables(table);
                qb.setProjectionMap(map);
                break;
        }
        qb.setStrict(true);
    }

    /**
     * Helper method to add the new item (i.e. {@code id}) to the beginning of the array. This is
     * needed because the "_id=?" clause appended to the query builder's where comes before the
     * caller's selection.
     *
     * @param selectionArgs
     *            the selection arguments
     * @param id
     *            the id of the stats row
     * @return an array of selection arguments.
     */
    private String[] insertSelectionArg(String[] selectionArgs, String id) {
        String[] newSelectionArgs;
        // For example, null arguments with id "7" give {"7"}, and {"a","b"} with "7" give
        // {"7","a","b"}.
        if (selectionArgs == null) {
            newSelectionArgs = new String[] {
                    id
            };
        } else {
            newSelectionArgs = new String[(selectionArgs.length + 1)];
            newSelectionArgs[0] = id;
            System.arraycopy(selectionArgs, 0, newSelectionArgs, 1, selectionArgs.length);
        }
        return newSelectionArgs;
    }

    /**
     * Creates and migrates the stats.db schema; the synchronized getInstance makes every caller in
     * the process share one helper, and so one open database.
     */
    private static final class DatabaseHelper extends SQLiteOpenHelper {

        private static DatabaseHelper sInstance = null;

        /**
         * Version number for the stats database. It must be changed whenever the schema is
         * updated.
         */
        static final int DATABASE_VERSION = 4;

        private static final String DATABASE_NAME = "stats" + ".db";

        /**
         * Later calls get the helper built for the first caller and ignore their own context
         * argument.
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

        public interface Tables {
            String NETWORK_STATS = "network_stats";
            String POWER_STATS = "power_stats";
            String DEBUG_STATS = "debug_stats";
        }

        /**
         * Runs only when the database has no schema yet and builds every table at the current
         * version, so a fresh install needs none of the onUpgrade steps.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // Stats
            createStatsTable(db);
            // Debug
            createDebugTable(db);
        }

        /**
         * Drops each table before creating it, so a second call from onDowngrade replaces the
         * tables and discards their rows. Status defaults to 100 and total_count to 0 when an
         * insert leaves them out, and AUTOINCREMENT keeps ids of deleted rows from being given out
         * again.
         */
        private void createStatsTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + Tables.NETWORK_STATS);
            db.execSQL(
                    "CREATE TABLE " + Tables.NETWORK_STATS + " ("
                            + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + "upload_id" + " INTEGER,"
                            + "status" + " INTEGER NOT NULL DEFAULT "
                            + "100" + ","
                            + "date_started" + " TEXT,"
                            + "date_completed" + " TEXT,"
                            + "total_count" + " INTEGER NOT NULL DEFAULT 0,"
                            + "total_bytes" + " INTEGER,"
                            + "network_type" + " INTEGER,"
                            + "is_roaming" + " BOOLEAN,"
                            + "is_metered" + " BOOLEAN,"
                            + "logs" + " TEXT"
                            + ");");

            db.execSQL("DROP TABLE IF EXISTS " + Tables.POWER_STATS);
            db.execSQL(
                    "CREATE TABLE " + Tables.POWER_STATS + " ("
                            + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + "timestamp" + " TEXT,"
                            + "status" + " INTEGER"
                            + ");");
        }

        /**
         * The steps are cumulative and keyed on the old version: from version 2 both run, from 3
         * only the debug table is created. A further schema change needs a raised DATABASE_VERSION
         * and another oldVersion check here.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            DebugLog.d(oldVersion + " -> " + newVersion);

            if (oldVersion < 3) {
                addLogsColumnToNetworkStats(db);
            }

            if (oldVersion < 4) {
                createDebugTable(db);
            }
        }

        /**
         * ALTER TABLE ADD leaves every existing row with NULL in the new logs column.
         */
        private void addLogsColumnToNetworkStats(SQLiteDatabase db) {
            DebugLog.d("");
            db.execSQL(
                    "ALTER TABLE " + Tables.NETWORK_STATS + " ADD "
                            + "logs" + " TEXT;");
        }

        /**
         * Dropping first lets the same method serve both onCreate and the upgrade step, whatever
         * debug table the file already holds.
         */
        private void createDebugTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + Tables.DEBUG_STATS);
            db.execSQL(
                    "CREATE TABLE " + Tables.DEBUG_STATS + " ("
                            + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + "timestamp" + " TEXT,"
                            + "class_name" + " TEXT,"
                            + "method_name" + " TEXT,"
                            + "message" + " TEXT"
                            + ");");
        }

        /**
         * Going to a lower version rebuilds every table through onCreate, whose DROP statements
         * discard all stored stats.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            DebugLog.d(oldVersion + " -> " + newVersion);
            // Recreate all tables from scratch
            onCreate(db);
        }
    }
}
