// Stand-in for MPAndroidChart 3.0.x's com.github.mikephil.charting.data.CombinedData (not served):
// the line and bar data of a combined chart. Its own sets are those of the parts in the order
// line, bar, which is also the order of the data indexes a highlight names.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

public class CombinedData extends ChartData<IDataSet<? extends Entry>> {

    private LineData mLineData;
    private BarData mBarData;

    public CombinedData() {
        super();
    }

    public void setData(LineData data) {
        mLineData = data;
        notifyDataChanged();
    }

    public void setData(BarData data) {
        mBarData = data;
        notifyDataChanged();
    }

    public LineData getLineData() {
        return mLineData;
    }

    public BarData getBarData() {
        return mBarData;
    }

    /** The parts that are set, line before bar. */
    public List<ChartData<?>> getAllData() {
        List<ChartData<?>> all = new ArrayList<>();
        if (mLineData != null) {
            all.add(mLineData);
        }
        if (mBarData != null) {
            all.add(mBarData);
        }
        return all;
    }

    public int getDataIndex(ChartData<?> data) {
        return getAllData().indexOf(data);
    }

    public ChartData<?> getDataByIndex(int index) {
        List<ChartData<?>> all = getAllData();
        return index >= 0 && index < all.size() ? all.get(index) : null;
    }

    @Override
    public void notifyDataChanged() {
        mDataSets = new ArrayList<>();
        for (ChartData<?> data : getAllData()) {
            mDataSets.addAll(data.getDataSets());
        }
        super.notifyDataChanged();
    }

    /** With a data index, the set index counts within that part; without, over all sets. */
    @Override
    public Entry getEntryForHighlight(Highlight highlight) {
        if (highlight.getDataIndex() < 0) {
            return super.getEntryForHighlight(highlight);
        }
        ChartData<?> data = getDataByIndex(highlight.getDataIndex());
        // The library returns only an entry at the highlight's x whose y equals the highlight's y
        // (any such entry when that y is NaN), while this stub takes the nearest entry.
        return data == null ? null : data.getEntryForHighlight(highlight);
    }
}
