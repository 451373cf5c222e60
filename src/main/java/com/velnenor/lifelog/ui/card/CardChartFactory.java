package com.velnenor.lifelog.ui.card;

import android.content.Context;
import android.view.View;

import com.velnenor.lifelog.model.cards.ChartComponent;
import com.velnenor.lifelog.ui.card.chart.RenderLocalDelegate;
import com.velnenor.lifelog.ui.card.chart.RenderServiceDelegate;

/**
 * A simple factory for creating a chart view from a {@link ChartComponent}.
 */
public class CardChartFactory {

    /**
     * {@hide}
     */
    private CardChartFactory() {
    }

    /**
     * Generate a proper view for a chart given a data object.
     * @param context The context to generate the view from.
     * @param component The component to use for generating the view.
     * @return The view. Can be null if it can't be generated.
     */
    public static View getChart(Context context, ChartComponent component) {
        // Local rendering wins when it is supported; the render service is the fallback. A
        // component with neither a supported local id/type nor a renderer URI yields null.
        return RenderLocalDelegate.canRenderLocally(component) ?
                new RenderLocalDelegate().createChart(context, component) :
                RenderServiceDelegate.canUseRenderService(component) ?
                        new RenderServiceDelegate().createChart(context, component) :
                        null;
    }
}
