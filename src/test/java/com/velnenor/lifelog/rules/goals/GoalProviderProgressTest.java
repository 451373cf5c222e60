/*
 * Stores a walk only in the logger's OfflineProvider through SessionUtils, adds a steps goal, and
 * queries GoalProviderAPI.URI_GOAL_PROGRESS. The progress row must count exactly that walk's
 * steps. The offline store and SessionTransformer's static phone and band session lists are
 * cleared before and after each test, because the lists are static and outlive a single test.
 */
package com.velnenor.lifelog.rules.goals;

import android.app.Application;
import android.database.Cursor;

import com.velnenor.lifelog.activityengine.engine.SourceInfo;
import com.velnenor.lifelog.activityengine.engine.model.Session;
import com.velnenor.lifelog.activityengine.stepdetector.StepContent;
import com.velnenor.lifelog.logger.offline.SessionTransformer;
import com.velnenor.lifelog.logger.provider.OfflineProvider;
import com.velnenor.lifelog.logger.provider.SessionUtils;
import com.velnenor.lifelog.model.Goal;
import com.velnenor.lifelog.provider.ContentHandler;
import com.velnenor.lifelog.provider.GoalProviderAPI;
import com.velnenor.lifelog.ui.graph.GraphTesting;
import com.velnenor.lifelog.utils.TimeUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The goal provider counts today's walks that are still only in the logger's offline store. */
@RunWith(RobolectricTestRunner.class)
public class GoalProviderProgressTest {

    private static final long MINUTE = TimeUnit.MINUTES.toMillis(1);

    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        GraphTesting.freshUser(mApp);
        clearOfflineSessions();
    }

    @After
    public void tearDown() {
        clearOfflineSessions();
    }

    private void clearOfflineSessions() {
        // The session lists are static, so without this clear the entries from one test would
        // still be there in the next.
        SessionTransformer.sPhoneSessionList.clear();
        SessionTransformer.sBandSessionList.clear();
        mApp.getContentResolver().delete(OfflineProvider.URI_PHYSICAL_DATA, null, null);
    }

    @Test
    public void aWalkInTheOfflineStoreCountsTowardsTheStepsGoal() throws InterruptedException {
        // The walk lies wholly in today's past: it ends at the start of this minute and lasts up to
        // 20 minutes, at 60 steps a minute, as the store keeps whole steps for each minute.
        GraphTesting.waitOutMidnight();
        // Rounding down to the whole minute keeps the walk's length a whole number of minutes, so
        // the step count worked out from it matches the whole steps per minute the store keeps.
        long end = System.currentTimeMillis() / MINUTE * MINUTE;
        // The start is capped at the start of the day so the walk never begins before today. For
        // example, at 00:07 the walk is 7 minutes and 420 steps; later in the day it is 20 minutes
        // and 1200 steps.
        long start = Math.max(TimeUtils.getStartOfDay(end), end - 20 * MINUTE);
        int steps = (int) ((end - start) / MINUTE * 60);
        // setPhoneSourceInfo is called before newPhoneSourceInfo, so the session's source JSON is
        // built from the values set here.
        SourceInfo.setPhoneSourceInfo("phone-1", "", "robolectric", "robolectric");
        Session walk = new Session(
                com.velnenor.lifelog.activityengine.engine.model.ActivityType.WALK,
                SourceInfo.newPhoneSourceInfo().toJSON(), start, end, -1);
        walk.addStepContent(new StepContent(start, end, steps));
        SessionUtils.persistSession(mApp, walk);
        // The walk has at most 1200 steps, far from the 10000 target; the test reads only the
        // progress value, not whether the goal is reached.
        new ContentHandler(mApp).addGoal(new Goal(10000, "steps", true));

        // The cursor is closed by try-with-resources. Its first row must be the steps goal, and
        // its progress must equal the steps stored.
        try (Cursor progress = mApp.getContentResolver().query(GoalProviderAPI.URI_GOAL_PROGRESS,
                new String[] {"category", "progress"}, null, null, null)) {
            assertTrue(progress.moveToFirst());
            assertEquals("steps", progress.getString(0));
            assertEquals(steps, progress.getInt(1));
        }
    }
}
