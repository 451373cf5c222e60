package com.velnenor.lifelog.ui.graph;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.data.BarData;
import com.velnenor.lifelog.R;
import com.velnenor.lifelog.logger.model.ActivityData;
import com.velnenor.lifelog.logger.model.PhysicalData;
import com.velnenor.lifelog.logger.smartwear.UserProfileContract.UnitSystem;
import com.velnenor.lifelog.model.GoalWrapper;
import com.velnenor.lifelog.model.User;
import com.velnenor.lifelog.model.weight.WeightData;
import com.velnenor.lifelog.provider.ContentHandlerFactory;
import com.velnenor.lifelog.ui.graph.component.GraphActivityView;
import com.velnenor.lifelog.ui.graph.component.GraphProgressView;
import com.velnenor.lifelog.ui.graph.component.GraphViewData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.velnenor.lifelog.ui.graph.GraphTesting.findAll;
import static com.velnenor.lifelog.ui.graph.GraphTesting.march2024;
import static com.velnenor.lifelog.ui.graph.GraphTesting.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The graphs of steps, the goal dialog and the weight log. */
@RunWith(RobolectricTestRunner.class)
public class GraphActivityTest {

    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        GraphTesting.freshUser(mApp);
    }

    private static List<Float> barValues(BarChart chart) {
        List<Float> values = new ArrayList<>();
        BarData data = chart.getData();
        if (data != null && data.getDataSetCount() > 0) {
            for (int i = 0; i < data.getDataSetByIndex(0).getEntryCount(); i++) {
                values.add(data.getDataSetByIndex(0).getEntryForIndex(i).getY());
            }
        }
        return values;
    }

    @Test
    public void aWeekOfStepsShowsAsBarsOnTheWeekGraph() throws Exception {
        GraphTesting.syncWalks(mApp, march2024(3, 12), 1000, 2500, 3000, 0, 5200, 6000, 7100);
        final GraphActivity activity = GraphTesting.openGraph(mApp, "Steps", 0, march2024(6, 0));
        // The user taps the Week tab, which shows beside the graphs.
        ViewGroup tabs = (ViewGroup) ((TabLayout) activity.findViewById(R.id.tab_layout)).getChildAt(0);
        View week = tabs.getChildAt(1);
        assertTrue(week.isShown() && week.getHeight() > 0);
        week.performClick();
        final List<Float> expected =
                Arrays.asList(1000f, 2500f, 3000f, 0f, 5200f, 6000f, 7100f);
        runUntil(() -> {
            for (BarChart chart : findAll(activity.getWindow().getDecorView(), BarChart.class)) {
                if (expected.equals(barValues(chart))) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void aGoalSetInTheDialogIsStoredAndDrawnAsTheLimitLine() throws Exception {
        GraphTesting.syncWalks(mApp, march2024(5, 9), 3000);
        final GraphActivity activity = GraphTesting.openGraph(mApp, "Steps", 0, march2024(5, 0));
        final List<GraphProgressView> progress = new ArrayList<>();
        runUntil(() -> {
            progress.clear();
            progress.addAll(findAll(activity.getWindow().getDecorView(), GraphProgressView.class));
            return !progress.isEmpty() && progress.get(0).hasOnClickListeners();
        });
        progress.get(0).performClick();
        runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.numPick1);
        List<String> steps =
                Arrays.asList(mApp.getResources().getStringArray(R.array.np_steps_values));
        picker.setValue(steps.indexOf("12000"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        runUntil(() -> {
            GoalWrapper goal = ContentHandlerFactory.getSyncDataHandler(mApp)
                    .getGoalFromActivityType("Steps");
            return goal != null && goal.getGoalObj().getGoal() == 12000;
        });
        runUntil(() -> {
            for (CombinedChart chart : findAll(activity.getWindow().getDecorView(),
                    CombinedChart.class)) {
                for (LimitLine line : chart.getAxisLeft().getLimitLines()) {
                    if (line.getLimit() == 12000f) {
                        return true;
                    }
                }
            }
            return false;
        });
    }

    @Test
    public void theGraphInfoScreenStartedWithoutExtrasCloses() {
        GraphInfoActivity info = Robolectric.buildActivity(GraphInfoActivity.class).setup().get();
        assertTrue(info.isFinishing());
    }

    @Test
    public void aWeightEnteredIsStoredAndListed() throws Exception {
        User user = User.getUser(mApp, false);
        user.setUnitSystem(UnitSystem.SI);
        user.persist();
        GraphTesting.syncWalks(mApp, march2024(1, 9), 4000);
        final GraphActivity activity = GraphTesting.openGraph(mApp, "Weight", 0, march2024(5, 0));
        runUntil(() -> {
            TextView date = (TextView) activity.findViewById(R.id.date_text);
            return date != null && date.getText().length() > 0;
        });
        activity.findViewById(R.id.add_btn).performClick();
        runUntil(() -> ShadowDialog.getLatestDialog()
                instanceof android.support.v7.app.AlertDialog);
        android.support.v7.app.AlertDialog dialog =
                (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        AppCompatSpinner kilograms = (AppCompatSpinner) dialog.findViewById(R.id.spinner_primary);
        AppCompatSpinner tenths = (AppCompatSpinner) dialog.findViewById(R.id.spinner_secondary);
        for (int i = 0; i < kilograms.getCount(); i++) {
            if (Integer.valueOf(72).equals(kilograms.getItemAtPosition(i))) {
                kilograms.setSelection(i);
            }
        }
        for (int i = 0; i < tenths.getCount(); i++) {
            if (Integer.valueOf(5).equals(tenths.getItemAtPosition(i))) {
                tenths.setSelection(i);
            }
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        List<WeightData> stored = ContentHandlerFactory.getWeightHandler(mApp)
                .getWeightData(march2024(5, 0), march2024(6, 0) - 1);
        assertEquals(1, stored.size());
        assertEquals(72.5f, stored.get(0).getWeight(), 0.001f);
        runUntil(() -> {
            TextView value = (TextView) activity.findViewById(R.id.weight_value_text);
            return value.getText().toString().contains("72.5");
        });
    }

    @Test
    public void activityIconsAreReplacedWhenTheDataIsSetAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GraphActivityView view = GraphActivityView.inflate(new FrameLayout(activity));
        GraphViewData data = new GraphViewData();
        data.mPhysicalData = Collections.<ActivityData>singletonList(
                new PhysicalData(0, 0L, 60_000L, "WALKING", new float[]{1f}, new int[]{100}));
        view.setData(data);
        view.setData(data);
        assertEquals(1, view.getChildCount());
    }
}
