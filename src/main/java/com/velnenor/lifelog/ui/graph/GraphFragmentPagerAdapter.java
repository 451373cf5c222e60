/*
 * Builds the pages of a graph pager for one activity type over day, week, month or year periods
 * (view types 0 to 3). getItem gives each new GraphFragment either cached GraphData or zero-valued
 * placeholder blocks. For a placeholder, it also starts a FragmentAsyncLoader on a shared thread
 * pool. The loader queries the provider handlers, spreads each record over the period's blocks and
 * a per-day array, and hands the result back on the main thread. There it goes to the fragment, to
 * a per-view-type cache and to any share-intent listener registered for that page. Sleep periods
 * are shifted by twelve hours throughout, so a night falls into one period.
 */
package com.velnenor.lifelog.ui.graph;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.Toast;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.sleep.SleepState;
import com.velnenor.lifelog.logger.model.ActivityData;
import com.velnenor.lifelog.logger.model.ApplicationData;
import com.velnenor.lifelog.logger.model.MusicData;
import com.velnenor.lifelog.logger.model.PhysicalData;
import com.velnenor.lifelog.logger.model.SleepData;
import com.velnenor.lifelog.logger.model.Track;
import com.velnenor.lifelog.logger.smartwear.UserProfileContract;
import com.velnenor.lifelog.model.ActivityDataHolder;
import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.model.Block;
import com.velnenor.lifelog.model.GoalWrapper;
import com.velnenor.lifelog.model.HeartRateData;
import com.velnenor.lifelog.model.StressData;
import com.velnenor.lifelog.model.User;
import com.velnenor.lifelog.model.weight.WeightData;
import com.velnenor.lifelog.provider.BodyMetricHandler;
import com.velnenor.lifelog.provider.ContentHandlerFactory;
import com.velnenor.lifelog.provider.SyncDataHandler;
import com.velnenor.lifelog.provider.WeightHandler;
import com.velnenor.lifelog.ui.UIHelper;
import com.velnenor.lifelog.ui.share.ShareActivity;
import com.velnenor.lifelog.utils.CalendarCache;
import com.velnenor.lifelog.utils.DataBlacklist;
import com.velnenor.lifelog.utils.DataUtils;
import com.velnenor.lifelog.utils.SharedPreferencesHelper;
import com.velnenor.lifelog.utils.SpotifyUtils;
import com.velnenor.lifelog.utils.TimeUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Also forwards activity add and edit events to every fragment it has created and not yet
 * destroyed. It builds ShareActivity intents from a page's summed blocks.
 */
class GraphFragmentPagerAdapter extends FragmentStatePagerAdapter
        implements ActivityChangeListener {

    /**
     * Minutes per bar in the sleep day view, giving 1440 one-minute bars; other day views use
     * 60-minute bars (24 bars). It is package-visible and is also read by the loader's block-end
     * and day-spreading code.
     */
    static final int SLEEP_GRANULARITY = 1;

    /**
     * Prefix for the CalendarCache tags below. Each tag is used by exactly one method;
     * initializeDailyValues takes two because it works with two calendars at the same time.
     */
    private static final String CALENDAR_CACHE_TAG =
            GraphFragmentPagerAdapter.class.getSimpleName();
    private static final String CALENDAR_CACHE_TAG_GET_INITIAL_GRAPH_DATA =
            CALENDAR_CACHE_TAG + "GetInitialGraphData";
    private static final String CALENDAR_CACHE_TAG_ADD_MONTH_DATA =
            CALENDAR_CACHE_TAG + "AddMonthData";
    private static final String CALENDAR_CACHE_TAG_ADD_TO_DAILY_VALUES =
            CALENDAR_CACHE_TAG + "AddToDailyValues";
    private static final String CALENDAR_CACHE_TAG_ADD_WEEK_DATA =
            CALENDAR_CACHE_TAG + "AddWeekData";
    private static final String CALENDAR_CACHE_TAG_ADD_YEAR_DATA =
            CALENDAR_CACHE_TAG + "AddYearData";
    private static final String CALENDAR_CACHE_TAG_GET_BLOCK_END_TIME =
            CALENDAR_CACHE_TAG + "GetBlockEndTime";
    private static final String CALENDAR_CACHE_TAG_GET_INDEX_FOR_TIME =
            CALENDAR_CACHE_TAG + "GetIndexForTime";
    private static final String CALENDAR_CACHE_TAG_INITIALIZE_DAILY_VALUES1 =
            CALENDAR_CACHE_TAG + "initializeDailyValues1";
    private static final String CALENDAR_CACHE_TAG_INITIALIZE_DAILY_VALUES2 =
            CALENDAR_CACHE_TAG + "initializeDailyValues2";
    /**
     * Static pool of ten threads shared by every adapter instance, so at most ten page loaders run
     * at once and later ones wait in the pool's queue.
     */
    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(10);
    /**
     * Size each per-view cache is trimmed to before an insert in addToCache, and the initial
     * capacity of each SparseArray.
     */
    private static final int MAX_CACHE_SIZE = 10;

    /**
     * Loaded GraphData keyed by pager position, one map per view type (0 day, 1 week, 2 month, 3
     * year). Switching view type therefore never returns a page built for another period length.
     */
    private final SparseArray<GraphData> mDaysCache = new SparseArray<>(MAX_CACHE_SIZE);
    private final SparseArray<GraphData> mWeeksCache = new SparseArray<>(MAX_CACHE_SIZE);
    private final SparseArray<GraphData> mMonthsCache = new SparseArray<>(MAX_CACHE_SIZE);
    private final SparseArray<GraphData> mYearsCache = new SparseArray<>(MAX_CACHE_SIZE);
    /**
     * Every fragment returned by getItem is added here and removed again in destroyItem.
     * onActivityAdded and onActivityEdited fan out to this list.
     */
    private final List<ActivityChangeListener> mActivityChangeListenersList = new ArrayList<>();
    private final ActivityType mActivityType;
    /**
     * Two-level map from view type to a map from page index to listener. It holds at most one
     * listener per page; a later registration for the same page replaces the earlier one.
     */
    private final SparseArray<SparseArray<ShareActivityIntentListener>>
            mRegisteredShareActivityIntentListeners = new SparseArray<>();
    /**
     * Anchor time of the landing page; for sleep the constructor moves it twelve hours later. Page
     * times are derived from it by calendar offsets of (position - mInitialDisplayIndex) units.
     */
    private long mInitialDisplayTime;
    private final String mAction;
    private int mViewType;
    private final Context mContext;
    private final long mStartTime;
    /**
     * Captured once at construction, so getCount does not grow while the adapter lives, even if
     * the clock passes into a new period.
     */
    private final long mCurrentTime;
    /**
     * Null until a MUSIC loader computes it on its background thread. It is volatile so later
     * loaders on other threads see the stored value instead of recomputing it.
     */
    private volatile Boolean mShowSpotifyHint;
    /**
     * Position of the page that shows mInitialDisplayTime. changeView recomputes it. It marks the
     * landing fragment and is the origin for the calendar offsets in getInitialGraphData.
     */
    private int mInitialDisplayIndex;

    GraphFragmentPagerAdapter(final FragmentManager fm,
            final ActivityType activityType,
            final long currentDisplayTime,
            final int viewType,
            final Context context,
            final long startTime,
            final String action) {
        super(fm);
        mActivityType = activityType;
        mInitialDisplayTime = currentDisplayTime;

        mAction = action;
        // Sleep day blocks start twelve hours before the day's start, so the anchor is moved
        // forward 43,200,000 ms (twelve hours) before the landing index is computed from it.
        if (ActivityType.SLEEP.equals(activityType)) {
            mInitialDisplayTime += 43200000L;
        }
        mViewType = viewType;
        mContext = context;
        mStartTime = startTime;
        // Needs mViewType and mStartTime assigned first, since both are passed in here.
        mInitialDisplayIndex = getDisplayIndex(mInitialDisplayTime, mActivityType,
                mViewType, mStartTime);
        mCurrentTime = System.currentTimeMillis();
    }

    @Override
    public void onActivityAdded(final long startTime, final long endTime, final float newValue) {
        // Notifies every fragment created by getItem and not yet destroyed, in creation order.
        for (final ActivityChangeListener activityChangeListener : mActivityChangeListenersList) {
            activityChangeListener.onActivityAdded(startTime, endTime, newValue);
        }
    }

    @Override
    public void onActivityEdited(final long originalStartTime, final long originalEndTime,
            final long newStartTime, final long newEndTime) {
        for (final ActivityChangeListener activityChangeListener : mActivityChangeListenersList) {
            activityChangeListener.onActivityEdited(originalStartTime, originalEndTime,
                    newStartTime, newEndTime);
        }
    }

    @Override
    public int getCount() {
        // The page count spans mStartTime to the construction time mCurrentTime for the current
        // view type. changeView alters it, which is why changeView calls notifyDataSetChanged.
        return ViewPeriod.getNumberOfItems(mStartTime, mCurrentTime, mViewType);
    }

    int getInitialDisplayIndex() {
        return mInitialDisplayIndex;
    }

    void changeView(final int viewType) {
        // Does nothing when the view type is unchanged, so the pager only refreshes on a real
        // switch. The landing index is recomputed because the same anchor time falls at a
        // different position in month pages than in day pages. The caches need no clearing since
        // they are kept per view type.
        if (mViewType != viewType) {
            mViewType = viewType;
            mInitialDisplayIndex = getDisplayIndex(mInitialDisplayTime, mActivityType, mViewType,
                    mStartTime);
            notifyDataSetChanged();
        }
    }

    @Override
    public Fragment getItem(final int position) {
        // Each call creates a new fragment and registers it for activity events; destroyItem later
        // unregisters it.
        final GraphFragment fragment = GraphFragment.newInstance(mActivityType, mViewType, mAction);
        mActivityChangeListenersList.add(fragment);

        // Find cache entry
        final GraphData cachedData;
        // Weight pages bypass the cache lookup and reload every time, though instantiateItem and
        // the loader still store weight data in the cache.
        if (ActivityType.WEIGHT.equals(mActivityType)) {
            cachedData = null;
        } else {
            cachedData = getCachedData(position, mViewType);
        }
        // A cache hit is handed over directly and no loader runs. The landing flag is set again
        // because mInitialDisplayIndex may have changed since the data was cached.
        if (cachedData != null) {
            cachedData.setIsLandingFragment(position == mInitialDisplayIndex);
            fragment.setGraphData(cachedData);
        } else {
            // On a miss the fragment first gets zero-valued blocks with the right timestamps, so
            // it can draw an empty period while the loader runs.
            final GraphData initialData = getInitialGraphData(position);
            initialData.setIsLandingFragment(position == mInitialDisplayIndex);

            fragment.setInitialGraphData(initialData);

            // The loader fills its own GraphData, holding a clone of this block array, apart from
            // the initial data shown meanwhile. Array clone is shallow, so whether Block objects
            // are shared depends on getBlocksCopy.
            final Block[] blocks = initialData.getBlocksCopy();

            final GraphData realData = new GraphData();
            realData.setIsLandingFragment(position == mInitialDisplayIndex);
            realData.setBlocks(blocks.clone());
            // The loader holds the adapter and fragment only weakly, so a dismissed pager or
            // fragment can be collected while its query is still running.
            new FragmentAsyncLoader(this, fragment, mContext, mActivityType, mViewType, position,
                    realData).executeOnExecutor(sExecutor);

        }

        return fragment;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        // super may return a fragment kept or restored by the FragmentManager rather than a new
        // one from getItem. If that fragment already holds graph data, the data is cached and any
        // share listener for this page is served at once.
        GraphFragment fragment =
                (GraphFragment) super.instantiateItem(container, position);
        final GraphData graphData = fragment.getGraphData();
        if (graphData != null) {
            handleShareActivityIntent(mViewType, position, graphData);
            addToCache(position, mViewType, graphData);
        }

        return fragment;
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        // Unregisters the fragment from activity events so a destroyed page no longer receives
        // them. The cached GraphData for the position is kept.
        super.destroyItem(container, position, object);
        if (object instanceof ActivityChangeListener) {
            mActivityChangeListenersList.remove(object);
        }

    }

    /**
     * Looks up a page by position in the cache for the given view type, returning null on a miss.
     * Unknown view types fall back to the day cache, matching addToCache.
     */
    private GraphData getCachedData(final int i, final int viewType) {
        final GraphData graphData;
        switch (viewType) {
            case 0:
                graphData = mDaysCache.get(i);
                break;
            case 1:
                graphData = mWeeksCache.get(i);
                break;
            case 2:
                graphData = mMonthsCache.get(i);
                break;
            case 3:
                graphData = mYearsCache.get(i);
                break;
            default:
                graphData = mDaysCache.get(i);
        }
        return graphData;
    }

    /**
     * While more than ten entries remain, this removes the entry at index nine (the tenth smallest
     * position), then puts the new one; a put on an existing position replaces it. Example: with
     * ten entries nothing is removed and the put makes eleven. The next insert of a new position
     * first trims back to ten.
     */
    private void addToCache(final int i, final int viewType, final GraphData graphData) {
        switch (viewType) {
            case 0:
                while (mDaysCache.size() > MAX_CACHE_SIZE) {
                    mDaysCache.removeAt(MAX_CACHE_SIZE - 1);
                }
                mDaysCache.put(i, graphData);
                break;
            case 1:
                while (mWeeksCache.size() > MAX_CACHE_SIZE) {
                    mWeeksCache.removeAt(MAX_CACHE_SIZE - 1);
                }
                mWeeksCache.put(i, graphData);
                break;
            case 2:
                while (mMonthsCache.size() > MAX_CACHE_SIZE) {
                    mMonthsCache.removeAt(MAX_CACHE_SIZE - 1);
                }
                mMonthsCache.put(i, graphData);
                break;
            case 3:
                while (mYearsCache.size() > MAX_CACHE_SIZE) {
                    mYearsCache.removeAt(MAX_CACHE_SIZE - 1);
                }
                mYearsCache.put(i, graphData);
                break;
            default:
                while (mDaysCache.size() > MAX_CACHE_SIZE) {
                    mDaysCache.removeAt(MAX_CACHE_SIZE - 1);
                }
                mDaysCache.put(i, graphData);
        }
    }

    private static int getDisplayIndex(final long currentDisplayTime,
            final ActivityType activityType,
            final int viewType,
            final long startTime) {
        // Landing index is the count ViewPeriod.getNumberOfItems gives from startTime to the
        // display time, minus one for zero-based positions.
        int index = ViewPeriod.getNumberOfItems(startTime, currentDisplayTime, viewType) - 1;

        if (viewType == 0 && ActivityType.SLEEP.equals(activityType)) {
            index--; //sleep displays data for the last twelve hours of this day as well.
        }
        return index;
    }

    private GraphData getInitialGraphData(final int position) {
        // Moves a calendar at the anchor by the page's distance from the landing page in the
        // view's unit, then builds placeholder blocks for that period. Example: landing index 40
        // and position 37 in week view move the anchor back three weeks. Unknown view types get an
        // empty GraphData.
        final Calendar displayCal = CalendarCache.getCalendar(
                CALENDAR_CACHE_TAG_GET_INITIAL_GRAPH_DATA, mInitialDisplayTime);
        final GraphData initialGraphData;
        switch (mViewType) {
            case 0:
                displayCal.add(Calendar.DAY_OF_YEAR, position - mInitialDisplayIndex);
                initialGraphData = getInitializedDayGraphData(
                        displayCal.getTimeInMillis(),
                        mActivityType);
                break;
            case 1:
                displayCal.add(Calendar.WEEK_OF_YEAR, position - mInitialDisplayIndex);
                initialGraphData = getInitializedWeekGraphData(
                        displayCal);
                break;
            case 2:
                displayCal.add(Calendar.MONTH, position - mInitialDisplayIndex);
                initialGraphData = getInitializedMonthGraphData(
                        displayCal);
                break;
            case 3:
                displayCal.add(Calendar.YEAR, position - mInitialDisplayIndex);
                initialGraphData = getInitializedYearGraphData(
                        displayCal);
                break;
            default:
                initialGraphData = new GraphData();
        }

        return initialGraphData;
    }

    /**
     * Stores the listener under view type and page index, creating the inner map on first use.
     * handleShareActivityIntent calls it when data for that page arrives through instantiateItem
     * or a finished loader.
     */
    void registerShareActivityIntentListener(final int viewType,
            final int dataIndex,
            final ShareActivityIntentListener listener) {
        SparseArray<ShareActivityIntentListener> dataListenerArray =
                mRegisteredShareActivityIntentListeners.get(viewType);
        if (dataListenerArray == null) {
            dataListenerArray = new SparseArray<>();
            mRegisteredShareActivityIntentListeners.put(viewType, dataListenerArray);
        }

        dataListenerArray.put(dataIndex, listener);
    }

    void unregisterShareActivityIntentListener(final int viewType,
            final int dataIndex,
            final ShareActivityIntentListener listener) {
        final SparseArray<ShareActivityIntentListener> dataListenerArray =
                mRegisteredShareActivityIntentListeners.get(viewType);
        // Only unregister if the listener is still the same as caused to unregister.
        if (dataListenerArray != null && listener.equals(dataListenerArray.get(dataIndex))) {
            dataListenerArray.remove(dataIndex);
        }
    }

    /**
     * Drops all share listeners for every view type at once.
     */
    void unregisterAllShareActivityIntentListeners() {
        mRegisteredShareActivityIntentListeners.clear();
    }

    /**
     * Empties the activity event list. Fragments still shown receive no further add or edit events
     * until getItem registers new ones.
     */
    void unregisterAllGraphViewListeners() {
        mActivityChangeListenersList.clear();
    }

    private ShareActivityIntentListener getRegisteredShareActivityIntentListener(
            final int viewType,
            final int dataIndex) {
        final SparseArray<ShareActivityIntentListener> dataListenerArray =
                mRegisteredShareActivityIntentListeners.get(viewType);
        // Null when nothing is registered for the view type or the page.
        return dataListenerArray != null ? dataListenerArray.get(dataIndex) : null;
    }

    private void handleShareActivityIntent(final int viewType,
            final int dataIndex,
            final GraphData data) {
        ShareActivityIntentListener listener =
                getRegisteredShareActivityIntentListener(viewType, dataIndex);
        // The listener stays registered after the call, so it fires again each time this page's
        // data is delivered. The intent it receives is null when createShareActivityIntent finds
        // nothing to share.
        if (listener != null) {
            listener.onShareActivityIntentLoaded(viewType, dataIndex,
                    createShareActivityIntent(data));
        }
    }

    @SuppressWarnings("checkstyle:magicnumber")
    Intent getShareActivityIntent(final int viewType, final int dataIndex) {
        // Serves only cached pages. It returns null when the page is not cached or has nothing to
        // share.
        final GraphData data = getCachedData(dataIndex, viewType);
        if (data != null) {
            return createShareActivityIntent(data);
        } else {
            return null;
        }
    }

    @SuppressWarnings("checkstyle:magicnumber")
    private Intent createShareActivityIntent(final GraphData data) {
        // Totals every block of the page, then applies per-type rules. Calories, sleep, steps and
        // the movement types return null when their relevant total is zero or less.
        final boolean imperialUnits = User.getUser(mContext).getUnitSystem()
                == UserProfileContract.UnitSystem.IMPERIAL;
        float calories = 0;
        float steps = 0;
        float distance = 0;
        float value = 0;
        long duration = 0;
        long lightSleep = 0;
        long deepSleep = 0;

        // Each total is a plain sum over the page's blocks; for example, a week page sums its
        // seven daily blocks.
        final Block[] blocks = data.getBlocksClone();
        for (Block block : blocks) {
            value += block.getValue();
            duration += block.getDuration();
            calories += block.getCalories();
            steps += block.getSteps();
            distance += block.getDistance();
            lightSleep += block.getLightSleep();
            deepSleep += block.getDeepSleep();
        }

        int activeCalories = Math.round(calories);
        int passiveCalories;
        final ShareActivity.IntentBuilder builder = new ShareActivity.IntentBuilder(
                mContext.getApplicationContext(), mActivityType, imperialUnits);
        switch (mActivityType) {
            case CALORIES:
                // For calories the block value holds base plus active burn, so passive burn is the
                // rounded total minus the rounded active calories. Example: value 2150.4 and
                // calories 350.6 give 2150 total, 351 active and 1799 passive.
                int totalCalories = Math.round(value);
                if (totalCalories <= 0) {
                    return null;
                }
                passiveCalories = totalCalories - activeCalories;
                builder.setTotalCalories(Math.round(value))
                        .setPassiveCalories(passiveCalories);
                break;
            case SLEEP:
                if (value <= 0) {
                    return null;
                }
                // Light and deep counts are numbers of one-minute sleep-state entries, hence the
                // scaling to milliseconds. The total is the summed minutes slept; for example,
                // value 420 gives 25,200,000 ms, seven hours.
                builder.setDeepSleep(deepSleep * DateUtils.MINUTE_IN_MILLIS);
                builder.setLightSleep(lightSleep * DateUtils.MINUTE_IN_MILLIS);
                builder.setTotalSleep(Math.round(value * 60000.0));
                break;
            case STEPS:
                if (value <= 0) {
                    return null;
                }
                break;
            case WALKING:
            case RUNNING:
            case BICYCLE:
            case TRANSPORTATION:
                // Movement types need some recorded duration to share. Other types, such as app
                // usage or music, have no check here and always produce an intent.
                if (duration <= 0) {
                    return null;
                }
                break;
            default:
                break;
        }

        // These fields are set for every type; the calorie total and passive values were already
        // set above for calories only.
        builder.setPace(data.getPace())
                .setActiveCalories(activeCalories)
                .setDistance(distance)
                .setSteps(Math.round(steps))
                .setDuration(duration);


        String date;
        // The date label comes from the first block's time, which is the start of the page's
        // period in each view type.
        final Block firstBlock = blocks[0];
        switch (mViewType) {
            case 0:
                // A sleep day's first block lies twelve hours before the day's start, so the label
                // spans twelve hours either side of that block's time.
                if (ActivityType.SLEEP.equals(mActivityType)) {
                    date = TimeUtils.getDisplayDateFromTo(firstBlock.getTime()
                            - 43200000L, firstBlock.getTime()
                            + 43200000L);
                } else {
                    date = TimeUtils.getDisplayDate(firstBlock.getTime());
                }
                break;
            case 1:
                date = TimeUtils.getDisplayWeek(firstBlock.getTime());
                break;
            case 2:
                date = TimeUtils.getDisplayMonth(firstBlock.getTime());
                break;
            case 3:
                date = TimeUtils.getDisplayYear(firstBlock.getTime());
                break;
            // Unknown view types are labelled like day pages.
            default:
                if (ActivityType.SLEEP.equals(mActivityType)) {
                    date = TimeUtils.getDisplayDateFromTo(firstBlock.getTime()
                            - 43200000L, firstBlock.getTime()
                            + 43200000L);
                } else {
                    date = TimeUtils.getDisplayDate(firstBlock.getTime());
                }
        }
        builder.setDateString(date);

        return builder.build();
    }

    private static GraphData getInitializedYearGraphData(
            final Calendar currentDisplayCalendar) {

        // Rewinds the passed calendar in place to the start of the first day of its year, then
        // creates twelve zero blocks, one at the start of each month.
        currentDisplayCalendar.set(Calendar.MONTH,
                currentDisplayCalendar.getActualMinimum(Calendar.MONTH));
        currentDisplayCalendar.set(Calendar.DAY_OF_MONTH,
                currentDisplayCalendar.getActualMinimum(
                        Calendar.DAY_OF_MONTH));
        TimeUtils.setStartOfDay(currentDisplayCalendar);
        final GraphData graphData = new GraphData();
        graphData.setBlocks(new Block[12]);

        for (int i = 0; i < 12; i++) {
            graphData.setBlockValues(
                    new Block(0, currentDisplayCalendar.getTimeInMillis()),
                    i);
            currentDisplayCalendar.add(Calendar.MONTH, 1);
        }

        return graphData;
    }

    private static GraphData getInitializedMonthGraphData(
            final Calendar currentDisplayCalendar) {
        // Creates one zero block per day of the page's month (28 to 31 blocks), each at the start
        // of its day.
        currentDisplayCalendar.set(Calendar.DAY_OF_MONTH,
                currentDisplayCalendar.getActualMinimum(
                        Calendar.DAY_OF_MONTH));
        TimeUtils.setStartOfDay(currentDisplayCalendar);

        // Read after moving to day one, so the count matches the month being shown.
        final int daysOfMonth = currentDisplayCalendar.getActualMaximum(
                Calendar.DAY_OF_MONTH);
        final GraphData graphData = new GraphData();
        graphData.setBlocks(new Block[daysOfMonth]);

        for (int i = 0; i < daysOfMonth; i++) {
            graphData.setBlockValues(
                    new Block(0, currentDisplayCalendar.getTimeInMillis()),
                    i);
            currentDisplayCalendar.add(Calendar.DATE, 1);
        }

        return graphData;
    }

    private static GraphData getInitializedWeekGraphData(
            final Calendar currentDisplayCalendar) {

        final GraphData graphData;

        // Uses the calendar's first day of week, the same rule getIndexForTime and
        // initializeDailyValues use, so block index 0 is that weekday.
        currentDisplayCalendar.set(Calendar.DAY_OF_WEEK,
                currentDisplayCalendar.getFirstDayOfWeek());
        TimeUtils.setStartOfDay(currentDisplayCalendar);
        graphData = new GraphData();
        graphData.setBlocks(new Block[7]);

        for (int i = 0; i < 7; i++) {
            graphData.setBlockValues(
                    new Block(0, currentDisplayCalendar.getTimeInMillis()),
                    i);
            currentDisplayCalendar.add(Calendar.DAY_OF_WEEK, 1);
        }

        return graphData;
    }

    @SuppressWarnings("checkstyle:magicnumber")
    private static GraphData getInitializedDayGraphData(
            final long currentDisplayTime,
            final ActivityType activityType) {
        final GraphData graphData;
        // Sleep days get 1440 one-minute bars starting twelve hours before the day's start; other
        // types get 24 hourly bars from the day's start. Example: for sleep, bar 0 begins twelve
        // hours before the day and bar 1439 begins eleven hours fifty-nine minutes after the day's
        // start.
        final int minutesEachBar = ActivityType.SLEEP.equals(activityType)
                ? SLEEP_GRANULARITY : 60;
        final long timeOffset = ActivityType.SLEEP.equals(activityType)
                ? -43200000L : 0;

        graphData = new GraphData();
        // 1440 is the number of minutes in a day, so the bar count is 1440 or 24.
        final int barsPerItem = 1440 / minutesEachBar;
        graphData.initialBlocks(barsPerItem);

        long time = TimeUtils.getStartOfDay(currentDisplayTime) + timeOffset;

        for (int i = 0; i < barsPerItem; i++) {
            graphData.setBlockValues(new Block(0, time), i);
            time += minutesEachBar * DateUtils.MINUTE_IN_MILLIS;
        }
        return graphData;
    }

    interface ShareActivityIntentListener {
        /**
         * Will be called when an intent is ready to be sent to the share activity
         * @param viewType view type the graph fragment displays
         * @param dataIndex page number the graph fragment displays
         * @param intent the intent itself
         */
        void onShareActivityIntentLoaded(int viewType, int dataIndex, Intent intent);
    }

    /**
     * Background load of one page. It reads records for the page's time range from the provider
     * handlers and spreads them into mGraphData's blocks. For week, month and year views it also
     * spreads them into per-day totals used for min and max markers. It then delivers the result
     * on the main thread. The add helpers mutate mGraphData and mDailyValues and rely on
     * initializeDailyValues having run first.
     */
    private static class FragmentAsyncLoader extends AsyncTask<Void, Void, Boolean> {

        private WeakReference<GraphFragmentPagerAdapter> mAdapterWeakReference;
        private WeakReference<GraphFragment> mGraphFragmentWeakReference;
        private final Context mContext;
        private final ActivityType mActivityType;
        private final int mViewType;
        private final int mPosition;
        /**
         * Per-day totals for week, month and year views (7 entries, days in the month, or days in
         * the year), created by initializeDailyValues and filled by addToDailyValues. The array is
         * empty for the day view. Null entries are days with neither a slot nor data.
         */
        private Block[] mDailyValues;

        FragmentAsyncLoader(final GraphFragmentPagerAdapter adapter,
                final GraphFragment graphFragment,
                final Context context,
                final ActivityType activityType,
                final int viewType,
                final int position,
                final GraphData initialData) {
            mAdapterWeakReference = new WeakReference<>(adapter);
            mGraphFragmentWeakReference = new WeakReference<>(graphFragment);
            mContext = context;
            mActivityType = activityType;
            mViewType = viewType;
            // Replaces the field's default GraphData, since field initializers run before the
            // constructor body. The passed object already holds the page's placeholder blocks,
            // which every index calculation depends on.
            mGraphData = initialData;
            mPosition = position;
        }

        private GraphData mGraphData = new GraphData();

        @Override
        protected Boolean doInBackground(final Void... params) {
            boolean success = true;
            final SyncDataHandler syncDataHandler = ContentHandlerFactory
                    .getSyncDataHandler(mContext);
            // The goal for this activity type, if any, becomes the graph threshold. APP_USAGE may
            // override it below.
            final GoalWrapper tempGoal = ContentHandlerFactory.getSyncDataHandler(mContext)
                    .getGoalFromActivityType(mActivityType.getType());
            if (tempGoal != null) {
                mGraphData.setThresholdValue(tempGoal.getGoalObj().getGoal());
            }

            // The page's whole range runs from the start of block 0, truncated to the second, to
            // the end of the last block as computed for the view type.
            final long blockStartTime = getBlockStartTime(0);
            long blockEndTime = calculateEndTimeForLastBlock(mGraphData.getBlockCount() - 1);

            // Time of the oldest stored sync or body-metric data. It leaves per-day slots before
            // it empty and bounds the start of the base calorie burn.
            final long dataStartTime = UIHelper.getOldestDataTime(
                    ContentHandlerFactory.getSyncDataHandler(mContext),
                    ContentHandlerFactory.getBodyMetricsHandler(mContext));
            // Must run before the switch, because addToDailyValues writes into the array this
            // creates.
            initializeDailyValues(mViewType, blockStartTime,
                            dataStartTime, System.currentTimeMillis());

            switch (mActivityType) {
                case CALORIES:
                    // Base burn covers only time that is after the oldest data's day start and not
                    // in the future. Example: a day page viewed at 14:30 today, with older data,
                    // gives 14.5 hours; at 70 kcal per hour that is 1015 kcal, spread evenly over
                    // the range. A page wholly in the future gives negative hours and is skipped
                    // by the check.
                    final long currentTime = System.currentTimeMillis();
                    long endTime = blockEndTime;
                    final long dataStartDay =
                            TimeUtils.getStartOfDay(dataStartTime);

                    long currentStartTime = blockStartTime;
                    if (currentStartTime < dataStartDay) {
                        currentStartTime = dataStartDay;
                    }
                    if (currentTime < blockEndTime) {
                        endTime = currentTime;
                    }
                    float baseHoursGraded = (endTime
                            - currentStartTime) / 3600000f;
                    final float baseCalorieValue = User.getUser(
                            mContext).getHourlyBaseCalorieBurn()
                            * baseHoursGraded;
                    if (baseCalorieValue > 0) {
                        addValueToBlocks(currentStartTime, endTime,
                                baseCalorieValue);
                    }

                    // Active calories from physical records of all types add to both value and the
                    // calorie field, so a calories page's value is base plus active burn. The
                    // query starts at currentStartTime, so records before the oldest data's day
                    // are not read.
                    final List<ActivityDataHolder<PhysicalData>> calDataList = syncDataHandler
                            .getPhysicalData(
                                    currentStartTime,
                                    blockEndTime, null);
                    for (ActivityDataHolder<PhysicalData> dataHolder : calDataList) {
                        PhysicalData physical = dataHolder.getActivityData();
                        addActiveCaloriesToBlocks(physical.getStartTime(),
                                physical.getEndTime(),
                                physical.getTotalAEECalories());
                    }
                    break;
                case SLEEP:
                    // For week, month and year views the query window moves twelve hours earlier,
                    // and the spreaders move each session twelve hours later. Example: a session
                    // from 23:00 Monday to 07:00 Tuesday becomes 11:00 to 19:00 Tuesday and lands
                    // on Tuesday's block. The day view needs no shift because its blocks already
                    // start twelve hours early.
                    long sleepStartTime = blockStartTime;
                    long sleepEndTime = blockEndTime;
                    if (mViewType != 0) {
                        sleepStartTime -= 43200000L;
                        sleepEndTime -= 43200000L;
                    }
                    final List<ActivityDataHolder<SleepData>> sleepDataList = syncDataHandler
                            .getSleepData(sleepStartTime,
                                    sleepEndTime);
                    // Session ids start at 1 and follow the order in which the handler returns the
                    // sessions.
                    int sleepSessionId = 1;
                    for (final ActivityDataHolder<SleepData> dataIterator : sleepDataList) {
                        SleepSession session = SleepSession.from(
                                dataIterator.getActivityData(),
                                sleepSessionId);
                        mGraphData.mSleepSessionList.add(session);
                        addSleepToBlocks(dataIterator.getActivityData());
                        sleepSessionId++;
                    }
                    break;
                case STEPS:

                    // Step totals come from physical records of every type (null type filter);
                    // each record's steps count as both value and step count.
                    final List<ActivityDataHolder<PhysicalData>> stepsDataList = syncDataHandler
                            .getPhysicalData(
                                    blockStartTime,
                                    blockEndTime, null);

                    for (ActivityDataHolder<PhysicalData> dataHolder : stepsDataList) {
                        addStepsToBlocks(dataHolder.getActivityData());
                    }

                    break;
                case WALKING:
                case RUNNING:
                case BICYCLE:
                case TRANSPORTATION:
                case IDLE:

                    // Reads only records of this activity type. Value is minutes active; distance,
                    // duration, calories and steps are also spread.
                    final List<ActivityDataHolder<PhysicalData>> physDataList = syncDataHandler
                            .getPhysicalData(
                                    blockStartTime,
                                    blockEndTime, mActivityType.getType());

                    for (ActivityDataHolder<PhysicalData> dataHolder : physDataList) {
                        addPhysicalDataToBlocks(dataHolder.getActivityData());
                    }

                    break;

                case BOOKS:
                case BROWSING:
                case COMMUNICATION:
                case ENTERTAINMENT:
                case GAME:
                case PHOTO:
                case WATCH:

                    // Value is minutes of use for apps in this category.
                    final List<ApplicationData> applicationDataList = syncDataHandler
                            .getApplicationData(
                                    blockStartTime,
                                    blockEndTime, mActivityType.getType(), false);

                    for (ApplicationData applicationData : applicationDataList) {
                        addApplicationDataToBlocks(applicationData);
                    }

                    break;

                case APP_USAGE:

                    // Reads all categories at once, skipping packages in DataBlacklist.
                    final List<ApplicationData> allAppDataList = syncDataHandler
                            .getApplicationData(
                                    blockStartTime,
                                    blockEndTime, null, false);

                    for (ApplicationData applicationData : allAppDataList) {
                        if (!DataBlacklist.containsPackage(applicationData.getPackageName())) {
                            addApplicationDataToBlocks(applicationData);
                        }
                    }

                    // for app usage, the threshold is taken from shared preferences
                    int threshold = SharedPreferencesHelper.getAppUsageDurationLimit(mContext, -1);
                    // A stored limit of zero or less, including the -1 default, keeps the goal
                    // threshold set above.
                    if (threshold > 0) {
                        mGraphData.setThresholdValue(threshold);
                    }

                    break;

                case MUSIC:

                    // Music pages add playback sessions with their tracks, then app use in the
                    // MUSIC category excluding blacklisted packages, both as minutes.
                    final List<MusicData> musicDataList = syncDataHandler.getMusicData(
                            blockStartTime, blockEndTime);

                    for (MusicData music : musicDataList) {
                        addMusicDataToBlocks(music);
                    }

                    final List<ApplicationData> applicationDataList2 = syncDataHandler
                            .getApplicationData(
                                    blockStartTime,
                                    blockEndTime, mActivityType.getType(), false);

                    for (ApplicationData applicationData : applicationDataList2) {
                        final boolean blacklisted = DataBlacklist.containsPackage(
                                applicationData.getPackageName());
                        if (!blacklisted) {
                            addApplicationDataToBlocks(applicationData);
                        }
                    }

                    // Only need to check for hint if music is selected.
                    final GraphFragmentPagerAdapter adapter = mAdapterWeakReference.get();
                    // If the adapter has been collected, the result is dropped; a null result also
                    // keeps onPostExecute from showing the weight toast.
                    if (adapter == null) {
                        return null;
                    }

                    // Computed by a music load that finds it unset, then stored on the adapter so
                    // later pages reuse it.
                    Boolean showSpotifyHint = adapter.mShowSpotifyHint;
                    if (showSpotifyHint == null) {
                        adapter.mShowSpotifyHint = SpotifyUtils
                                .isDeviceBroadcastStatusOff(mContext);
                    }
                    mGraphData.setSpotifyHintEnabled(adapter.mShowSpotifyHint);

                    break;

                case BODYEFFORT:

                    final BodyMetricHandler bodyMetricHandler = ContentHandlerFactory
                            .getBodyMetricsHandler(mContext);

                    // Heart rate and stress readings are single timestamps with zero value and a
                    // one-second duration, so they only attach the reading objects to the block
                    // that contains their time.
                    final List<HeartRateData> heartRateDataList = bodyMetricHandler
                            .getHeartRateData(blockStartTime, blockEndTime);

                    for (HeartRateData heartRateData : heartRateDataList) {
                        addHeartRateDataToBlocks(heartRateData);
                    }

                    final List<StressData> stressDataList = bodyMetricHandler
                            .getStressData(blockStartTime, blockEndTime);

                    for (StressData stressData : stressDataList) {
                        addStressDataToBlocks(stressData);
                    }

                    // Only the day view gets the detailed list of physical and sleep activities.
                    if (mViewType == 0) {
                        addPhysicalActivityDetails(syncDataHandler, blockStartTime, blockEndTime);
                    }

                    break;

                case WEIGHT:
                    final WeightHandler handler = ContentHandlerFactory.getWeightHandler(mContext);
                    // Queried up to one millisecond before the page's end. A null list from the
                    // handler marks failure, which onPostExecute reports with a toast.
                    final List<WeightData> weightDataList = handler
                            .getWeightData(blockStartTime, blockEndTime - 1);
                    if (weightDataList != null) {
                        for (WeightData weightData : weightDataList) {
                            addWeightDataToBlocks(weightData);
                        }
                    } else {
                        success = false;
                    }
                    break;
                default:
                    break;
            }

            // Min and max markers come from the per-day totals, so they are only computed for
            // multi-day views.
            if (mViewType != 0) {
                addMinMaxValues();
            }
            return success;
        }

        private void addPhysicalActivityDetails(SyncDataHandler syncDataHandler,
                                                long blockStartTime, long blockEndTime) {
            // Merges the day's physical and sleep records into one list sorted by start time, then
            // by end time, ascending.
            final List<ActivityData> activityDatas = new ArrayList<ActivityData>();
            final List<ActivityDataHolder<PhysicalData>> physicalData =
                    syncDataHandler.getPhysicalData(blockStartTime, blockEndTime, null);
            for (ActivityDataHolder activityDataHolder : physicalData) {
                activityDatas.add(activityDataHolder.getActivityData());
            }
            final List<ActivityDataHolder<SleepData>> sleepData =
                    syncDataHandler.getSleepData(blockStartTime, blockEndTime);
            for (ActivityDataHolder activityDataHolder : sleepData) {
                activityDatas.add(activityDataHolder.getActivityData());
            }
            Collections.sort(activityDatas, new Comparator<ActivityData>() {
                @Override
                public int compare(ActivityData a1, ActivityData a2) {
                    int result = 0;
                    // Equal start and end times compare as 0, and Collections.sort is stable, so
                    // such records keep their merge order.
                    if (a1.getStartTime() > a2.getStartTime()) {
                        result = 1;
                    } else if (a1.getStartTime() < a2.getStartTime()) {
                        result = -1;
                    } else if (a1.getEndTime() > a2.getEndTime()) {
                        result = 1;
                    } else if (a1.getEndTime() < a2.getEndTime()) {
                        result = -1;
                    }
                    return result;
                }
            });
            mGraphData.setPhysicalActivities(activityDatas);
        }

        private long calculateEndTimeForLastBlock(final int index) {
            // Reads the block at the index from mGraphData.
            return calculateEndTimeForLastBlock(mGraphData.getBlock(index));
        }

        /**
         * Returns the end of the given block, whichever block it is. Day view: block time plus the
         * bar length (one minute for sleep, 60 otherwise). Week and month: end of the block's day.
         * Year: end of the last day of the block's month; for example, a block at 1 April gives
         * the end of 30 April.
         */
        private long calculateEndTimeForLastBlock(final Block block) {
            long endBlockTime = block.getTime();
            final Calendar cal = CalendarCache.getCalendar(CALENDAR_CACHE_TAG_GET_BLOCK_END_TIME,
                    endBlockTime);
            switch (mViewType) {
                case 0:
                    endBlockTime = endBlockTime
                            + (1000L * 60
                            * (ActivityType.SLEEP.equals(mActivityType) ? SLEEP_GRANULARITY : 60));
                    // Truncation keeps day-view ends on the same whole-second grid as
                    // getBlockStartTime.
                    endBlockTime = endBlockTime / 1000L * 1000L;
                    break;
                case 1:
                    endBlockTime = TimeUtils.setEndOfDay(cal).getTimeInMillis();
                    break;
                case 2:
                    endBlockTime = TimeUtils.setEndOfDay(cal).getTimeInMillis();
                    break;
                case 3:
                    cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(
                            Calendar.DAY_OF_MONTH));
                    endBlockTime = TimeUtils.setEndOfDay(cal).getTimeInMillis();
                    break;
                default:
                    break;
            }
            return endBlockTime;
        }

        /**
         * Block start truncated to whole seconds. Every span test and the minute arithmetic in
         * addDayData use this value.
         */
        private long getBlockStartTime(final int index) {
            final Block block = mGraphData.getBlock(index);
            return block.getTime() / 1000L * 1000L; // drop the milliseconds
        }

        /**
         * Null slots, for days before the oldest data or not yet reached and without data, are
         * skipped.
         */
        private void addMinMaxValues() {
            if (mDailyValues != null) {
                for (final Block block : mDailyValues) {
                    if (block != null) {
                        addMinMaxValues(block.getTime(), block.getValue(), block.getDistance());
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Only a failed weight load shows a toast; the data is still delivered below.
            if (Boolean.FALSE.equals(success) && ActivityType.WEIGHT.equals(mActivityType)) {
                Toast.makeText(mContext,
                        mContext.getResources().getString(
                                R.string.error_sync_not_available_due_to_server),
                        Toast.LENGTH_SHORT).show();
            }
            final GraphFragmentPagerAdapter adapter = mAdapterWeakReference.get();
            if (adapter != null) {
                final GraphFragment graphFragment = mGraphFragmentWeakReference.get();
                // Data goes to the fragment and the cache only while the fragment is still added
                // and not detached. The share listener is notified whenever the adapter survives,
                // even when the fragment is gone.
                if (graphFragment != null
                        && graphFragment.isAdded()
                        && !graphFragment.isDetached()) {
                    graphFragment.setGraphData(mGraphData);
                    adapter.addToCache(mPosition, mViewType, mGraphData);
                }
                adapter.handleShareActivityIntent(mViewType, mPosition, mGraphData);
            }
        }

        /**
         * Spreads a plain value over the range with no other fields; used for base calorie burn.
         */
        private void addValueToBlocks(final long start, final long end, final float value) {
            addValuesToGraphData(start, end, value, null, 0.0f, 0L, 0.0f, 0,
                    null, null, null, null, null);
        }

        /**
         * Steps count as both value and step count.
         */
        private void addStepsToBlocks(final PhysicalData physical) {
            final int totalStepCount = physical.getTotalStepCount();
            addValuesToGraphData(physical.getStartTime(), physical.getEndTime(),
                    totalStepCount,
                    null, 0.0f, 0L, 0.0f, totalStepCount, null, null, null, null, null);
        }

        /**
         * Active calories count as both value and the calorie field.
         */
        private void addActiveCaloriesToBlocks(final long start, final long end,
                                               final float actCalories) {
            addValuesToGraphData(start, end, actCalories,
                    null, 0.0f, 0L, actCalories, 0, null, null, null, null, null);

        }

        /**
         * Value is minutes slept and duration the same in milliseconds. The SleepData goes along
         * so its per-minute states are counted per block.
         */
        private void addSleepToBlocks(final SleepData sleepData) {
            final long startTime = sleepData.getStartTime();
            final long endTime = sleepData.getEndTime();
            final int min = sleepData.getMinutesSlept();
            addValuesToGraphData(startTime, endTime, min, null, 0.0f,
                    min * DateUtils.MINUTE_IN_MILLIS, 0.0f, 0,
                    null, null, sleepData, null, null);
        }

        private void addHeartRateDataToBlocks(final HeartRateData heartRateData) {
            final long heartRateTime = heartRateData.getTimeStampLong();
            addValuesToGraphData(heartRateTime, heartRateTime, 0.0f, null, 0.0f,
                    DateUtils.SECOND_IN_MILLIS, 0.0f, 0, null, null, null, heartRateData, null);
        }

        private void addStressDataToBlocks(final StressData stressData) {
            final long stressDataTime = stressData.getTimeStampLong();
            addValuesToGraphData(stressDataTime, stressDataTime, 0.0f, null, 0.0f,
                    DateUtils.SECOND_IN_MILLIS, 0.0f, 0, null, null, null, null, stressData);
        }

        private void addWeightDataToBlocks(final WeightData weightData) {
            // Weight entries carry a text timestamp parsed into a point in time. They go straight
            // to the overload that accepts weight data.
            final long time = TimeUtils.parseTimestring(weightData.getTimestamp());
            addValuesToGraphData(time, time, 0.0f, null, 0.0f,
                    DateUtils.SECOND_IN_MILLIS, 0.0f, 0, null, null, null, null, null, weightData);
        }

        private void addPhysicalDataToBlocks(final PhysicalData physical) {
            // Value is active minutes. Detailed distance strings are stripped of "m" and parsed. A
            // list that is empty, or holds a single zero, is ignored. So is one whose single entry
            // fails to parse, and the total distance is then split by time share instead.
            final long duration = physical.getEndTime() - physical.getStartTime();
            final float min = duration / (float) DateUtils.MINUTE_IN_MILLIS;
            final float calories = physical.getTotalAEECalories();
            final float distance = physical.getDistanceValueInMeters();
            float[] detailDist = null;
            try {
                String[] detailDistStr = physical.getDetailedDistance();
                if (detailDistStr.length > 0 && !(detailDistStr.length == 1
                        && Float.parseFloat(detailDistStr[0].replace("m", "").trim()) == 0)) {
                    detailDist = new float[detailDistStr.length];
                    for (int i = 0; i < detailDistStr.length; i++) {
                        detailDist[i] =
                                Float.parseFloat(detailDistStr[i].replace("m", "").trim());
                    }
                }
            } catch (NumberFormatException e) {
            }
            addValuesToGraphData(physical.getStartTime(), physical.getEndTime(), min,
                    detailDist, distance, duration, calories, physical.getTotalStepCount(),
                    null, null, null, null, null);
        }

        private void addMusicDataToBlocks(final MusicData musicData) {
            final long startTime = musicData.getStartTime();
            final long endTime = musicData.getEndTime();
            // Copies the session's tracks into a list, so addDetailValues can append them to the
            // page's track list.
            final float min = (endTime - startTime) / (float) DateUtils.MINUTE_IN_MILLIS;
            final List<Track> tracks = new ArrayList<>();
            Collections.addAll(tracks, musicData.getTracks());
            addValuesToGraphData(startTime, endTime, min, null, 0.0f, 0L,
                    0.0f, 0, tracks, null, null, null, null);
        }

        /**
         * Value is minutes of use and duration the same in milliseconds. The record is also listed
         * on the page through addDetailValues.
         */
        private void addApplicationDataToBlocks(final ApplicationData app) {
            final long startTime = app.getStartTime();
            final long endTime = app.getEndTime();
            final long duration = endTime - startTime;
            final float mins = duration / (float) DateUtils.MINUTE_IN_MILLIS;
            addValuesToGraphData(startTime, endTime, mins, null, 0.0f,
                    duration, 0.0f, 0, null, app, null, null, null);
        }

        /**
         * Overload used for every record except weight; it passes null weight data.
         */
        private void addValuesToGraphData(
                final long start,
                final long end,
                final float value,
                final float[] distanceList,
                final float distance,
                final long duration,
                final float actCalories,
                final int steps,
                final List<Track> tList,
                final ApplicationData app,
                final SleepData sleepData,
                final HeartRateData heartRateData,
                final StressData stressData) {
            addValuesToGraphData(start, end, value, distanceList, distance, duration,
                    actCalories, steps, tList, app, sleepData, heartRateData, stressData, null);
        }

        private void addValuesToGraphData(
                final long start,
                final long end,
                final float value,
                final float[] distanceList,
                final float distance,
                final long duration,
                final float actCalories,
                final int steps,
                final List<Track> tList,
                final ApplicationData app,
                final SleepData sleepData,
                final HeartRateData heartRateData,
                final StressData stressData,
                final WeightData weightData) {
            // Dispatches to the spreader for the view, then always records per-day totals.
            // addToDailyValues ignores the day view.
            switch (mViewType) {
                case 0:
                    addDayData(start, end, value, distanceList, distance, duration,
                            actCalories, steps, tList,
                            app, sleepData, heartRateData, stressData, weightData);

                    break;
                case 1:
                    addWeekData(start, end, value, distanceList, distance, duration,
                            actCalories, steps, tList,
                            app, sleepData, heartRateData, stressData, weightData);

                    break;
                case 2:
                    addMonthData(start, end, value, distanceList, distance, duration,
                            actCalories, steps, tList,
                            app, sleepData, heartRateData, stressData, weightData);

                    break;
                case 3:
                    addYearData(start, end, value, distanceList, distance, duration,
                            actCalories, steps, tList,
                            app, sleepData, heartRateData, stressData, weightData);

                    break;
                default:
                    break;
            }
            addToDailyValues(start, end, value, distanceList);

        }

        private void addToDailyValues(long start, long end, final float value,
                                      final float[] distanceList) {
            // Splits one record over the calendar days it touches. Sleep is moved twelve hours
            // later, as in the block spreaders.
            if (mViewType != 0) {
                if (ActivityType.SLEEP.equals(mActivityType)) {
                    start = start + 43200000L;
                    end = end + 43200000L;
                }
                final Calendar cal = CalendarCache.getCalendar(CALENDAR_CACHE_TAG_ADD_TO_DAILY_VALUES, start);
                TimeUtils.setStartOfDay(cal);
                final long originalTime = cal.getTimeInMillis();
                cal.add(Calendar.DAY_OF_YEAR, 1);
                long afterTime = cal.getTimeInMillis();
                // Counts whole extra days past the start's day. Example: 22:00 Monday to 01:00
                // Wednesday is 25 hours past Tuesday 00:00, giving 1 + 1 = 2 extra days, so
                // Monday, Tuesday and Wednesday are visited.
                final int additionalDays = end - afterTime > 0
                        ? (int) ((end - afterTime) / 8.64E07) + 1 : 0;
                final long periodStart = getBlockStartTime(0);
                // A record starting before the page gets a negative start day, rounded to absorb a
                // daylight-saving hour. The loop then begins at index 0 and only later days
                // receive parts. Otherwise the index comes from getIndexForTime.
                final int startDay = originalTime < periodStart
                        ? (int) Math.round((originalTime - periodStart) / 8.64E07)
                        : getIndexForTime(mViewType, originalTime);
                final int endDay = startDay + additionalDays;
                for (int i = Math.max(startDay, 0); i <= endDay && i < mDailyValues.length; i++) {
                    // Days advance in fixed 24-hour steps from the start day's beginning. The part
                    // is the share DataUtils.getIncludedDataPart gives for that day.
                    final long todayStart = originalTime + (i - startDay)
                            * 86400000L;
                    afterTime = todayStart + 86400000L;
                    final float part = DataUtils.getIncludedDataPart(start, end,
                            todayStart, afterTime);
                    // Slots left null by initializeDailyValues, such as today, are created when
                    // the first data arrives.
                    if (mDailyValues[i] == null) {
                        mDailyValues[i] = new Block(value * part, todayStart);
                    } else {
                        mDailyValues[i].setValue(mDailyValues[i].getValue() + value * part);
                    }
                    if (distanceList != null) {
                        addDistanceToBlock(start, distanceList, mDailyValues[i]);
                    }
                }
            }
        }

        private int getIndexForTime(final int viewType, final long originalTime) {
            //We need to move the time to the middle of the day, to ensure there are no decimal differences because we don't know if Daylight Savings has changed.
            final Calendar cal = CalendarCache.getCalendar(CALENDAR_CACHE_TAG_GET_INDEX_FOR_TIME, originalTime);
            cal.set(Calendar.HOUR_OF_DAY, 12);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            final long originalTimeMidDay = cal.getTimeInMillis();
            // Example: with Monday as first day and originalTime on a Wednesday, noon Wednesday
            // minus Monday 00:00 is 2.5 days, truncated to index 2. View types outside 1 to 3
            // leave the day unchanged and give 0.
            switch (viewType) {
                case 1:
                    cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
                    break;
                case 2:
                    final int minDay = cal.getActualMinimum(Calendar.DAY_OF_MONTH);
                    cal.set(Calendar.DAY_OF_MONTH, minDay);
                    break;
                case 3:
                    final int minDayYear = cal.getActualMinimum(Calendar.DAY_OF_YEAR);
                    cal.set(Calendar.DAY_OF_YEAR, minDayYear);
                    break;
            }
            cal.set(Calendar.HOUR_OF_DAY, 0);
            return (int) ((originalTimeMidDay - cal.getTimeInMillis())
                    / 8.64E07);
        }

        /**
         * Sizes mDailyValues for the view and fills zero blocks from the first day with data up
         * to, but not including, today; the day view gets an empty array. Example: a 30-day month
         * whose data begins on the 10th at 08:00, viewed on the 15th, gives diff 9.33, truncated
         * to 9. Slots 9 to 13 (the 10th to the 14th) are filled, with times at 08:00.
         */
        private void initializeDailyValues(final int viewType,
                                           final long originalTime,
                                           final long dataStart,
                                           final long current) {
            final Calendar cal = CalendarCache.getCalendar(CALENDAR_CACHE_TAG_INITIALIZE_DAILY_VALUES1, originalTime);
            final Calendar dataStartCal = CalendarCache.getCalendar(CALENDAR_CACHE_TAG_INITIALIZE_DAILY_VALUES2, dataStart);
            int len = 0;
            int startPos = 0;
            switch (viewType) {
                case 1:
                    len = 7;
                    cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
                    if (cal.compareTo(dataStartCal) < 0) {
                        final int diff = (int) ((dataStartCal.getTimeInMillis()
                                - cal.getTimeInMillis()) / 8.64E07);
                        // Capped at len, so data starting after the period leaves every slot null.
                        startPos = diff > len ? len : diff;
                        cal.setTimeInMillis(dataStartCal.getTimeInMillis());
                    }
                    break;
                case 2:
                    len = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
                    cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
                    if (cal.compareTo(dataStartCal) < 0) {
                        final int diff = (int) ((dataStartCal.getTimeInMillis()
                                - cal.getTimeInMillis()) / 8.64E07);
                        startPos = diff > len ? len : diff;
                        cal.setTimeInMillis(dataStartCal.getTimeInMillis());
                    }
                    break;
                case 3:
                    len = cal.getActualMaximum(Calendar.DAY_OF_YEAR);
                    cal.set(Calendar.DAY_OF_YEAR, cal.getActualMinimum(Calendar.DAY_OF_YEAR));
                    if (cal.compareTo(dataStartCal) < 0) {
                        final int diff = (int) ((dataStartCal.getTimeInMillis()
                                - cal.getTimeInMillis()) / 8.64E07);
                        startPos = diff > len ? len : diff;
                        cal.setTimeInMillis(dataStartCal.getTimeInMillis());
                    }
                    break;
            }
            // dataStartCal is reused as the start of today to stop the fill, so days from today on
            // stay null.
            dataStartCal.setTimeInMillis(current);
            TimeUtils.setStartOfDay(dataStartCal);
            mDailyValues = new Block[len];
            for (int i = startPos; i < len && cal.compareTo(dataStartCal) < 0; i++) {
                mDailyValues[i] = new Block(0, cal.getTimeInMillis());
                cal.add(Calendar.DAY_OF_YEAR, 1);
            }

        }

        @SuppressWarnings("checkstyle:parametername")
        private void addDayData(final long start, final long end, final float value,
                final float[] distanceList, final float distance, final long duration,
                final float actCalories, final int steps,
                final List<Track> tList, final ApplicationData app,
                final SleepData sleepData,
                final HeartRateData heartRateData, final StressData stressData,
                final WeightData weightData) {
            final int minutesEachBar;

            if (ActivityType.SLEEP.equals(mActivityType)
                    && mViewType == 0) {
                minutesEachBar = SLEEP_GRANULARITY;
            } else {
                minutesEachBar = 60;
            }

            // Works in absolute minutes since the epoch: startPos is the record's offset from the
            // page start, and len its length clamped to the page end, plus one. Example with
            // hourly bars: page at 00:00 and a record from 09:30 to 10:15 give startPos 570 and
            // len 46. The loop then runs i = 570 and 630, bars 9 and 10.
            final long originalTime = getBlockStartTime(0);
            final int startMinuteOfDay = (int) (start / (1000L * 60));
            final int originalMinuteOfDay = (int) (originalTime / (1000L * 60));
            final int startPos = startMinuteOfDay - originalMinuteOfDay;

            final long plotLimit = calculateEndTimeForLastBlock(mGraphData.getBlockCount() - 1);
            // Records reaching past the page are cut at the page end, so bars beyond it are not
            // visited.
            final long currentPlotEndTime = end > plotLimit ? plotLimit : end;
            final int currentPlotEndMinute = (int) (currentPlotEndTime / (1000L * 60)) + 1;

            final int len = currentPlotEndMinute - startMinuteOfDay;
            int count = 0;

            // Offsets before the page start are skipped, and at most one page's worth of bars is
            // touched. isValueInSpan rejects bars the record does not overlap.
            for (int i = startPos; i < (len + minutesEachBar + startPos); i += minutesEachBar) {
                if (i < 0) {
                    continue;
                }
                if (count >= 1440 / minutesEachBar) {
                    break;
                }
                // i % 1440 folds an offset back into one day before dividing by the bar width.
                final int index = i % 1440
                        / minutesEachBar;
                if (index < 0) {
                    continue;
                }
                if (!isValueInSpan(start, end, index)) {
                    continue;
                }
                count++;

                final float part = DataUtils.getIncludedDataPart(start, end,
                        getBlockStartTime(index),
                        calculateEndTimeForLastBlock(index));

                addValues(value, duration, actCalories, steps, part, index);

                // Per-minute distances are summed for the minutes inside the bar; without them, a
                // nonzero total distance is split by the time share.
                if (distanceList != null) {
                    addDistanceToBlock(start, distanceList, mGraphData.getBlock(index));
                } else if (distance != 0f) {
                    addDistanceToBlock(part, distance, mGraphData.getBlock(index));
                }
                // Each of these attaches a reading only when its argument is non-null, then writes
                // the block back.
                addSleepData(start, sleepData, index);
                addHeartRateData(heartRateData, index);
                addStressData(stressData, index);
                addWeightData(weightData, index);
            }
            addDetailValues(tList, app, distanceList);
        }

        /**
         * True when the range covers the block's start, crosses its end or lies wholly inside it;
         * a zero-length reading at t matches when start <= t <= end. Indexes at or beyond the
         * block count return false, so the week, month and year spreaders can probe wrapped
         * indexes without error.
         */
        private boolean isValueInSpan(final long begin, final long end, final int pos) {
            if (mGraphData.getBlockCount() > pos) {
                final long instSpan = getBlockStartTime(pos);
                final long finSpan = calculateEndTimeForLastBlock(pos);
                return (
                        (begin <= instSpan && end > instSpan)
                                || (begin < finSpan && end > finSpan)
                                || (begin >= instSpan && end <= finSpan));
            } else {
                return false;
            }
        }

        @SuppressWarnings("checkstyle:parametername")
        private void addWeekData(final long start, final long end, final float value,
                final float[] distanceList, final float distance, final long duration,
                final float actCalories, final int steps, final List<Track> tList,
                final ApplicationData app, final SleepData sleepData,
                final HeartRateData heartRateData, final StressData stressData,
                final WeightData weightData) {
            final int sleepOffset;
            if (ActivityType.SLEEP.equals(mActivityType)) {
                sleepOffset = 43200000;
            } else {
                sleepOffset = 0;
            }
            final Calendar calendar = CalendarCache.getCalendar(CALENDAR_CACHE_TAG_ADD_WEEK_DATA, start);
            final int originalDay = calendar.get(Calendar.DAY_OF_WEEK);
            final int startOfWeek = calendar.getFirstDayOfWeek();
            final long originalStartOfDay = TimeUtils.getStartOfNextDay(start);
            // Counts extra days the sleep-shifted end reaches past the start's day, in the same
            // way as addToDailyValues; the start's weekday itself is taken unshifted.
            final int additionalDays = (sleepOffset + end - originalStartOfDay > 0)
                    ? (int) ((sleepOffset + end - originalStartOfDay) / 8.64E07) + 1 : 0;
            final int finalDay = originalDay + additionalDays;
            int count = 0;
            // count caps the blocks touched at seven. Indexes wrapping into the next week are
            // rejected by isValueInSpan when the block dates do not overlap.
            for (int i = originalDay; i <= finalDay && count < 7; i++) {
                // Maps calendar weekdays to block indexes relative to the first day of week.
                // Example: with Monday (2) first, Wednesday (4) gives index 2 and Sunday (1) gives
                // (1 - 2 + 7) % 7 = 6.
                final int selectedDay = (i - startOfWeek + 7) % 7;
                if (!isValueInSpan(start + sleepOffset, end + sleepOffset, selectedDay)) {
                    continue;
                }
                count++;
                final float part = DataUtils.getIncludedDataPart(start + sleepOffset,
                        end + sleepOffset,
                        getBlockStartTime(selectedDay),
                        calculateEndTimeForLastBlock(selectedDay));

                addValues(value, duration, actCalories, steps, part, selectedDay);
                if (distanceList != null) {
                    addDistanceToBlock(start + sleepOffset, distanceList,
                            mGraphData.getBlock(selectedDay));
                } else if (distance != 0f) {
                    addDistanceToBlock(part, distance, mGraphData.getBlock(selectedDay));
                }
                addSleepData(start + sleepOffset, sleepData, selectedDay);
                addHeartRateData(heartRateData, selectedDay);
                addStressData(stressData, selectedDay);
                addWeightData(weightData, selectedDay);
            }
            addDetailValues(tList, app, distanceList);
        }

        @SuppressWarnings("checkstyle:parametername")
        private void addMonthData(long start,
                                  long end,
                                  final float value,
                                  final float[] distanceList,
                                  final float distance,
                                  final long duration,
                                  final float actCalories,
                                  final int steps,
                                  final List<Track> tList,
                                  final ApplicationData app,
                                  final SleepData sleepData,
                                  final HeartRateData heartRateData,
                                  final StressData stressData,
                                  final WeightData weightData) {
            final int sleepOffset;
            if (ActivityType.SLEEP.equals(mActivityType)) {
                sleepOffset = 43200000;
            } else {
                sleepOffset = 0;
            }
            final Calendar cal = CalendarCache.getCalendar(CALENDAR_CACHE_TAG_ADD_MONTH_DATA, start);
            final int startDay = cal.get(Calendar.DAY_OF_MONTH);
            final long startNextDay = TimeUtils.getStartOfNextDay(start);
            // Extra days past the start's day, counted as in the week spreader with the sleep
            // shift added to the end.
            final int additionalDays = (sleepOffset + end - startNextDay > 0) ? (int) ((sleepOffset + end - startNextDay)
                    / 8.64E07) + 1
                    : 0;
            // loop through at most 31 days, the length of the longest month.
            final int maxDays = 31;
            final int endDay = startDay + additionalDays;
            int count = 0;

            for (int i = startDay; i <= endDay && count < maxDays; i++) {
                final int dayWithLowerLimit = i - 1;
                // The block index is the day of the month minus one, wrapped at 31. Example on a
                // February page: a record from 30 January to 2 February visits indexes 29 and 30,
                // which exceed the 28 blocks and are rejected. It then visits 0 and 1, which match
                // 1 and 2 February.
                final int dayOfMonth = dayWithLowerLimit % maxDays;
                if (!isValueInSpan(start + sleepOffset, end + sleepOffset,
                        dayOfMonth)) {
                    continue;
                }
                count++;
                final float part = DataUtils.getIncludedDataPart(start + sleepOffset,
                        end + sleepOffset,
                        getBlockStartTime(dayOfMonth),
                        calculateEndTimeForLastBlock(dayOfMonth));

                addValues(value, duration, actCalories, steps, part, dayOfMonth);

                if (distanceList != null) {
                    addDistanceToBlock(start + sleepOffset, distanceList,
                            mGraphData.getBlock(dayOfMonth));
                } else if (distance != 0f) {
                    addDistanceToBlock(part, distance, mGraphData.getBlock(dayOfMonth));
                }
                addSleepData(start + sleepOffset, sleepData, dayOfMonth);
                addHeartRateData(heartRateData, dayOfMonth);
                addStressData(stressData, dayOfMonth);
                addWeightData(weightData, dayOfMonth);
            }
            addDetailValues(tList, app, distanceList);
        }

        @SuppressWarnings("checkstyle:parametername")
        private void addYearData(final long start,
                                 final long end,
                                 final float value,
                                 final float[] distanceList,
                                 final float distance,
                                 final long duration,
                                 final float actCalories,
                                 final int steps,
                                 final List<Track> tList,
                                 final ApplicationData app,
                                 final SleepData sleepData,
                                 final HeartRateData heartRateData,
                                 final StressData stressData,
                                 final WeightData weightData) {
            final int sleepOffset;
            if (ActivityType.SLEEP.equals(mActivityType)) {
                sleepOffset = 43200000;
            } else {
                sleepOffset = 0;
            }
            final Calendar cal = CalendarCache.getCalendar(CALENDAR_CACHE_TAG_ADD_YEAR_DATA, start);
            final int startMonth = cal.get(Calendar.MONTH);
            final long startNextMonth = TimeUtils.getStartOfNextMonth(start);
            // Extra months are estimated by dividing by the length of the start's month. Example:
            // a record from 20 March to 10 May, with next month starting 1 April, gives 39 days
            // over 31. That is 1 + 1 = 2 extra months, so March, April and May are visited.
            final int additionalMonths = (sleepOffset + end
                    - startNextMonth > 0)
                    ? (int) ((sleepOffset + end - startNextMonth)
                    / (8.64E07 * cal.getActualMaximum(
                    Calendar.DAY_OF_MONTH))) + 1
                    : 0;

            int count = 0;
            for (int i = startMonth; i <= startMonth + additionalMonths && count < 12; i++) {
                // Wraps December into January; isValueInSpan rejects a wrapped month whose block
                // on this page does not overlap the record.
                final int month = i % 12;
                if (!isValueInSpan(start + sleepOffset, end + sleepOffset, month)) {
                    continue;
                }
                count++;
                final float part = DataUtils.getIncludedDataPart(start + sleepOffset,
                        end + sleepOffset,
                        getBlockStartTime(month),
                        calculateEndTimeForLastBlock(month));
                addValues(value, duration, actCalories, steps, part, month);
                if (distanceList != null) {
                    addDistanceToBlock(start + sleepOffset, distanceList,
                            mGraphData.getBlock(month));
                } else if (distance != 0f) {
                    addDistanceToBlock(part, distance, mGraphData.getBlock(month));
                }
                addSleepData(start + sleepOffset, sleepData, month);
                addHeartRateData(heartRateData, month);
                addStressData(stressData, month);
                addWeightData(weightData, month);
            }
            addDetailValues(tList, app, distanceList);
        }

        /**
         * Runs once per record, not per block, so each track or app is listed once per record on
         * the page.
         */
        private void addDetailValues(final List<Track> tList, final ApplicationData app,
                final float[] distanceList) {
            if (tList != null) {
                mGraphData.getTracks().addAll(tList);
            }
            if (app != null) {
                mGraphData.getApps().add(app);
            }
            // With more than two per-minute entries, the inner entries, without the first and
            // last, form a pace segment whose second argument is (length - 2) × 60. Example: [40,
            // 80, 85, 30] gives 165 and 120.
            if (distanceList != null && distanceList.length > 2) {
                float distanceCurrentSegment = 0;
                for (int j = 1; j < distanceList.length - 1; j++) {
                    distanceCurrentSegment += distanceList[j];
                }
                mGraphData.addPaceSegment(distanceCurrentSegment, (distanceList.length - 2) * 60);
            }
        }

        /**
         * dayOfMonth here and in the helpers below is a block index for any view type. Counts the
         * record's sleep states that fall in the block, then writes the block back.
         */
        private void addSleepData(final long start, final SleepData sleepData,
                final int dayOfMonth) {
            final long instSpan = getBlockStartTime(dayOfMonth);
            final long finSpan = calculateEndTimeForLastBlock(dayOfMonth);
            final Block block = mGraphData.getBlock(dayOfMonth);
            addSleepStateForTimespan(instSpan, finSpan, start, sleepData, block);
            mGraphData.setBlockValues(block, dayOfMonth);
        }

        private void addHeartRateData(final HeartRateData heartRateData, final int dayOfMonth) {
            final Block block = mGraphData.getBlock(dayOfMonth);
            addHeartRateData(heartRateData, block);
            mGraphData.setBlockValues(block, dayOfMonth);
        }

        private void addStressData(final StressData stressData, final int dayOfMonth) {
            final Block block = mGraphData.getBlock(dayOfMonth);
            addStressData(stressData, block);
            mGraphData.setBlockValues(block, dayOfMonth);
        }

        private void addWeightData(final WeightData weightData, final int dayOfMonth) {
            final Block block = mGraphData.getBlock(dayOfMonth);
            addWeightData(weightData, block);
            mGraphData.setBlockValues(block, dayOfMonth);
        }

        private void addDistanceToBlock(final long start, final float[] distanceList,
                final Block block) {
            // Entries are per minute from the record start, and those whose minute falls in the
            // block are added. Example: a record from 09:50 with 20 entries and a block from 10:00
            // to 11:00 give min 10 and max 70. That clamps to entries 10 to 19.
            final long instSpan = block.getTime() / 1000L * 1000L;
            final long finSpan = calculateEndTimeForLastBlock(block);
            final long min = (instSpan - start) / (1000L * 60);
            final long max = (finSpan - start) / (1000L * 60);
            final int startPos = Math.max(0, (int) Math.min(distanceList.length - 1, min));
            final int endPos = Math.max(0, (int) Math.min(distanceList.length, max));

            for (int i = startPos; i < endPos; i++) {
                block.setDistance(block.getDistance() + distanceList[i]);
            }
        }

        private void addDistanceToBlock(final float partOfTotal, final float distance,
                final Block block) {
            // Adds the block's time share of a single total distance.
            block.setDistance(block.getDistance() + partOfTotal * distance);
        }

        private void addValues(final float value, final long duration, final float actCalories,
                final int steps, final float part, final int dayOfMonth) {
            final Block block = mGraphData.getBlock(dayOfMonth);
            // Each field grows by its share of the record; duration is rounded to whole
            // milliseconds.
            block.setValue(block.getValue() + part * value);
            block.setDuration(Math.round((double) (block.getDuration() + part * duration)));
            block.setCalories(block.getCalories() + part * actCalories);
            block.setSteps(block.getSteps() + part * steps);
            mGraphData.setBlockValues(block, dayOfMonth);
        }

        @SuppressWarnings("checkstyle:magicnumber")
        private void addSleepStateForTimespan(final long instSpan,
                final long finSpan,
                final long start,
                final SleepData sleepData,
                final Block block) {
            if (sleepData != null) {
                final int[] sleepState = sleepData.getSleepState();
                // Sleep states are one per minute from the session start, windowed into the block
                // like per-minute distances. Example: a session from 22:00 and a one-minute bar at
                // 23:15 give min 75 and max 76, so only entry 75 is counted.
                final long min = (instSpan - start) / (1000L * 60);
                final long max = (finSpan - start) / (1000L * 60);
                final int startPos = Math.max(0, (int) Math.min(sleepState.length - 1, min));
                final int endPos = Math.max(0, (int) Math.min(sleepState.length, max));

                int awake = 0;
                int light = 0;
                int deep = 0;
                int manual = 0;
                int auto = 0;

                for (int i = startPos; i < endPos; i++) {
                    if (sleepState[i] == SleepState.AWAKE.toServerValue()) {
                        awake++;
                    } else if (sleepState[i] == SleepState.LIGHT.toServerValue()) {
                        light++;
                    } else if (sleepState[i] == SleepState.DEEP.toServerValue()) {
                        deep++;
                    } else if (sleepState[i] == SleepState.MANUAL.toServerValue()) {
                        manual++;
                    } else if (sleepState[i] == SleepState.AUTO.toServerValue()) {
                        auto++;
                    }
                }
                // Counts are passed in the order light, deep, awake, manual, auto, which differs
                // from the order they are counted in.
                block.addSleepState(light, deep, awake, manual, auto);
            }
        }

        private void addHeartRateData(final HeartRateData heartRateData, final Block block) {
            if (heartRateData != null) {
                block.addHeartRateData(heartRateData);
            }
        }

        private void addWeightData(final WeightData weightData, final Block block) {
            if (weightData != null) {
                block.addWeightData(weightData);
            }
        }

        private void addStressData(final StressData stressData, final Block block) {
            if (stressData != null) {
                block.addStressData(stressData);
            }
        }

        /**
         * Feeds one day's total into the page's markers, where -1 means unset and zero values
         * never set a marker. Highest value and longest distance consider every day, with ties
         * going to the later day. Lowest value, shortest distance and the active-day count
         * consider only days before the start of today, which is twelve hours later for sleep.
         */
        private void addMinMaxValues(final long time, final float value, final float dist) {
            long offset = 0;
            if (time != 0) {
                final GraphData.MinMaxObject minMaxValue = mGraphData.getMinMaxMap().get(
                        GraphData.MinMaxType.HIGHEST_VALUE);
                if (value != 0
                        && (minMaxValue.value == -1 || value >= minMaxValue.value)) {
                    minMaxValue.value = value;
                    minMaxValue.timestamp = time;
                }

                final GraphData.MinMaxObject maxDistance = mGraphData.getMinMaxMap().get(
                        GraphData.MinMaxType.LONGEST_DISTANCE);
                if (dist != 0 && (maxDistance.value == -1 || dist >= maxDistance.value)) {
                    maxDistance.value = dist;
                    maxDistance.timestamp = time;
                }

                if (ActivityType.SLEEP.equals(mActivityType)) {
                    offset = 43200000L;
                }
                // Don't use future values when computing min values.
                if (time < (TimeUtils.getStartOfDay(System.currentTimeMillis()) + offset)) {
                    // A sleep day counts as active only with some sleep; for other types every
                    // past day with a slot counts, even at zero.
                    if (!mActivityType.equals(ActivityType.SLEEP) || value != 0) {
                        mGraphData.setActiveBlocks(mGraphData.getActiveBlocks() + 1);
                    }
                    final GraphData.MinMaxObject lowestMaxValue = mGraphData.getMinMaxMap().get(
                            GraphData.MinMaxType.LOWEST_VALUE);
                    if (value != 0
                            && (lowestMaxValue.value == -1 || value <= lowestMaxValue.value)) {
                        lowestMaxValue.value = value;
                        lowestMaxValue.timestamp = time;
                    }
                    final GraphData.MinMaxObject shortestDistance = mGraphData.getMinMaxMap().get(
                            GraphData.MinMaxType.SHORTEST_DISTANCE);
                    if (dist != 0
                            && (shortestDistance.value == -1
                            || dist <= shortestDistance.value)) {
                        shortestDistance.value = dist;
                        shortestDistance.timestamp = time;
                    }
                }

            }
        }

    }
}
