/*
 * Builds a row of colour-keyed legend entries beneath a graph, chosen by the activity type in the
 * GraphViewData passed to setData. Heart rate and weight get three entries (high, average, low)
 * spread start, centre and end; stress gets four entries, all at the start. Each setData call
 * clears the previous entries before adding new ones. Data whose mViewType is 0 gets no entries,
 * and mViewType 2 or 3 turns the stress legend into a vertical stack.
 */
package com.velnenor.lifelog.ui.graph.component;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.model.ActivityType;

/**
 * Small view showing a legend/color index.
 */
public class GraphLegendView extends LinearLayout implements Component {

    /**
     * Casts the view that GraphUtils.inflate builds from graph_legend_layout, so that layout's
     * root must be a GraphLegendView or the cast throws.
     */
    public static GraphLegendView inflate(ViewGroup parent) {
        return (GraphLegendView)GraphUtils.inflate(parent, R.layout.graph_legend_layout);
    }

    public GraphLegendView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setData(GraphViewData data) {
        ActivityType type = data.mActivityType;

        // Clearing first keeps repeated setData calls from piling up duplicate entries, and leaves
        // the legend empty for types the switch does not handle.
        removeAllViews();

        switch (type) {
            case HEARTRATE:
            case WEIGHT:
                addHighLowAverageItems(data);
                break;
            case STRESS:
                addStressItems(data);
                break;
            default:
                //No legend by default
        }
    }

    @Override
    public void onVisibleToUserChanged(boolean visibleToUser) {
        /* no op */
    }

    @Override
    public void onDestroy() {
        /* no op */
    }

    private void addHighLowAverageItems(GraphViewData data) {
        // An mViewType of 0 adds nothing, so the legend stays empty after the removeAllViews in
        // setData.
        if (data.mViewType != 0) {
            Resources res = getResources();
            // Every entry gets an empty second text argument; only the header string and colour
            // change between entries.
            GraphUtils.addLegendItem(this,
                    res.getString(R.string.heartrate_high_header), "",
                    R.color.highest_hr_value_color, Gravity.START);
            GraphUtils.addLegendItem(this,
                    res.getString(R.string.heartrate_average_header), "",
                    R.color.average_hr_value_color, Gravity.CENTER);
            GraphUtils.addLegendItem(this,
                    res.getString(R.string.heartrate_low_header), "",
                    R.color.lowest_hr_value_color, Gravity.END);
        }
    }

    private void addStressItems(GraphViewData data) {
        if (data.mViewType != 0) {
            Resources res = getResources();
            GraphUtils.addLegendItem(this,
                    res.getString(R.string.bodyeffort_high), "",
                    R.color.stress_intensity_high_color, Gravity.START);
            GraphUtils.addLegendItem(this,
                    res.getString(R.string.bodyeffort_medium), "",
                    R.color.stress_intensity_medium_color, Gravity.START);
            GraphUtils.addLegendItem(this,
                    res.getString(R.string.bodyeffort_low), "",
                    R.color.stress_intensity_low_color, Gravity.START);
            GraphUtils.addLegendItem(this,
                    res.getString(R.string.bodyeffort_recovery), "",
                    R.color.stress_intensity_recovery_color, Gravity.START);

            // The check runs after all four entries are added, so makeVertical has children to
            // re-parameterise.
            if (data.mViewType == 2
                    || data.mViewType == 3) {
                makeVertical();
            }
        }
    }

    /**
     * Gives every current child fresh WRAP_CONTENT params with equal top and bottom margins, which
     * replaces any params GraphUtils.addLegendItem set on it.
     */
    private void makeVertical() {
        // Change to vertical layout to prevent overlapping text
        setOrientation(LinearLayout.VERTICAL);

        // Set vertical margin between each item to keep spacing
        int margin = getResources()
                .getDimensionPixelOffset(R.dimen.chart_vertical_spacing);

        // Set layout params on each child
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // A new params object is built for each child rather than shared, so each child owns
            // its own margins.
            LayoutParams params = new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            // Both margins are set, so neighbouring entries end up two margins apart; with an 8px
            // dimension that is 16px between items and 8px above the first.
            params.topMargin = margin;
            params.bottomMargin = margin;
            child.setLayoutParams(params);
        }
    }
}
