/*
 * Draws one sleep session inside its bounds, given the visible window; recycle releases renderer
 * resources.
 */
package com.velnenor.lifelog.ui.graph.chart;

import android.graphics.Canvas;
import android.graphics.RectF;

public interface SleepDataRenderer {

    void render(Canvas canvas, RectF windowBounds, NormalizedSleepSession session,
            RectF sessionBounds);

    void recycle();
}
