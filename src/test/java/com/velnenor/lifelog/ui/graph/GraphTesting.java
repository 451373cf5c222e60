/*
 * Holds the setup steps the graph tests share: reset the static stores and save a profile, wait
 * until the clock is clear of a day boundary, build local-time timestamps, insert synced walks
 * through the sync data handler, start GraphActivity with its extras, and run the Robolectric main
 * looper until a condition holds. Call freshUser before syncWalks, because the reset drops the
 * handler instances that the walks are written through. Start the graph once its data is in place,
 * then use runUntil, because the graph's loaders finish on other threads. findAll then collects
 * the started screen's views of one class.
 */
package com.velnenor.lifelog.ui.graph;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.velnenor.lifelog.logger.model.ApplicationData;
import com.velnenor.lifelog.logger.model.MusicData;
import com.velnenor.lifelog.logger.model.PhysicalData;
import com.velnenor.lifelog.logger.model.SleepData;
import com.velnenor.lifelog.model.ActivityDataResponse;
import com.velnenor.lifelog.model.User;
import com.velnenor.lifelog.logger.provider.OfflineDatabaseHelper;
import com.velnenor.lifelog.provider.ContentHandlerFactory;
import com.velnenor.lifelog.provider.DatabaseHelper;
import com.velnenor.lifelog.utils.TimeUtils;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.fail;

/** What the graph tests share: a fresh profile and stores, synced steps, a started graph screen. */
public final class GraphTesting {

    /**
     * Only static helpers live here, so no instance is ever created.
     */
    private GraphTesting() {
    }

    /**
     * Drops the handlers and database helpers kept from an earlier test's application (so this
     * test starts on empty stores) and stores a profile.
     */
    public static void freshUser(Application app) throws Exception {
        // In each of the three classes, the static non-final fields whose names start with "s" are
        // set to null by reflection, so the next call through them builds a new instance for the
        // current application. Final fields are skipped because reflection cannot set static final
        // fields.
        for (Class<?> holder : new Class<?>[]{ContentHandlerFactory.class,
                DatabaseHelper.class, OfflineDatabaseHelper.class}) {
            for (Field field : holder.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && field.getName().startsWith("s")) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // The profile is saved after the reset, so it goes into the new stores.
        User user = User.newEmptyUser(app);
        user.setUserName("Alex");
        user.setWeight(70f);
        user.persist();
    }

    /**
     * Returns once the day is two minutes old and more than a minute from its end, so that data of
     * the minutes before now, which the app reads some seconds later, lies wholly in one day.
     */
    public static void waitOutMidnight() throws InterruptedException {
        // Example: at 23:59:30, untilMidnight is 30 s, which is under a minute, so the thread
        // sleeps 30 s plus two minutes and wakes at 00:02:00. At 00:00:45, sinceMidnight is 45 s,
        // so it sleeps 75 s and also wakes at 00:02:00. At any other time it returns at once.
        long minute = TimeUnit.MINUTES.toMillis(1);
        long now = System.currentTimeMillis();
        long sinceMidnight = now - TimeUtils.getStartOfDay(now);
        long untilMidnight = TimeUtils.getStartOfNextDay(now) - now;
        if (untilMidnight < minute) {
            Thread.sleep(untilMidnight + 2 * minute);
        } else if (sinceMidnight < 2 * minute) {
            Thread.sleep(2 * minute - sinceMidnight);
        }
    }

    /** The given hour, local time, of the given day of March 2024 (the 3rd is a Sunday). */
    public static long march2024(int day, int hour) {
        // clear() zeroes every field, including seconds and milliseconds, so the result lies
        // exactly on the hour; the month uses the zero-based Calendar constant.
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2024, Calendar.MARCH, day, hour, 0);
        return calendar.getTimeInMillis();
    }

    /** Stores synced walks, one a day from the given start, of the given step counts. */
    public static void syncWalks(Application app, long firstStart, int... steps) {
        // Walk i starts i × 24 hours after firstStart and lasts ten minutes, with one step-count
        // entry. Its id is "walk-" plus its start, so each start gets its own id. Example:
        // syncWalks(app, t, 4000, 6000) stores 4000 steps at t and 6000 steps at t + 24 h.
        PhysicalData[] walks = new PhysicalData[steps.length];
        for (int i = 0; i < steps.length; i++) {
            long start = firstStart + TimeUnit.DAYS.toMillis(i);
            walks[i] = new PhysicalData(0, "walk-" + start, null, start,
                    start + TimeUnit.MINUTES.toMillis(10), "WALKING", new int[]{steps[i]},
                    new float[]{1f}, null, null);
        }
        // All walks go into one response, with empty arrays for the other data kinds.
        ContentHandlerFactory.getSyncDataHandler(app).addActivityData(Collections.singletonList(
                new ActivityDataResponse(new ApplicationData[0], walks, new MusicData[0],
                        new PhysicalData[0], new SleepData[0])));
    }

    public static GraphActivity openGraph(Application app, String type, int viewType, long time)
            throws Exception {
        // The extras set the data type, the view type and the time shown; setup() runs create,
        // start and resume before the activity is returned.
        Intent intent = new Intent(app, GraphActivity.class);
        intent.putExtra(GraphActivity.DATA_TYPE_EXTRA, type);
        intent.putExtra(GraphActivity.VIEW_TYPE_EXTRA, viewType);
        intent.putExtra(GraphActivity.TIMESTAMP_EXTRA, time);
        return Robolectric.buildActivity(GraphActivity.class, intent).setup().get();
    }

    /** Runs the main looper (and lets the loaders' threads work) until the condition holds. */
    public static void runUntil(Callable<Boolean> condition) throws Exception {
        // There are at most 100 rounds. Each round idles 200 ms of looper time, then sleeps 30 ms
        // of real time so loader threads can post their results, which gives about 3 s of real
        // time before the test fails.
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            // Boolean.TRUE.equals treats a null from the condition as false.
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(30);
        }
        fail("condition not reached");
    }

    public static <T extends View> List<T> findAll(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    /**
     * Walks the tree depth-first in pre-order: a matching group is added before its children, so
     * the results follow the order of the view tree.
     */
    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), type, found);
            }
        }
    }
}
