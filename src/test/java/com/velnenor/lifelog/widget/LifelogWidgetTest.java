/*
 * A single Robolectric test follows the home widget from placement to a tile tap. It stores a
 * user, a 10000-step goal and a walk of 1234 steps in the last minute, places the widget through
 * the shadow AppWidgetManager, waits for the configure screen's Done button and presses it, then
 * asks the portrait grid service's factory for tiles. The tap is rebuilt from two halves: the
 * tile's fill-in intent, read from its click view, is merged into the click template the provider
 * registered and passed to the provider's onReceive. The test expects a task stack with the
 * timeline below the graph editor for steps.
 */
package com.velnenor.lifelog.widget;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.os.UserHandle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.logger.model.ApplicationData;
import com.velnenor.lifelog.logger.model.MusicData;
import com.velnenor.lifelog.logger.model.PhysicalData;
import com.velnenor.lifelog.logger.model.SleepData;
import com.velnenor.lifelog.model.ActivityDataResponse;
import com.velnenor.lifelog.model.Goal;
import com.velnenor.lifelog.model.User;
import com.velnenor.lifelog.provider.ContentHandlerFactory;
import com.velnenor.lifelog.provider.GoalProvider;
import com.velnenor.lifelog.provider.SyncDataHandler;
import com.velnenor.lifelog.ui.TimelineActivity;
import com.velnenor.lifelog.ui.graph.GraphTesting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The widget shows today's values, and a tile tap opens the timeline with the graph on top. */
@RunWith(RobolectricTestRunner.class)
public class LifelogWidgetTest {

    @Test
    public void widgetShowsTodaysStepsAndATileTapOpensTheTimeline() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // As the process starts, the system creates the app's goal provider on the main thread
        // (Robolectric would create it on the first query, here from the configure screen's task).
        Robolectric.setupContentProvider(GoalProvider.class, "com.velnenor.lifelog.goals");
        User user = User.newEmptyUser(app);
        user.setUserName("Alex");
        user.persist();
        // The sync data handler writes the goal and the activity data that the widget reads.
        SyncDataHandler data = ContentHandlerFactory.getSyncDataHandler(app);
        data.addGoal(new Goal(10000, "Steps", true));
        // The walk of the minute before now lies wholly in today.
        GraphTesting.waitOutMidnight();
        long now = System.currentTimeMillis();
        // 1234 steps, which the tile must show as "1,234" with a grouping separator.
        PhysicalData walk = new PhysicalData(0, "walk-1", "", now - 60_000, now, "Walking",
                new int[] {1234}, new float[] {50f}, "900", new String[0]);
        data.addActivityData(Collections.singletonList(new ActivityDataResponse(
                new ApplicationData[0], new PhysicalData[] {walk}, new MusicData[0],
                new PhysicalData[0], new SleepData[0])));

        // The launcher places the widget: the provider sets up the tiles view.
        int widgetId = shadowOf(AppWidgetManager.getInstance(app))
                .createWidget(LifelogWidgetProvider.class, R.layout.widget_out_of_box);
        idle();
        // The launcher opens the widget's configure screen; Done places the widget.
        WidgetConfigurationActivity configure = Robolectric.buildActivity(
                WidgetConfigurationActivity.class, new Intent(app, WidgetConfigurationActivity.class)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
        // The configure screen loads on a task, so up to 100 idle rounds run until Done is
        // enabled; the assertion after the loop fails the test if it never is.
        for (int i = 0; i < 100 && !configure.findViewById(R.id.bt_done).isEnabled(); i++) {
            idle();
        }
        assertTrue(configure.findViewById(R.id.bt_done).isEnabled());
        configure.findViewById(R.id.bt_done).performClick();
        // Done must finish with RESULT_OK and the same widget id, as a widget configure screen is
        // required to.
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        assertEquals(widgetId, shadowOf(configure).getResultIntent()
                .getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        // The launcher asks the portrait grid's service for its tiles.
        Intent adapterIntent = new Intent(app, WidgetGridViewPortraitService.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        RemoteViewsService.RemoteViewsFactory tiles = Robolectric
                .buildService(WidgetGridViewPortraitService.class).create().get()
                .onGetViewFactory(adapterIntent);
        // Loads the tiles before they are counted; a single tile is expected.
        tiles.onDataSetChanged();
        assertEquals(1, tiles.getCount());
        RemoteViews tile = tiles.getViewAt(0);
        // As the launcher's collection adapter does, the tile is marked as a collection child, so
        // its click keeps the fill-in intent.
        RemoteViews.class.getMethod("addFlags", int.class).invoke(tile,
                RemoteViews.class.getField("FLAG_WIDGET_IS_COLLECTION_CHILD").getInt(null));
        // Inflated into a FrameLayout parent so the tile's views can be searched.
        View tileView = tile.apply(app, new FrameLayout(app));
        assertEquals("1,234",
                ((TextView) tileView.findViewById(R.id.app_widget_value)).getText().toString());

        // A tap sends the tile's fill-in intent through the widget's click template.
        Object response = tileView.findViewById(R.id.app_widget_click).getTag(
                Class.forName("com.android.internal.R$id").getField("fillInIntent").getInt(null));
        java.lang.reflect.Field fillInField = response.getClass().getDeclaredField("mFillIntent");
        fillInField.setAccessible(true);
        Intent fillIn = (Intent) fillInField.get(response);
        // With FLAG_NO_CREATE this only finds a pending intent that already exists for this
        // request code and intent, so the non-null check shows the provider set up the click
        // template.
        PendingIntent template = PendingIntent.getBroadcast(app, 3333,
                new Intent(app, LifelogWidgetProvider.class)
                        .setAction(LifelogWidgetProvider.ACTION_ON_ITEM_CLICK),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        assertNotNull(template);
        Intent click = new Intent(shadowOf(template).getSavedIntent());
        // With no flags, fillIn copies the tile's extras and any field the template left unset,
        // the same merge a collection tap makes.
        click.fillIn(fillIn, 0);
        // The launcher's tap reaches the provider; its context records the started task stack
        // (Robolectric does not record startActivities).
        final List<Intent> started = new ArrayList<>();
        new LifelogWidgetProvider().onReceive(new ContextWrapper(app) {
            @Override
            public int startActivitiesAsUser(Intent[] intents, Bundle options, UserHandle user) {
                started.addAll(Arrays.asList(intents));
                return 0;
            }
        }, click);

        // The stack holds the timeline first and the graph editor on top, opened for the tapped
        // tile's "Steps" goal.
        assertEquals(2, started.size());
        assertEquals(TimelineActivity.class.getName(),
                started.get(0).getComponent().getClassName());
        assertEquals("com.velnenor.smartwear.intent.action.EDIT_GRAPH_ACTIVITY",
                started.get(1).getAction());
        assertEquals("Steps", started.get(1).getStringExtra("data_type_extra"));
    }

    /**
     * Each call runs 20 rounds of 600 ms looper time, 12 s in all, with a 20 ms real pause per
     * round so background threads can post their results.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
            Thread.sleep(20);
        }
    }
}
