/*
 * Tests that the edit screen stores a changed type for a movement. A synced walk is read back
 * through the sync handler and passed to the screen as a one-item list, together with its current
 * type. The test clicks the list row at Running's index, taps done, and then polls the store until
 * the walk has moved from the Walking query to the Running query.
 */
package com.velnenor.lifelog.ui.graph;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.logger.model.ActivityData;
import com.velnenor.lifelog.logger.model.PhysicalData;
import com.velnenor.lifelog.model.ActivityDataHolder;
import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.provider.ContentHandlerFactory;
import com.velnenor.lifelog.provider.SyncDataHandler;
import com.velnenor.lifelog.ui.ActivityEditActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.velnenor.lifelog.ui.graph.GraphTesting.march2024;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Changing a movement's type in the edit screen is stored. */
@RunWith(RobolectricTestRunner.class)
public class ActivityEditActivityTest {

    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // Each test starts from a fresh user set up by GraphTesting.
        GraphTesting.freshUser(mApp);
    }

    @Test
    public void changingAnActivitysTypeIsStored() throws Exception {
        // One walk of 2400 steps at march2024(5, 9).
        GraphTesting.syncWalks(mApp, march2024(5, 9), 2400);
        final SyncDataHandler data = ContentHandlerFactory.getSyncDataHandler(mApp);
        // Walks between march2024(5, 0) and march2024(6, 0); the walk synced above falls in this
        // range.
        List<ActivityDataHolder<PhysicalData>> walks =
                data.getPhysicalData(march2024(5, 0), march2024(6, 0), "Walking");
        // An ArrayList, so the list goes into the intent as a Serializable extra.
        ArrayList<ActivityData> edited = new ArrayList<>();
        edited.add(walks.get(0).getActivityData());

        Intent intent = new Intent(mApp, ActivityEditActivity.class);
        intent.putExtra(ActivityEditActivity.INTENT_EXTRA_ACTIVITY_TYPE, "Walking");
        intent.putExtra(ActivityEditActivity.INTENT_EXTRA_ACTIVITY_DATA_LIST, edited);
        ActivityEditActivity activity =
                Robolectric.buildActivity(ActivityEditActivity.class, intent).setup().get();

        ListView list = (ListView) activity.findViewById(R.id.activity_edit_activity_list);
        // The row position is Running's index in the editable types array, so the list rows must
        // follow that array's order.
        int running = Arrays.asList(ActivityType.getEditableActivityTypes())
                .indexOf(ActivityType.RUNNING);
        // The view is built by the adapter for that row; the position and the id are both that
        // index.
        list.performItemClick(list.getAdapter().getView(running, null, list), running, running);
        shadowOf(activity).clickMenuItem(R.id.activity_edit_done);
        // Tapping done closes the screen.
        assertTrue(activity.isFinishing());

        // Both conditions must hold, so a walk that was deleted without a run being stored still
        // fails the test.
        GraphTesting.runUntil(() ->
                data.getPhysicalData(march2024(5, 0), march2024(6, 0), "Walking").isEmpty()
                && data.getPhysicalData(march2024(5, 0), march2024(6, 0), "Running").size() == 1);
    }
}
