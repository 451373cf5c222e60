package com.velnenor.lifelog.model.cards.chart;

import java.util.List;

/**
 * Series class.
 * Stores and provides style, line dots flag and multiple data entries.
 */
public class Series {

    /**
     * Enum for series styles.
     */
    public enum Style {
        SLEEP, STEPS, PREVIOUS, DEFAULT
    }

    private final Style mStyle;

    private final boolean mLineDots;

    private final List<DataEntry> mData;

    /**
     * Creates new series.
     *
     * @param style Style enum
     * @param lineDots Line or dots
     * @param data Data entries
     */
    public Series(Style style, boolean lineDots, List<DataEntry> data) {
        this.mStyle = style;
        this.mLineDots = lineDots;
        // The list is stored as given, not copied, so later changes to it show through getData().
        this.mData = data;
    }

    public boolean hasLineDots() {
        return mLineDots;
    }

    public Style getStyle() {
        // A null style from the constructor reads back as DEFAULT, so callers never get null here.
        return mStyle != null ? mStyle : Style.DEFAULT;
    }

    public List<DataEntry> getData() {
        return mData;
    }

}
