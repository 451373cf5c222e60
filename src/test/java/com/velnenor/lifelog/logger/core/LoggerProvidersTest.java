/*
 * Exercises the logger's content providers through the resolver alone. It covers how a session row
 * URI combines with a caller's selection for query, update and delete, which URIs each provider
 * refuses, and how the offline provider trims its rows during bulk inserts. Tests clear the tables
 * they count because the databases persist from one test to the next within the run.
 */
package com.velnenor.lifelog.logger.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.velnenor.lifelog.logger.provider.DefaultKeyValueProvider;
import com.velnenor.lifelog.logger.provider.OfflineProvider;
import com.velnenor.lifelog.logger.provider.SessionContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The logger's session, offline and key/value stores, as their URIs select rows. */
@RunWith(RobolectricTestRunner.class)
public class LoggerProvidersTest {

    private final ContentResolver mResolver =
            RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Returns the new row's URI, which the tests then use as a URI that selects that row.
     */
    private Uri insertSession(long start) {
        ContentValues values = new ContentValues();
        values.put(SessionContract.SessionsColumns.START_TIME, start);
        values.put(SessionContract.SessionsColumns.JSON, "{}");
        values.put(SessionContract.SessionsColumns.SOURCE_INFO, "phone");
        return mResolver.insert(SessionContract.CONTENT_URI_SESSIONS, values);
    }

    /**
     * Assumes a non-null cursor; every URI passed here returns one.
     */
    private int count(Uri uri, String selection, String... args) {
        try (Cursor c = mResolver.query(uri, null, selection, args, null)) {
            return c.getCount();
        }
    }

    @Test
    public void aSessionRowUriSelectsItsRowBeforeTheCallersSelection() {
        // The session database outlives a test.
        mResolver.delete(SessionContract.CONTENT_URI_SESSIONS, null, null);
        Uri early = insertSession(100);
        Uri late = insertSession(300);
        String after = SessionContract.SessionsColumns.START_TIME + ">?";

        // The row URI and the selection both apply. early has start 100, which fails start_time >
        // 150, so it gives no row; late has 300 and matches.
        assertEquals(0, count(early, after, "150"));
        assertEquals(1, count(late, after, "150"));
        ContentValues values = new ContentValues();
        values.put(SessionContract.SessionsColumns.END_TIME, 500);
        // Update follows the same rule and reports how many rows it changed.
        assertEquals(0, mResolver.update(early, values, after, new String[] {"150"}));
        assertEquals(1, mResolver.update(late, values, after, new String[] {"150"}));
        // A row is deleted by its id alone.
        assertEquals(1, mResolver.delete(early, after, new String[] {"150"}));
        // Only late is left, and it carries the end_time of 500 written by the update above.
        assertEquals(1, count(SessionContract.CONTENT_URI_SESSIONS, null));
        assertEquals(1, count(SessionContract.CONTENT_URI_SESSIONS,
                SessionContract.SessionsColumns.END_TIME + "=?", "500"));
    }

    @Test
    public void rowUrisTheProvidersDoNotServeAreRefused() {
        Uri session = insertSession(100);
        // An unknown session path reads as no cursor; writes through a row URI are refused.
        assertNull(mResolver.query(Uri.withAppendedPath(session, "x"), null, null, null, null));
        refusesInsert(session);
        Uri offlineRow = Uri.withAppendedPath(OfflineProvider.URI_PHYSICAL_DATA, "1");
        refusesQuery(offlineRow);
        refusesInsert(offlineRow);
        // The key/value store deletes by row id but reads only the whole table.
        Uri keyRow = Uri.withAppendedPath(DefaultKeyValueProvider.URI_DEFAULT_KEY_VALUE, "1");
        refusesQuery(keyRow);
        // A delete through the row URI is accepted, not refused, and removes nothing here.
        assertEquals(0, mResolver.delete(keyRow, null, null));
    }

    private void refusesQuery(Uri uri) {
        try {
            mResolver.query(uri, null, null, null, null);
            // fail throws an AssertionError, which this catch does not take, so a query that is
            // accepted fails the test.
            fail("query of " + uri);
        } catch (IllegalArgumentException expected) {
            // refused
        }
    }

    private void refusesInsert(Uri uri) {
        try {
            mResolver.insert(uri, new ContentValues());
            fail("insert into " + uri);
        } catch (IllegalArgumentException expected) {
            // refused
        }
    }

    @Test
    public void everyHundredthBulkInsertKeepsOnlyTheNewestThousandRows() {
        // The offline database outlives a test.
        mResolver.delete(OfflineProvider.URI_PHYSICAL_DATA, null, null);
        List<ContentValues> rows = new ArrayList<>();
        // 1050 rows in one call, then 98 calls of one row each, make 99 bulk inserts and 1148
        // rows, none trimmed yet.
        for (int i = 0; i < 1050; i++) {
            rows.add(physical(i));
        }
        mResolver.bulkInsert(OfflineProvider.URI_PHYSICAL_DATA, rows.toArray(new ContentValues[0]));
        for (int i = 1050; i < 1148; i++) {
            mResolver.bulkInsert(OfflineProvider.URI_PHYSICAL_DATA, new ContentValues[] {physical(i)});
        }
        assertEquals(1148, count(OfflineProvider.URI_PHYSICAL_DATA, null));

        // The hundredth bulk insert brings the count to 1149 and trims it to 1000. Start times 149
        // to 1148 remain, so none is below 149.
        mResolver.bulkInsert(OfflineProvider.URI_PHYSICAL_DATA, new ContentValues[] {physical(1148)});
        assertEquals(1000, count(OfflineProvider.URI_PHYSICAL_DATA, null));
        assertEquals(0, count(OfflineProvider.URI_PHYSICAL_DATA, "start_time<?", "149"));
        mResolver.delete(OfflineProvider.URI_PHYSICAL_DATA, null, null);
    }

    /**
     * Each row gets a different server_id and a start_time equal to its index, which the trimming
     * assertion reads back.
     */
    private static ContentValues physical(long start) {
        ContentValues values = new ContentValues();
        values.put("server_id", "row-" + start);
        values.put("start_time", start);
        return values;
    }
}
