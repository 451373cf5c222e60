/*
 * Exposes the app's SQLite tables through one content authority, mapping each path to a table
 * through a shared UriMatcher. Query, insert, bulk insert, delete and update all resolve the URI
 * with the same kind of switch, run the matching SQLite call and notify observers when rows
 * changed; query also registers its cursor for those notifications. Batches run in one transaction
 * and notify each distinct write URI once at the end. Bulk inserts that add rows and batches that
 * write feed one call counter, and every hundredth such call trims the time-ordered tables to
 * their newest rows.
 */
package com.velnenor.lifelog.provider;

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
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Provider for handling move data
 */
public class MoveProvider extends ContentProvider {

    /**
     * Provider auth
     */
    public static final String AUTHORITY = "com.velnenor.lifelog";

    /**
     * Location URI
     */
    public static final Uri URI_LOCATIONS = Uri.parse(
            "content://" + AUTHORITY + "/" + "locations");

    /**
     * Location Type URI
     */
    public static final Uri URI_LOCATION_TYPES = Uri.parse(
            "content://" + AUTHORITY + "/" + "location_types");

    /**
     * Physical Data URI
     */
    public static final Uri URI_PHYSICAL_DATA = Uri.parse(
            "content://" + AUTHORITY + "/" + "physical_data");

    /**
     * Sleep Data URI
     */
    public static final Uri URI_SLEEP_DATA = Uri.parse(
            "content://" + AUTHORITY + "/" + "sleep_data");

    /**
     * Application Data URI
     */
    public static final Uri URI_APPLICATION_DATA = Uri.parse(
            "content://" + AUTHORITY + "/" + "application_data");

    /**
     * Music Data URI
     */
    public static final Uri URI_MUSIC_DATA = Uri.parse(
            "content://" + AUTHORITY + "/" + "music_data");

    /**
     * Goals URI
     */
    public static final Uri URI_GOALS = Uri.parse(
            "content://" + AUTHORITY + "/" + "goals");

    /**
     * Weather URI
     */
    public static final Uri URI_WEATHER = Uri.parse(
            "content://" + AUTHORITY + "/" + "weather");

    /**
     * Life bookmarks URI
     */
    public static final Uri URI_LIFE_BOOKMARKS = Uri.parse(
            "content://" + AUTHORITY + "/" + "bookmarks");

    /**
     * Heart rate data URI
     */
    public static final Uri URI_HEARTRATE_DATA = Uri.parse(
            "content://" + AUTHORITY + "/" + "heartrate");

    /**
     * Stress data URI
     */
    public static final Uri URI_STRESS_DATA = Uri.parse(
            "content://" + AUTHORITY + "/" + "stress");

    /**
     * Local Insights URI
     */
    public static final Uri URI_LOCAL_INSIGHTS = Uri.parse(
            "content://" + AUTHORITY + "/" + "local_insights");

    /**
     * Photo data URI
     */
    public static final Uri URI_PHOTO_DATA = Uri.parse(
            "content://" + AUTHORITY + "/" + "photo_data");

    /**
     * Cards URI
     */
    public static final Uri URI_CARDS = Uri.parse(
            "content://" + AUTHORITY + "/" + "cards");

    /**
     * Player URI
     */
    public static final Uri URI_PLAYER_DATA = Uri.parse(
            "content://" + AUTHORITY + "/" + "player");

    /**
     * Challenges URI
     */
    public static final Uri URI_CHALLENGES_DATA = Uri.parse(
            "content://" + AUTHORITY + "/" + "challenges");

    /**
     * The authority's root. An observer registered here with descendants gets the changes of
     * every table, as a batch notifies each table it wrote.
     */
    public static final Uri URI_BATCH = Uri.parse("content://" + AUTHORITY);

    // Max number of rows kept in each data table
    protected static final int MAX_TABLE_DATA_SIZE = 60000;

    /**
     * The LOCATION table value as returned by the URI matcher
     */
    private static final int LOCATION = 1;

    /**
     * The LOCATION_TYPES table value as returned by the URI matcher
     */
    private static final int LOCATION_TYPES = 2;

    /**
     * The PHYSICAL_DATA table value as returned by the URI matcher
     */
    private static final int PHYSICAL_DATA = 3;

    /**
     * The APPLICATION_DATA table value as returned by the URI matcher
     */
    private static final int APPLICATION_DATA = 4;

    /**
     * The GOALS table value as returned by the URI matcher
     */
    private static final int GOALS = 5;

    /**
     * The WEATHER table value as returned by the URI matcher
     */
    private static final int WEATHER = 6;

    /**
     * The LIFE_BOOKMARKS table value as returned by the URI matcher
     */
    private static final int BOOKMARKS = 7;

    /**
     * The MUSIC_DATA table value as returned by the URI matcher
     */
    private static final int MUSIC_DATA = 8;

    /**
     * The SLEEP_DATA table value as returned by the URI matcher
     */
    private static final int SLEEP_DATA = 10;

    /**
     * The HEARTRATE_DATA table value as returned by the URI matcher
     */
    private static final int HEARTRATE_DATA = 11;

    /**
     * The STRESS_DATA table value as returned by the URI matcher
     */
    private static final int STRESS_DATA = 13;

    /**
     * The LOCAL_INSIGHTS table value as returned by the URI matcher
     */
    private static final int LOCAL_INSIGHTS = 15;

    /**
     * The PHOTO_DATA table value as returned by the URI matcher
     */
    private static final int PHOTO_DATA = 9;

    /**
     * The CARDS table value as returned by the URI matcher
     */
    private static final int CARDS = 12;

    /**
     * The PLAYER table value as returned by the URI matcher
     */
    private static final int PLAYER_DATA = 14;

    /**
     * The CHALLENGES table value as returned by the URI matcher
     */
    private static final int CHALLENGES_DATA = 16;

    /**
     * The cleanup will be called every 100:th call
     */
    private static final int TABLE_CLEANUP_COUNTER_LIMIT = 100;

    /**
     * Each code from 1 to 16 is used once and only labels a case in the switch statements; any URI
     * not registered below matches UriMatcher.NO_MATCH and reaches the default branches.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI(AUTHORITY, "locations", LOCATION);
        sUriMatcher.addURI(AUTHORITY, "location_types", LOCATION_TYPES);
        sUriMatcher.addURI(AUTHORITY, "physical_data", PHYSICAL_DATA);
        sUriMatcher.addURI(AUTHORITY, "sleep_data", SLEEP_DATA);
        sUriMatcher.addURI(AUTHORITY, "application_data", APPLICATION_DATA);
        sUriMatcher.addURI(AUTHORITY, "music_data", MUSIC_DATA);
        sUriMatcher.addURI(AUTHORITY, "goals", GOALS);
        sUriMatcher.addURI(AUTHORITY, "weather", WEATHER);
        sUriMatcher.addURI(AUTHORITY, "bookmarks", BOOKMARKS);
        sUriMatcher.addURI(AUTHORITY, "heartrate", HEARTRATE_DATA);
        sUriMatcher.addURI(AUTHORITY, "stress", STRESS_DATA);
        sUriMatcher.addURI(AUTHORITY, "local_insights", LOCAL_INSIGHTS);
        sUriMatcher.addURI(AUTHORITY, "photo_data", PHOTO_DATA);
        sUriMatcher.addURI(AUTHORITY, "cards", CARDS);
        sUriMatcher.addURI(AUTHORITY, "player", PLAYER_DATA);
        sUriMatcher.addURI(AUTHORITY, "challenges", CHALLENGES_DATA);
    }

    /**
     * SQLite database wrapper
     */
    private DatabaseHelper mOpenHelper;

    /**
     * Counts bulk inserts that added rows and batches that contained a write since the last trim.
     * It belongs to this provider instance and starts at zero in every new process.
     */
    private int mCallCounter = 0;

    @Override
    public boolean onCreate() {
        // Takes the helper from DatabaseHelper.getInstance; each operation below asks it for a
        // readable or writable database when it runs.
        mOpenHelper = DatabaseHelper.getInstance(getContext());
        // Returning true tells the system the provider started.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {

        // A readable database is enough here because query only reads.
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor c = null;
        // Projection, selection, arguments and sort order go straight to SQLite; no group by or
        // having clause is ever applied, whatever the table.
        switch (sUriMatcher.match(uri)) {
            case LOCATION:
                c = db.query("locations", projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            case LOCATION_TYPES:
                c = db.query("location_types", projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            case PHYSICAL_DATA:
                c = db.query("physical_data", projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            case SLEEP_DATA:
                c = db.query("sleep_data", projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            case APPLICATION_DATA:
                c = db.query("application_data", projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            case MUSIC_DATA:
                c = db.query("music_data", projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            case GOALS:
                c = db.query("goals", projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            case WEATHER:
                c = db.query("weather", projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            case BOOKMARKS:
                c = db.query("bookmarks", projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            case HEARTRATE_DATA:
                c = db.query("heartrate", projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            case STRESS_DATA:
                c = db.query("stress", projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            case LOCAL_INSIGHTS:
                c = db.query("local_insights", projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            case PHOTO_DATA:
                c = db.query("photo_data", projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            case CARDS:
                c = db.query("cards", projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            case PLAYER_DATA:
                c = db.query("player", projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            case CHALLENGES_DATA:
                c = db.query("challenges", projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            default:
                // Unknown and row URIs fail here, before any database work, with the URI in the
                // message.
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        if (c != null) {
            // Ties the cursor to the requested URI, so a later notifyChange on the table URI, or
            // on a row URI below it as insert sends, reaches observers of this cursor.
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return c;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI; every caller gets null.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        String table;
        Uri resultUri;
        // Each case picks the table name and the table-level URI used for the row notification and
        // as the return value.
        switch (sUriMatcher.match(uri)) {
            case LOCATION:
                table = "locations";
                resultUri = URI_LOCATIONS;
                break;
            case LOCATION_TYPES:
                table = "location_types";
                resultUri = URI_LOCATION_TYPES;
                break;
            case PHYSICAL_DATA:
                table = "physical_data";
                resultUri = URI_PHYSICAL_DATA;
                break;
            case SLEEP_DATA:
                table = "sleep_data";
                resultUri = URI_SLEEP_DATA;
                break;
            case APPLICATION_DATA:
                table = "application_data";
                resultUri = URI_APPLICATION_DATA;
                break;
            case MUSIC_DATA:
                table = "music_data";
                resultUri = URI_MUSIC_DATA;
                break;
            case GOALS:
                table = "goals";
                resultUri = URI_GOALS;
                break;
            case WEATHER:
                table = "weather";
                resultUri = URI_WEATHER;
                break;
            case BOOKMARKS:
                table = "bookmarks";
                resultUri = URI_LIFE_BOOKMARKS;
                break;
            case HEARTRATE_DATA:
                table = "heartrate";
                resultUri = URI_HEARTRATE_DATA;
                break;
            case STRESS_DATA:
                table = "stress";
                resultUri = URI_STRESS_DATA;
                break;
            case LOCAL_INSIGHTS:
                table = "local_insights";
                resultUri = URI_LOCAL_INSIGHTS;
                break;
            case PHOTO_DATA:
                table = "photo_data";
                resultUri = URI_PHOTO_DATA;
                break;
            case CARDS:
                table = "cards";
                resultUri = URI_CARDS;
                break;
            case PLAYER_DATA:
                table = "player";
                resultUri = URI_PLAYER_DATA;
                break;
            case CHALLENGES_DATA:
                table = "challenges";
                resultUri = URI_CHALLENGES_DATA;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        if (resultUri != null) {
            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            // SQLiteDatabase.insert returns -1 when the row could not be written, so the check
            // below sends no notification for a failed insert.
            long id = db.insert(table, null, initialValues);

            if (id > 0) {
                // Observers get the new row's URI, for example the table URI with /42 appended;
                // observers registered on the table URI with descendants see it too.
                Uri rowUri = ContentUris.withAppendedId(resultUri, id);
                getContext().getContentResolver().notifyChange(rowUri, null);
            }
        }

        // The table URI is returned whether or not the row was written, so callers cannot read the
        // new id from it. Single inserts do not advance the cleanup counter.
        return resultUri;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int rowsInserted = 0;

        String table;
        // Same table mapping as insert; only the table-level URI is ever notified for a bulk
        // insert.
        Uri resultUri;
        switch (sUriMatcher.match(uri)) {
            case LOCATION:
                table = "locations";
                resultUri = URI_LOCATIONS;
                break;
            case LOCATION_TYPES:
                table = "location_types";
                resultUri = URI_LOCATION_TYPES;
                break;
            case PHYSICAL_DATA:
                table = "physical_data";
                resultUri = URI_PHYSICAL_DATA;
                break;
            case SLEEP_DATA:
                table = "sleep_data";
                resultUri = URI_SLEEP_DATA;
                break;
            case APPLICATION_DATA:
                table = "application_data";
                resultUri = URI_APPLICATION_DATA;
                break;
            case MUSIC_DATA:
                table = "music_data";
                resultUri = URI_MUSIC_DATA;
                break;
            case GOALS:
                table = "goals";
                resultUri = URI_GOALS;
                break;
            case WEATHER:
                table = "weather";
                resultUri = URI_WEATHER;
                break;
            case BOOKMARKS:
                table = "bookmarks";
                resultUri = URI_LIFE_BOOKMARKS;
                break;
            case HEARTRATE_DATA:
                table = "heartrate";
                resultUri = URI_HEARTRATE_DATA;
                break;
            case STRESS_DATA:
                table = "stress";
                resultUri = URI_STRESS_DATA;
                break;
            case LOCAL_INSIGHTS:
                table = "local_insights";
                resultUri = URI_LOCAL_INSIGHTS;
                break;
            case PHOTO_DATA:
                table = "photo_data";
                resultUri = URI_PHOTO_DATA;
                break;
            case CARDS:
                table = "cards";
                resultUri = URI_CARDS;
                break;
            case PLAYER_DATA:
                table = "player";
                resultUri = URI_PLAYER_DATA;
                break;
            case CHALLENGES_DATA:
                table = "challenges";
                resultUri = URI_CHALLENGES_DATA;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Rows are written one by one with no transaction opened here, so a row that fails is
        // skipped and the others still go in.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        for (ContentValues value : values) {
            long id = db.insert(table, null, value);
            if (id > 0) {
                // Only positive ids count, so a call with 5 values of which 1 fails returns 4.
                rowsInserted++;
            }
        }

        if (rowsInserted > 0) {
            List<Uri> uris = new ArrayList<Uri>();
            uris.add(resultUri);
            // Trimming runs before observers are told, so an observer that queries on notification
            // sees the trimmed table. A bulk insert that added nothing advances neither the
            // counter nor the notification.
            doTableCleanup(db, uris);
            // One table-level notification covers every row of the call rather than one per row.
            getContext().getContentResolver().notifyChange(resultUri, null);
        }

        return rowsInserted;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        String table;
        // Same table mapping as insert; the URI chosen here is the one observers are told about.
        Uri resultUri;
        switch (sUriMatcher.match(uri)) {
            case LOCATION:
                table = "locations";
                resultUri = URI_LOCATIONS;
                break;
            case LOCATION_TYPES:
                table = "location_types";
                resultUri = URI_LOCATION_TYPES;
                break;
            case PHYSICAL_DATA:
                table = "physical_data";
                resultUri = URI_PHYSICAL_DATA;
                break;
            case SLEEP_DATA:
                table = "sleep_data";
                resultUri = URI_SLEEP_DATA;
                break;
            case APPLICATION_DATA:
                table = "application_data";
                resultUri = URI_APPLICATION_DATA;
                break;
            case MUSIC_DATA:
                table = "music_data";
                resultUri = URI_MUSIC_DATA;
                break;
            case GOALS:
                table = "goals";
                resultUri = URI_GOALS;
                break;
            case WEATHER:
                table = "weather";
                resultUri = URI_WEATHER;
                break;
            case BOOKMARKS:
                table = "bookmarks";
                resultUri = URI_LIFE_BOOKMARKS;
                break;
            case HEARTRATE_DATA:
                table = "heartrate";
                resultUri = URI_HEARTRATE_DATA;
                break;
            case STRESS_DATA:
                table = "stress";
                resultUri = URI_STRESS_DATA;
                break;
            case LOCAL_INSIGHTS:
                table = "local_insights";
                resultUri = URI_LOCAL_INSIGHTS;
                break;
            case PHOTO_DATA:
                table = "photo_data";
                resultUri = URI_PHOTO_DATA;
                break;
            case CARDS:
                table = "cards";
                resultUri = URI_CARDS;
                break;
            case PLAYER_DATA:
                table = "player";
                resultUri = URI_PLAYER_DATA;
                break;
            case CHALLENGES_DATA:
                table = "challenges";
                resultUri = URI_CHALLENGES_DATA;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // A null where clause deletes every row of the table, as SQLiteDatabase.delete does.
        int rowsDeleted = db.delete(table, where, whereArgs);
        if (resultUri != null) {
            if (rowsDeleted > 0) {
                // Observers are told only when at least one row went away; deletes never advance
                // the cleanup counter.
                getContext().getContentResolver().notifyChange(resultUri, null);
            }
        }

        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        String table;
        // Same table mapping as insert; only the table-level URI is notified.
        Uri resultUri;
        switch (sUriMatcher.match(uri)) {
            case LOCATION:
                table = "locations";
                resultUri = URI_LOCATIONS;
                break;
            case LOCATION_TYPES:
                table = "location_types";
                resultUri = URI_LOCATION_TYPES;
                break;
            case PHYSICAL_DATA:
                table = "physical_data";
                resultUri = URI_PHYSICAL_DATA;
                break;
            case SLEEP_DATA:
                table = "sleep_data";
                resultUri = URI_SLEEP_DATA;
                break;
            case APPLICATION_DATA:
                table = "application_data";
                resultUri = URI_APPLICATION_DATA;
                break;
            case MUSIC_DATA:
                table = "music_data";
                resultUri = URI_MUSIC_DATA;
                break;
            case GOALS:
                table = "goals";
                resultUri = URI_GOALS;
                break;
            case WEATHER:
                table = "weather";
                resultUri = URI_WEATHER;
                break;
            case BOOKMARKS:
                table = "bookmarks";
                resultUri = URI_LIFE_BOOKMARKS;
                break;
            case HEARTRATE_DATA:
                table = "heartrate";
                resultUri = URI_HEARTRATE_DATA;
                break;
            case STRESS_DATA:
                table = "stress";
                resultUri = URI_STRESS_DATA;
                break;
            case LOCAL_INSIGHTS:
                table = "local_insights";
                resultUri = URI_LOCAL_INSIGHTS;
                break;
            case PHOTO_DATA:
                table = "photo_data";
                resultUri = URI_PHOTO_DATA;
                break;
            case CARDS:
                table = "cards";
                resultUri = URI_CARDS;
                break;
            case PLAYER_DATA:
                table = "player";
                resultUri = URI_PLAYER_DATA;
                break;
            case CHALLENGES_DATA:
                table = "challenges";
                resultUri = URI_CHALLENGES_DATA;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // With a null where clause every row of the table is updated; the count is what SQLite
        // reports as changed.
        int rowsUpdated = db.update(table, values, where, whereArgs);
        if (resultUri != null) {
            if (rowsUpdated > 0) {
                // Notifies the table URI, not individual rows, and only when something changed.
                getContext().getContentResolver().notifyChange(resultUri, null);
            }
        }

        return rowsUpdated;
    }

    /**
     * <p>Apply the given set of {@link ContentProviderOperation}, executing inside
     * a {@link SQLiteDatabase} transaction.  All changes will be rolled back if
     * any single one fails.</p>
     *
     * <p>Once done data cleanup is performed where needed.</p>
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // Opens an immediate, non-exclusive transaction on the shared database, so the insert,
        // update and delete calls that each operation makes on this provider join it instead of
        // committing one by one. Their own notifications still fire as each operation runs.
        db.beginTransactionNonExclusive();
        try {
            // One result slot per operation, filled in order so later operations can read earlier
            // results.
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];

            // Store each affected content URI in order to notify observers afterwards.
            List<Uri> affectedContentUris = new ArrayList<Uri>();
            // Operations run strictly in list order; changing that order changes back-reference
            // results.
            for (int i = 0; i < numOperations; i++) {
                ContentProviderOperation operation = operations.get(i);
                // Check if operation is a write operation and if so store the
                // URIs that may be affected so that the observers can be notified
                // and data cleanup may be applied
                if (operation.isWriteOperation()) {
                    // Uri equality compares the full string, so the same table URI is stored once
                    // however many operations hit it, while different row URIs of one table are
                    // stored separately.
                    Uri affectedUri = operation.getUri();
                    if (!affectedContentUris.contains(affectedUri)) {
                        affectedContentUris.add(affectedUri);
                    }
                }
                // Passing the results array lets an operation use back-references to earlier
                // results. An exception here skips setTransactionSuccessful, so the finally block
                // rolls the whole batch back.
                results[i] = operation.apply(this, results, i);
            }
            // Marked successful before the cleanup, so the trimming deletes below run inside the
            // same transaction and commit together with the batch.
            db.setTransactionSuccessful();

            // Do data clean up first
            if (!affectedContentUris.isEmpty()) {
                // A batch with any write, even a single delete, counts as one call towards the
                // hundred-call limit, however many operations it holds.
                doTableCleanup(db, affectedContentUris);
            }

            // Notify all affected URI objects
            ContentResolver contentResolver = getContext().getContentResolver();
            for (Uri affectedUri : affectedContentUris) {
                // These notifications go out after the cleanup but before the finally block ends
                // the transaction.
                contentResolver.notifyChange(affectedUri, null);
            }
            // Returned inside try, so endTransaction still runs and commits before the caller
            // receives the results.
            return results;
        } finally {
            // Commits if setTransactionSuccessful ran, otherwise rolls back every operation of the
            // batch.
            db.endTransaction();
        }
    }

    /**
     * The data cleanup/removal of the move tables is done here.
     *
     * The query deletes all rows except the number of rows controlled
     * by the limit.
     */
    private void doTableCleanup(SQLiteDatabase db, List<Uri> uris) {
        // Make the cleanup every 100:th call.
        mCallCounter += 1;
        // Example: calls 1 to 99 return here; the 100th resets the counter to 0 and trims, and the
        // same happens again on the 200th, 300th and so on.
        if (mCallCounter < TABLE_CLEANUP_COUNTER_LIMIT) {
            return;
        } else {
            mCallCounter = 0;
        }

        // Only the URIs passed on the trimming call are trimmed; a table written only during the
        // other 99 calls waits until a trimming call lists it.
        for (Uri uri : uris) {
            String tableName = null;
            // Left null for unmatched URIs, so the null test below skips them.
            String idColumnName = null;
            String orderByColumnName = null;

            // Gather needed meta data for this Uri
            switch (sUriMatcher.match(uri)) {
                // Only exact table URIs match. Cards, player, challenges, row URIs and the
                // authority root fall to default and are never trimmed here.
                case LOCATION:
                    tableName = "locations";
                    idColumnName = "id";
                    // Each table is ordered by its own time column: start_time, time or timestamp,
                    // so rows are kept by event time, not by insertion order.
                    orderByColumnName = "start_time";
                    break;
                case LOCATION_TYPES:
                    tableName = "location_types";
                    idColumnName = "id";
                    orderByColumnName = "time";
                    break;
                case PHYSICAL_DATA:
                    tableName = "physical_data";
                    idColumnName = "id";
                    orderByColumnName = "start_time";
                    break;
                case SLEEP_DATA:
                    tableName = "sleep_data";
                    idColumnName = "id";
                    orderByColumnName = "start_time";
                    break;
                case APPLICATION_DATA:
                    tableName = "application_data";
                    idColumnName = "id";
                    orderByColumnName = "start_time";
                    break;
                case MUSIC_DATA:
                    tableName = "music_data";
                    idColumnName = "id";
                    orderByColumnName = "start_time";
                    break;
                case GOALS:
                    tableName = "goals";
                    idColumnName = "id";
                    orderByColumnName = "time";
                    break;
                case WEATHER:
                    tableName = "weather";
                    idColumnName = "id";
                    orderByColumnName = "start_time";
                    break;
                case BOOKMARKS:
                    tableName = "bookmarks";
                    idColumnName = "id";
                    orderByColumnName = "timestamp";
                    break;
                case HEARTRATE_DATA:
                    tableName = "heartrate";
                    idColumnName = "id";
                    orderByColumnName = "timestamp";
                    break;
                case STRESS_DATA:
                    tableName = "stress";
                    idColumnName = "id";
                    orderByColumnName = "timestamp";
                    break;
                case LOCAL_INSIGHTS:
                    tableName = "local_insights";
                    idColumnName = "id";
                    orderByColumnName = "timestamp";
                    break;
                case PHOTO_DATA:
                    tableName = "photo_data";
                    idColumnName = "id";
                    orderByColumnName = "start_time";
                    break;
                default:
                    break;
            }

            // Raw delete of all rows beyond the newest MAX_TABLE_DATA_SIZE
            if(tableName != null) {
                // The subquery sorts newest first with id ascending as tie-breaker, and in SQLite
                // LIMIT -1 means no upper bound, so it returns every id after the first 60000.
                // With 60,050 rows the 50 oldest are deleted; with 60,000 or fewer nothing is.
                String sql = "DELETE FROM " + tableName
                        + " WHERE " + idColumnName + " IN ("
                        + "SELECT " + idColumnName + " FROM " + tableName
                        + " ORDER BY " + orderByColumnName + " DESC, " + idColumnName
                        + " LIMIT -1 OFFSET " + MAX_TABLE_DATA_SIZE + ")";
                // execSQL returns no row count and sends no notification, so the trimmed rows are
                // announced only through the caller's own notifyChange that follows.
                db.execSQL(sql);
            }
        }
    }
}
