package com.velnenor.lifelog.ui.card.chart;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.github.mikephil.charting.charts.BarLineChartBase;
import com.velnenor.lifelog.model.cards.ChartComponent;
import com.velnenor.lifelog.model.cards.ChartComponent.ChartType;
import com.velnenor.lifelog.ui.card.chart.local.LocalBarChart;
import com.velnenor.lifelog.ui.card.chart.local.LocalLineChart;

import java.util.HashSet;
import java.util.Set;

/**
 * A concrete delegate for rendering charts locally.
 */
public class RenderLocalDelegate implements Delegate {

    private static final String ID_STEPS = "stepschart";
    private static final String ID_DISTRIBUTION = "distribution";

    /**
     * The types of charts/id's that can be rendered locally.
     */
    private static final Set<String> LOCAL_RENDER_SUPPORT = new HashSet<>();
    static {
        // Keys are the chart id joined with the type's string form. canRenderLocally builds its
        // lookup the same way, so the two must stay in step.
        LOCAL_RENDER_SUPPORT.add(ID_STEPS + ChartType.LINE);
        LOCAL_RENDER_SUPPORT.add(ID_DISTRIBUTION + ChartType.BAR);
    }

    /**
     * Checks if local rendering of a chart is supported.
     * @param component The chart to check for.
     * @return True if it can be rendered locally, false otherwise.
     */
    public static boolean canRenderLocally(ChartComponent component) {
        String id = component.getId();
        ChartType type = component.getChartType();

        // A supported id/type pair still falls back to the render service when the component is
        // not valid.
        return LOCAL_RENDER_SUPPORT.contains(id + type) && component.isValid();
    }

    @Override
    public View createChart(Context context, ChartComponent component) {
        BarLineChartBase chart;

        switch (component.getChartType()) {
            case LINE:
                LocalLineChart lineChart = new LocalLineChart(context);
                lineChart.setComponent(component);
                chart = lineChart;
                break;
            case BAR:
                LocalBarChart barChart = new LocalBarChart(context);
                barChart.setComponent(component);
                chart = barChart;
                break;
            // Only LINE and BAR have local views; other types give no chart.
            default:
                return null;
        }

        configureAspectRatio(chart, component.getAspectRatio());
        return chart;
    }

    /**
     * Configure the given view such that charts are displayed using
     * the given aspect ratio.
     *
     * @param view         The view to enforce aspect ratio on.
     * @param aspectRatio  The aspect ratio to use.
     */
    private void configureAspectRatio(final View view, final float aspectRatio) {
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(layoutParams);

        ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
        // If the observer is not alive, no listener is added and the height stays WRAP_CONTENT.
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    // Height follows the measured width, e.g. width 1080 with ratio 1.5 gives 720.
                    layoutParams.height = (int) (view.getWidth() / aspectRatio);
                    view.setLayoutParams(layoutParams);

                    // The observer is fetched again because the one obtained before attaching may
                    // have been replaced since.
                    ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
                    // Removed after the first pass so the height is set once, not on every frame.
                    // Returning true lets this draw go ahead.
                    viewTreeObserver.removeOnPreDrawListener(this);

                    return true;
                }
            });
        }
    }
}
