/*
 * Exposes six kinds of records (data, lifelog, ael_log, locations, body_metrics and
 * life_bookmark_attachments) from one SQLite database through the ContentProvider interface, each
 * reachable as a collection URI or as a single-row URI ending in a numeric id. Every public call
 * first turns the URI into a match code with the static UriMatcher, then switches on that code to
 * pick a table, view, projection map and column list. Reads of the four kinds that carry an
 * identity go through views joined with the identities table, while body metrics and attachments
 * are read straight from their tables. Inserts swap the caller's identity text for an integer key
 * that DatabaseHelper finds or creates. Updates and deletes first select the matching row ids,
 * then change each row by its _id and notify observers only when at least one row changed.
 * onCreate must run before any other call, because it builds the helper that every other method
 * uses.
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
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

import com.velnenor.lifelog.activityengine.analytics.google.ReleaseType;
import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.activityengine.model.Config;
import com.velnenor.lifelog.logger.smartwear.Smartwear;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores data for smart wear.
 * Provides an interface to store/retrieve data from a database using the SQLite database
 */
public class SmartwearProvider extends ContentProvider {

    /**
     * Authority under which every path in the static block is registered; a URI with any other
     * authority gets no match.
     */
    private static final String AUTHORITY = "com.velnenor.lifelog.logger.provider.smartwear";

    /**
     * Base URI for this authority; updateData appends row ids to it when it records which rows
     * changed.
     */
    private final static Uri CONTENT_URI = Uri.parse("content://com.velnenor.lifelog.logger"
            + ".provider.smartwear");

    /**
     * Each record kind has a collection code ending in 000 and a single-row code one higher; every
     * switch in this class lists both codes of a kind together.
     */
    private static final int DATA = 1000;
    private static final int DATA_ID = 1001;

    private static final int LIFELOG = 2000;
    private static final int LIFELOG_ID = 2001;

    private static final int LOCATIONS = 3000;
    private static final int LOCATIONS_ID = 3001;

    private static final int AEL_LOG = 4000;
    private static final int AEL_LOG_ID = 4001;

    private static final int BODY_METRICS = 5000;
    private static final int BODY_METRICS_ID = 5001;

    private static final int ATTACHMENTS = 8000;
    private static final int ATTACHMENTS_ID = 8001;

    /**
     * Starts as NO_MATCH, so match() returns -1 for any unregistered URI and that URI falls to the
     * default branch of each switch.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Columns a query on the data view may name; setTablesProjectionMap installs this map on the
     * query builder, so a projection naming a column outside it is rejected instead of reaching
     * SQL.
     */
    private static final ProjectionMap sDataProjectionMap = ProjectionMap.builder()
            .add("_id")
            .add("timestamp")
            .add("identity")
            .add("activity_type")
            .add("activity_data")
            .build();

    /**
     * Columns readable from the lifelog view, including the identity text that the view joins in
     * from the identities table.
     */
    private static final ProjectionMap sLifelogProjectionMap = ProjectionMap.builder()
            .add("_id")
            .add("start_time")
            .add("end_time")
            .add("identity")
            .add("activity_type")
            .add("activity_data")
            .add("product_name")
            .build();

    /**
     * Columns readable from the ael_log view; the list matches the lifelog one because both tables
     * share one schema.
     */
    private static final ProjectionMap sAelLogProjectionMap = ProjectionMap.builder()
            .add("_id")
            .add("start_time")
            .add("end_time")
            .add("identity")
            .add("activity_type")
            .add("activity_data")
            .add("product_name")
            .build();

    /**
     * Columns readable from the attachments table, which has no identity column and is queried
     * directly, not through a view.
     */
    private static final ProjectionMap sAttachmentsProjectionMap = ProjectionMap.builder()
            .add("_id")
            .add("content_type")
            .add("attachment_uri")
            .add("log_id")
            .build();

    /**
     * Columns readable from the locations view.
     */
    private static final ProjectionMap sLocationsProjectionMap = ProjectionMap.builder()
            .add("_id")
            .add("accuracy")
            .add("altitude")
            .add("identity")
            .add("latitude")
            .add("longitude")
            .add("time")
            .add("product_name")
            .build();

    /**
     * Columns readable from body_metrics, which stores identity as its own text column, so no join
     * is needed to expose it.
     */
    private static final ProjectionMap sBodyMetricsProjectionMap = ProjectionMap.builder()
            .add("_id")
            .add("identity")
            .add("time")
            .add("type")
            .add("value")
            .add("product_name")
            .build();

    /**
     * Kept from onCreate and used only to reach the ContentResolver for change notifications.
     */
    private Context mContext;
    /**
     * Built once in onCreate and shared by every call; the database file is opened lazily the
     * first time a readable or writable database is requested.
     */
    private DatabaseHelper mDatabaseHelper;

    static {
        // Registers each table name as a collection path and the same name plus "/#" as a
        // single-row path; "#" matches digits only, so "lifelog/42" yields LIFELOG_ID while
        // "lifelog/abc" yields no match.
        final UriMatcher matcher = sUriMatcher;
        matcher.addURI(AUTHORITY, Tables.DATA, DATA);
        matcher.addURI(AUTHORITY, Tables.DATA + "/#", DATA_ID);

        matcher.addURI(AUTHORITY, Tables.LIFELOG, LIFELOG);
        matcher.addURI(AUTHORITY, Tables.LIFELOG + "/#", LIFELOG_ID);

        matcher.addURI(AUTHORITY, Tables.AEL_LOG, AEL_LOG);
        matcher.addURI(AUTHORITY, Tables.AEL_LOG + "/#", AEL_LOG_ID);

        matcher.addURI(AUTHORITY, Tables.ATTACHMENTS, ATTACHMENTS);
        matcher.addURI(AUTHORITY, Tables.ATTACHMENTS + "/#",
                ATTACHMENTS_ID);

        matcher.addURI(AUTHORITY, Tables.LOCATIONS, LOCATIONS);
        matcher.addURI(AUTHORITY, Tables.LOCATIONS + "/#",
                LOCATIONS_ID);

        matcher.addURI(AUTHORITY, Tables.BODY_METRICS,
                BODY_METRICS);
        matcher.addURI(AUTHORITY, Tables.BODY_METRICS + "/#",
                BODY_METRICS_ID);
    }

    /**
     * Only stores the context and builds the helper; SQLiteOpenHelper defers opening or creating
     * the database until first use, so no disk work happens here.
     */
    @Override
    public boolean onCreate() {
        mContext = getContext();
        mDatabaseHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * Returns a directory MIME type for collection codes and an item type for single-row codes;
     * unlike query, which returns null for an unknown URI, this throws IllegalArgumentException.
     */
    @Override
    public String getType(Uri uri) {
        final int match = sUriMatcher.match(uri);

        switch (match) {
            case DATA:
                return "vnd.android.cursor.dir/vnd.sonymobile.lifelog.logger.provider.smartwear";
            case DATA_ID:
                return "vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.smartwear";

            case LIFELOG:
                return "vnd.android.cursor.dir/vnd.sonymobile.lifelog.logger.provider.smartwear.lifelog";
            case LIFELOG_ID:
                return "vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.smartwear.lifelog";

            case AEL_LOG:
                return "vnd.android.cursor.dir/vnd.sonymobile.lifelog.logger.provider.smartwear.ael_log";
            case AEL_LOG_ID:
                return "vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.smartwear.ael_log";

            case LOCATIONS:
                return "vnd.android.cursor.dir/vnd.sonymobile.lifelog.logger.provider.smartwear.locations";
            case LOCATIONS_ID:
                return "vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.smartwear.locations";

            case BODY_METRICS:
                return "vnd.android.cursor.dir/vnd.sonymobile.lifelog.logger.provider.smartwear.body_metrics";
            case BODY_METRICS_ID:
                return "vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.smartwear.body_metrics";

            case ATTACHMENTS:
                return "vnd.android.cursor.dir/vnd.sonymobile.lifelog.logger.provider.smartwear"
                        + ".life_bookmark_attachments";
            case ATTACHMENTS_ID:
                return "vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.smartwear"
                        + ".life_bookmark_attachments";

            default:
                throw new IllegalArgumentException("Uri " + uri + " not supported");
        }
    }

    /**
     * Builds the query on the view or table chosen by setTablesProjectionMap and returns a cursor
     * that watches the requested URI; no grouping, having or limit is ever applied.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Logging happens only for the internal release type, so other builds skip building the
        // log string.
        if (Config.RELEASE_TYPE == ReleaseType.INTERNAL) {
            Logger.d(LogcatCategory.SMART_WEAR, "query in SmartWearProvider , " + "uri : " + uri);
        }

        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        final int match = sUriMatcher.match(uri);
        Cursor cursor = null;
        switch (match) {
            // Collection URIs pass the caller's selection and arguments to the builder unchanged.
            case LIFELOG:
            case SmartwearProvider.DATA:
            case SmartwearProvider.AEL_LOG:
            case LOCATIONS:
            case BODY_METRICS:
            case ATTACHMENTS:
                setTablesProjectionMap(match, qb);
                final SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
                cursor = qb.query(db, projection, selection, selectionArgs,
                        null, null, sortOrder, null);
                break;
            // For a single-row URI the id from the last path segment must be the first argument,
            // because appendWhere puts "_id=?" ahead of the caller's selection; for "lifelog/7"
            // with selection "start_time>?" and args ["100"], the WHERE becomes (_id=?) AND
            // (start_time>?) with args ["7","100"].
            case LIFELOG_ID:
            case DATA_ID:
            case AEL_LOG_ID:
            case LOCATIONS_ID:
            case BODY_METRICS_ID:
            case ATTACHMENTS_ID:
                setTablesProjectionMap(match, qb);
                String id = uri.getLastPathSegment();
                final String[] selArgs = insertSelectionArg(selectionArgs, id);
                qb.appendWhere("_id" + "=?");
                final SQLiteDatabase db_id = mDatabaseHelper.getReadableDatabase();
                cursor = qb.query(db_id, projection, selection, selArgs,
                        null, null, sortOrder, null);
                break;
            // An unmatched URI does not throw here; the method returns a null cursor.
            default:
                break;
        }
        // Ties the cursor to the requested URI so its observers hear the notifyChange calls made
        // by delete, update and bulkInsert on that URI.
        if (cursor != null) {
            final ContentResolver cr = mContext.getContentResolver();
            cursor.setNotificationUri(cr, uri);
        }
        return cursor;
    }

    /**
     * Accepts collection URIs only; a single-row or unknown URI throws before the database is
     * opened, and the new row's URI is the request URI with the new row id appended.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (Config.RELEASE_TYPE == ReleaseType.INTERNAL) {
            Logger.d(LogcatCategory.SMART_WEAR, "insert in SmartWearProvider " + uri + " , " +
                    "values : " + values);
        }
        final int match = sUriMatcher.match(uri);
        String table = null;
        String identityColumnName = null;
        String identityIdColumnName = null;
        switch (match) {
            // The four kinds stored with an identity_id foreign key set both column names, so the
            // identity text can be swapped for its key below.
            case DATA:
                table = Tables.DATA;
                identityColumnName = IdentityColumns.IDENTITY;
                identityIdColumnName = DataColumns.IDENTITY_ID;
                break;
            case LIFELOG:
                table = Tables.LIFELOG;
                identityColumnName = IdentityColumns.IDENTITY;
                identityIdColumnName = LifelogColumns.IDENTITY_ID;
                break;
            case AEL_LOG:
                table = Tables.AEL_LOG;
                identityColumnName = IdentityColumns.IDENTITY;
                identityIdColumnName = AelLogColumns.IDENTITY_ID;
                break;
            case LOCATIONS:
                table = Tables.LOCATIONS;
                identityColumnName = IdentityColumns.IDENTITY;
                identityIdColumnName = LocationsColumns.IDENTITY_ID;
                break;
            // Body metrics and attachments leave both names null, so their values are stored
            // exactly as given.
            case BODY_METRICS:
                table = Tables.BODY_METRICS;
                break;
            case ATTACHMENTS:
                table = Tables.ATTACHMENTS;
                break;
            default:
                throw new IllegalArgumentException("Unknown match for uri");
        }
        final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        // Changes the caller's ContentValues in place: the text identity is replaced by its
        // integer key, because the tables store only identity_id and the views join the text back
        // in on reads.
        if (identityColumnName != null) {
            final String identity = values.getAsString(identityColumnName);
            final long identityId = mDatabaseHelper.getIdentityId(identity);

            values.put(identityIdColumnName, identityId);
            values.remove(identityColumnName);
        }
        // SQLiteDatabase.insert returns -1 when the row cannot be stored, which is reported as a
        // null URI; otherwise row 12 inserted via ".../data" is returned as ".../data/12".
        final long rowId = db.insert(table, null, values);
        if (rowId < 0) {
            return null;
        }
        return ContentUris.withAppendedId(uri, rowId);
    }

    /**
     * Returns the number of rows removed, which is the length of the per-row URI list that
     * deleteData builds.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (Config.RELEASE_TYPE == ReleaseType.INTERNAL) {
            Logger.d(LogcatCategory.SMART_WEAR, "delete in SmartWearProvider , " + uri);
        }
        int match = sUriMatcher.match(uri);
        List<Uri> uriToNotify = new ArrayList<>();
        switch (match) {
            case DATA_ID:
            case LIFELOG_ID:
            case LOCATIONS_ID:
            case BODY_METRICS_ID:
            case AEL_LOG_ID:
            case ATTACHMENTS_ID:
                // A single-row delete builds its own "_id=?" selection from the URI's id and
                // ignores any selection and arguments the caller passed.
                final long id = ContentUris.parseId(uri);
                uriToNotify = deleteData(match, "_id" + "=?", new String[]{
                        String.valueOf(id)
                });
                break;
            case DATA:
            case LIFELOG:
            case LOCATIONS:
            case BODY_METRICS:
            case AEL_LOG:
            case ATTACHMENTS:
                uriToNotify = deleteData(match, selection, selectionArgs);
                break;
            default:
                break;
        }
        // Notifies once, on the URI that was passed in, and only when at least one row was
        // removed.
        if (!uriToNotify.isEmpty()) {
            mContext.getContentResolver().notifyChange(uri, null);
        }
        return uriToNotify.size();
    }

    /**
     * Finds the rows to remove by running this provider's own query on the kind's collection URI,
     * so the same views and strict projection apply, then deletes each found row from the base
     * table by _id. A row counts as deleted only when its single delete raises the running total.
     */
    private List<Uri> deleteData(int match, String where, String[] selectionArgs) {
        List<Uri> uriToNotify = new ArrayList<>();
        String[] columns;
        String table;
        Uri contentUri;
        Cursor cursor;
        // Every DeleteQuery column list starts with _id, so its index constant is 0 in every
        // branch.
        int idIndex = 0;
        switch (match) {
            case DATA_ID:
            case DATA:
                table = Tables.DATA;
                columns = DataDeleteQuery.COLUMNS;
                contentUri = Smartwear.Data.CONTENT_URI;
                // The where clause passes straight through; for a single-row request it is
                // "_id=?", which the view resolves against the table's own _id because each view
                // aliases that column as _id.
                cursor = query(contentUri, columns, where, selectionArgs, null);
                idIndex = DataDeleteQuery._ID;
                break;
            case LIFELOG_ID:
            case LIFELOG:
                table = Tables.LIFELOG;
                columns = LifelogDeleteQuery.COLUMNS;
                contentUri = Smartwear.Lifelog.CONTENT_URI;
                cursor = query(contentUri, columns, where, selectionArgs, null);
                idIndex = LifelogDeleteQuery._ID;
                break;
            case LOCATIONS_ID:
            case LOCATIONS:
                table = Tables.LOCATIONS;
                columns = LocationsDeleteQuery.COLUMNS;
                contentUri = Smartwear.Locations.CONTENT_URI;
                cursor = query(contentUri, columns, where, selectionArgs, null);
                idIndex = LocationsDeleteQuery._ID;
                break;
            case BODY_METRICS_ID:
            case BODY_METRICS:
                table = Tables.BODY_METRICS;
                columns = BodyMetricsDeleteQuery.COLUMNS;
                contentUri = Smartwear.BodyMetrics.CONTENT_URI;
                cursor = query(contentUri, columns, where, selectionArgs, null);
                idIndex = BodyMetricsDeleteQuery._ID;
                break;

            case AEL_LOG_ID:
            case AEL_LOG:
                table = Tables.AEL_LOG;
                columns = AelLogDeleteQuery.COLUMNS;
                contentUri = Smartwear.AelLog.CONTENT_URI;
                cursor = query(contentUri, columns, where, selectionArgs, null);
                idIndex = AelLogDeleteQuery._ID;
                break;
            case ATTACHMENTS_ID:
            case ATTACHMENTS:
                table = Tables.ATTACHMENTS;
                columns = AttachmentsDeleteQuery.COLUMNS;
                contentUri = Smartwear.Attachments.CONTENT_URI;
                cursor = query(contentUri, columns, where, selectionArgs, null);
                idIndex = AttachmentsDeleteQuery._ID;
                break;
            // delete calls this only with the twelve registered codes, so reaching this branch
            // means a code was added without a table mapping here.
            default:
                throw new IllegalStateException("Uri not supported");
        }
        // query returns null for a URI it cannot match, in which case nothing is deleted and an
        // empty list is returned.
        if (cursor != null) {
            int updateCount = 0;
            int updateCountFirst = 0;
            try {
                while (cursor.moveToNext()) {
                    // SQLiteOpenHelper keeps the database open after the first call, so each later
                    // call in this loop returns the same open database.
                    SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
                    long rowId = cursor.getLong(idIndex);
                    String selection = "_id" + "=?";
                    // The running total grows only when this row's delete removed something; if
                    // totals go 0, 1, 1, a URI is added for the first row and none for the second.
                    updateCount = updateCount
                            + db.delete(table, selection, new String[]{String.valueOf(rowId)});
                    if (updateCount > updateCountFirst) {
                        uriToNotify.add(ContentUris.withAppendedId(contentUri, rowId));
                    }
                    updateCountFirst = updateCount;
                }
            } finally {
                // Closing in finally releases the cursor even when a delete throws partway through
                // the loop.
                cursor.close();
            }
        }
        return uriToNotify;
    }

    /**
     * Mirrors query in how it chooses the source and how it adds "_id=?" for single-row URIs, then
     * lets updateData change the matching rows; it returns how many rows changed.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        if (Config.RELEASE_TYPE == ReleaseType.INTERNAL) {
            Logger.d(LogcatCategory.SMART_WEAR, "update in SmartWearProvider , " +
                    "values : " + values);
        }

        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        List<Uri> uriToNotify = new ArrayList<>();
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case LIFELOG:
            case SmartwearProvider.DATA:
            case SmartwearProvider.AEL_LOG:
            case LOCATIONS:
            case BODY_METRICS:
            case ATTACHMENTS:
                setTablesProjectionMap(match, qb);
                // Collection URIs pass the caller's selection and arguments unchanged, so a null
                // selection updates every row visible through the view or table.
                uriToNotify = updateData(match, qb, values, selection, selectionArgs);
                break;
            case LIFELOG_ID:
            case SmartwearProvider.DATA_ID:
            case SmartwearProvider.AEL_LOG_ID:
            case LOCATIONS_ID:
            case BODY_METRICS_ID:
            case ATTACHMENTS_ID:
                setTablesProjectionMap(match, qb);
                // The row id goes first in the arguments for the same reason as in query: the
                // appended "_id=?" precedes the caller's selection in the built WHERE clause.
                String rowId = uri.getLastPathSegment();
                final String[] selArgs = insertSelectionArg(selectionArgs, rowId);
                qb.appendWhere("_id" + "=?");
                uriToNotify = updateData(match, qb, values, selection, selArgs);
                break;
            default:
                break;
        }
        // As in delete, a single notification is sent on the request URI and only when at least
        // one row was updated.
        if (!uriToNotify.isEmpty()) {
            mContext.getContentResolver().notifyChange(uri, null);
        }
        return uriToNotify.size();
    }

    /**
     * Selects matching ids through the prepared query builder, which reads a view for the
     * identity-bearing kinds, then updates the base table one row at a time by _id and collects a
     * URI for each row that changed.
     */
    private List<Uri> updateData(int match, SQLiteQueryBuilder qb, ContentValues values,
            String selection, String[] selectionArgs) {
        List<Uri> uriToNotify = new ArrayList<>();
        String[] columns;
        Cursor cursor;
        String table;
        int idIndex = 0;
        // Removing _id from the caller's ContentValues, in place, stops an update from rewriting
        // primary keys.
        values.remove("_id");
        final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        switch (match) {
            case DATA:
            case DATA_ID:
                columns = DataUpdateQuery.COLUMNS;
                table = Tables.DATA;
                // The builder already carries the source, the strict projection map and, for
                // single-row URIs, the appended "_id=?"; every column listed in an UpdateQuery is
                // also in the kind's projection map, which the strict query requires.
                cursor = qb.query(db, columns, selection, selectionArgs, null, null, null, null);
                idIndex = DataUpdateQuery._ID;
                break;
            case LIFELOG_ID:
            case LIFELOG:
                columns = LifelogUpdateQuery.COLUMNS;
                table = Tables.LIFELOG;
                cursor = qb.query(db, columns, selection, selectionArgs, null, null, null, null);
                idIndex = LifelogUpdateQuery._ID;
                break;
            case LOCATIONS_ID:
            case LOCATIONS:
                columns = LocationsUpdateQuery.COLUMNS;
                table = Tables.LOCATIONS;
                cursor = qb.query(db, columns, selection, selectionArgs, null, null, null, null);
                idIndex = LocationsUpdateQuery._ID;
                break;
            case BODY_METRICS_ID:
            case BODY_METRICS:
                columns = BodyMetricsUpdateQuery.COLUMNS;
                table = Tables.BODY_METRICS;
                cursor = qb.query(db, columns, selection, selectionArgs, null, null, null, null);
                idIndex = BodyMetricsUpdateQuery._ID;
                break;
            case AEL_LOG_ID:
            case AEL_LOG:
                columns = AelLogUpdateQuery.COLUMNS;
                table = Tables.AEL_LOG;
                cursor = qb.query(db, columns, selection, selectionArgs, null, null, null, null);
                idIndex = AelLogUpdateQuery._ID;
                break;
            case ATTACHMENTS_ID:
            case ATTACHMENTS:
                columns = AttachmentsUpdateQuery.COLUMNS;
                table = Tables.ATTACHMENTS;
                cursor = qb.query(db, columns, selection, selectionArgs, null, null, null, null);
                idIndex = AttachmentsUpdateQuery._ID;
                break;
            default:
                throw new IllegalStateException("Uri not supported");
        }
        if (cursor != null) {
            int updateCount = 0;
            int updateCountFirst = 0;
            try {
                while (cursor.moveToNext()) {
                    long rowId = cursor.getLong(idIndex);
                    // If nothing is left to write after _id is removed, no row is touched and the
                    // method returns an empty list, so update reports 0 and sends no notification.
                    if (values.size() > 0) {
                        updateCount = updateCount
                                + db.update(table, values, "_id" + " =?",
                                new String[]{String.valueOf(rowId)});
                        if (updateCount > updateCountFirst) {
                            // The per-row URI is the provider's base CONTENT_URI plus the row id
                            // for every kind; update uses only the size of this list.
                            uriToNotify.add(ContentUris.withAppendedId(CONTENT_URI, rowId));
                        }
                        updateCountFirst = updateCount;
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return uriToNotify;
    }

    /**
     * Inserts each ContentValues with insert, then sends one notification for the whole batch
     * instead of one per row.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        if (Config.RELEASE_TYPE == ReleaseType.INTERNAL) {
            Logger.d(LogcatCategory.SMART_WEAR, "bulkInsert in SmartWearProvider " + uri +
                    "  , size : " + values.length);
        }
        int result = 0;
        // An empty array returns 0 and sends no notification.
        if (values.length == 0) {
            return result;
        }
        int i = 0;
        // Each call is counted, including inserts that return a null URI, so the result equals the
        // array length unless insert throws, as it does for a single-row or unknown URI.
        for (ContentValues value : values) {
            insert(uri, value);
            i++;
        }
        result = i;
        mContext.getContentResolver().notifyChange(uri, null);
        return result;
    }

    /**
     * Points the builder at the source for the kind and installs its projection map; the four
     * identity-bearing kinds read from views joined with identities, while body metrics and
     * attachments read their tables directly.
     */
    private void setTablesProjectionMap(int match, SQLiteQueryBuilder builder) {
        StringBuilder stringBuilder = new StringBuilder();
        ProjectionMap map;
        String view;
        switch (match) {
            case DATA_ID:
            case SmartwearProvider.DATA:
                view = mDatabaseHelper.getDataView();
                stringBuilder.append(view);
                builder.setTables(stringBuilder.toString());
                map = sDataProjectionMap;
                break;

            case LIFELOG_ID:
            case LIFELOG:
                view = mDatabaseHelper.getLifelogView();
                stringBuilder.append(view);
                builder.setTables(stringBuilder.toString());
                map = sLifelogProjectionMap;
                break;
            case AEL_LOG_ID:
            case AEL_LOG:
                view = mDatabaseHelper.getAelLogView();
                stringBuilder.append(view);
                builder.setTables(stringBuilder.toString());
                map = sAelLogProjectionMap;
                break;
            case LOCATIONS_ID:
            case LOCATIONS:
                view = mDatabaseHelper.getLocationsLogView();
                stringBuilder.append(view);
                builder.setTables(stringBuilder.toString());
                map = sLocationsProjectionMap;
                break;
            case BODY_METRICS_ID:
            case BODY_METRICS:
                map = sBodyMetricsProjectionMap;
                builder.setTables(Tables.BODY_METRICS);
                break;
            case ATTACHMENTS_ID:
            case ATTACHMENTS:
                map = sAttachmentsProjectionMap;
                builder.setTables(Tables.ATTACHMENTS);
                break;
            default:
                throw new IllegalStateException("Uri not supported");
        }

        // The projection map limits which columns a caller may request; strict mode also makes the
        // builder check the projection and selection it is given, so unexpected column names are
        // rejected.
        builder.setProjectionMap(map);
        builder.setStrict(true);
    }

    /**
     * Returns a new array with arg first, followed by the caller's arguments; null gives ["7"] for
     * arg "7", and ["a","b"] gives ["7","a","b"], which matches the order appendWhere imposes.
     */
    private String[] insertSelectionArg(String[] selectionArgs, String arg) {
        final String[] newSelArgs;
        if (selectionArgs == null) {
            newSelArgs = new String[]{
                    arg
            };
        } else {
            newSelArgs = new String[selectionArgs.length + 1];

            newSelArgs[0] = arg;
            System.arraycopy(selectionArgs, 0, newSelArgs, 1, selectionArgs.length);
        }
        return newSelArgs;
    }

    /**
     * Base table names, which double as the URI path segments registered in the static block.
     */
    private interface Tables {
        String IDENTITIES = "identities";
        String DATA = "data";
        String LIFELOG = "lifelog";
        String AEL_LOG = "ael_log";
        String LOCATIONS = "locations";
        String ATTACHMENTS = "life_bookmark_attachments";
        String BODY_METRICS = "body_metrics";
    }

    /**
     * Names of the joined views that setTablesProjectionMap reads from; body metrics and
     * attachments have no view.
     */
    private interface Views {
        String DATA = "view_data";
        String LIFELOG = "view_lifelog";
        String AEL_LOG = "view_ael_log";
        String LOCATIONS = "view_locations";
    }

    /**
     * The table-qualified CONCRETE_ID is needed in the join conditions because both joined tables
     * have an _id column.
     */
    private interface IdentityColumns {
        String _ID = "_id";
        String CONCRETE_ID = Tables.IDENTITIES + "._id";

        String IDENTITY = "identity";
    }

    /**
     * The qualified names tell the data table's _id and identity_id apart from the identities
     * table's columns inside the joined view.
     */
    private interface DataColumns {
        String IDENTITY_ID = "identity_id";

        String CONCRETE_ID = Tables.DATA + "._id";
        String CONCRETE_IDENTITY_ID = Tables.DATA + "." + IDENTITY_ID;
    }

    /**
     * Qualified lifelog names used by createLifelogView to select and join without ambiguity.
     */
    private interface LifelogColumns {
        String IDENTITY_ID = "identity_id";

        String CONCRETE_ID = Tables.LIFELOG + "._id";
        String CONCRETE_IDENTITY_ID = Tables.LIFELOG + "." + IDENTITY_ID;
    }

    /**
     * Qualified ael_log names used by createAelLogView in the same way.
     */
    private interface AelLogColumns {
        String IDENTITY_ID = "identity_id";

        String CONCRETE_ID = Tables.AEL_LOG + "._id";
        String CONCRETE_IDENTITY_ID = Tables.AEL_LOG + "." + IDENTITY_ID;
    }

    /**
     * Qualified locations names used by createLocationsView in the same way.
     */
    private interface LocationsColumns {
        String IDENTITY_ID = "identity_id";

        String CONCRETE_ID = Tables.LOCATIONS + "._id";
        String CONCRETE_IDENTITY_ID = Tables.LOCATIONS + "." + IDENTITY_ID;
    }

    /**
     * Columns read before a data update; only index 0, the _id, is used to target each row.
     */
    private interface DataUpdateQuery {
        String[] COLUMNS = new String[]{
                "_id",
                "timestamp",
                "identity"
        };

        int _ID = 0;
    }

    /**
     * Columns read before a data delete; _id at index 0 is the only value used.
     */
    private interface DataDeleteQuery {
        String[] COLUMNS = new String[]{
                "_id",
                "timestamp",
                "identity",
                "activity_type",
                "activity_data"
        };

        int _ID = 0;
    }

    /**
     * Lifelog columns read before an update; only the _id at index 0 is used.
     */
    private interface LifelogUpdateQuery {
        String[] COLUMNS = new String[]{
                "_id",
                "start_time",
                "end_time",
                "identity",
                "product_name"
        };

        int _ID = 0;
    }

    /**
     * Lifelog columns read before a delete; only the _id at index 0 is used.
     */
    private interface LifelogDeleteQuery {
        String[] COLUMNS = new String[]{
                "_id",
                "start_time",
                "end_time",
                "identity",
                "activity_type",
                "activity_data",
                "product_name"
        };

        int _ID = 0;
    }

    /**
     * ael_log columns read before an update, in the same layout as the lifelog list.
     */
    private interface AelLogUpdateQuery {
        String[] COLUMNS = new String[]{
                "_id",
                "start_time",
                "end_time",
                "identity",
                "product_name"
        };

        int _ID = 0;
    }

    /**
     * ael_log columns read before a delete, in the same layout as the lifelog list.
     */
    private interface AelLogDeleteQuery {
        String[] COLUMNS = new String[]{
                "_id",
                "start_time",
                "end_time",
                "identity",
                "activity_type",
                "activity_data",
                "product_name"
        };

        int _ID = 0;
    }

    /**
     * Attachment columns read before an update; only the _id is used.
     */
    private interface AttachmentsUpdateQuery {
        String[] COLUMNS = new String[]{
                "_id",
                "content_type",
                "attachment_uri",
                "log_id"
        };

        int _ID = 0;
    }

    /**
     * Attachment columns read before a delete; only the _id is used.
     */
    private interface AttachmentsDeleteQuery {
        String[] COLUMNS = new String[]{
                "_id",
                "content_type",
                "attachment_uri",
                "log_id"
        };

        int _ID = 0;
    }

    /**
     * Location columns read before a delete; only the _id is used.
     */
    private interface LocationsDeleteQuery {
        String[] COLUMNS = new String[]{
                "_id",
                "identity",
                "product_name",
                "time"
        };

        int _ID = 0;
    }

    /**
     * Location columns read before an update; only the _id is used.
     */
    private interface LocationsUpdateQuery {
        String[] COLUMNS = new String[]{
                "_id",
                "identity",
                "product_name",
                "time"
        };

        int _ID = 0;
    }

    /**
     * Body metric columns read before a delete; only the _id is used.
     */
    private interface BodyMetricsDeleteQuery {
        String[] COLUMNS = new String[]{
                "_id",
                "identity",
                "product_name",
                "time"
        };

        int _ID = 0;
    }

    /**
     * Body metric columns read before an update; only the _id is used.
     */
    private interface BodyMetricsUpdateQuery {
        String[] COLUMNS = new String[]{
                "_id",
                "identity",
                "product_name",
                "time"
        };

        int _ID = 0;
    }

    /**
     * Owns the schema: SQLiteOpenHelper calls onCreate for a new file, onUpgrade when the stored
     * version is below DATABASE_VERSION and onDowngrade when it is above.
     */
    private static final class DatabaseHelper extends SQLiteOpenHelper {
        static final int DATABASE_VERSION = 6;

        private static final String DATABASE_NAME = "smartwear.db";

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Builds the full version 6 schema; identities comes first and each view is created after
         * the tables it joins. Every create step drops its object first, which lets onDowngrade
         * reuse this method as a full reset.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            createIdentityTable(db);

            createDataTable(db);
            createLifelogTable(db);
            createAelLogTable(db);
            createAttachmentsTable(db);

            createDataView(db);
            createLifelogView(db);
            createAelLogView(db);
            createLocationsTable(db);
            createLocationsView(db);
            createBodyMetricsTable(db);
        }

        /**
         * Each step is guarded only by the old version, so an upgrade from any earlier version
         * runs every later step in order. From 2 to 6 it adds the ael_log column, then creates the
         * ael_log view, the locations table and view, and body_metrics; from 1 it creates ael_log
         * fresh with activity_data already present, which is why the ALTER step also requires
         * oldVersion > 1.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.d(oldVersion + " -> " + newVersion);

            if (oldVersion < 2) {
                createLifelogTable(db);
                createAelLogTable(db);
                createAttachmentsTable(db);
                createLifelogView(db);
            }
            if (oldVersion > 1 && oldVersion < 3) {
                addActivityDataColumn(db);
            }
            if (oldVersion < 4) {
                createAelLogView(db);
            }
            if (oldVersion < 5) {
                createLocationsTable(db);
                createLocationsView(db);
            }
            if (oldVersion < 6) {
                createBodyMetricsTable(db);
            }
        }

        /**
         * Adds the column to an existing ael_log table; rows stored before the upgrade hold NULL
         * in it.
         */
        private void addActivityDataColumn(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE " + Tables.AEL_LOG + " ADD activity_data INTEGER;");
        }

        /**
         * Rebuilds the whole schema through onCreate; since each create step drops its table
         * first, every stored row is lost on a downgrade.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.d(oldVersion + " -> " + newVersion);

            onCreate(db);
        }

        /**
         * The unique index keeps one row per identity text, so the lookup in lookupIdentityId
         * finds at most one id and inserting a duplicate text fails.
         */
        private void createIdentityTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + Tables.IDENTITIES);
            db.execSQL("CREATE TABLE " + Tables.IDENTITIES + " ("
                    + IdentityColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + IdentityColumns.IDENTITY + " TEXT NOT NULL"
                    + ");");
            db.execSQL("CREATE UNIQUE INDEX identity_index"
                    + " ON " + Tables.IDENTITIES + " (" + IdentityColumns.IDENTITY + ");");
        }

        /**
         * identity_id is NOT NULL, so insert must always resolve an identity before storing a data
         * row; activity_type is 0 when no value is given.
         */
        private void createDataTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + Tables.DATA);
            db.execSQL("CREATE TABLE " + Tables.DATA + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "timestamp INTEGER,"
                    + DataColumns.IDENTITY_ID + " INTEGER REFERENCES "
                    + "identity(" + IdentityColumns._ID + ") NOT NULL,"
                    + "activity_type INTEGER NOT NULL DEFAULT 0,"
                    + "activity_data INTEGER"
                    + ");");
        }

        /**
         * Joins data rows to their identity text; because it is an inner join, a data row whose
         * identity_id has no identities row is absent from the view and so cannot be queried,
         * updated or deleted through the provider.
         */
        private void createDataView(SQLiteDatabase db) {
            db.execSQL("DROP VIEW IF EXISTS " + Views.DATA);

            String select = ""
                    + "SELECT " + DataColumns.CONCRETE_ID + " AS _id, "
                    + "timestamp, "
                    + DataColumns.CONCRETE_IDENTITY_ID + ", "
                    + IdentityColumns.IDENTITY + " AS " + IdentityColumns.IDENTITY + ", "
                    + "activity_type, "
                    + "activity_data"
                    + " FROM " + Tables.DATA
                    + " JOIN " + Tables.IDENTITIES
                    + " ON (" + DataColumns.CONCRETE_IDENTITY_ID
                    + "=" + IdentityColumns.CONCRETE_ID + ")";
            db.execSQL("CREATE VIEW " + Views.DATA + " AS " + select);
        }

        /**
         * Same layout as data but with a start and end time and a product name.
         */
        private void createLifelogTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + Tables.LIFELOG);
            db.execSQL("CREATE TABLE " + Tables.LIFELOG + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "start_time INTEGER,"
                    + "end_time INTEGER,"
                    + LifelogColumns.IDENTITY_ID + " INTEGER REFERENCES "
                    + "identity(" + IdentityColumns._ID + ") NOT NULL,"
                    + "activity_type INTEGER NOT NULL DEFAULT 0,"
                    + "activity_data INTEGER,"
                    + "product_name TEXT"
                    + ");");
        }

        /**
         * Joins lifelog rows to identity text, with the same inner-join effect as the data view.
         */
        private void createLifelogView(SQLiteDatabase db) {
            db.execSQL("DROP VIEW IF EXISTS " + Views.LIFELOG);

            String select = ""
                    + "SELECT " + LifelogColumns.CONCRETE_ID + " AS _id, "
                    + "start_time, "
                    + "end_time, "
                    + LifelogColumns.CONCRETE_IDENTITY_ID + ", "
                    + IdentityColumns.IDENTITY + " AS " + IdentityColumns.IDENTITY + ", "
                    + "activity_type, "
                    + "activity_data, "
                    + "product_name"
                    + " FROM " + Tables.LIFELOG
                    + " JOIN " + Tables.IDENTITIES
                    + " ON (" + LifelogColumns.CONCRETE_IDENTITY_ID
                    + "=" + IdentityColumns.CONCRETE_ID + ")";
            db.execSQL("CREATE VIEW " + Views.LIFELOG + " AS " + select);
        }

        /**
         * Same columns as the lifelog table, including activity_data, so a database created at
         * version 2 or later never needs the ALTER step.
         */
        private void createAelLogTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + Tables.AEL_LOG);
            db.execSQL("CREATE TABLE " + Tables.AEL_LOG + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "start_time INTEGER,"
                    + "end_time INTEGER,"
                    + AelLogColumns.IDENTITY_ID + " INTEGER REFERENCES "
                    + "identity(" + IdentityColumns._ID + ") NOT NULL,"
                    + "activity_type INTEGER NOT NULL DEFAULT 0,"
                    + "activity_data INTEGER,"
                    + "product_name TEXT"
                    + ");");
        }

        /**
         * Joins ael_log rows to identity text; added to existing databases by the version 4
         * upgrade step.
         */
        private void createAelLogView(SQLiteDatabase db) {
            db.execSQL("DROP VIEW IF EXISTS " + Views.AEL_LOG);

            String select = ""
                    + "SELECT " + AelLogColumns.CONCRETE_ID + " AS _id, "
                    + "start_time, "
                    + "end_time, "
                    + AelLogColumns.CONCRETE_IDENTITY_ID + ", "
                    + IdentityColumns.IDENTITY + " AS " + IdentityColumns.IDENTITY + ", "
                    + "activity_type, "
                    + "activity_data, "
                    + "product_name"
                    + " FROM " + Tables.AEL_LOG
                    + " JOIN " + Tables.IDENTITIES
                    + " ON (" + AelLogColumns.CONCRETE_IDENTITY_ID
                    + "=" + IdentityColumns.CONCRETE_ID + ")";
            db.execSQL("CREATE VIEW " + Views.AEL_LOG + " AS " + select);
        }

        /**
         * Attachments keep no identity; log_id is a plain integer with no declared reference.
         */
        private void createAttachmentsTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + Tables.ATTACHMENTS);
            db.execSQL("CREATE TABLE " + Tables.ATTACHMENTS + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "content_type TEXT,"
                    + "attachment_uri TEXT,"
                    + "log_id INTEGER"
                    + ");");
        }

        /**
         * Coordinates and accuracy are REAL and time is INTEGER; identity_id is required, as in
         * the other identity-bearing tables.
         */
        private void createLocationsTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + Tables.LOCATIONS);
            db.execSQL("CREATE TABLE " + Tables.LOCATIONS + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "accuracy REAL,"
                    + "altitude REAL,"
                    + LocationsColumns.IDENTITY_ID + " INTEGER REFERENCES "
                    + "identity(" + IdentityColumns._ID + ") NOT NULL,"
                    + "latitude REAL,"
                    + "longitude REAL,"
                    + "product_name TEXT,"
                    + "time INTEGER"
                    + ");");
        }

        /**
         * Joins location rows to identity text; added to existing databases together with the
         * locations table by the version 5 upgrade step.
         */
        private void createLocationsView(SQLiteDatabase db) {
            db.execSQL("DROP VIEW IF EXISTS " + Views.LOCATIONS);

            String select = ""
                    + "SELECT " + LocationsColumns.CONCRETE_ID + " AS _id, "
                    + "accuracy, "
                    + "altitude, "
                    + LocationsColumns.CONCRETE_IDENTITY_ID + ", "
                    + IdentityColumns.IDENTITY + " AS " + IdentityColumns.IDENTITY
                    + ", "
                    + IdentityColumns.IDENTITY + ", "
                    + "latitude, "
                    + "longitude, "
                    + "time, "
                    + "product_name"
                    + " FROM " + Tables.LOCATIONS
                    + " JOIN " + Tables.IDENTITIES
                    + " ON (" + LocationsColumns.CONCRETE_IDENTITY_ID
                    + "=" + IdentityColumns.CONCRETE_ID + ")";
            db.execSQL("CREATE VIEW " + Views.LOCATIONS + " AS " + select);
        }

        /**
         * Every column except _id is TEXT, including time and value, and identity is stored as
         * text directly rather than as a key into identities.
         */
        private void createBodyMetricsTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + Tables.BODY_METRICS);
            db.execSQL("CREATE TABLE " + Tables.BODY_METRICS + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "time TEXT,"
                    + "identity TEXT,"
                    + "type TEXT,"
                    + "value TEXT,"
                    + "product_name TEXT"
                    + ");");
        }

        /**
         * These accessors hand view names to setTablesProjectionMap, which uses them as the query
         * source.
         */
        String getDataView() {
            return Views.DATA;
        }

        String getLifelogView() {
            return Views.LIFELOG;
        }

        String getAelLogView() {
            return Views.AEL_LOG;
        }

        String getLocationsLogView() {
            return Views.LOCATIONS;
        }

        /**
         * Opens the database for writing because the lookup may have to insert a new identity row.
         */
        long getIdentityId(String identity) {
            SQLiteDatabase db = getWritableDatabase();
            return lookupIdentityId(db, identity);
        }

        /**
         * Compiles both statements up front; the insert runs only when the select finds no row,
         * and both are closed whichever path is taken.
         */
        private long lookupIdentityId(SQLiteDatabase db, String identity) {
            long id;
            SQLiteStatement statement = db.compileStatement(
                    "SELECT " + IdentityColumns._ID
                            + " FROM " + Tables.IDENTITIES
                            + " WHERE " + IdentityColumns.IDENTITY + "=?");
            SQLiteStatement insert = db.compileStatement(
                    "INSERT INTO " + Tables.IDENTITIES
                            + "(" + IdentityColumns.IDENTITY + ")"
                            + " VALUES (?)");

            try {
                DatabaseUtils.bindObjectToProgram(statement, 1, identity);
                // simpleQueryForLong throws SQLiteDoneException when no row matches, which signals
                // a new identity; the first call for "abc" inserts it and returns its new id, and
                // later calls return that same id.
                id = statement.simpleQueryForLong();
            } catch (SQLiteDoneException e1) {
                // No row for this identity yet, so add one
                DatabaseUtils.bindObjectToProgram(insert, 1, identity);
                id = insert.executeInsert();
            } finally {
                statement.close();
                insert.close();
            }
            // executeInsert returns -1 on failure; throwing here keeps insert from storing -1 as
            // an identity key.
            if (id == -1) {
                throw new IllegalStateException();
            }
            return id;
        }
    }
}
