package com.velnenor.lifelog.ui.card.chart.local;

import com.velnenor.lifelog.model.cards.ChartComponent;

/**
 * A chart view that draws from a ChartComponent handed to it after construction.
 */
public interface CardChart {

    /**
     * Set the data component.
     * @param component The data to use.
     */
    void setComponent(ChartComponent component);
}
