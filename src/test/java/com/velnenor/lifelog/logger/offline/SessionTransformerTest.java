/*
 * Stores walk sessions with SessionUtils.persistSession and reads back the rows the offline
 * provider holds, ordered by start time. setUp resets everything that carries over between tests:
 * the phone source info, the transformer's static phone and band session lists, and the offline
 * physical-data table. One test checks that storing a session again under the same UUID replaces
 * its row. The other checks that a band session removes the phone walks it overlaps and blocks
 * later ones inside its time.
 */
package com.velnenor.lifelog.logger.offline;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

import com.velnenor.lifelog.activityengine.engine.SourceInfo;
import com.velnenor.lifelog.activityengine.engine.model.ActivityType;
import com.velnenor.lifelog.activityengine.engine.model.Session;
import com.velnenor.lifelog.activityengine.stepdetector.StepContent;
import com.velnenor.lifelog.logger.provider.OfflineProvider;
import com.velnenor.lifelog.logger.provider.SessionUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The offline rows that sessions stored through SessionUtils end in. */
@RunWith(RobolectricTestRunner.class)
public class SessionTransformerTest {

    /**
     * A fixed instant, so session times are the same in every run.
     */
    private static final long T = 1_500_000_000_000L;
    private static final long MINUTE = 60_000L;

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Robolectric's device has no ANDROID_ID; a phone source info without an id would read
        // back as the unknown (smart band) source.
        SourceInfo.setPhoneSourceInfo("phone-1", "", "robolectric", "robolectric");
        // The transformer's history is static, and the offline database outlives a test.
        SessionTransformer.sPhoneSessionList.clear();
        SessionTransformer.sBandSessionList.clear();
        mContext.getContentResolver().delete(OfflineProvider.URI_PHYSICAL_DATA, null, null);
    }

    private static Session walk(String sourceInfo, long start, long end) {
        return new Session(ActivityType.WALK, sourceInfo, start, end, -1);
    }

    /**
     * Returns one column of every offline row, ordered by start_time, so index 0 is the earliest
     * session; the try block closes the cursor.
     */
    private List<String> walks(String column) {
        List<String> values = new ArrayList<>();
        try (Cursor c = mContext.getContentResolver().query(OfflineProvider.URI_PHYSICAL_DATA,
                null, null, null, "start_time")) {
            while (c.moveToNext()) {
                values.add(c.getString(c.getColumnIndexOrThrow(column)));
            }
        }
        return values;
    }

    @Test
    public void aSessionStoredAgainUnderItsUuidReplacesItsRow() {
        String phone = SourceInfo.newPhoneSourceInfo().toJSON();
        Session first = walk(phone, T, T + 3 * MINUTE);
        first.addStepContent(new StepContent(T, T + 3 * MINUTE, 100));
        SessionUtils.persistSession(mContext, first);
        // 100 steps over three minutes: whole steps a minute, the remainder dropped.
        assertEquals("[33 ,33 ,33 ]", walks("step_count").get(0));

        // The copy keeps first's UUID, which is why the second persist replaces the row instead of
        // adding one.
        Session longer = new Session(first);
        longer.setEndTime(T + 4 * MINUTE);
        SessionUtils.persistSession(mContext, longer);

        assertEquals(1, walks("end_time").size());
        assertEquals(String.valueOf(T + 4 * MINUTE), walks("end_time").get(0));
        assertEquals(first.getUUID().toString(), walks("server_id").get(0));
    }

    @Test
    public void phoneSessionsGiveWayToABandSessionOverTheSameTime() {
        String phone = SourceInfo.newPhoneSourceInfo().toJSON();
        String band = SourceInfo.createConnectedDeviceSourceInfo("SWR30", "band-1",
                SourceInfo.ConnectedDeviceType.SWR30).toJSON();
        // From T - 20 to T - 10 minutes, before the band's time, so this row stays.
        Session before = walk(phone, T - 20 * MINUTE, T - 10 * MINUTE);
        SessionUtils.persistSession(mContext, before);
        // From T + 5 to T + 10 minutes, inside the band's T to T + 30, so this row is removed once
        // the band session is stored.
        SessionUtils.persistSession(mContext, walk(phone, T + 5 * MINUTE, T + 10 * MINUTE));
        Session banded = walk(band, T, T + 30 * MINUTE);
        SessionUtils.persistSession(mContext, banded);
        // A phone session logged later inside the band's time is not stored either.
        SessionUtils.persistSession(mContext, walk(phone, T + 20 * MINUTE, T + 25 * MINUTE));

        List<String> ids = walks("server_id");
        // Two rows remain in start-time order: the early phone walk, then the band session.
        assertEquals(2, ids.size());
        assertEquals(before.getUUID().toString(), ids.get(0));
        assertEquals(banded.getUUID().toString(), ids.get(1));
    }
}
