/*
 * Marker bubble on a highlighted line-chart point. Each entry's data must be a DiffData carrying a
 * diff value and a diff-only flag. refreshContent shows a positive diff as "+N" next to the value,
 * or replaces the value with the diff in diff-only mode. It then picks the pointer direction after
 * the base class has laid out the new content. getOffsetForDrawingAtPoint centres the bubble and
 * shifts it by the bubble's point offset according to that direction.
 */
package com.velnenor.lifelog.ui.graph;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.velnenor.lifelog.R;
import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.ui.widget.PointBubbleView;
import com.velnenor.lifelog.utils.PresentationHelper;
import com.velnenor.lifelog.utils.TimeUtils;

import java.text.DecimalFormat;

/**
 * Marker view for line chart.
 */
@SuppressLint("ViewConstructor")
public class GraphLineChartMarker extends MarkerView {

    private final ActivityType mActivityType;
    private final TextView mTextDiff;
    private final TextView mTextValue;
    private final TextView mTextUnit;
    private final PointBubbleView mContainer;

    /**
     * DecimalFormat used to format the Diff value
     */
    private final DecimalFormat mDecimalFormat =
            new DecimalFormat("+#");
    /**
     * Constructor.
     *
     * @param context Context.
     * @param activityType Activity type.
     */
    public GraphLineChartMarker(Context context, ActivityType activityType) {
        super(context, R.layout.marker_line_chart_layout);

        mActivityType = activityType;
        mTextDiff = (TextView) findViewById(R.id.diff);
        mTextValue = (TextView) findViewById(R.id.value);
        mTextUnit = (TextView) findViewById(R.id.unit);

        mContainer = (PointBubbleView) findViewById(R.id.container);
        mContainer.setColor(activityType.getPrimaryColor());
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // Entry data that is not a DiffData fails the cast here.
        DiffData data = (DiffData) e.getData();
        float diffValue = data.mValue;

        // The separate diff line appears only for a positive diff outside diff-only mode; zero or
        // negative diffs hide it.
        if (diffValue > 0 && !data.mShowOnlyDiff) {
            mTextDiff.setVisibility(View.VISIBLE);
            mTextDiff.setText(mDecimalFormat.format(Math.round(diffValue)));
        } else {
            mTextDiff.setVisibility(View.GONE);
        }
        int value = Math.round(e.getY());

        if (mActivityType.getGoalUnit() == 1) {
            // In diff-only mode the value text shows the diff instead of the value. The unit is
            // updated as well.
            if (data.mShowOnlyDiff) {

                mTextValue.setText(mDecimalFormat.format(Math.round(diffValue)));

            } else {

                mTextValue.setText(TimeUtils.getTimeFormattedString(value));
            }
            // In both modes the unit comes from the entry's rounded value, not from the diff.
            mTextUnit.setText(TimeUtils.getTimeUnit(getContext(), value));

        } else {

            if (data.mShowOnlyDiff) {

                mTextValue.setText(mDecimalFormat.format(Math.round(diffValue)));

            } else {

                mTextValue.setText(PresentationHelper.getValue(value, false));

            }
            mTextUnit.setText(getResources().getString(mActivityType.getUnit(value)));
        }
        float touchY = highlight.getYPx();
        // Called before the height check, so getMeasuredHeight reflects the content just set.
        super.refreshContent(e, highlight);

        // A point closer to the top than the bubble's height gets an up pointer, with the bubble
        // drawn below.
        if (touchY < getMeasuredHeight()) {
            mContainer.setPointerPosition(PointBubbleView.Position.UP);
        } else {
            mContainer.setPointerPosition(PointBubbleView.Position.DOWN);
        }

    }

    @Override
    public MPPointF getOffsetForDrawingAtPoint(float posX, float posY) {

        MPPointF offset = super.getOffsetForDrawingAtPoint(posX, posY);
        int viewWidth = getWidth();
        // Centres horizontally, e.g. a width of 120 gives x = -60.
        offset.x = -viewWidth / 2;
        float pointOffset = mContainer.getPointOffset();
        // Up: shifts by the point offset so the pointer tip sits on the point. Down: lifts the
        // bubble by its height minus that offset, e.g. 10 - 100 = -90.
        if (mContainer.getPointerPosition() == PointBubbleView.Position.UP) {
            offset.y = -pointOffset;
        } else {
            offset.y = (int) (pointOffset - getMeasuredHeight());
        }

        return offset;
    }

    /**
     * Holder for diff data
     */
    static class DiffData {
        /**
         * Immutable pair that the marker reads from each entry's data object.
         */
        private final float mValue;
        private final boolean mShowOnlyDiff;

        DiffData(float value, boolean showOnlyDiff) {
            mValue = value;
            mShowOnlyDiff = showOnlyDiff;
        }
    }
}
