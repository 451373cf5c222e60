/*
 * Robolectric tests that edits made in Manage dashboard are saved and used on the next start of
 * both screens. start builds and idles an activity and records its controller, so tearDown can
 * destroy every screen a test opened. tileIds reads the Tile ids from a list's adapter and skips
 * non-tile items. drag reaches the ItemTouchHelper callback by reflection and calls it as a touch
 * drag would. One test moves the third tile to the front and checks the result intent and the
 * order on later starts. The other taps tiles to hide them and checks what the timeline shows
 * afterwards.
 */
package com.velnenor.lifelog.ui.dashboard;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.model.Tile;
import com.velnenor.lifelog.model.User;
import com.velnenor.lifelog.ui.TimelineActivity;
import com.velnenor.lifelog.ui.recyclerview.adapter.BaseAdapter;
import com.velnenor.lifelog.utils.SharedPreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A tile moved or hidden in Manage dashboard is saved and shown so on the next start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ManageDashboardActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Every controller started in a test, so that tearDown can destroy them all, several screens
     * included.
     */
    private final List<ActivityController<?>> mStarted = new ArrayList<>();

    @Before
    public void setUp() {
        User user = User.newEmptyUser(mApp);
        user.setUserName("Alex");
        user.persist();
        // The hint flag is set before any screen starts, so every start sees the same state.
        SharedPreferencesHelper.setManageDashboardHintDismissed(mApp, true);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : mStarted) {
            // Each screen is taken through pause, stop and destroy in the order it was started.
            controller.pause().stop().destroy();
        }
    }

    private <T extends Activity> T start(Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        mStarted.add(controller);
        // Runs the posted work so the lists are filled before a test reads them.
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private static List<String> tileIds(Activity activity, int recyclerViewId) {
        RecyclerView list = (RecyclerView) activity.findViewById(recyclerViewId);
        BaseAdapter adapter = (BaseAdapter) list.getAdapter();
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // The timeline may show a mini card above its tiles.
            Object model = adapter.getItem(i).getModel();
            if (model instanceof Tile) {
                ids.add(((Tile) model).getId());
            }
        }
        return ids;
    }

    /** Drags the tile at {@code from} onto the one at {@code to}, as the touch helper reports it. */
    private static void drag(ManageDashboardActivity activity, int from, int to) {
        RecyclerView list =
                (RecyclerView) activity.findViewById(R.id.manage_dashboard_recycler_view);
        // The helper and its callback are private fields, read by name through reflection.
        ItemTouchHelper helper = ReflectionHelpers.getField(activity, "mHelper");
        ItemTouchHelper.Callback callback = ReflectionHelpers.getField(helper, "mCallback");
        // View holders exist only for laid-out positions; both positions must be on screen.
        RecyclerView.ViewHolder moving = list.findViewHolderForAdapterPosition(from);
        RecyclerView.ViewHolder target = list.findViewHolderForAdapterPosition(to);
        // Checks the drop as the touch helper would; onMove returns true when the move is
        // accepted.
        assertTrue(callback.canDropOver(list, moving, target));
        assertTrue(callback.onMove(list, moving, target));
    }

    @Test
    public void aMovedTileIsSavedAndShownFirstOnTheNextStart() {
        ManageDashboardActivity manage = start(ManageDashboardActivity.class);
        List<String> before = tileIds(manage, R.id.manage_dashboard_recycler_view);
        assertEquals(Arrays.asList("Calories", "Weight", "Steps"), before.subList(0, 3));

        // Drags the tile at index 2 onto index 0.
        drag(manage, 2, 0);
        // Back finishes the screen with RESULT_OK and a changed flag.
        manage.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(manage).getResultCode());
        Intent result = shadowOf(manage).getResultIntent();
        assertTrue(result.getBooleanExtra(ManageDashboardActivity.INTENT_DATA_KEY_CHANGED, false));

        List<String> expected = new ArrayList<>(before);
        // Moves the third id to the front: [Calories, Weight, Steps, ...] becomes [Steps,
        // Calories, Weight, ...].
        expected.add(0, expected.remove(2));
        // A fresh instance must read back the saved order.
        assertEquals(expected, tileIds(start(ManageDashboardActivity.class),
                R.id.manage_dashboard_recycler_view));
        // The timeline's dashboard has the same order, with the edit tile last.
        expected.add("MANAGE_DASHBOARD_TILE");
        assertEquals(expected, tileIds(start(TimelineActivity.class), R.id.dashboard_recycler_view));
    }

    @Test
    public void aTappedTileIsHiddenFromTheTimelineButTheLastOneStays() {
        ManageDashboardActivity manage = start(ManageDashboardActivity.class);
        RecyclerView list = (RecyclerView) manage.findViewById(R.id.manage_dashboard_recycler_view);
        // The count is taken before any tap and sets how many taps are made.
        int tiles = list.getAdapter().getItemCount();
        // Tapping the first visible tile again and again hides all but the last visible one.
        for (int i = 0; i < tiles; i++) {
            // Position 0 every time.
            list.findViewHolderForAdapterPosition(0).itemView.performClick();
            ShadowLooper.idleMainLooper();
            // Measured at 320 by 4000 and laid out again after each tap, so that a view holder
            // exists for position 0 after the adapter changes.
            list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 320, 4000);
        }
        manage.onBackPressed();

        // After every tap only Transportation is still shown, followed by the edit tile.
        assertEquals(Arrays.asList("Transportation", "MANAGE_DASHBOARD_TILE"),
                tileIds(start(TimelineActivity.class), R.id.dashboard_recycler_view));
    }
}
