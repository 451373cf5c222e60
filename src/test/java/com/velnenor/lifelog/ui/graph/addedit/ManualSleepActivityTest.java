/*
 * Drives GraphActivity's add and edit actions for sleep through ManualSleepActivity and checks
 * what the sync data handler stores over the days around the sleep. Each test opens the graph with
 * an action and a span, takes the picker intent the graph started for a result, builds the picker
 * from it, sets the handles, confirms, and hands the picker's result back to the graph. Storing
 * happens off the test thread, so the tests poll for it or pump the looper for a fixed time. setUp
 * gives each test fresh stores holding one synced walk.
 */
package com.velnenor.lifelog.ui.graph.addedit;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.logger.model.SleepData;
import com.velnenor.lifelog.model.ActivityDataHolder;
import com.velnenor.lifelog.provider.ContentHandlerFactory;
import com.velnenor.lifelog.ui.graph.GraphActivity;
import com.velnenor.lifelog.ui.graph.GraphTesting;
import com.velnenor.lifelog.ui.widget.TimePickerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A manual sleep is added and edited through the sleep graph and the sleep picker. */
@RunWith(RobolectricTestRunner.class)
public class ManualSleepActivityTest {

    /**
     * The spans below are built as whole multiples of this hour.
     */
    private static final long HOUR = TimeUnit.HOURS.toMillis(1);

    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // freshUser runs before syncWalks, so the walk lands in the new stores.
        GraphTesting.freshUser(mApp);
        GraphTesting.syncWalks(mApp, GraphTesting.march2024(1, 9), 4000);
    }

    /**
     * The action (add or edit) goes on the intent, and the span goes in as start and end
     * timestamps; setup() brings the graph up, and the graph then starts the picker for a result.
     */
    private GraphActivity openSleepGraph(String action, long start, long end) {
        Intent intent = new Intent(action);
        intent.setClass(mApp, GraphActivity.class);
        intent.putExtra(GraphActivity.DATA_TYPE_EXTRA, "Sleep");
        intent.putExtra(GraphActivity.TIMESTAMP_EXTRA, start);
        intent.putExtra(GraphActivity.TIMESTAMP_END_EXTRA, end);
        return Robolectric.buildActivity(GraphActivity.class, intent).setup().get();
    }

    /** The user drags the picker's handles to the given span and confirms it. */
    private static void pickAndConfirm(GraphActivity graph, long start, long end) {
        // The sleep graph may first open its one-time hint; the picker is the screen asked for a
        // result.
        ShadowActivity.IntentForResult picker;
        // Entries with a negative request code were not started for a result, so the loop skips
        // them until it reaches the picker.
        do {
            picker = shadowOf(graph).getNextStartedActivityForResult();
        } while (picker.requestCode < 0);
        assertEquals(ManualSleepActivity.class.getName(),
                picker.intent.getComponent().getClassName());
        ManualSleepActivity sleep = Robolectric.buildActivity(ManualSleepActivity.class,
                picker.intent).setup().get();
        // onHandleMoved sets the span, and releasing the end handle follows it before the confirm
        // item is clicked; confirming must finish the picker.
        sleep.onHandleMoved(start, end, 0f);
        sleep.onHandleReleased(TimePickerView.Handle.END);
        shadowOf(sleep).clickMenuItem(R.id.activity_edit_confirm);
        assertTrue(sleep.isFinishing());
        // The graph only sees the picker's answer when the result is handed back here, because
        // Robolectric does not pass results between activities by itself.
        shadowOf(graph).receiveResult(picker.intent, shadowOf(sleep).getResultCode(),
                shadowOf(sleep).getResultIntent());
    }

    private List<ActivityDataHolder<SleepData>> storedSleep() {
        return ContentHandlerFactory.getSyncDataHandler(mApp).getSleepData(
                GraphTesting.march2024(4, 0), GraphTesting.march2024(7, 0));
    }

    /**
     * True only when exactly one sleep is stored, with exactly this start and end; an edit that
     * left the old entry next to a new one fails the check.
     */
    private static boolean holds(List<ActivityDataHolder<SleepData>> sleep, long start, long end) {
        return sleep.size() == 1 && sleep.get(0).getActivityData().getStartTime() == start
                && sleep.get(0).getActivityData().getEndTime() == end;
    }

    @Test
    public void aManualSleepIsAddedAndEdited() throws Exception {
        // bed is 23:00, so the add picks 22:00 to 06:00 the next morning.
        long bed = GraphTesting.march2024(4, 23);
        GraphActivity graph = openSleepGraph(GraphActivity.ACTION_ADD, bed, bed + 8 * HOUR);
        pickAndConfirm(graph, bed - HOUR, bed + 7 * HOUR);
        GraphTesting.runUntil(() -> holds(storedSleep(), bed - HOUR, bed + 7 * HOUR));
        // The eight-hour sleep is stored with one sleep state per minute: 8 × 60 = 480.
        assertEquals(8 * 60, storedSleep().get(0).getActivityData().getSleepState().length);

        // The edit opens on the stored span, and the new span, 23:00 to 08:00, must replace it
        // rather than be added beside it.
        GraphActivity edit = openSleepGraph(GraphActivity.ACTION_EDIT, bed - HOUR, bed + 7 * HOUR);
        pickAndConfirm(edit, bed, bed + 9 * HOUR);
        GraphTesting.runUntil(() -> holds(storedSleep(), bed, bed + 9 * HOUR));
    }

    @Test
    public void aSleepEndingBeforeItStartsIsNotStored() throws Exception {
        long bed = GraphTesting.march2024(4, 23);
        GraphActivity graph = openSleepGraph(GraphActivity.ACTION_ADD, bed, bed + 8 * HOUR);
        // The picker hands back whatever span the handles give; the graph screen drops one
        // without duration (GraphActivity.onActivityResult) rather than storing it.
        pickAndConfirm(graph, bed + 7 * HOUR, bed);
        // There is no condition to wait for, so the looper is pumped for ten fixed rounds, about
        // 0.3 s of real time, before the test checks that nothing was stored.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            Thread.sleep(30);
        }
        assertTrue(storedSleep().isEmpty());
        // The graph stays open after it drops the span.
        assertFalse(graph.isFinishing());
    }

    @Test
    public void deletingASleepThatIsNotStoredStoresNothing() throws Exception {
        long bed = GraphTesting.march2024(4, 23);
        // Edit is opened on a span that has no stored sleep.
        GraphActivity edit = openSleepGraph(GraphActivity.ACTION_EDIT, bed, bed + 8 * HOUR);
        ShadowActivity.IntentForResult picker;
        do {
            picker = shadowOf(edit).getNextStartedActivityForResult();
        } while (picker.requestCode < 0);
        ManualSleepActivity sleep = Robolectric.buildActivity(ManualSleepActivity.class,
                picker.intent).setup().get();
        // Delete asks for confirmation. The positive button accepts it, and idling the looper runs
        // what that posts before the test checks that the picker finished.
        sleep.findViewById(R.id.manual_sleep_delete_button).performClick();
        ((android.app.AlertDialog) ShadowAlertDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(sleep.isFinishing());
        shadowOf(edit).receiveResult(picker.intent, shadowOf(sleep).getResultCode(),
                shadowOf(sleep).getResultIntent());
        // The same fixed pumping as above, because nothing is expected to appear.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            Thread.sleep(30);
        }
        assertTrue(storedSleep().isEmpty());
    }
}
