package com.velnenor.lifelog.ui.card.chart.local;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.model.cards.chart.Series;

/**
 * Style constants for the <code>{@link LocalLineChart}</code> and the
 * <code>{@link LocalBarChart}</code>.
 */
class DataSetStyle {

    /**
     * Built only through getStyle, so each field holds one of the values chosen there.
     */
    private final boolean mIsDashed;
    private final float mLineWidth;
    private final int mColor;
    private final Priority mHighlightPriority;

    private DataSetStyle(int color, float lineWidth, boolean isDashed,
            Priority highlightPriority) {
        mColor = color;
        mLineWidth = lineWidth;
        mIsDashed = isDashed;
        mHighlightPriority = highlightPriority;
    }

    int getColor() {
        return mColor;
    }

    boolean isDashed() {
        return mIsDashed;
    }

    float getLineWidth() {
        return mLineWidth;
    }

    Priority getHighlightPriority() {
        return mHighlightPriority;
    }

    /**
     * Creates a <code>{@link DataSetStyle}</code> describing the style of a data set.
     * @param context Context used to get application resources.
     * @param style Style of the data set to get style information for.
     * @return the style of the given data set.
     */
    public static DataSetStyle getStyle(Context context, Series.Style style) {
        // Default style attributes for the line
        float lineWidth = 2;
        boolean isDashed = false;
        // Default style: 2-wide solid line with HIGH priority. Only SLEEP and STEPS keep HIGH;
        // PREVIOUS and every other style drop to LOW.
        Priority highlightPriority = Priority.HIGH;

        int color;

        // A null style makes this switch throw NullPointerException.
        switch (style) {
            case SLEEP:
                color = ActivityType.SLEEP.getPrimaryColor();
                break;
            case STEPS:
                color = ActivityType.STEPS.getPrimaryColor();
                break;
            // The previous-period series is thinner, dashed and LOW priority, so a current series
            // that shares the chart takes the highlight.
            case PREVIOUS:
                isDashed = true;
                lineWidth = 1;
                highlightPriority = Priority.LOW;
                color = ContextCompat.getColor(context, R.color.black_alpha_54);
                break;
            default:
                highlightPriority = Priority.LOW;
                color = ContextCompat.getColor(context, R.color.default_primary_color);
                break;
        }
        return new DataSetStyle(color, lineWidth, isDashed, highlightPriority);
    }
}
