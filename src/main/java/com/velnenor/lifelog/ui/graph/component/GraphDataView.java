/*
 * Fills a chart slot from a GraphViewData: it asks ChartFactory for a chart view, swaps it into
 * the placeholder and fades it in. A Chart view may also start its own animation, and an old-style
 * GraphView may get zoom and pan touch handling. For sleep or weight at view type 0, it can show
 * an add-activity row whose click passes a start time to the data's add listener.
 * onVisibleToUserChanged and onDestroy act on a GraphView only after setData has stored one: the
 * first resets its zoom, and the second drops its touch listener and the gesture detectors. The
 * inner touch listener feeds both detectors, which answer into the GraphView, and decides when the
 * parent may no longer take the gesture.
 */
package com.velnenor.lifelog.ui.graph.component;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.model.Block;
import com.velnenor.lifelog.ui.graph.ChartFactory;
import com.velnenor.lifelog.ui.graph.GraphView;
import com.velnenor.lifelog.ui.graph.addedit.LaunchAddEditManualActivityInterface;
import com.velnenor.lifelog.ui.graph.chart.Chart;
import com.velnenor.lifelog.ui.widget.DotsLoadingView;
import com.velnenor.lifelog.utils.TimeUtils;

public class GraphDataView extends FrameLayout implements Component{

    /**
     * Fade-in length in milliseconds for a newly added chart view.
     */
    private static final long CHART_VIEW_ENTER_DURATION = 300;

    /**
     * Delay in milliseconds between adding a new Chart and starting its own animation.
     */
    private static final long ANIMATION_DELAY_MILLIS = 450;

    /**
     * Extra time in milliseconds added to the time of the first block when launching
     * the manual sleep add screen.
     */
    private static final long ADD_MANUAL_SLEEP_START_OFFSET = 10 * DateUtils.HOUR_IN_MILLIS;

    /**
     * Set only when ChartFactory reports the old graph type, and never cleared afterwards. The
     * zoom reset, the touch listener and onDestroy all work on it.
     */
    private GraphView mGraphView;

    /**
     * Built together with the scale detector only for body-metrics or weight charts on a clearing
     * load. Both use the GraphView as their listener.
     */
    private GestureDetector mGestureDetector;

    private ScaleGestureDetector mScaleGestureDetector;

    /**
     * Held only for the span of one add-row click: it is registered, called and then cleared.
     */
    private LaunchAddEditManualActivityInterface mLaunchAddManualActivityListener = null;

    /**
     * Inflates graph_data_layout into the container through GraphUtils. The cast assumes that
     * layout's root is this class.
     */
    public static GraphDataView inflate(ViewGroup container) {
        return (GraphDataView) GraphUtils.inflate(container, R.layout.graph_data_layout);
    }

    public GraphDataView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A listener that is already set is kept; only an empty slot takes the new one.
     */
    private void registerAddActivityListener(LaunchAddEditManualActivityInterface listener) {
        if (null == mLaunchAddManualActivityListener) {
            mLaunchAddManualActivityListener = listener;
        }
    }

    private void unregisterAddActivityListener() {
        if (null != mLaunchAddManualActivityListener) {
            mLaunchAddManualActivityListener = null;
        }
    }

    @Override
    public void setData(final GraphViewData data) {
        final ActivityType activityType = data.mActivityType;

        // Old charts are GraphView instances that can get touch handling. The others may be Chart
        // views with their own entry animation.
        boolean isOldChart = ChartFactory.needsOldGraphView(data.mViewType, activityType);
        DotsLoadingView progressbar = (DotsLoadingView) findViewById(R.id.graph_progress);
        progressbar.setColor(activityType.getPrimaryColor());

        ViewGroup chartPlaceholder = (ViewGroup) findViewById(R.id.chart_placeholder);
        adjustPlaceHolderSize(activityType, data.mViewType, chartPlaceholder);
        // Sleep at view type 0 or 1 rebuilds the chart even when mClearProgress is false. Every
        // other type rebuilds only on a clearing load.
        boolean sleepDayOrWeek = ActivityType.SLEEP.equals(activityType) && (data.mViewType == 0 || data.mViewType == 1 );

        if (data.mClearProgress || sleepDayOrWeek) {
            final View chartView = ChartFactory.createActivityChart(data);
            // Any earlier chart is removed so the placeholder holds exactly one.
            chartPlaceholder.removeAllViews();
            chartPlaceholder.addView(chartView);

            if (isOldChart) {
                mGraphView = (GraphView) chartView;
                // Zoom and pan are wired only on a clearing load for body-metrics or weight types.
                // A sleep rebuild with mClearProgress false gets no touch listener.
                if ((ActivityType.Category.BODYMETRICS.equals(data.mActivityType.getCategory())
                        || ActivityType.WEIGHT.equals(activityType)) && data.mClearProgress) {
                    mScaleGestureDetector = new ScaleGestureDetector(getContext(), mGraphView);
                    mGestureDetector = new GestureDetector(getContext(), mGraphView);
                    mGraphView.setOnTouchListener(new GraphViewOnTouchListener());
                }
            } else {
                boolean isStatsView = data.mViewType == 2 || data.mViewType == 3;
                if (activityType.equals(ActivityType.STRESS) && isStatsView) {
                    ViewGroup legendContainer = (ViewGroup) findViewById(R.id.chart_legend_placeholder);
                    // The container is cleared first so repeated setData calls do not stack
                    // legends.
                    legendContainer.removeAllViews();
                    GraphLegendView graphLegendView = GraphLegendView.inflate(legendContainer);
                    graphLegendView.setData(data);
                }

                // The animation is posted only on a clearing load, so a sleep rebuild without one
                // shows the chart without animating.
                if (data.mClearProgress && chartView instanceof Chart) {
                    // Start the chart animation after a short delay.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((Chart) chartView).startAnimation();
                        }
                    }, ANIMATION_DELAY_MILLIS);
                }
            }

            final RelativeLayout addLayout = (RelativeLayout) findViewById(R.id.add_activity_layout);
            // The row is hidden by default; only the sleep and weight branch below can reveal it.
            addLayout.setVisibility(View.GONE);
            if (data.mClearProgress && null != chartView) {
                // The view starts fully transparent so the 300 ms fade runs from 0 to 1.
                chartView.setAlpha(0);
                chartView.animate().alpha(1).setDuration(CHART_VIEW_ENTER_DURATION)
                        .setInterpolator(new FastOutSlowInInterpolator()).start();

                // For sleep or weight at view type 0, the row is made INVISIBLE, so it keeps its
                // space even when it is not offered.
                if ((ActivityType.SLEEP.equals(activityType) || ActivityType.WEIGHT.equals(activityType))
                        && data.mViewType == 0) {
                    addLayout.setVisibility(View.INVISIBLE);
                    // The first block's time is the start time the add screen receives; with no
                    // block, the row stays invisible.
                    Block block = data.mGraphData.getBlock(0);
                    if (block != null) {
                        final long addActivityStartTime = block.getTime();
                        // The row is offered only when that time is in the past, later than
                        // TimeUtils' first editable time, and the holder's progress is exactly 0.
                        if (addActivityStartTime < System.currentTimeMillis()
                                && TimeUtils.getFirstTimeForEditing() < addActivityStartTime
                                && data.mGraphViewHolder.progress == 0) {
                            long startOffset = 0;
                            Resources res = getResources();
                            TextView addSleepText = (TextView) findViewById(R.id.add_activity_manually_txt);
                            if (ActivityType.SLEEP.equals(activityType)) {
                                addSleepText.setText(res.getString(R.string.add_sleep_hint));
                                // Sleep adds 10 hours, so a block starting at 00:00 opens the add
                                // screen at 10:00. Weight keeps an offset of 0.
                                startOffset = ADD_MANUAL_SLEEP_START_OFFSET;
                            } else if (ActivityType.WEIGHT.equals(activityType)) {
                                addSleepText.setText(res.getString(R.string.add_weight_hint));
                            }
                            addLayout.setVisibility(View.VISIBLE);
                            // A final copy lets the click listener read the offset chosen above.
                            final long finalOffset = startOffset;

                            addLayout.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Registering, calling and clearing within one click leaves no
                                    // listener held between clicks.
                                    GraphDataView.this.registerAddActivityListener(data.addActivityListener);
                                    mLaunchAddManualActivityListener.onAddManualActivityButtonClicked(activityType,
                                            addActivityStartTime + finalOffset);
                                    GraphDataView.this.unregisterAddActivityListener();
                                }
                            });
                        }
                    }
                }
                // The spinner is hidden only on a clearing load that produced a chart view;
                // otherwise its visibility is left as it was.
                progressbar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Adjusts placeholder size if needed.
     *
     * @param activityType the activity type of the data.
     * @param graphType the graph type of the data.
     * @param chartPlaceholder viewGroup to set size.
     */
    private void adjustPlaceHolderSize(ActivityType activityType, int graphType, ViewGroup chartPlaceholder) {
        // Only sleep at view type 0 or 1 changes the size, to full width with a wrapping height.
        // Other types keep the placeholder's current params, including any set by an earlier sleep
        // call.
        boolean isDayOrWeek = graphType == 0 || graphType == 1;
        if (ActivityType.SLEEP.equals(activityType) && isDayOrWeek) {
            chartPlaceholder.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public void onVisibleToUserChanged(boolean visible) {
        // Leaving view resets the zoom; becoming visible changes nothing.
        if (mGraphView != null && !visible) {
            mGraphView.restoreDefaultScale();
        }
    }

    @Override
    public void onDestroy() {
        if(mGraphView != null) {
            // Detaching the touch listener stops events from reaching the detectors, which are
            // dropped next.
            mGraphView.setOnTouchListener(null);
        }
        mScaleGestureDetector = null;
        mGestureDetector = null;
    }

    /**
     * Small wrapper around the touch handling of the graph view.
     * It keeps the parent from intercepting touches while the graph is zoomed,
     * several pointers are down or the finger swipes mainly horizontally.
     */
    private class GraphViewOnTouchListener implements OnTouchListener {
        /**
         * Last pointer position, used to measure movement per event; it is zeroed on up or cancel.
         */
        private float mLastX;
        private float mLastY;
        /**
         * Once true, this stays true until ACTION_UP or ACTION_CANCEL, so the rest of the gesture
         * stays with the graph.
         */
        private boolean mDisallowInterceptTouch = false;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Masking removes the pointer index bits, so extra fingers going down or up fall to
            // the default case.
            switch((event.getAction() & MotionEvent.ACTION_MASK)) {
                case MotionEvent.ACTION_DOWN:
                    mLastX = event.getX();
                    mLastY = event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mLastX = 0;
                    mLastY = 0;
                    mDisallowInterceptTouch = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Movement is measured since the previous event, not since ACTION_DOWN.
                    float xMovement = Math.abs(event.getX() - mLastX);
                    float yMovement = Math.abs(event.getY() - mLastY);
                    mLastX = event.getX();
                    mLastY = event.getY();
                    GraphView view = (GraphView) v;

                    boolean notZoomed = !view.isScaled();
                    boolean singleTouch = event.getPointerCount() == 1;
                    // The thresholds are in pixels per event. A move of 4 across and 1 down passes
                    // both checks, since 4 >= 3 × 1. A move of 4 across and 2 down fails the 3 to
                    // 1 ratio.
                    boolean swipingInHorizontal = xMovement >= 2.5f;

                    // A single finger on an unzoomed graph is left to the parent.
                    if (singleTouch && (notZoomed)) {
                        break;
                    }
                    // Several pointers always claim the gesture. One finger on a zoomed graph
                    // claims it only for a mostly horizontal move.
                    if (!singleTouch || (swipingInHorizontal && xMovement >= 3f * yMovement)) {
                        mDisallowInterceptTouch = true;
                    }

                    break;
                default:
                    break;

            }
            // Both detectors see every event, including those the parent can still intercept.
            mGestureDetector.onTouchEvent(event);
            mScaleGestureDetector.onTouchEvent(event);
            if (mDisallowInterceptTouch) {
                // Only true is ever passed; while the flag is false, nothing is sent.
                v.getParent().requestDisallowInterceptTouchEvent(mDisallowInterceptTouch);
            }
            // Returning true consumes every event, so the graph keeps receiving the rest of the
            // gesture.
            return true;
        }
    }
}
