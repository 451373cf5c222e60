/*
 * Serves log and session rows from a SQLite database through Android's content provider interface,
 * routing each URI through a static matcher to either the log view or the sessions table. Each
 * query, insert, delete, update, bulkInsert and applyBatch call first waits on an access latch
 * that a dedicated handler thread releases, then stores the shared database helper in a
 * thread-local that the private helpers read. Writes run inside a per-thread Transaction: nested
 * calls join whatever transaction the thread already holds, bulkInsert and applyBatch open theirs
 * as a batch and yield the database periodically, and endTransaction sends the change notification
 * when the transaction was marked dirty.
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
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteTransactionListener;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.velnenor.lifelog.logger.util.HandlerThreadFactory;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Content provider for logs and sessions.
 */
public class LogProvider extends ContentProvider implements SQLiteTransactionListener {

	// The Log path
	private static final int LOG = 1000;

	// The Log ID path
	private static final int LOG_ID = 1001;

	// The Session path
	private static final int SESSION = 2000;

	// The Session ID path
	private static final int SESSION_ID = 2001;

	// UriMatcher, used to decode incoming URIs.
	private static UriMatcher sUriMatcher;

	static {
		// Two authority paths are registered, each with a "/#" variant that matches only a numeric
		// last segment; any other URI matches NO_MATCH and falls into the default branches, which
		// return null, 0 or throw depending on the method.
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI("com.velnenor.lifelog.logger.provider.log", "log", LOG);
		sUriMatcher.addURI("com.velnenor.lifelog.logger.provider.log", "log/#", LOG_ID);
		sUriMatcher.addURI("com.velnenor.lifelog.logger.provider.log", "session", SESSION);
		sUriMatcher.addURI("com.velnenor.lifelog.logger.provider.log", "session/#", SESSION_ID);
	}

	/**
	 * The maximum number of rows that will be inserted in a bulkInsert before
	 * yielding the database for a while.
	 */
	private static final int BULK_INSERTS_PER_YIELD_POINT = 50;

	/**
	 * The maximum number of operations to be performed in a batch between
	 * yield points.
	 */
	private static final int MAX_OPERATIONS_PER_YIELD_POINT = 500;

	/**
	 * The amount of time to sleep (in milliseconds) between yields
	 */
	protected static final int SLEEP_AFTER_YIELD_DELAY = 4000;

	/**
	 * Serves both as the table name for log inserts, deletes and updates and as the tag under
	 * which the Transaction stores and later returns the writable database for yielding.
	 */
	private static final String LOG_DATABASE_TAG = "log";

	private Context mContext;

	/**
	 * Each entry point sets this to mDatabaseHelper on its own thread before calling the private
	 * helpers, which read it with get(); on a thread where no entry point has set it, get()
	 * returns null.
	 */
	private ThreadLocal<LogDatabaseHelper> mLogHelper = new ThreadLocal<LogDatabaseHelper>();

	/**
	 * Holds the thread's open transaction between startTransaction and endTransaction, so an
	 * insert called from bulkInsert on the same thread finds and joins the batch transaction
	 * instead of starting its own.
	 */
	private ThreadLocal<Transaction> mTransactionHolder = new ThreadLocal<Transaction>();

	/**
	 * Scratch values reused by insertLog and updateLog; each clears it and copies the caller's
	 * values in before rewriting columns, so the caller's ContentValues are never modified.
	 */
	private final ContentValues mValues = new ContentValues();

	private Handler mHandler;

	private HandlerThread mHandlerThread;

	private LogDatabaseHelper mDatabaseHelper;

	private static final String THREAD_NAME = "log-provider";

	/**
	 * Posted to the handler thread, where run() releases the latch only once the looper reaches
	 * it, so waiters block until the messages queued before it have been handled.
	 */
	private static final class AccessLatch implements Runnable {

		private CountDownLatch mLatch = new CountDownLatch(1);

		@Override
		public void run() {
			mLatch.countDown();
		}

		public void await() throws InterruptedException {
			mLatch.await();
		}

	}

	/**
	 * Volatile so that a latch replaced by reset on one thread is seen by callers on other
	 * threads; a caller that read the previous latch waits on that one, which may already be
	 * released.
	 */
	private volatile AccessLatch mAccessLatch;

	private final Object mLatchLock = new Object();

	/**
	 * Constructor
	 */
	public LogProvider() {
	}

	/**
	 * The latch is created, the helper obtained and the latch posted under mLatchLock, so this
	 * cannot interleave with reset; onCreate returns without waiting for the latch to be released.
	 */
	@Override
	public boolean onCreate() {
		mContext = getContext();
		mHandlerThread = HandlerThreadFactory.createHandlerThread(THREAD_NAME);
		mHandlerThread.start();
		mHandler = new Handler(mHandlerThread.getLooper());
		synchronized (mLatchLock) {
			// Access is blocked until the handler thread releases the latch
			mAccessLatch = new AccessLatch();
			mDatabaseHelper = LogDatabaseHelper.getInstance(mContext);
			mHandler.post(mAccessLatch);
		}
		return true;
	}

	/**
	 * The thread-local removals affect only the thread calling shutdown; quitSafely lets
	 * already-queued messages, including any pending latch, run before the looper stops.
	 */
	@Override
	public void shutdown() {
		super.shutdown();
		mLogHelper.remove();
		mTransactionHolder.remove();
		if (mHandlerThread != null) {
			mHandlerThread.quitSafely();
		}
	}

	/**
	 * An interrupt stops the wait, restores the thread's interrupt flag and lets the caller
	 * proceed without the latch having been released; a null latch does not wait at all.
	 */
	private void waitForAccess(final AccessLatch latch) {
		if (latch != null) {
			try {
				latch.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		waitForAccess(mAccessLatch);
		mLogHelper.set(mDatabaseHelper);
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

		String[] selectionArgsWithId;
		Cursor cursor = null;
		switch (sUriMatcher.match(uri)) {
		case LOG: {
			setTablesProjectionMapForLog(queryBuilder);
			cursor = queryLog(queryBuilder, projection, selection, selectionArgs, sortOrder);
			break;
		}
		case LOG_ID: {
			setTablesProjectionMapForLog(queryBuilder);
			String id = uri.getLastPathSegment();
			// The id goes first because the builder places the appendWhere clause before the
			// caller's selection; for example, args {"5"} and URI log/12 become {"12","5"}.
			selectionArgsWithId = insertSelectionArg(selectionArgs, id);
			queryBuilder.appendWhere("_id=?");
			cursor = queryLog(queryBuilder, projection, selection, selectionArgsWithId, sortOrder);
			break;
		}
		case SESSION: {
			queryBuilder.setTables("sessions");
			cursor = queryLog(queryBuilder, projection, selection, selectionArgs, sortOrder);
			break;
		}
		case SESSION_ID: {
			queryBuilder.setTables("sessions");
			String id = uri.getLastPathSegment();
			selectionArgsWithId = insertSelectionArg(selectionArgs, id);
			queryBuilder.appendWhere("_id=?");
			cursor = queryLog(queryBuilder, projection, selection, selectionArgsWithId, sortOrder);
			break;
		}
		default:
			break;
		}
		// Only a matched URI yields a cursor; it is registered for the request URI, and
		// notifyChange later signals the authority URI.
		if (cursor != null) {
			ContentResolver cr = mContext.getContentResolver();
			cursor.setNotificationUri(cr, uri);
		}
		return cursor;
	}

	private Cursor queryLog(SQLiteQueryBuilder queryBuilder, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		LogDatabaseHelper helper = mLogHelper.get();
		SQLiteDatabase db = helper.getReadableDatabase();
		return queryBuilder.query(db, projection, selection, selectionArgs, null /* groupBy */, null /* having */, sortOrder, null /* limit*/ );
	}

	private interface LogDeleteQuery {
		String[] COLUMNS = new String[]{
				"_id",
				"uuid",
				"user",
				"mimetype",
				"data1"
		};
	}

	private interface LogUpdateQuery {
		String[] COLUMNS = new String[]{
				"_id",
				"uuid",
				"user",
				"mimetype"
		};
	}

	/**
	 * Only the first call on a thread creates a transaction, so its callerIsBatch value decides
	 * whether later non-batch calls may finish it; later calls just receive the existing one.
	 */
	private Transaction startTransaction(boolean callerIsBatch) {
		Transaction transaction = mTransactionHolder.get();
		if (transaction == null) {
			LogDatabaseHelper helper = mLogHelper.get();
			SQLiteDatabase db = helper.getWritableDatabase();
			transaction = new Transaction(callerIsBatch);
			transaction.startTransactionForDb(db, LOG_DATABASE_TAG, this);
			mTransactionHolder.set(transaction);
		}
		return transaction;
	}

	private void endTransaction(boolean callerIsBatch) {
		Transaction transaction = mTransactionHolder.get();
		if (transaction != null) {
			// A non-batch caller leaves a batch transaction open, so each insert inside bulkInsert
			// returns without finishing it and only the outer batch call commits and notifies; the
			// finally clears the holder even if finish throws.
			if (!transaction.isBatch() || callerIsBatch) {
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
	}

	/**
	 * If insertInTransaction throws, markSuccessful is skipped but endTransaction still runs and
	 * clears the thread's transaction; the transaction is marked dirty only when a row URI comes
	 * back.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		waitForAccess(mAccessLatch);
		mLogHelper.set(mDatabaseHelper);
		Transaction transaction = startTransaction(/* callerIsBatch */false);
		Uri result;
		try {
			result = insertInTransaction(uri, values);
			if (result != null) {
				transaction.markDirty();
			}
			transaction.markSuccessful(/* callerIsBatch */false);
		} finally {
			endTransaction(/* callerIsBatch */false);
		}
		return result;
	}

	/**
	 * {@link #insert} a row, given that a transaction has already been started.
	 *
	 * @param uri The content:// URI of the insertion request.
	 * @param values A set of column_name/value pairs to add to the database.
	 * @return The row URI of the inserted row
	 */
	protected Uri insertInTransaction(Uri uri, ContentValues values) {
		int match = sUriMatcher.match(uri);
		long result = 0;
		switch (match) {
		case LOG: {
			result = insertLog(values);
			break;
		}
		case SESSION: {
			result = mLogHelper.get().getWritableDatabase().insert("sessions", null, values);
			break;
		}
		default:
			break;
		}
		// db.insert returns -1 on failure, which maps to null; a returned row id is appended to
		// the request URI, for example log plus 7 gives log/7.
		return result < 0 ? null : ContentUris.withAppendedId(uri, result);
	}

	/**
	 * Requires non-empty uuid, user and mimetype, throwing IllegalArgumentException otherwise,
	 * then replaces the user name and mimetype with the ids the helper returns; for example {uuid,
	 * user, mimetype, time} is stored as {uuid, time, user_id, mimetype_id}.
	 */
	private long insertLog(ContentValues values) {
		mValues.clear();
		mValues.putAll(values);

		String uuid = mValues.getAsString("uuid");
		if (TextUtils.isEmpty(uuid)) {
			throw new IllegalArgumentException("uuid is required");
		}

		String usersName = mValues.getAsString("user");
		if (TextUtils.isEmpty(usersName)) {
			throw new IllegalArgumentException("user is required");
		}

		String mimetype = mValues.getAsString("mimetype");
		if (TextUtils.isEmpty(mimetype)) {
			throw new IllegalArgumentException("mimetype is required");
		}

		LogDatabaseHelper helper = mLogHelper.get();
		SQLiteDatabase db = helper.getWritableDatabase();

		long usersId = helper.getUserId(usersName);
		mValues.put("user_id", usersId);
		mValues.remove("user");

		long mimetypeId = helper.getMimetypeId(mimetype);
		mValues.put("mimetype_id", mimetypeId);
		mValues.remove("mimetype");
		return db.insert(LOG_DATABASE_TAG, null, mValues);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		waitForAccess(mAccessLatch);
		mLogHelper.set(mDatabaseHelper);
		Transaction transaction = startTransaction(/* callerIsBatch */false);
		int deleteCount;
		try {
			deleteCount = deleteInTransaction(uri, selection, selectionArgs);
			if (deleteCount > 0) {
				transaction.markDirty();
			}
			transaction.markSuccessful(/* callerIsBatch */false);
		} finally {
			endTransaction(/* callerIsBatch */false);
		}
		return deleteCount;
	}

	/**
	 * {@link #delete} a row, given that a transaction has already been started.
	 *
	 * @return The number of rows deleted
	 */
	protected int deleteInTransaction(Uri uri, String selection, String[] selectionArgs) {
		// There is no default branch, so an unmatched URI deletes nothing and returns 0.
		int deleteCount = 0;
		int match = sUriMatcher.match(uri);
		switch (match) {
		case LOG: {
			deleteCount = deleteLog(selection, selectionArgs);
			break;
		}
		case LOG_ID: {
			long logId = ContentUris.parseId(uri);
			deleteCount = deleteLog("_id=?", new String[]{String.valueOf(logId)});
			break;
		}
		case SESSION: {
			LogDatabaseHelper helper = mLogHelper.get();
			SQLiteDatabase db = helper.getWritableDatabase();
			deleteCount = db.delete("sessions", selection, selectionArgs);
			break;
		}
		case SESSION_ID: {
			LogDatabaseHelper helper = mLogHelper.get();
			SQLiteDatabase db = helper.getWritableDatabase();
			long sessionId = ContentUris.parseId(uri);
			deleteCount = db.delete("sessions", "_id=?", new String[]{String.valueOf(sessionId)});
			break;
		}
		}
		return deleteCount;
	}

	/**
	 * Matching rows are first found through the public query method, which waits on the latch
	 * again and resets the thread's helper, and each found _id is then deleted one at a time so
	 * the count sums the per-row results.
	 */
	private int deleteLog(String whereClause, String[] whereArgs) {
		int deleteCount = 0;
		Cursor c = query(LogContract.Log.CONTENT_URI, LogDeleteQuery.COLUMNS, whereClause, whereArgs, null /* sortOrder */);
		if (c != null) {
			LogDatabaseHelper helper = mLogHelper.get();
			try {
				while (c.moveToNext()) {
					SQLiteDatabase db = helper.getWritableDatabase();
					long id = c.getLong(c.getColumnIndexOrThrow("_id"));
					deleteCount += db.delete(LOG_DATABASE_TAG, "_id=?", new String[]{String.valueOf(id)});
				}
			} finally {
				c.close();
			}
		}
		return deleteCount;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		waitForAccess(mAccessLatch);
		mLogHelper.set(mDatabaseHelper);
		Transaction transaction = startTransaction(/* callerIsBatch */false);
		int updateCount;
		try {
			updateCount = updateInTransaction(uri, values, selection, selectionArgs);
			if (updateCount > 0) {
				transaction.markDirty();
			}
			transaction.markSuccessful(/* callerIsBatch */false);
		} finally {
			endTransaction(/* callerIsBatch */false);
		}
		return updateCount;
	}

	/**
	 * {@link #update} a row, given that a transaction has already been started
	 */
	protected int updateInTransaction(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int updateCount = 0;
		String[] selectionArgsWithId;
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

		int match = sUriMatcher.match(uri);
		switch (match) {
		case LOG: {
			setTablesProjectionMapForLog(queryBuilder);
			updateCount = updateLog(queryBuilder, values, selection, selectionArgs);
			break;
		}
		case LOG_ID: {
			setTablesProjectionMapForLog(queryBuilder);
			String id = uri.getLastPathSegment();
			selectionArgsWithId = insertSelectionArg(selectionArgs, id);
			queryBuilder.appendWhere("_id=?");
			updateCount = updateLog(queryBuilder, values, selection, selectionArgsWithId);
			break;
		}
		case SESSION: {
			LogDatabaseHelper helper = mLogHelper.get();
			SQLiteDatabase db = helper.getWritableDatabase();
			updateCount = db.update("sessions", values, selection, selectionArgs);
			break;
		}
		case SESSION_ID: {
			// For URI session/7 with selection "x=?" and args {"3"}, the update runs with where
			// "_id=? AND (x=?)" and args {"7","3"}.
			String id = uri.getLastPathSegment();
			selectionArgsWithId = insertSelectionArg(selectionArgs, id);
			queryBuilder.appendWhere("_id=?");

			LogDatabaseHelper helper = mLogHelper.get();
			SQLiteDatabase db = helper.getWritableDatabase();
			// The id is the first bind argument, so it leads the where clause
			String where = TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ")";
			updateCount = db.update("sessions", values, where, selectionArgsWithId);
			break;
		}
		default:
			break;
		}
		return updateCount;
	}

	/**
	 * The identity columns _id, uuid, user and mimetype are stripped so they are never rewritten;
	 * each matched row counts toward the result even when no column remains and no update is
	 * issued.
	 */
	private int updateLog(SQLiteQueryBuilder queryBuilder, ContentValues values, String selection, String[] selectionArgs) {
		int updateCount = 0;
		mValues.clear();
		mValues.putAll(values);
		mValues.remove("_id");
		mValues.remove("uuid");
		mValues.remove("user");
		mValues.remove("mimetype");

		LogDatabaseHelper helper = mLogHelper.get();
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor c = queryLog(queryBuilder, LogUpdateQuery.COLUMNS, selection, selectionArgs, null /* sortOrder */);
		if (c != null) {
			try {
				while (c.moveToNext()) {
					long logId = c.getLong(c.getColumnIndexOrThrow("_id"));
					if (mValues.size() > 0) {
						db.update(LOG_DATABASE_TAG, mValues, "_id =?", new String[]{String.valueOf(logId)});
					}
					updateCount++;
				}
			} finally {
				c.close();
			}
		}
		return updateCount;
	}

	@Override
	public int bulkInsert(Uri uri, @NonNull ContentValues[] values) {
		waitForAccess(mAccessLatch);
		mLogHelper.set(mDatabaseHelper);
		Transaction transaction = startTransaction(/* callerIsBatch */true);
		// Inserts go through insert, which joins this batch transaction; with 120 values the loop
		// yields after the 50th and 100th rows, and the returned count is always the array length,
		// whatever each insert returned.
		int numValues = values.length;
		try {
			int opCount = 0;
			for (int i = 0; i < numValues; i++) {
				insert(uri, values[i]);
				if (++opCount >= BULK_INSERTS_PER_YIELD_POINT) {
					opCount = 0;
					try {
						this.yield(transaction);
					} catch (RuntimeException re) {
						transaction.markYieldFailed();
						throw re;
					}
				}
			}
			transaction.markSuccessful(/* callerIsBatch */true);
		} finally {
			endTransaction(/* callerIsBatch */true);
		}
		return numValues;
	}

	@Override
	public ContentProviderResult[] applyBatch(@NonNull ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		waitForAccess(mAccessLatch);
		mLogHelper.set(mDatabaseHelper);
		int ypCount = 0;
		int opCount = 0;
		Transaction transaction = startTransaction(/* callerIsBatch */true);
		try {
			int numOperations = operations.size();
			ContentProviderResult[] results = new ContentProviderResult[numOperations];
			for (int i = 0; i < numOperations; i++) {
				// The counter is checked before it can be reset, so at most 499 operations may run
				// without a yield point between them; 500 operations with no yield-allowed flag
				// throw at index 499, reporting the number of successful yields so far.
				if (++opCount >= MAX_OPERATIONS_PER_YIELD_POINT) {
					throw new OperationApplicationException(
							"Too many operations between yield points.", ypCount);
				}
				ContentProviderOperation operation = operations.get(i);
				// The first operation never yields, and ypCount rises only when the database
				// actually gave way to another thread.
				if (i > 0 && operation.isYieldAllowed()) {
					opCount = 0;
					boolean yield = false;
					try {
						yield = this.yield(transaction);
					} catch (RuntimeException re) {
						transaction.markYieldFailed();
						throw re;
					}
					if (yield) {
						ypCount++;
					}
				}
				// Each operation receives the results array filled so far, so it can reference
				// earlier results by index.
				results[i] = operation.apply(this, results, i);
			}
			transaction.markSuccessful(/* callerIsBatch */true);
			return results;
		} finally {
			endTransaction(/* callerIsBatch */true);
		}
	}

	/**
	 * Strict mode makes the builder reject projection columns that are absent from the projection
	 * map, so log queries can only read the columns listed in sLogProjectionMap from the view the
	 * helper names.
	 */
	private void setTablesProjectionMapForLog(SQLiteQueryBuilder queryBuilder) {
		LogDatabaseHelper helper = mLogHelper.get();
		String tables = helper.getLogView();

		queryBuilder.setTables(tables);
		queryBuilder.setProjectionMap(sLogProjectionMap);
		queryBuilder.setStrict(true);
	}

	/**
	 * A null array becomes a single-element array; otherwise the id is placed first and the
	 * caller's arguments are shifted one position to the right.
	 */
	private String[] insertSelectionArg(String[] selectionArgs, String arg) {
		final String[] newSelectionArgs;
		if (selectionArgs == null) {
			newSelectionArgs = new String[]{arg};
		} else {
			newSelectionArgs = new String[selectionArgs.length + 1];
			newSelectionArgs[0] = arg;
			System.arraycopy(selectionArgs, 0, newSelectionArgs, 1, selectionArgs.length);
		}
		return newSelectionArgs;
	}

	/**
	 * yieldIfContendedSafely commits the work done so far and briefly releases the database only
	 * if another thread is waiting, waiting up to the delay before starting a new transaction; it
	 * returns false when no database is stored under the tag.
	 */
	protected boolean yield(Transaction transaction) {
		SQLiteDatabase db = transaction.getDbForTag(LOG_DATABASE_TAG);
		return db != null && db.yieldIfContendedSafely(SLEEP_AFTER_YIELD_DELAY);
	}

	/**
	 * Notifies the system that the contents of this provider have changed.
	 * <p>
	 * Called from {@link #endTransaction(boolean)} when the transaction is dirty.
	 */
	protected void notifyChange() {
		mContext.getContentResolver().notifyChange(LogContract.AUTHORITY_URI, null);
	}

	@Override
	public String getType(Uri uri) {
		String result;
		switch (sUriMatcher.match(uri)) {
		case LOG: {
			result = "vnd.android.cursor.dir/vnd.sonymobile.lifelog.logger.provider.log";
			break;
		}
		// Only the item case sets the thread's helper itself, because getType does not pass
		// through the latch wait; session URIs have no type here and throw like unmatched ones.
		case LOG_ID: {
			long id = ContentUris.parseId(uri);
			mLogHelper.set(mDatabaseHelper);
			LogDatabaseHelper helper = mLogHelper.get();
			result = helper.getLogMimetype(id);
			break;
		}
		default:
			throw new IllegalArgumentException();
		}
		return result;
	}

	/**
	 * The provider passes itself as the transaction listener in startTransaction; these callbacks
	 * do nothing.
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
	 * Lists the only columns log queries may request; the map is built once when the class loads
	 * and is shared by every instance.
	 */
	private static final ProjectionMap sLogProjectionMap = ProjectionMap.builder()
			.add("_id")
			.add("uuid")
			.add("user")
			.add("mimetype")
			.add("time")
			.add("timezone_offset")
			.add("is_pending")
			.add("upload_id")
			.add("activity_id")
			.add("upload_time")
			.add("retry_count")
			.add("data1")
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
			.build();



    /**
     * Reset the content provider.
     *
     * Resets the database and blocks access until the handler thread
     * releases the new access latch.
     *
     * @param keepSessions True if the sessions should be kept, otherwise they will be deleted
     */
    public void reset(boolean keepSessions) {
        // The helper reset runs on the calling thread under the lock, and the new latch is posted
        // only afterwards, so callers that read the new latch stay blocked until the reset has
        // finished and the handler reaches the latch.
        synchronized (mLatchLock) {
            mAccessLatch = new AccessLatch();
            mDatabaseHelper.reset(keepSessions);
            mHandler.post(mAccessLatch);
        }
    }
}
