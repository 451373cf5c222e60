/*
 * Inserts one synced walk, runs LocalInsightsService once, then opens CardListActivity and checks
 * three things: a single card is listed, a swipe removes it, and undo brings it back. The service
 * runs synchronously through handleIntent, so the card exists before the list opens. The list
 * loads off the test thread and is polled.
 */
package com.velnenor.lifelog.ui.places;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.logger.model.ApplicationData;
import com.velnenor.lifelog.logger.model.MusicData;
import com.velnenor.lifelog.logger.model.PhysicalData;
import com.velnenor.lifelog.logger.model.SleepData;
import com.velnenor.lifelog.model.ActivityDataResponse;
import com.velnenor.lifelog.provider.ContentHandlerFactory;
import com.velnenor.lifelog.service.LocalInsightsService;
import com.velnenor.lifelog.ui.card.CardListActivity;
import com.velnenor.lifelog.ui.card.helper.SimpleItemTouchHelperCallback;
import com.velnenor.lifelog.ui.graph.GraphTesting;
import com.velnenor.lifelog.utils.TimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static com.velnenor.lifelog.ui.places.PlacesTestSupport.viewWithText;
import static com.velnenor.lifelog.ui.places.PlacesTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

/**
 * The insights service makes a card from the steps inserted, the card list shows it, and a
 * swiped card goes away and comes back on undo.
 */
@RunWith(RobolectricTestRunner.class)
public class InsightCardsTest {

    @Test
    public void insightFromInsertedStepsIsListedAndASwipedCardComesBackOnUndo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // On empty stores: an earlier test's walk of yesterday makes a second card on the first
        // day of a week. The walk starts at the start of a day eight days back, so its 40 minutes
        // lie in one week whatever the time of day.
        GraphTesting.freshUser(app);
        // The walk starts at the start of the day eight days back and lasts 40 minutes with 5200
        // steps, so it lies inside that day.
        long walkStart = TimeUtils.getStartOfDay(
                System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8));
        PhysicalData walk = new PhysicalData(0, "walk8", null, walkStart,
                walkStart + TimeUnit.MINUTES.toMillis(40), "Walk", new int[] {5200},
                new float[] {80f}, "3900 m", new String[0]);
        ContentHandlerFactory.getSyncDataHandler(app).addActivityData(Collections.singletonList(
                new ActivityDataResponse(new ApplicationData[0], new PhysicalData[] {walk},
                        new MusicData[0], new PhysicalData[0], new SleepData[0])));

        // create() and then handleIntent() run the service's intent handling on the test thread.
        Robolectric.buildIntentService(LocalInsightsService.class,
                new Intent(LocalInsightsService.ACTION_GENERATE_INSIGHTS)).create().handleIntent();

        final CardListActivity activity = Robolectric.buildActivity(CardListActivity.class)
                .setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.cards_recycler_view);
        // The test waits until the adapter is set and exactly one row is attached.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getChildCount() == 1;
            }
        });
        assertEquals(1, list.getAdapter().getItemCount());

        // The swipe callback is built directly, and onSwiped with START removes the card from the
        // adapter at once, so the count drops to 0.
        new SimpleItemTouchHelperCallback(activity).onSwiped(
                list.findViewHolderForAdapterPosition(0), ItemTouchHelper.START);
        assertEquals(0, list.getAdapter().getItemCount());

        // Idling shows the snackbar; its undo action is found by its string and clicked.
        ShadowLooper.idleMainLooper();
        viewWithText(activity.getWindow().getDecorView(),
                activity.getString(R.string.snackbar_action_undo)).performClick();
        assertEquals(1, list.getAdapter().getItemCount());

        // The undo cancelled the deletion: after the undo window the card is still stored.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        Thread.sleep(200);
        assertEquals(1, ContentHandlerFactory.getCardsHandler(app).getCards(-1, -1).size());
    }
}
