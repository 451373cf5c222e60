/*
 * Robolectric tests follow analytics events into the usage log. Events reported through Analytics,
 * or pushed to a manager, are checked by querying EventContract's user-event URI and counting rows
 * whose data contains a marker string. One test shows that the terms-of-service flag decides
 * whether a reported event is written. Another shows that upload returns the kept events and
 * empties the log. A third shows that a session's duration event rounds up to whole minutes.
 */
package com.velnenor.lifelog.activityengine.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.velnenor.lifelog.activityengine.analytics.google.ReleaseType;
import com.velnenor.lifelog.activityengine.analytics.sony.SonyAnalyticsManager;
import com.velnenor.lifelog.activityengine.provider.EventContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsUsageLogTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * The count is of rows whose data contains the text, so each marker must be unique to the
     * event under test. Try-with-resources closes the cursor.
     */
    private int countUsageLog(String text) {
        try (Cursor cursor = mContext.getContentResolver().query(EventContract.URI_USER_EVENT,
                null, null, null, null)) {
            int count = 0;
            while (cursor.moveToNext()) {
                String data = cursor.getString(
                        cursor.getColumnIndexOrThrow(EventContract.EventColumns.DATA));
                if (data.contains(text)) {
                    count++;
                }
            }
            return count;
        }
    }

    private void report(String label) {
        // Each report sends one batch with the screen set to TRACKING_MODE and one authentication
        // event carrying the label.
        Analytics.createBuilder(AnalyticService.SONY)
                .setScreen(Screen.TRACKING_MODE)
                .addUserEvent(EventFactory.createEvent(EventCategory.AUTHENTICATION,
                        EventAction.values()[0], label))
                .reportEvents();
    }

    @Test
    public void anAcceptedUsersEventReachesTheUsageLog() {
        // The terms flag is static; a screen run earlier in this JVM may have set it.
        new Analytics.Configuration().setUserAcceptedTermsOfService(false);
        // The managers are created after the flag is cleared, with the LIVE release type.
        Analytics.createManagers(mContext, ReleaseType.LIVE);
        report("before terms");
        assertEquals(0, countUsageLog("before terms"));

        new Analytics.Configuration().setUserAcceptedTermsOfService(true);
        report("after terms");
        assertEquals(1, countUsageLog("after terms"));
        // Only one row mentions TRACKING_MODE, so the event reported before acceptance was not
        // written later either.
        assertEquals(1, countUsageLog("TRACKING_MODE"));
    }

    @Test
    public void uploadReportsTheKeptEventsAndClearsThem() {
        SonyAnalyticsManager manager = new SonyAnalyticsManager(mContext);
        manager.setScreen(Screen.MAINVIEW);
        manager.pushEvent(EventFactory.createEvent(EventCategory.AUTHENTICATION,
                EventAction.values()[0], "kept"));
        assertEquals(1, countUsageLog("kept"));

        assertNotNull(manager.upload());
        assertEquals(0, countUsageLog("kept"));
        // Once the log is empty, a second upload returns null.
        assertTrue(manager.upload() == null);
    }

    @Test
    public void aDurationIsRoundedUpToWholeMinutes() {
        com.velnenor.lifelog.activityengine.engine.model.Session session =
                new com.velnenor.lifelog.activityengine.engine.model.Session(
                        com.velnenor.lifelog.activityengine.engine.model.ActivityType.WALK,
                        "phone", 0L, 90_000L, 0);
        // A session from 0 to 90 000 ms lasts 1.5 minutes. Its duration value is "2", so a partial
        // minute counts as a whole one.
        assertEquals("2", EventFactory.createDurationEvent(session).getValue());
    }
}
