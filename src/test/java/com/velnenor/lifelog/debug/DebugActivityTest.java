/*
 * Drives DebugActivity through its option list by clicks, and checks the build information rows
 * and the logger toggle. It also stores, replaces and clears the debug host through
 * DebugSettingsHelper and reads the server URL back through Build. setUp empties the DebugSettings
 * rows and the debug preferences and clears Build's debug URL, and tearDown clears that URL again,
 * so no test sees a host left by another. Each lookup of the server URL is preceded by
 * setDebugUrl(null), so the result depends on the stored host.
 */
package com.velnenor.lifelog.debug;

import android.app.Application;
import android.app.Fragment;
import android.app.ListFragment;
import android.database.Cursor;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.logger.build.Build;
import com.velnenor.lifelog.logger.debug.DebugSettings;
import com.velnenor.lifelog.logger.debug.DebugSettingsHelper;
import com.velnenor.lifelog.logger.debug.DebugUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The debug screen lists the build and logger settings; the debug server host is stored
 * through DebugSettingsProvider and read back from there by the logger's Build.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Deletes every stored debug setting, so the row counts in the tests start from zero.
        mApp.getContentResolver().delete(DebugSettings.CONTENT_URI, null, null);
        // commit, not apply, so the preferences are cleared before the activity reads them.
        DebugUtils.getDebugPreference(mApp).edit().clear().commit();
        Build.setDebugUrl(null);
    }

    @After
    public void tearDown() {
        Build.setDebugUrl(null);
    }

    @Test
    public void debugScreenListsBuildAndLoggerSettingsAndStoresAChangedSetting() {
        DebugActivity activity = Robolectric.buildActivity(DebugActivity.class).setup().get();
        // The option list is found by its fragment tag, as the other screens are in open().
        ListFragment options = (ListFragment) activity.getFragmentManager()
                .findFragmentByTag("DebugOptionsFragment");
        // Item names are the adapter items' string forms.
        List<String> names = items(options.getListAdapter());
        assertTrue(names.contains("Build information"));
        assertTrue(names.contains("Logger options"));

        Fragment buildInfo = open(activity, options, names.indexOf("Build information"),
                "BuildInfoFragment");
        List<String> rows = items(((ListFragment) buildInfo).getListAdapter());
        assertTrue(rows.toString(), rows.contains("PACKAGE_NAME : " + mApp.getPackageName()));
        // Build information rows read "KEY : value".
        assertTrue(rows.toString(), rows.contains("Config.RELEASE_TYPE : INTERNAL"));

        // Going back pops the build information screen; the option fragment is then looked up
        // again rather than reusing the reference taken before.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        options = (ListFragment) activity.getFragmentManager()
                .findFragmentByTag("DebugOptionsFragment");
        Fragment logger = open(activity, options, names.indexOf("Logger options"),
                "LoggerDebugFragment");
        TextView sessionsToFile = (TextView) logger.getView().findViewById(R.id.debug_textview2);
        assertEquals("Save sessions to file", sessionsToFile.getText().toString());
        // One click both changes the label and turns on saving sessions to a file.
        sessionsToFile.performClick();
        assertEquals("Stop saving sessions to file", sessionsToFile.getText().toString());
        assertTrue(DebugUtils.shouldSaveSessionToFile(mApp));

        DebugSettingsHelper.setHostname(mApp, "debug-host.example");
        // Cleared just before the lookup, so the URL comes from the stored hostname.
        Build.setDebugUrl(null);
        assertEquals("debug-host.example", Build.getCurrentServerUrl(mApp));
        try (Cursor stored = mApp.getContentResolver().query(DebugSettings.CONTENT_URI,
                new String[] {DebugSettings.KEY, DebugSettings.VALUE}, null, null, null)) {
            // A single row keyed "hostname" holds the value.
            assertEquals(1, stored.getCount());
            stored.moveToFirst();
            assertEquals("hostname", stored.getString(0));
            assertEquals("debug-host.example", stored.getString(1));
        }
    }

    @Test
    public void aSecondHostReplacesTheStoredOneAndClearingFallsBackToTheOfficialHost() {
        DebugSettingsHelper.setHostname(mApp, "first.example");
        // Setting a second host leaves one row, not two.
        DebugSettingsHelper.setHostname(mApp, "second.example");
        try (Cursor stored = mApp.getContentResolver().query(DebugSettings.CONTENT_URI, null,
                null, null, null)) {
            assertEquals(1, stored.getCount());
        }
        assertEquals("second.example", DebugSettingsHelper.getHostname(mApp));

        // clearHostname returns the number of rows it removed: the one stored row.
        assertEquals(1, DebugSettingsHelper.clearHostname(mApp));
        Build.setDebugUrl(null);
        assertNull(DebugSettingsHelper.getHostname(mApp));
        // With no stored host, the server URL is the official version's URL.
        assertEquals(Build.Version.OFFICIAL.getUrl(), Build.getCurrentServerUrl(mApp));
    }

    /**
     * Clicks the given list position, with the position also used as the item id, and then idles,
     * runs pending fragment transactions and idles again, so the new fragment is attached and has
     * a view before it is returned by its tag.
     */
    private static Fragment open(DebugActivity activity, ListFragment options, int position,
            String tag) {
        ListView list = options.getListView();
        list.performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
        activity.getFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        return activity.getFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Lists the string form of every adapter item, in adapter order.
     */
    private static List<String> items(ListAdapter adapter) {
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(String.valueOf(adapter.getItem(i)));
        }
        return items;
    }
}
