package com.velnenor.lifelog.ui.graph.component;

import android.content.Context;

import com.velnenor.lifelog.logger.model.ActivityData;
import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.model.Block;
import com.velnenor.lifelog.ui.graph.GraphData;
import com.velnenor.lifelog.ui.graph.GraphViewDataHolder;
import com.velnenor.lifelog.ui.graph.addedit.LaunchAddEditManualActivityInterface;

import java.util.List;

/**
 * A holder of public mutable fields. The graph container fills it and passes it to every
 * Component's setData(). Unset fields keep Java defaults (null, 0, false).
 */
public class GraphViewData {

    /** Graph view data contains essential and mandatory data of every graph: this data is used within graph container view to create graph components - header, graph card and details card */
    public Context mContext;
    public ActivityType mActivityType;
    public List<ActivityData> mPhysicalData;
    public GraphData mGraphData;
    public GraphViewDataHolder mGraphViewHolder;
    public LaunchAddEditManualActivityInterface addActivityListener;
    public GraphHintView.HintViewListener mShowHintCallback;
    public int mViewType;

    // Header data
    public String mHeader;

    // Graph data
    /** This flag is used to trigger progress clearing of graph card items. */
    public boolean mClearProgress;
    public int mGoalValue;

    // Details card data
    public GraphStatsData mGraphStatsData;

    // Sleep data
    public int mDeepSleep, mLightSleep, mManualSleep, mAwake, mAutoSleep;

    /** Graph stats data specified in Graph Details view to build simple graph and stats highlights */
    public static class GraphStatsData {
        /**
         * The blocks used to draw the simple graph and the highlights in the details card.
         */
        public Block[] mBlocks;
        public int mMaxValue;
        public boolean mIsTimeFormat;
    }
}
