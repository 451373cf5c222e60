/*
 * Drives the logger's SmartWear path end to end. A LoggerHostService is started, the test writes
 * band rows into the host's Smartwear.Data table as the band's app would, and the logger's
 * observer fetches them. The logger then stores walks as offline physical data, records bookmarks
 * and asks for an upload. logBand waits for each of these stages and checks that the fetched rows
 * were removed, so the tests can read the offline table afterwards. Bookmark broadcasts are tested
 * without starting the logger.
 */
package com.velnenor.lifelog.logger.devices;

import static com.velnenor.lifelog.logger.devices.DevicesTestSupport.app;
import static com.velnenor.lifelog.logger.devices.DevicesTestSupport.rows;
import static com.velnenor.lifelog.logger.devices.DevicesTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;

import com.velnenor.lifelog.logger.LoggerHostService;
import com.velnenor.lifelog.logger.SleepLoggingHelper;
import com.velnenor.lifelog.logger.connecteddevices.bookmark.Bookmark;
import com.velnenor.lifelog.logger.offline.SessionTransformer;
import com.velnenor.lifelog.logger.provider.OfflineProvider;
import com.velnenor.lifelog.logger.smartwear.Smartwear;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/** A SmartWear band's host app writes into SmartwearProvider and sends bookmarks. */
@RunWith(RobolectricTestRunner.class)
public class SmartWearTest {

    /**
     * One minute in milliseconds; row timestamps sit whole minutes after mT, so consecutive rows
     * fall on consecutive minutes.
     */
    private static final long MINUTE = 60_000L;
    /** Ten minutes ago, on a whole minute. */
    private final long mT = (System.currentTimeMillis() / MINUTE - 10) * MINUTE;

    @Before
    public void setUp() {
        DevicesTestSupport.installApp();
        // The transformer's history of sessions is static, and the offline database outlives a
        // test.
        SessionTransformer.sPhoneSessionList.clear();
        SessionTransformer.sBandSessionList.clear();
        app().getContentResolver().delete(OfflineProvider.URI_PHYSICAL_DATA, null, null);
    }

    /** A row of the band's minute log as the host app writes it: type 1 walk, 3 sleep, 4 bookmark. */
    private static ContentValues row(long timestamp, int type, Integer data) {
        // For a bookmark row activity_data is null, and ContentValues stores that as an SQL null.
        ContentValues values = new ContentValues();
        values.put("timestamp", timestamp);
        values.put("identity", "band-1");
        values.put("activity_type", type);
        values.put("activity_data", data);
        return values;
    }

    /** Starts the logger, then the host app writes its rows and the logger fetches them. */
    private ServiceController<LoggerHostService> logBand(ContentValues... rows) throws Exception {
        ServiceController<LoggerHostService> logger =
                Robolectric.buildService(LoggerHostService.class).create().startCommand(0, 1);
        // Rows inserted before the logger's observer is registered raise no change notification
        // for it, so no fetch would follow.
        waitFor("the smartwear observer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !shadowOf(app().getContentResolver())
                        .getContentObservers(Smartwear.Data.CONTENT_URI).isEmpty();
            }
        });
        // Every row goes in before the clock moves, so the delayed fetch comes after all of them.
        app().getContentResolver().bulkInsert(Smartwear.Data.CONTENT_URI, rows);
        // The logger fetches five seconds after the last change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // A fetch that took rows ends by asking for an upload.
        waitFor("the upload after the fetch", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getAllStartedServices leaves the queue intact, so this scan can repeat on every
                // poll without losing intents.
                for (Intent started : shadowOf(app()).getAllStartedServices()) {
                    if ("com.velnenor.lifelog.logger.upload.intent.action.DATA_LOGS"
                            .equals(started.getAction())) {
                        return true;
                    }
                }
                return false;
            }
        });
        // The rows it took are gone from the host's log.
        assertTrue(rows(Smartwear.Data.CONTENT_URI, "_id").isEmpty());
        // Returned so the test can destroy it, leaving no logger running into the next test.
        return logger;
    }

    /**
     * Polls until the offline table holds at least one walk, then returns each row's step_count
     * text, one number per minute.
     */
    private static List<String> stepCounts() throws Exception {
        final List<String> counts = new ArrayList<>();
        waitFor("the day's steps", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Cleared on every poll, since waitFor may call this several times and values from
                // an earlier read must not remain.
                counts.clear();
                for (String[] row : rows(OfflineProvider.URI_PHYSICAL_DATA, "step_count")) {
                    counts.add(row[0]);
                }
                return !counts.isEmpty();
            }
        });
        return counts;
    }

    @Test
    public void stepsAHostAppWritesReachTheDaysData() throws Exception {
        // Steps 80, 90 and 100 on three consecutive minutes sum to 270. Spread evenly over three
        // minutes that is 90 each, which gives the expected string.
        ServiceController<LoggerHostService> logger = logBand(
                row(mT + MINUTE, 1, 80), row(mT + 2 * MINUTE, 1, 90), row(mT + 3 * MINUTE, 1, 100));

        // One walk of three minutes, its 270 steps spread over its minutes.
        List<String> counts = stepCounts();
        assertEquals(counts.toString(), 1, counts.size());
        assertEquals("[90 ,90 ,90 ]", counts.get(0));
        logger.destroy();
    }

    @Test
    public void sleepTheBandLogsBeforeAWalkTurnsOffThePhonesSleepLogging() throws Exception {
        // Two minutes of sleep rows (type 3) are followed by a walk minute; after this fetch the
        // phone's own sleep logging is off.
        ServiceController<LoggerHostService> logger = logBand(row(mT + MINUTE, 3, 2),
                row(mT + 2 * MINUTE, 3, 2), row(mT + 3 * MINUTE, 1, 80));

        assertFalse(SleepLoggingHelper.isSleepLoggingEnabled(app()));
        logger.destroy();
    }

    @Test
    public void aBookmarkInTheBandsLogIsStoredAndLeavesTheWalkWhole() throws Exception {
        // The bookmark sits 30 s into the first walk minute. The walk's 80 + 90 = 170 steps still
        // form one session, with 85 for each of its two minutes.
        ServiceController<LoggerHostService> logger = logBand(row(mT + MINUTE, 1, 80),
                row(mT + MINUTE + 30_000, 4, null), row(mT + 2 * MINUTE, 1, 90));

        List<String> counts = stepCounts();
        assertEquals(counts.toString(), 1, counts.size());
        assertEquals("[85 ,85 ]", counts.get(0));
        Set<String> bookmarks = Bookmark.getBookmarks(app());
        assertEquals(1, bookmarks.size());
        JSONObject bookmark = new JSONObject(bookmarks.iterator().next());
        // The stored device name is swr10, although the band's rows carry no product name.
        assertEquals("swr10", bookmark.getJSONObject("device").getString("name"));
        logger.destroy();
    }

    @Test
    public void aBookmarkBroadcastStoresABookmark() throws Exception {
        // No logger is started here: the broadcast alone, carrying the band's identity and product
        // name, has to store the bookmark.
        Intent bookmark = new Intent("com.velnenor.smartwear.action.LIFE_BOOKMARK")
                .putExtra("timestamp", mT)
                .putExtra("identity", "band-1")
                .putExtra("product_name", "SWR30");
        app().sendBroadcast(bookmark);
        // Idling the main looper delivers the broadcast to its receiver before the bookmarks are
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        Set<String> bookmarks = Bookmark.getBookmarks(app());
        assertEquals(1, bookmarks.size());
        JSONObject stored = new JSONObject(bookmarks.iterator().next());
        assertEquals("SWR30", stored.getJSONObject("device").getString("name"));
        // Only a prefix up to whole seconds is compared, formatted the same way in the default
        // time zone, so any fraction or zone suffix after it does not fail the check.
        String time = stored.getJSONObject("lifeBookmarks").getString("time");
        assertTrue(time, time.startsWith(new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .format(new java.util.Date(mT))));
    }

    @Test
    public void aBookmarkBroadcastWithoutTheBandsIdentityIsDropped() {
        // Carries a timestamp but no identity extra, so nothing is stored.
        app().sendBroadcast(new Intent("com.velnenor.smartwear.action.LIFE_BOOKMARK")
                .putExtra("timestamp", mT));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(Bookmark.getBookmarks(app()).isEmpty());
    }
}
