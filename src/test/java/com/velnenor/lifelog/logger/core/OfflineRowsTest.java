/*
 * Stores sessions through SessionUtils.persistSession and reads what lands in the offline tables.
 * It covers per-minute value lists for sleep and cycling, body metrics routed by kind for a band
 * source, and the single row kept for a session stored several times. SessionTransformer keeps
 * static lists of the sessions it has seen, so clear() empties them along with the four tables
 * before and after each test. clear() also sets the phone source info whose JSON the phone
 * sessions carry.
 */
package com.velnenor.lifelog.logger.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.velnenor.lifelog.activityengine.engine.SourceInfo;
import com.velnenor.lifelog.activityengine.engine.model.ActivityType;
import com.velnenor.lifelog.activityengine.engine.model.Session;
import com.velnenor.lifelog.activityengine.engine.model.content.BodyMetricsContent;
import com.velnenor.lifelog.logger.offline.SessionTransformer;
import com.velnenor.lifelog.logger.provider.OfflineProvider;
import com.velnenor.lifelog.logger.provider.SessionUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** What each kind of stored session leaves in the offline tables. */
@RunWith(RobolectricTestRunner.class)
public class OfflineRowsTest {

    /**
     * A fixed start in epoch milliseconds, so the rows do not depend on the clock.
     */
    private static final long T = 1_500_000_000_000L;
    private static final long MINUTE = 60_000L;
    private static final Uri[] TABLES = {OfflineProvider.URI_PHYSICAL_DATA,
            OfflineProvider.URI_SLEEP_DATA, OfflineProvider.URI_HEARTRATE_DATA,
            OfflineProvider.URI_STRESS_DATA};

    private final Context mContext = RuntimeEnvironment.getApplication();
    private String mPhone;

    /**
     * Runs on both sides of each test, so no test sees another test's rows or history.
     */
    @Before
    @After
    public void clear() {
        SourceInfo.setPhoneSourceInfo("phone-1", "", "robolectric", "robolectric");
        mPhone = SourceInfo.newPhoneSourceInfo().toJSON();
        // The transformer's history is static, and the offline database outlives a test.
        SessionTransformer.sPhoneSessionList.clear();
        SessionTransformer.sBandSessionList.clear();
        for (Uri table : TABLES) {
            mContext.getContentResolver().delete(table, null, null);
        }
    }

    private List<String> column(Uri table, String column) {
        List<String> values = new ArrayList<>();
        // Ordered by id, so get(0) is the first row inserted.
        try (Cursor c = mContext.getContentResolver().query(table, null, null, null, "id")) {
            while (c.moveToNext()) {
                values.add(c.getString(c.getColumnIndexOrThrow(column)));
            }
        }
        return values;
    }

    @Test
    public void sleepAndCyclingRowsRepeatTheirValuesPerStartedMinute() {
        // T to T + 150 000 ms is 2.5 minutes, which starts three minutes; hence three entries of
        // the trailing 2 in sleep_state.
        SessionUtils.persistSession(mContext,
                new Session(ActivityType.SLEEP, mPhone, T, T + 150_000L, 2));
        // A two-minute ride starts two minutes, hence two aee values.
        SessionUtils.persistSession(mContext,
                new Session(ActivityType.BICYCLE, mPhone, T + 10 * MINUTE, T + 12 * MINUTE, -1));

        assertEquals("[2 ,2 ,2 ]", column(OfflineProvider.URI_SLEEP_DATA, "sleep_state").get(0));
        // 6 MET for 70 kg: 6.125 active kcal a minute. No steps are kept for a ride, and with no
        // fixes there is no distance.
        assertEquals("[6.125 ,6.125 ]", column(OfflineProvider.URI_PHYSICAL_DATA, "aee").get(0));
        assertNull(column(OfflineProvider.URI_PHYSICAL_DATA, "step_count").get(0));
        assertNull(column(OfflineProvider.URI_PHYSICAL_DATA, "distance").get(0));
    }

    @Test
    public void aBandsBodyMetricsGoToTheHeartRateAndStressTablesOnly() {
        String band = SourceInfo.createConnectedDeviceSourceInfo("SWR12", "band-1",
                SourceInfo.ConnectedDeviceType.SWR12).toJSON();
        Session still = new Session(ActivityType.STILL, band, T, T + 5 * MINUTE, -1);
        // The bpm of this heart rate reading becomes the heart rate row's bpm.
        still.addBodyMetricContent(new BodyMetricsContent(1, "heartRate", "{\"bpm\":72}",
                T + MINUTE, "band-1", "SWR12"));
        // The stressBalance of the bodyEffort reading becomes the stress row's value.
        still.addBodyMetricContent(new BodyMetricsContent(2, "bodyEffort",
                "{\"stressBalance\":40}", T + 2 * MINUTE, "band-1", "SWR12"));
        SessionUtils.persistSession(mContext, still);

        assertEquals("72", column(OfflineProvider.URI_HEARTRATE_DATA, "bpm").get(0));
        assertEquals("40", column(OfflineProvider.URI_STRESS_DATA, "value").get(0));
        // The band's still session adds no physical row.
        assertEquals(0, column(OfflineProvider.URI_PHYSICAL_DATA, "server_id").size());
    }

    @Test
    public void aSessionStoredThreeTimesLeavesOneRowWithItsLastEnd() {
        Session walk = new Session(ActivityType.WALK, mPhone, T, T + MINUTE, -1);
        SessionUtils.persistSession(mContext, walk);
        for (int i = 2; i <= 3; i++) {
            // The copies keep the walk's identity, so each one is stored onto the same row; the
            // loop stores end times of T + 2 and T + 3 minutes.
            Session again = new Session(walk);
            again.setEndTime(T + i * MINUTE);
            SessionUtils.persistSession(mContext, again);
        }

        assertEquals(1, column(OfflineProvider.URI_PHYSICAL_DATA, "server_id").size());
        // The last store wins: end_time is T + 3 minutes.
        assertEquals(String.valueOf(T + 3 * MINUTE),
                column(OfflineProvider.URI_PHYSICAL_DATA, "end_time").get(0));
    }
}
