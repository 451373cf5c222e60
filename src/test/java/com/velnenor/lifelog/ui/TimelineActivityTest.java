package com.velnenor.lifelog.ui;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.velnenor.flix.components.Component;
import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.engine.SourceInfo;
import com.velnenor.lifelog.activityengine.engine.model.Session;
import com.velnenor.lifelog.activityengine.stepdetector.StepContent;
import com.velnenor.lifelog.journeyview.ActivityBar;
import com.velnenor.lifelog.journeyview.Day;
import com.velnenor.lifelog.journeyview.JourneyView;
import com.velnenor.lifelog.logger.offline.SessionTransformer;
import com.velnenor.lifelog.logger.provider.OfflineProvider;
import com.velnenor.lifelog.logger.provider.SessionUtils;
import com.velnenor.lifelog.model.ActivitySegment;
import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.model.Goal;
import com.velnenor.lifelog.model.User;
import com.velnenor.lifelog.provider.ContentHandlerFactory;
import com.velnenor.lifelog.ui.component.ColorSplash;
import com.velnenor.lifelog.ui.experiment.WebExperimentActivity;
import com.velnenor.lifelog.ui.graph.GraphTesting;
import com.velnenor.lifelog.utils.TimeUtils;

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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The timeline shows the day's data in the journey view and the dashboard; the drawer opens another screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimelineActivityTest {

    private static final long MINUTE = 60_000L;

    private final Application mApp = RuntimeEnvironment.getApplication();
    private ActivityController<TimelineActivity> mController;

    @Before
    public void setUp() {
        User user = User.newEmptyUser(mApp);
        user.setUserName("Alex");
        user.persist();
        clearOfflineSessions();
    }

    /** The journey view's day loader runs on its own thread until the timeline is destroyed. */
    @After
    public void tearDown() {
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        clearOfflineSessions();
    }

    /** The transformer's history is static, and the offline database outlives a test. */
    private void clearOfflineSessions() {
        SessionTransformer.sPhoneSessionList.clear();
        SessionTransformer.sBandSessionList.clear();
        mApp.getContentResolver().delete(OfflineProvider.URI_PHYSICAL_DATA, null, null);
    }

    private TimelineActivity startTimeline() {
        mController = Robolectric.buildActivity(TimelineActivity.class).setup();
        return mController.get();
    }

    @Test
    public void timelineShowsTheDayAndTheDrawerOpensAScreen() {
        TimelineActivity activity = startTimeline();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.findViewById(R.id.videogame_frame) instanceof JourneyView);

        RecyclerView drawer = (RecyclerView) activity.findViewById(R.id.drawer_content);
        drawer.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        drawer.layout(0, 0, 800, 2000);
        Intent opened = null;
        for (int i = 0; i < drawer.getChildCount() && opened == null; i++) {
            drawer.getChildAt(i).performClick();
            ShadowLooper.idleMainLooper();
            opened = shadowOf(mApp).getNextStartedActivity();
        }
        assertNotNull(opened);
    }

    @Test
    public void aWalkLoggedTodayShowsInTheJourneyAndOnTheDashboard() throws Exception {
        // A walk of up to 20 minutes at 60 steps a minute, stored the way the logger stores its
        // sessions. It lies wholly in today's past, ending at the start of this minute.
        GraphTesting.waitOutMidnight();
        long now = System.currentTimeMillis() / MINUTE * MINUTE;
        long start = Math.max(TimeUtils.getStartOfDay(now), now - 20 * MINUTE);
        long minutes = (now - start) / MINUTE;
        String steps = String.valueOf(60 * minutes);
        SourceInfo.setPhoneSourceInfo("phone-1", "", "robolectric", "robolectric");
        Session walk = new Session(
                com.velnenor.lifelog.activityengine.engine.model.ActivityType.WALK,
                SourceInfo.newPhoneSourceInfo().toJSON(), start, now, -1);
        walk.addStepContent(new StepContent(start, now, (int) (60 * minutes)));
        SessionUtils.persistSession(mApp, walk);
        ContentHandlerFactory.getSyncDataHandler(mApp).addGoals(Arrays.asList(
                new Goal(10000, ActivityType.STEPS.getType(), true),
                new Goal(60, ActivityType.WALKING.getType(), true)));

        TimelineActivity activity = startTimeline();
        JourneyView journey = (JourneyView) activity.findViewById(R.id.videogame_frame);
        RecyclerView dashboard = (RecyclerView) activity.findViewById(R.id.dashboard_recycler_view);
        // Robolectric draws no window: the journey view resumes its scene after its first
        // frames, and the dashboard's tiles get their values when its layout animation ends.
        journey.getJourneyMain().onReadyToAnimate();
        for (int i = 0; i < 100 && !steps.equals(tileValue(dashboard, "steps")); i++) {
            drawFrame(dashboard);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        }
        assertEquals(steps, tileValue(dashboard, "steps"));
        assertEquals(String.format("00:%02d", minutes), tileValue(dashboard, "hours"));

        // Today's day in the journey holds the walk, drawn as one bar that opens its steps.
        Day today = null;
        for (Component c : components(journey.getScene())) {
            if (c instanceof Day && ((Day) c).getStartOfDayTime() == TimeUtils.getStartOfDay(now)) {
                today = (Day) c;
            }
        }
        assertNotNull(today);
        List<String> segments = new ArrayList<>();
        for (int i = 0; i < today.getActivityData().getItemCount(); i++) {
            ActivitySegment segment = today.getActivityData().getItem(i);
            if (segment.getActivityType() != ActivityType.IDLE) {
                segments.add(segment.getActivityType() + " " + (segment.getFromTime() - start)
                        + ".." + (segment.getToTime() - start));
            }
        }
        assertEquals(Arrays.asList("WALKING 0.." + minutes * MINUTE), segments);
        List<ActivityBar> bars = new ArrayList<>();
        for (int i = 0; i < today.getNbrChildren(); i++) {
            if (today.getChild(i) instanceof ActivityBar) {
                bars.add((ActivityBar) today.getChild(i));
            }
        }
        assertEquals(1, bars.size());
        bars.get(0).getButton().click(0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("content_dialog_fragment");
        TextView stepCount = (TextView) dialog.getDialog().findViewById(R.id.step_count_value);
        assertEquals(steps, stepCount.getText().toString());
    }

    @Test
    public void aSleepEditEndingAfterTheUserLeftClosesItsDialog() {
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        long now = System.currentTimeMillis();
        ContentDialog dialog = ContentDialog.newInstance(new ActivitySegment(ActivityType.SLEEP,
                now - 3600_000L, now, new ArrayList<>(), null, new ArrayList<>()), false);
        dialog.show(controller.get().getFragmentManager(), "content");
        ShadowLooper.idleMainLooper();
        ReflectionHelpers.setField(dialog, "mEditedActivityId", "sleep-1");
        dialog.onActivityResult(23, Activity.RESULT_OK, new Intent().putExtra("deleted", true));
        controller.pause().stop().saveInstanceState(new Bundle());
        background.get(0).run();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isAdded());
    }

    @Test
    public void aColorSplashShownAsksForARedrawWhenRecolored() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ColorSplash splash = new ColorSplash(activity);
        activity.setContentView(splash);
        ShadowLooper.idleMainLooper();
        shadowOf(splash).clearWasInvalidated();
        splash.setBackgroundColor(Color.RED);
        assertTrue(shadowOf(splash).wasInvalidated());
    }

    @Test
    public void backOnTheExperimentScreenFinishesItWithResultOk() {
        Experiment activity = Robolectric.buildActivity(Experiment.class).setup().get();
        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, activity.mResultWhenFinished);
    }

    /**
     * Keeps the result the screen had when it was first finished (Robolectric's base back handling
     * finishes it without passing here, and a result set after that would not reach the caller).
     */
    public static class Experiment extends WebExperimentActivity {
        int mResultWhenFinished = -2;

        @Override
        public void finish() {
            if (!isFinishing()) {
                mResultWhenFinished = shadowOf(this).getResultCode();
            }
            super.finish();
        }
    }

    /** The text of the dashboard tile whose unit reads {@code unit}. */
    private static String tileValue(RecyclerView dashboard, String unit) {
        for (int i = 0; i < dashboard.getChildCount(); i++) {
            View tile = dashboard.getChildAt(i);
            TextView unitView = (TextView) tile.findViewById(R.id.tile_unit);
            if (unitView != null && unit.contentEquals(unitView.getText())) {
                return ((TextView) tile.findViewById(R.id.tile_value)).getText().toString();
            }
        }
        return null;
    }

    /** Draws one frame of a view at the current time, as the window would. */
    private static void drawFrame(View view) {
        Object attachInfo = ReflectionHelpers.getField(view, "mAttachInfo");
        ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888)));
    }

    private static List<Component> components(Component root) {
        List<Component> all = new ArrayList<>();
        all.add(root);
        for (int i = 0; i < all.size(); i++) {
            Component c = all.get(i);
            for (int k = 0; k < c.getNbrChildren(); k++) {
                all.add(c.getChild(k));
            }
        }
        return all;
    }
}
