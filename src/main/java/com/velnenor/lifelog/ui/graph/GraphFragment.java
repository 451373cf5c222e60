/*
 * Shows the chart page for one activity type as a stack of components, chosen by activity type and
 * view type, and feeds them figures derived from a GraphData. A host creates the fragment through
 * newInstance, then pushes data through setInitialGraphData (placeholder) or setGraphData (actual
 * data). Either path computes a header in setupGraph and, once a view exists, builds one
 * GraphViewData in generateDetailsData and hands it to every component. Goal changes and manually
 * added or edited activities arrive through listener callbacks, which change mGraphData and redraw
 * the same way. Because the instance is retained, data set while no view exists is applied when
 * onCreateView next runs.
 */
package com.velnenor.lifelog.ui.graph;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;
import android.widget.Toast;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventCategory;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.EventLabel;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.activityengine.analytics.google.ReleaseType;
import com.velnenor.lifelog.activityengine.model.Config;
import com.velnenor.lifelog.activityengine.sleep.SleepState;
import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.model.Block;
import com.velnenor.lifelog.model.Goal;
import com.velnenor.lifelog.model.weight.WeightData;
import com.velnenor.lifelog.provider.ContentHandlerFactory;
import com.velnenor.lifelog.provider.SyncDataHandler;
import com.velnenor.lifelog.ui.ActionBarUtils;
import com.velnenor.lifelog.ui.feature.hint.EditGoalHintDialog;
import com.velnenor.lifelog.ui.feature.hint.SleepHintSequenceActivity;
import com.velnenor.lifelog.ui.graph.addedit.LaunchAddEditManualActivityInterface;
import com.velnenor.lifelog.ui.graph.component.Component;
import com.velnenor.lifelog.ui.graph.component.GraphAppCategoryView;
import com.velnenor.lifelog.ui.graph.component.GraphCardView;
import com.velnenor.lifelog.ui.graph.component.GraphHintView;
import com.velnenor.lifelog.ui.graph.component.GraphLimitView;
import com.velnenor.lifelog.ui.graph.component.GraphSpacingView;
import com.velnenor.lifelog.ui.graph.component.GraphStatsView;
import com.velnenor.lifelog.ui.graph.component.GraphViewData;
import com.velnenor.lifelog.ui.graph.component.weight.WeightDayView;
import com.velnenor.lifelog.ui.hint.SimpleHintActivity;
import com.velnenor.lifelog.utils.CalendarCache;
import com.velnenor.lifelog.utils.SharedPreferencesHelper;
import com.velnenor.lifelog.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Chart fragment.
 * <p>
 * Generates the chart and all related views required by the activity data.
 */
public class GraphFragment extends Fragment implements ActivityChangeListener, GoalChangedListener,
        GraphHintView.HintViewListener {

    /**
     * Argument keys. newInstance always writes the activity type and view type but writes the
     * start action only when it is non-empty, and the lifecycle and callback methods read all
     * three back from getArguments.
     */
    private static final String VIEW_TYPE_ARGS = "viewType";
    private static final String ACTIVITY_TYPE_ARGS = "activityType";
    private static final String START_ACTION_ARGS = "startAction";

    /**
     * Floor for the chart's maximum level: generateDetailsData starts maxLevelValue here, so
     * blocks whose values are all below 10 still get a maximum of 10.
     */
    private static final int DEFAULT_MAX_VALUE = 10;
    /**
     * Milliseconds the info menu item stays disabled after a tap, so a second tap within that
     * window cannot start the hint sequence again.
     */
    private static final int SPAM_DELAY = 500;

    /**
     * Placeholder data used while mGraphData is still null; it starts as an empty GraphData so
     * onCreateView has something to pass to the components before any data is set.
     */
    private GraphData mInitialGraphData = new GraphData();
    /**
     * Actual data from setGraphData, null until then; the goal, add and edit callbacks do nothing
     * while it is null.
     */
    private GraphData mGraphData;
    /**
     * Chart title computed by setupGraph from the first block's time and the view type, then
     * copied into each GraphViewData.
     */
    private String mHeader;
    private int mGoalValue;

    /**
     * True after actual data was passed to setupGraph and false after placeholder data; it is sent
     * to the components as mClearProgress and decides whether the info menu item is enabled.
     */
    private boolean mClearProgress;
    private View mRootView;
    /**
     * Hint card, created only on the sleep page with view type 0 on Lollipop or later while the
     * hint is not dismissed; null otherwise, and reset to null when the card is hidden or the view
     * is destroyed.
     */
    private GraphHintView mHintView;

    /**
     * Components in display order; each receives every GraphViewData push, visibility change and
     * destroy call, and onDestroyView empties the list so the retained instance starts fresh on
     * its next view.
     */
    private final List<Component> mComponents = new ArrayList<>();

    /**
     * Builds the fragment with its arguments only; data comes later through setInitialGraphData or
     * setGraphData.
     */
    static GraphFragment newInstance(final ActivityType activityType, final int viewType,
            final String action) {
        GraphFragment fragment = new GraphFragment();

        Bundle b = new Bundle();
        b.putSerializable(ACTIVITY_TYPE_ARGS, activityType);
        b.putInt(VIEW_TYPE_ARGS, viewType);

        // An empty or null action is not stored, so onCreateView reads null and skips
        // handleActionSpecificSetup.
        if (!TextUtils.isEmpty(action)) {
            b.putString(START_ACTION_ARGS, action);
        }

        fragment.setArguments(b);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Retained across configuration changes, so mGraphData and mInitialGraphData outlive the
        // view, and data set before a new onCreateView is applied in it.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
        // Without this flag the framework would not call onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    /**
     * The menu exists only on the sleep page with view type 0 on Lollipop or later; elsewhere
     * nothing is inflated, so onPrepareOptionsMenu finds no info item and does nothing.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Bundle args = getArguments();
        ActivityType activityType = (ActivityType) args.getSerializable(ACTIVITY_TYPE_ARGS);
        int viewType = args.getInt(VIEW_TYPE_ARGS);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && ActivityType.SLEEP.equals(activityType)
                && viewType == 0) {
            inflater.inflate(R.menu.graph_fragment_option_menu, menu);
            // The debug item is made visible here only for internal release builds.
            if (Config.RELEASE_TYPE == ReleaseType.INTERNAL) {
                menu.findItem(R.id.graph_menu_option_debug).setVisible(true);
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        final MenuItem item = menu.findItem(R.id.graph_menu_option_info);
        if (item != null) {
            final Context context = getContext().getApplicationContext();

            // Ties the info button's enabled state to mClearProgress, so it is enabled only once
            // actual data has been set.
            ActionBarUtils.setMenuItemEnabled(context, mClearProgress, item);

            Activity activity = getActivity();

            if (activity != null) {
                // The info item's action view is looked up in the activity's content tree; it may
                // not exist yet, hence the null check before stopping its hint animation.
                View activityRootView = activity.findViewById(
                        android.R.id.content);

                View infoView = activityRootView.findViewById(
                        R.id.graph_menu_option_info);

                if (infoView != null) {
                    ActionBarUtils.stopHintAnimation(infoView);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Context context = getContext();

        switch (item.getItemId()) {
            case R.id.graph_menu_option_info:
                // Disabling first and posting the re-enable on a Handler of the calling main
                // thread blocks repeated taps for SPAM_DELAY milliseconds.
                ActionBarUtils.setMenuItemEnabled(context, false, item);

                // Re-enable the info item after a short delay
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ActionBarUtils.setMenuItemEnabled(context, true, item);
                    }
                }, SPAM_DELAY);

                onStartHintSequence();

                sendAnalyticsEvent(EventCategory.FEATURE_HINT,
                        EventAction.CLICK, EventLabel.INFO_BUTTON);
                break;
            case R.id.graph_menu_option_debug:
                // Internal-only action: clears the stored flag, so the auto sleep promotion opens
                // again the next time onCreateView runs for the sleep page with view type 0.
                SharedPreferencesHelper.setAutoSleepFeaturePromotionDisplayed(getContext(), false);
                Toast.makeText(context, "Restored Auto Sleep Promotion screen, re-enter activity.",
                        Toast.LENGTH_SHORT).show();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        Bundle args = getArguments();
        // Activity type and view type come only from the arguments, so each recreated view
        // rebuilds the same component set.
        ActivityType activityType = ((ActivityType)args.getSerializable(ACTIVITY_TYPE_ARGS));
        int viewType = args.getInt(VIEW_TYPE_ARGS);

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        mRootView = inflater.inflate(R.layout.graph_fragment, container, false);
        ViewGroup detailsLayout = (ViewGroup)mRootView.findViewById(R.id.graph_content);

        // Components are appended in display order, and every branch adds at least one chart or
        // day view.
        switch (activityType) {
        // The body-effort page shows heart-rate and stress cards separated by a spacer, and adds
        // stress statistics only for view type 0.
        case BODYEFFORT: {
            mComponents.add(GraphCardView.inflate(detailsLayout, ActivityType.HEARTRATE, viewType));
            mComponents.add(GraphSpacingView.inflate(detailsLayout, true));
            mComponents.add(GraphCardView.inflate(detailsLayout, ActivityType.STRESS, viewType));

            if (viewType == 0) {
                mComponents.add(GraphStatsView.inflate(detailsLayout, ActivityType.STRESS, null));
            }

            break;
        }

        case WEIGHT:
            // Weight with view type 0 uses a dedicated day view instead of a chart card;
            // generateDetailsData also treats this case specially, taking a single weight reading
            // as progress.
            if (viewType == 0) {
                mComponents.add(WeightDayView.inflate(detailsLayout));
            } else {
                mComponents.add(GraphCardView.inflate(detailsLayout, ActivityType.WEIGHT,
                        viewType));
            }
            break;

        case APP_USAGE: {
            mComponents.add(GraphCardView.inflate(detailsLayout, activityType, viewType));

            // The limit view appears only in beta or internal builds and only for view type 0; it
            // receives this fragment, and onGoalChanged stores app-usage goals as the duration
            // limit.
            boolean isBetaOrInternalVersion = ReleaseType.BETA.equals(Config.RELEASE_TYPE)
                    || ReleaseType.INTERNAL.equals(Config.RELEASE_TYPE);

            if (viewType == 0
                    && isBetaOrInternalVersion) {

                mComponents.add(GraphLimitView.inflate(
                        detailsLayout,
                        this,
                        ActivityType.APP_USAGE));
            }

            mComponents.add(GraphAppCategoryView.inflate(detailsLayout));
            break;
        }

        default: {
            if (ActivityType.SLEEP.equals(activityType)
                    && viewType == 0) {
                // The hint card needs both an undismissed hint and Lollipop or later; when it is
                // skipped, mHintView stays null and onStartHintSequence goes straight to the
                // sequence.
                boolean isHintDismissed =
                        SharedPreferencesHelper.isManualSleepFeatureHintDismissed(
                                container.getContext());

                if (!isHintDismissed && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mHintView = GraphHintView.inflate(detailsLayout, activityType);

                    mComponents.add(mHintView);
                }

                // When the promotion has not yet been shown, the flag is written before the
                // promotion screen starts, so it appears once; the debug menu item can clear the
                // flag again.
                boolean autoSleepPromotionDismissed =
                        SharedPreferencesHelper.isAutoSleepFeaturePromotionDisplayed(
                                container.getContext());

                if (autoSleepPromotionDismissed == false) {
                    SharedPreferencesHelper.setAutoSleepFeaturePromotionDisplayed(getContext(),
                            true);
                    Intent intent = SimpleHintActivity.createIntent(getContext(),
                            R.layout.reminder_promotion_auto_sleep,
                            R.style.AppCompat_Intro_Sleep);

                    startActivity(intent);
                }
            }

            // Every other type, sleep included, gets a chart card followed by a stats view that
            // receives this fragment as a listener.
            mComponents.add(GraphCardView.inflate(detailsLayout, activityType, viewType));
            mComponents.add(GraphStatsView.inflate(detailsLayout, activityType, this));

            break;
        }
        }

        // Actual data is preferred over the placeholder. On first creation mClearProgress is
        // false, but a recreated retained instance keeps the value from its last setupGraph call.
        updateComponents(activityType, viewType, (mGraphData != null) ? mGraphData : mInitialGraphData, mClearProgress);

        // Any non-empty action triggers the same check; the action's text itself is not inspected,
        // and handleActionSpecificSetup decides whether anything happens.
        String action = args.getString(START_ACTION_ARGS, null);

        if (!TextUtils.isEmpty(action)) {
            handleActionSpecificSetup(
                    (mGraphData != null) ? mGraphData : mInitialGraphData,
                    activityType, viewType, mClearProgress);
        }

        return mRootView;
    }

    /**
     * Sets a initial {@link com.velnenor.lifelog.ui.graph.GraphData} object for a task.
     * The view of this fragment should use this data.
     *
     * @param graphData the initial data to set.
     */
    public void setInitialGraphData(GraphData graphData) {
        mInitialGraphData = graphData;
        // Placeholder data is drawn with isActualData false, which also turns mClearProgress off.
        setupGraph(graphData, false);
    }

    /**
     * Sets a {@link com.velnenor.lifelog.ui.graph.GraphData} object for a task.
     * The view of this fragment should use this data.
     *
     * @param graphData the data to set.
     */
    public void setGraphData(GraphData graphData) {
        mGraphData = graphData;
        // Passing true turns mClearProgress on, which enables the info button when the menu is
        // next prepared and tells components that the data is actual.
        setupGraph(graphData, true);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // This can run before onCreateView, so the scroll reset is guarded by mRootView, and the
        // component loop below simply finds an empty list.
        ActivityType activityType = (ActivityType)getArguments().getSerializable(ACTIVITY_TYPE_ARGS);

        // Scroll to the top when the component goes out of view,
        // only for non body metrics charts.
        if (mRootView != null && !isVisibleToUser && !ActivityType.isBodyMetricsType(activityType)) {
            ScrollView scroll = (ScrollView) mRootView.findViewById(R.id.scroll_view);
            scroll.scrollTo(0, 0);
        }

        // Each component is told about every visibility change, both into and out of view.
        for (Component component : mComponents) {
            component.onVisibleToUserChanged(isVisibleToUser);
        }

    }

    /**
     * Returns only the actual data: null until setGraphData is called, even when placeholder data
     * is shown.
     */
    public GraphData getGraphData() {
        return mGraphData;
    }

    /**
     * Updates the view with the given graph data.
     *
     * @param graphData The graph data to display.
     */
    private void setupGraph(GraphData graphData, boolean isActualData) {
        // Set before the null checks, so even a null graphData changes the progress-clearing
        // state.
        mClearProgress = isActualData;

        final Bundle args = getArguments();
        final ActivityType activityType = (ActivityType) getArguments()
                .getSerializable(ACTIVITY_TYPE_ARGS);
        final int viewType = args.getInt(VIEW_TYPE_ARGS);

        // With null data or no activity type, mHeader and mGoalValue keep their values from the
        // previous pass and no components are updated.
        if (graphData == null || activityType == null) {
            return;
        }

        mGoalValue = graphData.getGoalValue();

        // Every header format below is anchored on the first block's time.
        final Block block = graphData.getBlock(0);

        mHeader = null;
        switch (viewType) {
            case 0:
                // A sleep page's blocks can run into the next calendar day. When the first and
                // last blocks fall on different days of the month, the header is a range 12 hours
                // either side of the first block; otherwise it is one date. Example: a first block
                // at 12:00 on the 3rd and a last block at 11:00 on the 4th differ, so the header
                // spans 00:00 on the 3rd to 00:00 on the 4th.
                if (ActivityType.SLEEP.equals(activityType)) {

                    final Calendar utcCalendar = CalendarCache.getCalendar(GraphFragment.class);
                    utcCalendar.setTimeInMillis(block.getTime());
                    int firstBlockDay = utcCalendar.get(Calendar.DAY_OF_MONTH);
                    utcCalendar.setTimeInMillis(
                            graphData.getBlock(graphData.getBlockCount() - 1).getTime());
                    int lastBlockDay = utcCalendar.get(Calendar.DAY_OF_MONTH);

                    if (!(firstBlockDay == lastBlockDay)) {
                        mHeader = TimeUtils.getDisplayDateFromTo(
                                block.getTime() - (TimeUtils.HOUR_IN_MILLIS * 12),
                                block.getTime() + (TimeUtils.HOUR_IN_MILLIS * 12));
                    } else {
                        mHeader = TimeUtils.getDisplayDate(block.getTime());
                    }
                } else {
                    mHeader = TimeUtils.getDisplayDate(block.getTime());
                }
                break;
            case 1:
                mHeader = TimeUtils.getDisplayWeek(block.getTime(), 2);
                break;
            case 2:
                mHeader = TimeUtils.getDisplayMonth(block.getTime());
                break;
            case 3:
                mHeader = TimeUtils.getDisplayYear(block.getTime());
                break;
            // Any view type outside 0 to 3 falls back to day formats, and for sleep it always uses
            // the 12-hour range without comparing days.
            default:
                if (ActivityType.SLEEP.equals(activityType)) {
                    mHeader = TimeUtils.getDisplayDateFromTo(
                            block.getTime() - (TimeUtils.HOUR_IN_MILLIS * 12),
                            block.getTime() + (TimeUtils.HOUR_IN_MILLIS * 12));
                } else {
                    mHeader = TimeUtils.getDisplayDate(block.getTime());
                }
                break;
        }

        // Before the view exists, only the header and goal are stored; onCreateView later pushes
        // the retained data itself.
        if (mRootView != null) {
            updateComponents(activityType, viewType, graphData, isActualData);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void handleActionSpecificSetup(final GraphData graphData,
            final ActivityType activityType, final int viewType, final boolean isActualData) {
        // The edit-goal hint dialog is shown only for steps with view type 0, while placeholder
        // data is displayed and belongs to the landing fragment, on Lollipop or later.
        final boolean isStepsDayView = ActivityType.STEPS.equals(activityType)
                && viewType == 0;
        final boolean isLandingFragment = graphData.isLandingFragment();
        final boolean isLandingToStepsDayCard = !isActualData
                && isLandingFragment
                && isStepsDayView;

        if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isLandingToStepsDayCard)) {
            return;
        }

        // Waits for the first global layout so the edit-goal button has a real screen position to
        // point the dialog at.
        final ViewTreeObserver vto = mRootView.getViewTreeObserver();
        if (vto == null || !vto.isAlive()) {
            return;
        }
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on its first call so the dialog opens once; it uses
                // a fresh getViewTreeObserver because the observer captured earlier may no longer
                // be alive after layout.
                mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                View editGoalButton = mRootView.findViewById(R.id.edit_goal_btn);
                PointF viewCenterOnScreen = getViewCenterOnScreen(editGoalButton);
                Dialog editGoalHintDialog =  new EditGoalHintDialog(getContext(),
                        viewCenterOnScreen);
                editGoalHintDialog.show();
            }
        });
    }

    /**
     * Builds a single GraphViewData and passes the same instance to each component, so all of them
     * render from identical figures.
     */
    private void updateComponents(ActivityType activityType, int viewType, GraphData graphData, boolean isActualData) {

        final GraphViewData data = generateDetailsData(activityType, viewType, graphData, isActualData);

        for (Component component : mComponents) {
            component.setData(data);
        }
    }

    /**
     * Walks every block once, summing the totals, progress, progress up to now, sleep phases and
     * the maximum level, then packs these with the header, goal and listeners into a
     * GraphViewData.
     */
    private GraphViewData generateDetailsData(ActivityType activityType, int viewType,
            final GraphData graphData, boolean isActualData) {
        GraphViewDataHolder graphViewHolder = new GraphViewDataHolder();
        int deepSleep = 0;
        int lightSleep = 0;
        int manualSleep = 0;
        int autoSleep = 0;
        int awake = 0;

        float progressUntilNow = 0;
        long startOfCurrentDay = TimeUtils.getStartOfDay(System.currentTimeMillis());
        int maxLevelValue = DEFAULT_MAX_VALUE;
        int minLevelValue = 0;

        for (int i = 0; i < graphData.getBlockCount(); i++) {
            Block block = graphData.getBlock(i);

            // Add the current value to the progress.
            if (ActivityType.WEIGHT.equals(activityType)
                    && viewType == 0) {

                final List<WeightData> weighDataList = block.getWeighData();
                for (WeightData weightData : weighDataList) {
                    float currentWeightValue = weightData.getWeight();
                    if (weightData.getWeight() > 0) {
                        graphViewHolder.progress = currentWeightValue;

                        // Only one is required, we're done now.
                        break;
                    }
                }
            } else {
                // Every other case sums the block values, so progress is the total over all
                // blocks.
                graphViewHolder.progress += block.getValue();
            }

            graphViewHolder.distance += block.getDistance();
            graphViewHolder.duration += block.getDuration();
            graphViewHolder.steps += block.getSteps();
            graphViewHolder.calories += block.getCalories();

            /* Get only the activity until right now and exclude the activity of the
             * next day which is also included in the data */
            if (ActivityType.SLEEP.equals(activityType)) {
                // Example: with startOfCurrentDay at today's 00:00, a sleep block at 07:00 today
                // still counts, but one at 13:00 does not.
                long blockTime = TimeUtils.removeMillis(block.getTime());

                // only count sleep up to noon of the current day
                if (blockTime < startOfCurrentDay + (TimeUtils.HOUR_IN_MILLIS * 12)) {
                    progressUntilNow += block.getValue();
                }
            } else {
                // For other types, only blocks before today's midnight count, so today's partial
                // block is kept out of progressUntilNow and the average.
                if (TimeUtils.removeMillis(block.getTime()) < startOfCurrentDay) {
                    progressUntilNow += block.getValue();
                }
            }

            /* Get the block with the maximum value */
            int value;
            // For sleep, a block's level is the sum of all five sleep phases rather than its
            // stored value.
            if (ActivityType.SLEEP.equals(activityType)) {
                value = block.getLightSleep() + block.getDeepSleep() + block.getAwake() + block
                                .getManualSleep() + block.getAutoSleep();
            } else {
                value = Math.round(block.getValue());
            }

            // maxLevelValue never drops below DEFAULT_MAX_VALUE. For example, values 3, 8 and 6
            // leave it at 10, while a value of 14 raises it to 14.
            if (value > maxLevelValue) {
                maxLevelValue = value;
            }

            // While minLevelValue is zero it takes each value as it comes; after that, only
            // smaller positive values from blocks older than one day replace it. Example: 5, then
            // 3 from two days ago, then 2 from this morning gives 3.
            if (minLevelValue == 0 || (value > 0
                    && value < minLevelValue
                    && block.getTime() < System.currentTimeMillis() - TimeUtils.DAY_IN_MILLIS)) {
                minLevelValue = value;
            }

            /* Accumulate sleep phases */
            lightSleep += block.getLightSleep();
            // Sleep phase totals are summed for every activity type, not only sleep.
            deepSleep += block.getDeepSleep();
            manualSleep += block.getManualSleep();
            autoSleep += block.getAutoSleep();
            awake += block.getAwake();
        }

        graphViewHolder.pace = graphData.getPace();
        graphViewHolder.minMaxMap.putAll(graphData.getMinMaxMap());

        /* Calculate the average value until now and exclude the activity of the
         * next day which is also included in the data */
        if (graphData.getActiveBlocks() > 0) {
            // The divisor is GraphData's active block count, not the number of blocks iterated.
            // For example, 9000 counted before today over 3 active blocks gives an average of
            // 3000. With no active blocks the average is left untouched.
            graphViewHolder.averageValue = (progressUntilNow / (float)graphData.getActiveBlocks());
        }

        // The stats use a time format when the unit this activity type reports for the current
        // goal is the hours string resource.
        boolean isTimeFormat = activityType.getUnit(mGoalValue) == R.string.hours_count_txt;

        /* Statistics data for the stats components */
        GraphViewData.GraphStatsData statsDataHolder = new GraphViewData.GraphStatsData();
        statsDataHolder.mBlocks = graphData.getBlocksCopy();
        statsDataHolder.mMaxValue = maxLevelValue;
        statsDataHolder.mIsTimeFormat = isTimeFormat;

        GraphViewData detailsData = new GraphViewData();
        // mRootView must already exist here; it supplies the context handed to components.
        detailsData.mContext = mRootView.getContext();
        detailsData.mActivityType = activityType;
        detailsData.mHeader = mHeader;
        detailsData.mGoalValue = mGoalValue;
        detailsData.mViewType = viewType;
        detailsData.mGraphData = graphData;
        detailsData.mGraphViewHolder = graphViewHolder;
        detailsData.mDeepSleep = deepSleep;
        detailsData.mLightSleep = lightSleep;
        detailsData.mManualSleep = manualSleep;
        detailsData.mAutoSleep = autoSleep;
        detailsData.mAwake = awake;
        detailsData.mClearProgress = isActualData;
        detailsData.mPhysicalData = graphData.getPhysicalActivities();
        detailsData.mGraphStatsData = statsDataHolder;
        // The view's context is cast to LaunchAddEditManualActivityInterface, so the hosting
        // context must implement it or a ClassCastException is thrown.
        detailsData.addActivityListener =
                ((LaunchAddEditManualActivityInterface) mRootView.getContext());
        // Components call back into this fragment through HintViewListener to hide the hint card
        // or start the hint sequence.
        detailsData.mShowHintCallback = this;

        return detailsData;
    }

    @Override
    public void onDestroyView() {
        // The retained fragment outlives its views, so components are destroyed and dropped here,
        // and onCreateView builds a new list for the new layout.
        for (Component component : mComponents) {
            component.onDestroy();
        }
        mComponents.clear();
        mHintView = null;

        super.onDestroyView();
    }

    @Override
    public void onGoalChanged(float newGoal) {
        if (mGraphData != null) {
            // The float goal is truncated to an int, for example 7500.9 becomes 7500, and written
            // into mGraphData's threshold before it is saved.
            mGoalValue = (int)newGoal;
            mGraphData.setThresholdValue(mGoalValue);

            Bundle args = getArguments();
            final ActivityType activityType = (ActivityType) getArguments()
                    .getSerializable(ACTIVITY_TYPE_ARGS);
            int viewType = args.getInt(VIEW_TYPE_ARGS);

            if (activityType != null) {
                switch (activityType) {
                case APP_USAGE:
                    // App-usage goals are stored only as a preference, not through the sync data
                    // handler.
                    SharedPreferencesHelper.setAppUsageDurationLimit(getContext(), mGoalValue);
                    break;
                default:
                        // Other types are saved on a new background thread: setGoalByType updates
                        // an existing goal, and when it returns false a new Goal for this type is
                        // added instead.
                        Thread thread = new Thread() {
                            @Override
                            public void run() {
                                final SyncDataHandler syncDataHandler =
                                        ContentHandlerFactory.getSyncDataHandler(getContext());

                                if (!syncDataHandler
                                        .setGoalByType(activityType.getType(), mGoalValue)) {
                                    syncDataHandler.addGoal(
                                            new Goal(mGoalValue, activityType.getType(), true));
                                }
                            }
                        };
                        thread.start();
                    break;
                }

                // Components are redrawn only while the fragment is attached; the goal is saved
                // either way.
                if (isAdded() && !isDetached()) {
                    updateComponents(activityType, viewType, mGraphData, true);
                }
            }
        }
    }

    @Override
    public void onActivityAdded(long startTime, long endTime, float value) {
        if (mGraphData != null) {
            Bundle args = getArguments();
            final ActivityType activityType = (ActivityType) getArguments()
                    .getSerializable(ACTIVITY_TYPE_ARGS);
            int viewType = args.getInt(VIEW_TYPE_ARGS);

            if (activityType != null) {
                Block[] cloneBlocks = mGraphData.getBlocksClone();

                /* Work on a copy of the blocks and set it afterwards */
                updateBlocks(cloneBlocks, activityType, value, startTime, endTime);

                // For sleep, a manual session is added when either end of the new span lies within
                // 24 hours from the first block. For example, with a first block at 18:00, an
                // entry from 23:00 to 06:00 qualifies because its start is inside that window.
                if (ActivityType.SLEEP == activityType) {
                    long currenctFragmentStartTime = mGraphData.getBlock(0).getTime();
                    long currenctFragmentEndTime = currenctFragmentStartTime +
                            TimeUtils.DAY_IN_MILLIS;
                    if (startTime >= currenctFragmentStartTime &&
                            startTime <= currenctFragmentEndTime ||
                            endTime >= currenctFragmentStartTime &&
                            endTime <= currenctFragmentEndTime) {
                        // A session's id is the list size before it is added, so ids run 0, 1, 2
                        // in insertion order while nothing is removed.
                        int id = mGraphData.mSleepSessionList.size();
                        mGraphData.mSleepSessionList.add(SleepSession.from(id, SleepState.MANUAL,
                                startTime, endTime));
                    }
                }

                mGraphData.setBlocks(cloneBlocks);

                if (isAdded() && !isDetached()) {
                    // setupGraph recomputes the header from the new blocks, turns mClearProgress
                    // on and, because the view exists, pushes data to the components a second time
                    // with that header.
                    updateComponents(activityType, viewType, mGraphData, true);
                    setupGraph(mGraphData, true);
                }
            }
        }
    }

    @Override
    public void onActivityEdited(long originalStartTime, long originalEndTime, long newStartTime,
            long newEndTime) {
        if (mGraphData != null) {
            Bundle args = getArguments();
            final ActivityType activityType = (ActivityType) getArguments()
                    .getSerializable(ACTIVITY_TYPE_ARGS);
            int viewType = args.getInt(VIEW_TYPE_ARGS);

            Block[] cloneBlocks = mGraphData.getBlocksClone();

            if (ActivityType.SLEEP == activityType) {
                // A removal is followed at once by break, so iteration stops after the list
                // changes. Edits with non-zero times update every session matching the old span.
                for (SleepSession session : mGraphData.mSleepSessionList) {
                    if (session.mStartTime == originalStartTime &&
                            session.mEndTime == originalEndTime) {
                        if (newStartTime == 0 || newEndTime == 0) {
                            mGraphData.mSleepSessionList.remove(session);
                            break;
                        } else {
                            session.updateSpan(newStartTime, newEndTime);
                        }
                    }
                }
                // When no sessions remain, a manual session for the new span is added if either
                // new end lies within 24 hours from the first block.
                if (mGraphData.mSleepSessionList.size() == 0) {
                    long currenctFragmentStartTime = mGraphData.getBlock(0).getTime();
                    long currenctFragmentEndTime = currenctFragmentStartTime +
                            TimeUtils.DAY_IN_MILLIS;
                    if (newStartTime >= currenctFragmentStartTime &&
                            newStartTime <= currenctFragmentEndTime ||
                            newEndTime >= currenctFragmentStartTime &&
                            newEndTime <= currenctFragmentEndTime) {
                        int id = mGraphData.mSleepSessionList.size();
                        mGraphData.mSleepSessionList.add(SleepSession.from(id, SleepState.MANUAL,
                                newStartTime, newEndTime));
                    }
                }
            }

            // The old span is first cleared to 0, then the new span is filled with 1, so blocks in
            // both spans end at 1. When both new times are zero, the second call finds no affected
            // blocks and only the clearing remains.
            updateBlocks(cloneBlocks, activityType, 0, originalStartTime, originalEndTime);
            updateBlocks(cloneBlocks, activityType, 1, newStartTime, newEndTime);

            mGraphData.setBlocks(cloneBlocks);

            if (activityType != null) {
                if (isAdded() && !isDetached()) {
                    updateComponents(activityType, viewType, mGraphData, true);
                    setupGraph(mGraphData, true);
                }
            }
        }
    }

    /**
     * Updates a list of blocks with a new value and time.
     *
     * @param blocks The list of block to update.
     * @param activityType The activity type that represent the data changed.
     * @param value The new value that will set to each block that is affected.
     * @param startTime The starting time where the blocks should be affected.
     * @param endTime The ending time where the blocks should be affected.
     */
    private static void updateBlocks(Block[] blocks,
            ActivityType activityType, float value, long startTime, long endTime) {
        // Expects a non-empty array, since the first and last block times bound the range checked
        // below.
        int blocksLength = blocks.length;

        /* Ignore any changes if the new activity doesn't affect the blocks */
        long blocksStartTime = blocks[0].getTime();
        long blocksEndTime = blocks[blocksLength - 1].getTime();
        // Returns early only when neither end of the span lies between the first and last block
        // times. For example, with blocks from 08:00 to 20:00, a span from 06:00 to 22:00 has
        // neither end inside and changes nothing.
        boolean affectedStart = blocksStartTime <= startTime &&
                startTime <= blocksEndTime;
        boolean affectedEnd = blocksStartTime <= endTime &&
                endTime <= blocksEndTime;
        if (!affectedStart && !affectedEnd) {
            return;
        }

        /* Update the affected blocks */
        for (int i = 0; i < blocksLength; i++) {
            Block updatedBlock = blocks[i];
            long blockTime = updatedBlock.getTime();

            /* Ignore any blocks that could not be affected */
            if (startTime > blockTime) {
                continue;
            }

            if (endTime <= blockTime) {
                // return because next block will not be updated either
                // i.e. condition startTime <= blockTime -> true
                return;
            }

            // Affected blocks are replaced with new Block objects, so the Block objects already in
            // the array are not modified. Example: with hourly blocks at 08:00, 09:00 and 10:00
            // and a span from 08:30 to 10:00, only 09:00 is replaced, because 08:00 is before the
            // start and 10:00 is not before the end.
            Block newBlock = new Block(value, blockTime);
            if (ActivityType.SLEEP.equals(activityType)) {
                // Sleep blocks also carry the value as the fourth sleep-state argument, with the
                // other four at zero, so the per-phase sums in generateDetailsData see it.
                newBlock.addSleepState(0, 0, 0, (int)value, 0);
            } else if (ActivityType.WEIGHT.equals(activityType)) {
                // Each weight block gets one WeightData stamped with the span's start time in
                // server format, even when the block comes later in the span.
                final String timestamp = TimeUtils.parseToServerTime(startTime);
                final WeightData weightData = new WeightData(timestamp, value, "");
                newBlock.addWeightData(weightData);
            }

            blocks[i] = newBlock;
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onHideHintCard() {
        // Does nothing once the card is already gone or the fragment has no view.
        View rootView = getView();

        if (mHintView != null && rootView != null) {
            ViewGroup detailsLayout = (ViewGroup)rootView.findViewById(R.id.graph_content);
            // detach view
            mHintView.setVisibility(View.GONE);
            // The card is destroyed and removed from mComponents before it leaves the layout, so
            // later data pushes no longer reach it.
            mHintView.onDestroy();
            mComponents.remove(mHintView);
            detailsLayout.removeView(mHintView);
            mHintView = null;
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onStartHintSequence() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Opens the hint sequence, first removing the hint card if it is still shown.
            ViewGroup detailsLayout = (ViewGroup) mRootView.findViewById(R.id.graph_content);

            // With no card, or one already hidden, the sequence starts at once; a hidden card is
            // fully detached first.
            if (mHintView == null) {
                launchHintSequence();
            } else if (mHintView.getVisibility() == View.GONE) {
                onHideHintCard();
                launchHintSequence();
            } else {
                // A visible card is removed with animation: the disappearing transition is
                // switched off, and the sequence starts when the change-disappearing animator
                // ends, after the remaining views have moved and before button positions are
                // measured.
                LayoutTransition layoutTransition = detailsLayout.getLayoutTransition();
                layoutTransition.disableTransitionType(LayoutTransition.DISAPPEARING);
                final Animator animator = layoutTransition.getAnimator(LayoutTransition
                        .CHANGE_DISAPPEARING);
                animator.addListener(new AnimatorListenerAdapter() {

                    // The flag ensures the end callback hides the card and starts the sequence
                    // only once; the listener also removes itself from the shared animator.
                    boolean mHasFired = false;

                    @Override
                    public void onAnimationEnd(Animator anim) {
                        animator.removeListener(this);
                        if (!mHasFired) {
                            mHasFired = true;

                            onHideHintCard();
                            launchHintSequence();
                        }
                    }
                });

                // Setting the card to GONE starts the layout change whose animation end runs the
                // listener above.
                mHintView.setVisibility(View.GONE);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void launchHintSequence() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View rootView = getView();

            if (rootView != null) {
                // Scrolls to the top first, so the measured button centres match the positions the
                // hint overlay points at.
                final ScrollView mMainScrollView = (ScrollView) rootView.findViewById(R.id.scroll_view);
                mMainScrollView.fullScroll(ScrollView.FOCUS_UP);

                View activityViewButton = rootView.findViewById(R.id.add_activity_manually_btn);
                View graphInfoButton = rootView.findViewById(R.id.graph_info);
                View rootContent = getActivity().findViewById(android.R.id.content);
                // The info menu item's view is found through the activity's content root because
                // it lives outside this fragment's view.
                View filterButton = rootContent.findViewById(R.id.graph_menu_option_info);

                // Passes the screen centres of the add-activity button, the graph info view and
                // the info menu item to the sequence activity.
                Intent intent =
                        SleepHintSequenceActivity.createIntent(getContext(),
                                getViewCenterOnScreen(activityViewButton),
                                getViewCenterOnScreen(graphInfoButton),
                                getViewCenterOnScreen(filterButton));

                getContext().startActivity(intent);
            }
        }
    }

    /**
     * Returns the screen position of the view's top-left corner plus half its size. For example, a
     * 100 by 40 view at (20, 300) gives (70, 320).
     */
    private static PointF getViewCenterOnScreen(View view) {
        int[] pos = new int[2];
        view.getLocationOnScreen(pos);
        float x = pos[0] + view.getWidth() / 2.0f;
        float y = pos[1] + view.getHeight() / 2.0f;
        return new PointF(x, y);
    }

    /**
     * Reports one event with the client account type to the Google analytics service through the
     * builder; the info-button tap uses it.
     */
    private void sendAnalyticsEvent(EventCategory category, EventAction action, EventLabel label) {
        Event event = EventFactory.createEvent(category, action, label);

        Analytics.createBuilder(AnalyticService.GOOGLE)
                .setAccountType(AccountType.CLIENT)
                .addUserEvent(event)
                .reportEvents();
    }
}
