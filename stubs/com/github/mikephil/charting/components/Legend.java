// Stand-in for MPAndroidChart 3.0.x's com.github.mikephil.charting.components.Legend (not served):
// holds its settings; the stand-in charts draw no legend.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
