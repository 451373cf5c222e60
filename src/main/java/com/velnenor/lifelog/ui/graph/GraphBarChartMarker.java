/*
 * Marker bubble drawn at a highlighted bar of an MPAndroidChart bar chart. refreshContent fills
 * the value and unit text: time formatting when the type's goal unit is 1, otherwise a number plus
 * the type's unit string. It then picks the arrow direction from the highlight's vertical pixel
 * position. getOffset reads that direction back, so the offset matches only after refreshContent
 * has run for the same highlight.
 */
package com.velnenor.lifelog.ui.graph;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.velnenor.lifelog.R;
import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.ui.widget.ArrowBubbleView;
import com.velnenor.lifelog.utils.PresentationHelper;
import com.velnenor.lifelog.utils.TimeUtils;

/**
 * Marker view for bar chart.
 */
@SuppressLint("ViewConstructor")
public class GraphBarChartMarker extends MarkerView {

    private final ActivityType mActivityType;
    private final TextView mTextValue;
    private final TextView mTextUnit;
    private final ArrowBubbleView mContainer;

    /**
     * Constructor.
     *
     * @param context Context.
     * @param activityType Activity type.
     */
    public GraphBarChartMarker(Context context, ActivityType activityType) {
        super(context, R.layout.marker_bar_chart_layout);

        mActivityType = activityType;
        mTextValue = (TextView) findViewById(R.id.value);
        mTextUnit = (TextView) findViewById(R.id.unit);

        int backgroundColor = ContextCompat.getColor(context, R.color.graph_marker_background_color);

        mContainer = (ArrowBubbleView) findViewById(R.id.container);
        mContainer.setColor(backgroundColor);
    }

    // callbacks every time the MarkerView is redrawn
    @Override
    public void refreshContent(Entry e, Highlight highlight) {

        // Bar heights are rounded for display, e.g. 12.6 shows as 13.
        int value = Math.round(e.getY());

        if (mActivityType.getGoalUnit() == 1) {
            mTextValue.setText(TimeUtils.getTimeFormattedString(value));
            mTextUnit.setText(TimeUtils.getTimeUnit(getContext(), value));
        } else {
            mTextValue.setText(PresentationHelper.getValue(value, false));
            mTextUnit.setText(getResources().getString(mActivityType.getUnit(value)));
        }

        // touchX holds the highlight's vertical pixel position. It is compared with the marker
        // height from the previous layout, since the super call that lays out the new content
        // comes afterwards.
        float touchX = highlight.getYPx();
        // When there isn't a marker's height of room above the point, the arrow points up and the
        // bubble is drawn below it.
        if (touchX < getHeight()) {
            mContainer.setPointerPosition(ArrowBubbleView.Position.UP);
        } else {
            mContainer.setPointerPosition(ArrowBubbleView.Position.DOWN);
        }

        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {

        MPPointF offset = super.getOffset();

        int viewWidth = getWidth();
        // Centres the bubble horizontally on the point, e.g. a width of 120 gives x = -60.
        offset.x = -viewWidth / 2;

        // An up arrow puts the bubble's top at the point (y = 0); otherwise the whole bubble is
        // lifted above the point.
        if (ArrowBubbleView.Position.UP.equals(mContainer.getPointerPosition())) {
            offset.y = 0;
        } else {
            offset.y = -getHeight();
        }

        return offset;
    }
}
