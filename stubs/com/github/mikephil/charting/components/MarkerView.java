// Stand-in for MPAndroidChart 3.0.x's com.github.mikephil.charting.components.MarkerView (not
// served): a marker made of an inflated layout, measured and laid out on each refresh and drawn
// by the chart at the highlighted point plus its offset, kept inside the chart.
package com.github.mikephil.charting.components;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

public class MarkerView extends RelativeLayout implements IMarker {

    private final MPPointF mOffset = new MPPointF();
    private View mChartView;

    public MarkerView(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this);
        measureAndLayout();
    }

    private void measureAndLayout() {
        measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    public void setOffset(float x, float y) {
        mOffset.x = x;
        mOffset.y = y;
    }

    /** The chart the marker is drawn in, to keep it inside. */
    public void setChartView(View chart) {
        mChartView = chart;
    }

    @Override
    public MPPointF getOffset() {
        return mOffset;
    }

    @Override
    public MPPointF getOffsetForDrawingAtPoint(float posX, float posY) {
        MPPointF offset = getOffset();
        MPPointF result = new MPPointF(offset.x, offset.y);
        if (mChartView != null) {
            if (posX + result.x < 0) {
                result.x = -posX;
            } else if (posX + result.x + getWidth() > mChartView.getWidth()) {
                result.x = mChartView.getWidth() - posX - getWidth();
            }
            if (posY + result.y < 0) {
                result.y = -posY;
            } else if (posY + result.y + getHeight() > mChartView.getHeight()) {
                result.y = mChartView.getHeight() - posY - getHeight();
            }
        }
        return result;
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        measureAndLayout();
    }

    @Override
    public void draw(Canvas canvas, float posX, float posY) {
        MPPointF offset = getOffsetForDrawingAtPoint(posX, posY);
        int saveId = canvas.save();
        canvas.translate(posX + offset.x, posY + offset.y);
        draw(canvas);
        canvas.restoreToCount(saveId);
    }
}
