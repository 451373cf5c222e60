/*
 * Stores walks and sleep through SyncDataHandler and runs GoalChecker.updateGoalWrapper over the
 * morning of a March 2024 day. It checks how steps and sleep minutes count towards a goal and when
 * the goal counts as reached. The last test runs the whole GoalChecker.checkGoals pass on stored
 * goals to show which dismissed notifications are shown again. setUp resets GoalChecker's static
 * sCachedEndOfPeriod so that a period read by one test is not reused by the next.
 */
package com.velnenor.lifelog.rules.goals;

import android.app.Application;

import com.velnenor.lifelog.logger.model.ApplicationData;
import com.velnenor.lifelog.logger.model.MusicData;
import com.velnenor.lifelog.logger.model.PhysicalData;
import com.velnenor.lifelog.logger.model.SleepData;
import com.velnenor.lifelog.model.ActivityDataResponse;
import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.model.Goal;
import com.velnenor.lifelog.model.GoalWrapper;
import com.velnenor.lifelog.provider.ContentHandlerFactory;
import com.velnenor.lifelog.provider.SyncDataHandler;
import com.velnenor.lifelog.service.GoalChecker;
import com.velnenor.lifelog.ui.graph.GraphTesting;
import com.velnenor.lifelog.utils.TimeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import static com.velnenor.lifelog.ui.graph.GraphTesting.march2024;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** How a day's goal progress is counted, and when a reached goal's notification comes back. */
@RunWith(RobolectricTestRunner.class)
public class GoalRulesTest {

    private static final long MINUTE = TimeUnit.MINUTES.toMillis(1);

    private Application mApp;
    private SyncDataHandler mData;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        GraphTesting.freshUser(mApp);
        mData = ContentHandlerFactory.getSyncDataHandler(mApp);
        // The check keeps the physical data of the period it read last.
        ReflectionHelpers.setStaticField(GoalChecker.class, "sCachedEndOfPeriod", 0L);
    }

    /**
     * Wraps the given walks and sleeps in one ActivityDataResponse, with empty application, music
     * and other physical arrays, since that is the form addActivityData takes.
     */
    private void store(PhysicalData[] walks, SleepData[] sleeps) {
        mData.addActivityData(Collections.singletonList(new ActivityDataResponse(
                new ApplicationData[0], walks, new MusicData[0], new PhysicalData[0], sleeps)));
    }

    /**
     * A Walking entry whose whole step count sits in a single element; the id is built from the
     * start, so walks with different starts are distinct.
     */
    private static PhysicalData walk(long start, long end, int steps) {
        return new PhysicalData(0, "walk-" + start, null, start, end, "Walking",
                new int[] {steps}, new float[] {1f}, null, null);
    }

    private GoalWrapper check(String type, int target, long from, long to) {
        // The wrapper starts with reached time -1 and notification status 0. updateGoalWrapper
        // fills in the current value, whether the goal is reached and when.
        GoalWrapper goal = new GoalWrapper(target, type, true, -1, 0);
        GoalChecker.updateGoalWrapper(from, to, goal, mApp);
        return goal;
    }

    @Test
    public void stepsOfAWalkOverMidnightCountByTheirShareOfTheDay() {
        long day = march2024(5, 0);
        // The first walk runs from 23:50 to 00:10 with 1200 steps and half of it lies in the day,
        // so 600 count; the 09:00 walk adds 500, giving 1100.
        store(new PhysicalData[] {walk(day - 10 * MINUTE, day + 10 * MINUTE, 1200),
                walk(march2024(5, 9), march2024(5, 9) + 10 * MINUTE, 500)}, new SleepData[0]);
        long end = march2024(5, 12);

        GoalWrapper reached = check("Steps", 1000, day, end);
        assertEquals(1100f, reached.getCurrentValue(), 0.5f);
        assertTrue(reached.getGoalReached());
        // The target of 1000 is passed during the 09:00 walk, and the reached time recorded is
        // that walk's end, 09:10.
        assertEquals(march2024(5, 9) + 10 * MINUTE, reached.getReachedTime());

        GoalWrapper notYet = check("Steps", 1200, day, end);
        assertFalse(notYet.getGoalReached());
        // When the goal is not reached, the reached time is 0, even though the wrapper began with
        // -1.
        assertEquals(0L, notYet.getReachedTime());

        // A goal of 0 is no goal: nothing is counted or reached.
        GoalWrapper none = check("Steps", 0, day, end);
        assertEquals(0f, none.getCurrentValue(), 0f);
        assertFalse(none.getGoalReached());
    }

    @Test
    public void sleepCountsOnlyTheDaysMinutesThatWereNotAwake() {
        long day = march2024(6, 0);
        // 23:00 to 01:00: asleep throughout, except ten awake minutes from 00:20.
        int[] states = new int[120];
        Arrays.fill(states, 2);
        Arrays.fill(states, 80, 90, 0);
        store(new PhysicalData[0], new SleepData[] {
                new SleepData(0, "sleep-1", null, day - 60 * MINUTE, day + 60 * MINUTE, states)});

        GoalWrapper sleep = check("Sleep", 45, day, march2024(6, 12));
        // Of the 60 minutes after midnight 10 are awake, so 50 count; the hour before midnight
        // lies outside the day and adds nothing.
        assertEquals(50f, sleep.getCurrentValue(), 0f);
        assertTrue(sleep.getGoalReached());
        // 51 is above the 50 minutes counted, so this goal is not reached.
        assertFalse(check("Sleep", 51, day, march2024(6, 12)).getGoalReached());
    }

    @Test
    public void aGoalDismissedTodayStaysAwayWhileOneDismissedYesterdayComesBack() throws Exception {
        // The walking goal is dismissed a minute ago, and reached by a walk of up to ten minutes,
        // both today.
        GraphTesting.waitOutMidnight();
        long now = System.currentTimeMillis();
        long startOfDay = TimeUtils.getStartOfDay(now);
        // The walk is capped at the start of the day so it falls wholly today; its 500 steps reach
        // both the 100-step goal and the Walking goal.
        store(new PhysicalData[] {walk(Math.max(startOfDay, now - 10 * MINUTE), now, 500)},
                new SleepData[0]);
        mData.addGoals(Arrays.asList(new Goal(100, "Steps", true), new Goal(1, "Walking", true)));
        // The Steps goal was dismissed an hour before today began and the Walking goal a minute
        // ago; both are reached again today by the stored walk.
        GoalWrapper steps = new GoalWrapper(100, "Steps", true, startOfDay - 60 * MINUTE,
                GoalWrapper.NOTIFICATION_DISMISSED);
        GoalWrapper walking = new GoalWrapper(1, "Walking", true, now - MINUTE,
                GoalWrapper.NOTIFICATION_DISMISSED);
        mData.updateGoals(Arrays.asList(steps, walking));

        // checkGoals finishes later, so the test waits until the Steps notification is shown
        // again, which is the sign that the pass has run.
        GoalChecker.checkGoals(mApp);
        GraphTesting.runUntil(() -> mData.getGoalFromActivityType("Steps")
                .getNotificationStatus() == GoalWrapper.NOTIFICATION_DISPLAYED);
        GoalWrapper stored = mData.getGoalFromActivityType("Walking");
        // The Walking goal dismissed today keeps its dismissed status and its earlier reached
        // time.
        assertEquals(GoalWrapper.NOTIFICATION_DISMISSED, stored.getNotificationStatus());
        assertEquals(now - MINUTE, stored.getReachedTime());
    }
}
