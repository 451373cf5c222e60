/*
 * Public mutable summary numbers for one graph, all starting at zero; minMaxMap starts empty,
 * unlike GraphData's pre-filled map.
 */
package com.velnenor.lifelog.ui.graph;

import java.util.HashMap;
import java.util.Map;

/**
 * Holder of meta data for a graph.
 */
public class GraphViewDataHolder {

    public float progress = 0;

    public float averageValue = 0;

    public float distance = 0;

    public float pace = 0;

    public long duration = 0;

    public int steps = 0;

    public float calories = 0;

    public final Map<GraphData.MinMaxType, GraphData.MinMaxObject> minMaxMap = new HashMap<>();

}
