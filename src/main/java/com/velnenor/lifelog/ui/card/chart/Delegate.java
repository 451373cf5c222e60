package com.velnenor.lifelog.ui.card.chart;

import android.content.Context;
import android.view.View;

import com.velnenor.lifelog.model.cards.ChartComponent;

/**
 * An interface to all the different methods for creating a chart view.
 */
interface Delegate {

    /**
     * Create a chart view.
     */
    View createChart(Context context, ChartComponent component);
}
