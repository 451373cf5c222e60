/*
 * Checks MoveProvider and the bookmark reads through ContentHandler. A URI outside the provider's
 * tables is refused with IllegalArgumentException for query, insert, update and delete. Inside a
 * batch it is refused too, and a bookmark inserted earlier in the same batch is rolled back with
 * it. Bookmarks written through DataRetriever are read back by audio flag, by inclusive time span
 * and by timestamp, and an edit keeps the count and the audio flag. A walk stored through
 * SyncDataHandler is found by the type name Walking.
 */
package com.velnenor.lifelog.rules.store;

import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.velnenor.lifelog.logger.model.ApplicationData;
import com.velnenor.lifelog.logger.model.MusicData;
import com.velnenor.lifelog.logger.model.PhysicalData;
import com.velnenor.lifelog.logger.model.SleepData;
import com.velnenor.lifelog.model.ActivityDataResponse;
import com.velnenor.lifelog.model.LifeBookmark;
import com.velnenor.lifelog.provider.ContentHandler;
import com.velnenor.lifelog.provider.ContentHandlerFactory;
import com.velnenor.lifelog.provider.MoveProvider;
import com.velnenor.lifelog.provider.SyncDataHandler;
import com.velnenor.lifelog.service.DataRetriever;
import com.velnenor.lifelog.ui.graph.GraphTesting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.velnenor.lifelog.ui.graph.GraphTesting.march2024;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The app's own store (MoveProvider) and the bookmark reads and writes on it. */
@RunWith(RobolectricTestRunner.class)
public class StoreRulesTest {

    private Application mApp;
    private ContentHandler mHandler;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        GraphTesting.freshUser(mApp);
        mHandler = new ContentHandler(mApp);
    }

    @Test
    public void anUnknownTableIsRefusedAndItsBatchLeavesNothingBehind() throws Exception {
        ContentResolver resolver = mApp.getContentResolver();
        // The authority is the provider's own, so the request reaches MoveProvider and only the
        // path is unknown to it.
        Uri unknown = Uri.parse("content://" + MoveProvider.AUTHORITY + "/passwords");
        ContentValues values = new ContentValues();
        values.put("timestamp", march2024(5, 9));
        values.put("comment", "kept?");
        // All four operations run through the same try, so each must throw; one that returned
        // would end the test at fail.
        for (Runnable call : new Runnable[] {
                () -> resolver.query(unknown, null, null, null, null),
                () -> resolver.insert(unknown, values),
                () -> resolver.update(unknown, values, null, null),
                () -> resolver.delete(unknown, null, null)}) {
            try {
                call.run();
                fail("unknown URI accepted");
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }

        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        // The first operation is a valid bookmark insert. The second one's URI is refused, and the
        // empty bookmark list afterwards shows that the first was undone with it.
        batch.add(ContentProviderOperation.newInsert(MoveProvider.URI_LIFE_BOOKMARKS)
                .withValues(values).build());
        batch.add(ContentProviderOperation.newInsert(unknown).withValues(values).build());
        try {
            resolver.applyBatch(MoveProvider.AUTHORITY, batch);
            fail("batch with an unknown URI accepted");
        } catch (IllegalArgumentException expected) {
            // the whole batch is rolled back
        }
        // false reads all bookmarks, not only those with audio.
        assertTrue(mHandler.getAllBasicBookmarks(false).isEmpty());
    }

    @Test
    public void bookmarksAreReadByTimeSpanAndByRecordingAndAnEditKeepsTheRecording()
            throws Exception {
        DataRetriever retriever = new DataRetriever(mApp);
        final long nine = march2024(5, 9);
        final long ten = march2024(5, 10);
        // The third argument marks this bookmark as having audio; the two-argument call below
        // stores one without audio.
        retriever.putBookmark(String.valueOf(nine), "voice note", true);
        retriever.putBookmark(String.valueOf(ten), "plain note");
        // putBookmark finishes its write after it returns, so the test polls until both bookmarks
        // are there.
        GraphTesting.runUntil(() -> mHandler.getAllBasicBookmarks(false).size() == 2);

        List<LifeBookmark> withAudio = mHandler.getAllBasicBookmarks(true);
        assertEquals(1, withAudio.size());
        assertEquals(nine, withAudio.get(0).getTimestampLong());
        // Both ends of the span are included, oldest first.
        List<LifeBookmark> span = mHandler.getBasicBookmarksIn(nine, ten);
        assertEquals(2, span.size());
        assertEquals("voice note", span.get(0).getComment());
        // Moving the start one millisecond past nine drops the nine o'clock bookmark, so the bound
        // is matched by the exact timestamp.
        assertEquals(1, mHandler.getBasicBookmarksIn(nine + 1, ten).size());

        // The bookmark screen stores an edited note with the bookmark's own time and audio flag.
        LifeBookmark stored = mHandler.getBookmark(nine);
        // Passing the stored timestamp string and hasAudio back updates the same bookmark: the
        // count stays at two and one still has audio.
        retriever.putBookmark(stored.getTimestamp(), "edited", stored.hasAudio());
        GraphTesting.runUntil(() -> "edited".equals(mHandler.getBookmark(nine).getComment()));
        assertEquals(2, mHandler.getAllBasicBookmarks(false).size());
        assertEquals(1, mHandler.getAllBasicBookmarks(true).size());
    }

    @Test
    public void aDaysWalksAreReadByTheirActivityType() {
        final long nine = march2024(5, 9);
        SyncDataHandler data = ContentHandlerFactory.getSyncDataHandler(mApp);
        // One walk from 09:00 to 09:10 with 800 steps; the read from 00:00 to 12:00 of the same
        // day includes it.
        data.addActivityData(Collections.singletonList(new ActivityDataResponse(
                new ApplicationData[0], new PhysicalData[] {new PhysicalData(0, "walk-1", null,
                        nine, nine + 600_000, "Walking", new int[] {800}, new float[] {1f}, null,
                        null)}, new MusicData[0], new PhysicalData[0], new SleepData[0])));

        // The walking graph asks for its type as ActivityType names it.
        assertEquals(1, data.getPhysicalData(march2024(5, 0), march2024(5, 12), "Walking").size());
    }
}
