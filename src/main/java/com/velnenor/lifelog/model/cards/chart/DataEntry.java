package com.velnenor.lifelog.model.cards.chart;

/**
 * Data entry class.
 * Stores one entry of data with value and color
 */
public class DataEntry {

    private String mColor;

    private float mY;

    /**
     * Creates new data entry.
     *
     * @param y Y value
     * @param color Color
     */
    public DataEntry(float y, String color) {
        this.mY = y;
        // The color is kept as the given string; it is not parsed or checked here.
        this.mColor = color;
    }

    public float getY() {
        return mY;
    }

    public String getColor() {
        return mColor;
    }

}
