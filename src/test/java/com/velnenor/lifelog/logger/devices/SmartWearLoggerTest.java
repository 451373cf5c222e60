package com.velnenor.lifelog.logger.devices;

import static com.velnenor.lifelog.logger.devices.DevicesTestSupport.app;
import static com.velnenor.lifelog.logger.devices.DevicesTestSupport.rows;
import static com.velnenor.lifelog.logger.devices.DevicesTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Intent;

import com.velnenor.lifelog.logger.SmartWearLogManager;
import com.velnenor.lifelog.logger.SourceInfo;
import com.velnenor.lifelog.logger.provider.LogContract;
import com.velnenor.lifelog.logger.setting.AuthenticationStore;
import com.velnenor.lifelog.logger.smartwear.SmartWearLogger;
import com.velnenor.lifelog.logger.smartwear.Smartwear;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The older smartwear logger copies a band's rows into the upload log (issue 17). */
@RunWith(RobolectricTestRunner.class)
public class SmartWearLoggerTest {

    private static final long MINUTE = 60_000L;
    private final long mT = (System.currentTimeMillis() / MINUTE - 10) * MINUTE;
    private final List<Long> mBookmarks = new ArrayList<>();
    private SmartWearLogManager mManager;

    @Before
    public void setUp() {
        DevicesTestSupport.installApp();
        SourceInfo.setPhoneSourceInfo(app());
        // The log takes rows of a signed-in user only.
        AuthenticationStore.saveUserId(app(), "user-1");
        // The log's database outlives a test.
        app().getContentResolver().delete(LogContract.Log.CONTENT_URI, null, null);
        mManager = new SmartWearLogManager(app(), new SmartWearLogger.LifeBookmarkListener() {
            @Override
            public void onLifeBookmarkReceived(long timestamp) {
                mBookmarks.add(timestamp);
            }
        });
        mManager.enable();
    }

    @After
    public void tearDown() {
        mManager.destroy();
    }

    private static ContentValues row(String... keysAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            values.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return values;
    }

    /** The log rows of a mimetype once there are this many, as the given columns. */
    private static List<String> logs(final String mimetype, final int count,
            final String... columns) throws Exception {
        final List<String> found = new ArrayList<>();
        waitFor(count + " " + mimetype, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                found.clear();
                List<String> all = new ArrayList<>(columns.length + 1);
                all.add("mimetype");
                for (String column : columns) {
                    all.add(column);
                }
                for (String[] r : rows(LogContract.Log.CONTENT_URI, all.toArray(new String[0]))) {
                    if (r[0].endsWith("." + mimetype)) {
                        StringBuilder b = new StringBuilder();
                        for (int i = 1; i < r.length; i++) {
                            b.append(i > 1 ? "," : "").append(r[i]);
                        }
                        found.add(b.toString());
                    }
                }
                return found.size() == count;
            }
        });
        return found;
    }

    @Test
    public void swr10RowsOfOneMinuteBecomeOneActivityWithItsStepsReadyForUpload()
            throws Exception {
        String t = String.valueOf(mT);
        app().getContentResolver().bulkInsert(Smartwear.Data.CONTENT_URI, new ContentValues[] {
                row("timestamp", t, "identity", "band-1", "activity_type", "1",
                        "activity_data", "30"),
                row("timestamp", String.valueOf(mT + 20_000), "identity", "band-1",
                        "activity_type", "2", "activity_data", "40"),
                row("timestamp", String.valueOf(mT + MINUTE), "identity", "band-1",
                        "activity_type", "1", "activity_data", "50"),
                row("timestamp", String.valueOf(mT + 90_000), "identity", "band-1",
                        "activity_type", "4")});

        // A walk of 30 and a run of 40 in one minute are a run of 70; the next minute stands alone.
        assertEquals("[" + t + ",70,0, " + (mT + MINUTE) + ",50,0]",
                logs("smartwear.step", 2, "time", "data4", "is_pending").toString());
        assertEquals("[band-1,swr10,0]", logs("smartwear.life-bookmark", 1,
                "data2", "data5", "data4").toString());
        assertEquals(0, rows(Smartwear.Data.CONTENT_URI, "_id").size());
    }

    @Test
    public void swr30StairsAndAWalkOfOneTimeAreOneActivityOfItsProduct() throws Exception {
        String start = String.valueOf(mT);
        String end = String.valueOf(mT + MINUTE);
        app().getContentResolver().bulkInsert(Smartwear.Lifelog.CONTENT_URI, new ContentValues[] {
                row("start_time", start, "end_time", end, "identity", "band-3",
                        "product_name", "swr30", "activity_type", "5", "activity_data", "2"),
                row("start_time", start, "end_time", end, "identity", "band-3",
                        "product_name", "swr30", "activity_type", "1", "activity_data", "75")});

        List<String> activities = logs("smartwear.activity_v2", 1, "data4", "uuid", "is_pending");
        List<String> steps = logs("smartwear.step_v2", 1, "data4", "uuid", "is_pending");
        // The step log carries the activity's uuid.
        assertEquals(activities, steps);
        assertEquals("swr30", activities.get(0).split(",")[0]);
        assertEquals("0", activities.get(0).split(",")[2]);
    }

    @Test
    public void aBookmarkBroadcastIsLoggedAndHeard() throws Exception {
        app().sendBroadcast(new Intent(Smartwear.Intents.ACTION_LIFE_BOOKMARK)
                .putExtra("timestamp", mT).putExtra("identity", "band-2")
                .putExtra("product_name", "swr30"));

        assertEquals("[" + mT + ",band-2,swr30,1]",
                logs("smartwear.life-bookmark", 1, "data1", "data2", "data5", "data4")
                        .toString());
        assertEquals("[" + mT + "]", mBookmarks.toString());
    }
}
