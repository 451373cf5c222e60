/*
 * Tracks the databases a provider call has begun transactions on, keyed by tag, along with whether
 * the call wrote anything and which URIs it touched. The caller begins transactions through
 * startTransactionForDb, records writes with markDirty, and ends with markSuccessful followed by
 * finish. Both of those act only when the transaction is not a batch or the caller declares itself
 * the batch owner, so nested calls inside a batch leave commit and end to the outer call.
 */
package com.velnenor.lifelog.logger.provider;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteTransactionListener;
import android.net.Uri;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One provider call's database transaction, shared by the nested calls a bulkInsert or
 * applyBatch makes on the same thread. A batch transaction is only marked successful and
 * finished by the batch caller; a single call does both itself.
 */
public class Transaction {

    /**
     * Fixed at construction; decides whether markSuccessful and finish need callerIsBatch to act.
     */
    private final boolean mBatch;
    /** The databases in the order their transactions were begun, by tag. */
    private final Map<String, SQLiteDatabase> mDatabases =
            new LinkedHashMap<String, SQLiteDatabase>();
    /**
     * Filled by markDirty(List); duplicates are kept, and getDirtyUris hands out this same list.
     */
    private final List<Uri> mDirtyUris = new ArrayList<Uri>();
    private boolean mDirty;
    private boolean mYieldFailed;

    public Transaction(boolean batch) {
        mBatch = batch;
    }

    public boolean isBatch() {
        return mBatch;
    }

    /**
     * Begins a transaction on the database unless one was already begun under this tag.
     */
    public void startTransactionForDb(SQLiteDatabase db, String tag,
            SQLiteTransactionListener listener) {
        // Keying by tag makes a second call with the same tag a no-op, so a nested call never
        // begins an inner transaction on that database; that later call's listener is then
        // dropped.
        if (!mDatabases.containsKey(tag)) {
            if (listener == null) {
                db.beginTransaction();
            } else {
                db.beginTransactionWithListener(listener);
            }
            mDatabases.put(tag, db);
        }
    }

    public SQLiteDatabase getDbForTag(String tag) {
        return mDatabases.get(tag);
    }

    public void markDirty() {
        mDirty = true;
    }

    public void markDirty(List<Uri> uris) {
        mDirty = true;
        mDirtyUris.addAll(uris);
    }

    public boolean isDirty() {
        return mDirty;
    }

    public List<Uri> getDirtyUris() {
        return mDirtyUris;
    }

    /**
     * A yield that threw may have left a database without an open transaction; finish then ends
     * only those still in one.
     */
    public void markYieldFailed() {
        mYieldFailed = true;
    }

    /**
     * Marks every database's transaction successful, unless this is a batch transaction and the
     * caller is one of the calls nested in it.
     */
    public void markSuccessful(boolean callerIsBatch) {
        // E.g. a batch transaction called with callerIsBatch false (a nested insert) marks
        // nothing, while the same call on a non-batch transaction marks every database.
        if (!mBatch || callerIsBatch) {
            for (SQLiteDatabase db : mDatabases.values()) {
                db.setTransactionSuccessful();
            }
        }
    }

    /**
     * Ends the transactions (committing those marked successful, rolling back the others), in the
     * reverse order they were begun, under the same rule as markSuccessful.
     */
    public void finish(boolean callerIsBatch) {
        if (!mBatch || callerIsBatch) {
            // Copied to a list so it can be walked backwards; the LinkedHashMap keeps begin order,
            // so the last transaction begun is ended first.
            List<SQLiteDatabase> databases = new ArrayList<SQLiteDatabase>(mDatabases.values());
            for (int i = databases.size() - 1; i >= 0; i--) {
                SQLiteDatabase db = databases.get(i);
                // Without a failed yield every database is ended; after one, a database no longer
                // in a transaction is skipped, since endTransaction throws when none is open.
                if (!mYieldFailed || db.inTransaction()) {
                    db.endTransaction();
                }
            }
            // Clearing lets the same object begin new transactions afterwards; the dirty flag and
            // URIs are not reset here.
            mDatabases.clear();
        }
    }
}
