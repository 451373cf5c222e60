/*
 * Helpers shared by the logger tests: they set up what the logger expects from the application,
 * grant location access, poll until work done on background threads becomes visible, and read
 * provider tables back as rows of strings. waitFor drives the main looper itself, so a caller need
 * not idle it before checking a result. rows reads whatever the provider holds at that moment, so
 * it is normally called inside or after a waitFor.
 */
package com.velnenor.lifelog.logger;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.engine.SourceInfo;
import com.velnenor.lifelog.activityengine.model.Config;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Waiting for the logger's own threads, and reading what it stored. */
public final class LoggerTestSupport {

    /**
     * Static helpers only; never instantiated.
     */
    private LoggerTestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * What LifelogApplication.onCreate sets up for the logger (the Application itself waits for
     * its weather helper's library).
     */
    static void installApp() {
        Analytics.createManagers(app(), Config.RELEASE_TYPE);
        SourceInfo.setPhoneSourceInfo(app());
    }

    static void grantLocation() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Runs the main looper until the condition holds; the logger's other threads run freely. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // A ten-second limit measured on System.nanoTime: at most about 500 passes of idling plus
        // a 20 ms sleep.
        long end = System.nanoTime() + 10_000_000_000L;
        while (System.nanoTime() < end) {
            // Idling first runs main-thread work that the background threads have posted, so the
            // condition sees its effect.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        // fail throws an AssertionError, which ends the test with the name of what never happened.
        fail("timed out waiting for " + what);
    }

    /** The rows of a table, each as the values of the given columns. */
    public static List<String[]> rows(Uri uri, String... columns) {
        List<String[]> rows = new ArrayList<>();
        // No projection, selection or order, so every column of every row comes back in the
        // provider's order; try-with-resources closes the cursor, and a null cursor gives an empty
        // list.
        try (Cursor c = app().getContentResolver().query(uri, null, null, null, null)) {
            while (c != null && c.moveToNext()) {
                String[] row = new String[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    // A missing column throws IllegalArgumentException; an SQL NULL comes back as
                    // a null element.
                    row[i] = c.getString(c.getColumnIndexOrThrow(columns[i]));
                }
                rows.add(row);
            }
        }
        return rows;
    }
}
