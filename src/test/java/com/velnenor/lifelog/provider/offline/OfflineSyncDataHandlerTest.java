package com.velnenor.lifelog.provider.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velnenor.lifelog.activityengine.engine.SourceInfo;
import com.velnenor.lifelog.activityengine.engine.model.ActivityType;
import com.velnenor.lifelog.activityengine.engine.model.Session;
import com.velnenor.lifelog.activityengine.stepdetector.StepContent;
import com.velnenor.lifelog.logger.model.PhysicalData;
import com.velnenor.lifelog.logger.provider.SessionUtils;
import com.velnenor.lifelog.model.ActivityDataHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The session-store sync handler turns a logged phone session into physical data. */
@RunWith(RobolectricTestRunner.class)
public class OfflineSyncDataHandlerTest {
    private static final long MINUTE = 60000L;

    @Test
    public void aLoggedRunIsReadAsRunningWithItsStepsSpreadPerMinute() {
        Context app = RuntimeEnvironment.getApplication();
        SourceInfo.setPhoneSourceInfo("phone-1", "", "robolectric", "robolectric");
        long start = 1000 * MINUTE;
        Session run = new Session(ActivityType.RUN, SourceInfo.newPhoneSourceInfo().toJSON(),
                start, start + 4 * MINUTE, -1);
        run.addStepContent(new StepContent(start, start + 4 * MINUTE, 600));
        SessionUtils.persistSession(app, run);
        OfflineSyncDataHandler handler = new OfflineSyncDataHandler(app);

        List<ActivityDataHolder<PhysicalData>> all =
                handler.getPhysicalData(start, start + 4 * MINUTE, null);
        assertEquals(1, all.size());
        PhysicalData data = all.get(0).getActivityData();
        assertEquals("Running", data.getActivityType());
        assertArrayEquals(new int[] {150, 150, 150, 150}, data.getStepCount());
        // Another type filters the session out.
        assertTrue(handler.getPhysicalData(start, start + 4 * MINUTE, "Walking").isEmpty());
    }
}
