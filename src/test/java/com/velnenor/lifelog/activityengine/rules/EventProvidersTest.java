/*
 * The tests use the ContentResolver to reach the app's providers, insert rows and read one column
 * back with a selection. Each check therefore covers URI matching, selection and delete as a
 * client would use them. The user-event and heartbeat logs share EventContract's DATA column but
 * sit behind separate URIs. The authentication string store is keyed by name. An extra path
 * segment on any of the three URIs is refused.
 */
package com.velnenor.lifelog.activityengine.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.velnenor.lifelog.activityengine.provider.AuthenticationProvider;
import com.velnenor.lifelog.activityengine.provider.EventContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The usage log, heartbeat and authentication stores the engine keeps its events and keys in. */
@RunWith(RobolectricTestRunner.class)
public class EventProvidersTest {

    private final ContentResolver mResolver =
            RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * One row is inserted per string, with only the DATA column set.
     */
    private void insertEvents(Uri uri, String... data) {
        for (String d : data) {
            ContentValues values = new ContentValues();
            values.put(EventContract.EventColumns.DATA, d);
            mResolver.insert(uri, values);
        }
    }

    /**
     * The column name is also passed as the sort order, so values come back sorted by it. When
     * there is no selection, an empty args array is passed. The cursor is closed on return.
     */
    private List<String> column(Uri uri, String column, String selection, String... args) {
        List<String> values = new ArrayList<>();
        try (Cursor c = mResolver.query(uri, null, selection, args, column)) {
            while (c.moveToNext()) {
                values.add(c.getString(c.getColumnIndexOrThrow(column)));
            }
        }
        return values;
    }

    @Test
    public void eachEventLogIsQueriedAndTrimmedByItsOwnUri() {
        // Both logs are emptied first, so the counts below start from zero.
        mResolver.delete(EventContract.URI_USER_EVENT, null, null);
        mResolver.delete(EventContract.URI_HEARTBEAT_EVENT, null, null);
        insertEvents(EventContract.URI_USER_EVENT, "usage a", "usage b");
        insertEvents(EventContract.URI_HEARTBEAT_EVENT, "beat a");

        String data = EventContract.EventColumns.DATA;
        // "usage b" is found through the user-event URI but not through the heartbeat URI, so each
        // URI reads only its own rows.
        assertEquals(1, column(EventContract.URI_USER_EVENT, data, data + "=?", "usage b").size());
        assertEquals(0, column(EventContract.URI_HEARTBEAT_EVENT, data, data + "=?", "usage b")
                .size());
        // Uploaded events are deleted by a selection; the other log keeps its own.
        assertEquals(1, mResolver.delete(EventContract.URI_USER_EVENT, data + " LIKE ?",
                new String[] {"%a"}));
        // After "usage a" is deleted one user row remains, and the heartbeat log still has "beat
        // a" even though it also ends in a.
        assertEquals(1, column(EventContract.URI_USER_EVENT, data, null).size());
        assertEquals(1, column(EventContract.URI_HEARTBEAT_EVENT, data, null).size());
    }

    @Test
    public void aKeyStoredAgainReplacesItsValue() {
        // The same key is inserted twice, each time with a different value.
        for (String value : new String[] {"first", "second"}) {
            ContentValues values = new ContentValues();
            values.put(AuthenticationProvider.StringColumns.KEY, "token");
            values.put(AuthenticationProvider.StringColumns.VALUE, value);
            mResolver.insert(AuthenticationProvider.URI_STRINGS, values);
        }
        List<String> values = column(AuthenticationProvider.URI_STRINGS,
                AuthenticationProvider.StringColumns.VALUE,
                AuthenticationProvider.StringColumns.KEY + "=?", "token");
        // One row remains, holding the later value: a repeated key replaces the stored value
        // rather than adding a second row.
        assertEquals(1, values.size());
        assertEquals("second", values.get(0));
    }

    @Test
    public void anUnknownPathUnderEachAuthorityIsRefused() {
        // Each known URI is extended with "7" to form a path the providers must reject.
        Uri[] unknown = {
                Uri.withAppendedPath(EventContract.URI_USER_EVENT, "7"),
                Uri.withAppendedPath(EventContract.URI_HEARTBEAT_EVENT, "7"),
                Uri.withAppendedPath(AuthenticationProvider.URI_STRINGS, "7"),
        };
        // Both query and delete must throw IllegalArgumentException for each path. Any normal
        // return fails the test.
        for (Uri uri : unknown) {
            try {
                mResolver.query(uri, null, null, null, null);
                fail("query of " + uri);
            } catch (IllegalArgumentException expected) {
                // refused
            }
            try {
                mResolver.delete(uri, null, null);
                fail("delete of " + uri);
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
    }
}
