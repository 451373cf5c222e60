/*
 * Shows the day's goal progress graph and an optional card summary popup above it. ReadGoalTask
 * loads one day of activity, sleep, app, music, photo, heart-rate and bookmark data on a shared
 * single-thread executor, then swaps it into the member lists on the UI thread. updateGraph sums
 * each goal's value up to mTime through getCurrentTileValue and pushes the result to the
 * DashboardView. moveTo, onDataChanged and onResume start these reloads, and ReadBasicGoalTask
 * fills the goal list early so the graph is not empty meanwhile. onCreateView either shows a
 * welcome card once or loads the newest card summary, and setupCardSummaryView displays it until a
 * click or swipe records its id as dismissed.
 */
package com.velnenor.lifelog.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.controller.DataListener;
import com.velnenor.lifelog.controller.MapViewListener;
import com.velnenor.lifelog.controller.VideoGameController;
import com.velnenor.lifelog.controller.VideoGameListener;
import com.velnenor.lifelog.activityengine.analytics.AnalyticsAccountType;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventCategory;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.EventLabel;
import com.velnenor.lifelog.activityengine.analytics.GoogleAnalyticsFactory;
import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.model.ApplicationData;
import com.velnenor.lifelog.model.GoalWrapper;
import com.velnenor.lifelog.model.HeartRateData;
import com.velnenor.lifelog.model.LifeBookmark;
import com.velnenor.lifelog.model.MusicData;
import com.velnenor.lifelog.model.PhotoData;
import com.velnenor.lifelog.model.PhysicalData;
import com.velnenor.lifelog.model.SleepData;
import com.velnenor.lifelog.model.StressData;
import com.velnenor.lifelog.model.cards.Component;
import com.velnenor.lifelog.model.cards.Summary;
import com.velnenor.lifelog.provider.ContentHandler;
import com.velnenor.lifelog.service.GoalChecker;
import com.velnenor.lifelog.service.SyncManager;
import com.velnenor.lifelog.ui.card.CardComponentUtils;
import com.velnenor.lifelog.ui.card.CardListActivity;
import com.velnenor.lifelog.ui.card.SwipeDismissListener;
import com.velnenor.lifelog.utils.DataBlacklist;
import com.velnenor.lifelog.utils.DataUtils;
import com.velnenor.lifelog.utils.SharedPreferencesHelper;
import com.velnenor.lifelog.utils.TimeUtils;
import com.velnenor.lifelog.utils.UserSharedPreferencesHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Receives graph time changes from the controller, data change notifications, sync progress and
 * map visibility, and each of these refreshes or freezes the graph.
 */
public class DashboardFragment extends Fragment implements VideoGameListener, DataListener,
        SyncManager.SyncListener, MapViewListener {
    /**
     * Debounce delay in milliseconds for onDataChanged, so a burst of change notifications within
     * 500 ms causes a single reload.
     */
    private static final long ON_CHANGE_DELAY = 500;
    /**
     * Static and single-threaded, so every ReadGoalTask and the card summary lookup in
     * onCreateView run one after another, across all instances of this fragment.
     */
    private static final ExecutorService sThreadPoolExecutor = Executors.newSingleThreadExecutor();
    /**
     * A separate executor, so the quick goal read in ReadBasicGoalTask is not queued behind a slow
     * full ReadGoalTask.
     */
    private static final ExecutorService sGoalFetchExecutor = Executors.newSingleThreadExecutor();
    /**
     * Sentinel for mCurrentSummaryDisplayedId when no card is on screen; setupCardSummaryView
     * compares against it with String.matches.
     */
    private static final String NO_CARD_CURRENTLY_DISPLAYED = "-1";

    /**
     * Final list that is only cleared and refilled in place; ReadGoalTask leaves at most one goal
     * per activity type in it.
     */
    private final List<GoalWrapper> mGoalList = new ArrayList<>();
    /**
     * Bookmarks of the loaded day; updateGraph counts those stamped between mStartOfDay and mTime.
     */
    private List<LifeBookmark> mBookmarkMetadataList = new ArrayList<>();
    /**
     * These lists are snapshots of the loaded day, replaced wholesale in
     * ReadGoalTask.onPostExecute so getCurrentTileValue never sees a half-finished load.
     */
    private final List<MusicData> mMusicDataList = new ArrayList<>();
    private final List<PhotoData> mPhotoDataList = new ArrayList<>();
    private final List<ApplicationData> mApplicationDataList = new ArrayList<>();
    private final List<PhysicalData> mPhysicalDataList = new ArrayList<>();
    private final List<SleepData> mSleepDataList = new ArrayList<>();
    /**
     * Filled from getHeartRateDataDesc, and the BODYEFFORT case relies on this newest-first order.
     */
    private final List<HeartRateData> mHeartRateList = new ArrayList<>();
    /**
     * The newest full-load task; moveTo and onResume cancel the previous one before replacing it.
     */
    private ReadGoalTask mReadGoalTask;
    private ReadBasicGoalTask mReadBasicGoalTask;
    private DashboardView mGoalsView;
    private VideoGameController mController;
    /**
     * Set to false while the map view is visible, which makes moveTo ignore time changes.
     */
    private Boolean mUpdateGraph = true;
    /**
     * Start and end of the loaded day from TimeUtils.getStartEndOfDay. Both begin at 0, so the
     * first moveTo with a real timestamp falls outside the 23-hour window and triggers a load.
     */
    private long mStartOfDay;
    private long mEndOfDay;
    /**
     * Written by ReadGoalTask on its background thread; the calorie baseline only accrues on days
     * after the day containing this time.
     */
    private long mOldestEvent;
    /**
     * Treated as a per-hour rate: getCurrentTileValue divides it by 60 and multiplies by the
     * elapsed minutes.
     */
    private float mCalorieBurn;
    /**
     * Graph time from the last moveTo; every sum in getCurrentTileValue is cut off at this time.
     */
    private long mTime;
    /**
     * Bookmark count from the previous updateGraph, so the view is invalidated only when the count
     * changes.
     */
    private int mOldBookmarkCount;
    /**
     * True while a delayed reload from onDataChanged is pending.
     */
    private final AtomicBoolean mQueued = new AtomicBoolean(false);
    /**
     * Bound to the looper of the thread that creates the fragment; onDataChanged posts its delayed
     * reload here.
     */
    private final Handler mHandler = new Handler();
    private CardView mCardView;
    private FrameLayout mCardFrame;

    // Id of the card summary currently shown
    private String mCurrentSummaryDisplayedId = NO_CARD_CURRENTLY_DISPLAYED;

    /**
     * Registers this fragment for moveTo callbacks; onDestroyView removes the registration.
     */
    public void setVideoGameController(VideoGameController controller) {
        mController = controller;
        if (mController != null) {
            mController.addVideoGameListener(this);
        }
    }

    /**
     * On the first launch the welcome card is shown synchronously and the intro flag is set.
     * Otherwise a background task decides whether the newest stored card summary should pop up.
     */
    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context appContext = getActivity().getApplicationContext();

        mCurrentSummaryDisplayedId = NO_CARD_CURRENTLY_DISPLAYED;
        // Keeps this instance, including its loaded lists and running tasks, across configuration
        // changes, while the view itself is rebuilt.
        setRetainInstance(true);
        ViewGroup goalsFragment = (ViewGroup)inflater.inflate(R.layout.goals_fragment, container,false);
        mGoalsView = (DashboardView)goalsFragment.findViewById(R.id.goals_graph_view);
        mCardFrame = (FrameLayout)goalsFragment.findViewById(R.id.card_frame);
        // Stays hidden until setupCardSummaryView has a card to show.
        mCardFrame.setVisibility(View.GONE);

        if(!SharedPreferencesHelper.getCardIntroShown(appContext)) {
            // Inflated without a parent because setupCardSummaryView later adds it to a CardView,
            // hence the InflateParams suppression.
            View cardSummaryLayout = inflater.inflate(R.layout.default_card_summary, null);

            // The tag acts as the card id: setupCardSummaryView reads it, and a dismissed welcome
            // card is stored under this string.
            cardSummaryLayout.setTag("welcome card");
            setupCardSummaryView(appContext, cardSummaryLayout);
            SharedPreferencesHelper.setCardIntroShown(appContext);
        }

        else {
            // Runs on sThreadPoolExecutor, so it waits behind any ReadGoalTask that is already
            // queued.
            new AsyncTask<Void, Void, Summary>() {

                @Override
                protected Summary doInBackground(Void... params) {
                    ContentHandler contentHandler = new ContentHandler(appContext);
                    Summary summary = null;
                    String dismissedId = SharedPreferencesHelper.getLastDismissedCardId(appContext);
                    String latestId = contentHandler.getLastCardIdAndTimestamp();

                    // When both ids are known, the summary loads only if the newest card differs
                    // from the last dismissed one. For example, dismissed "42" and latest "42"
                    // yields null, while latest "43" loads it. If either id is missing, the
                    // summary loads only when a nonzero last card timestamp is stored.
                    if (dismissedId != null && latestId != null) {
                        if (!latestId.equals(dismissedId)) {
                            summary = contentHandler.getLatestCardSummary();
                        }
                    }

                    else if (SharedPreferencesHelper.getLastCardTimestamp(appContext) != 0) {
                        summary = contentHandler.getLatestCardSummary();
                    }

                    return summary;
                }

                @Override
                protected void onPostExecute(Summary summary) {
                    // The task can finish after the fragment is detached or the activity is
                    // closing, so nothing is shown then; a null summary also means nothing to
                    // show.
                    if (getActivity() != null && !getActivity().isFinishing() && summary != null) {
                        // Null when the summary has no component.
                        View summaryView = getViewForLatestSummary(appContext, summary);
                        if (summaryView != null) {
                            setupCardSummaryView(appContext, summaryView);
                        }
                    }
                }
            }.executeOnExecutor(sThreadPoolExecutor);
        }
        // Read synchronously here and refreshed after each sync in onSyncCompleted.
        mCalorieBurn = UserSharedPreferencesHelper.getBaseCalorieBurn(appContext);
        return goalsFragment;
    }

    /**
     * Create the card notification popup with the provided View and set the appropriate ID and
     * listeners.
     *
     * @param cardSummaryView The View to be used for the card notification
     */
    @SuppressLint("InflateParams")
    public void setupCardSummaryView(final Context context, View cardSummaryView) {
        // Relies on the tag being the String id set in onCreateView or getViewForLatestSummary.
        final String newCardId = (String) cardSummaryView.getTag();
        String lastDismissedId = SharedPreferencesHelper.getLastDismissedCardId(context);

        // The card that's trying to use this View has already been dismissed
        if (lastDismissedId != null && lastDismissedId.matches(newCardId)) {
            return;
        }

        // The card that's trying to use this View is already being displayed
        if (newCardId.matches(mCurrentSummaryDisplayedId)) {
            return;
        }

        // Claimed before any inflation, so a second call with the same card returns at the check
        // above.
        mCurrentSummaryDisplayedId = newCardId;

        LayoutInflater layoutInflater = getActivity().getLayoutInflater();

        mCardFrame.setVisibility(View.VISIBLE);
        // A fresh card container is built each time, and the frame is cleared, so only one card is
        // ever shown.
        mCardView = (CardView) layoutInflater.inflate(R.layout.card_layout, null);

        mCardFrame.removeAllViews();
        mCardFrame.addView(mCardView);

        // Clears whatever card_layout contains before inserting the summary view.
        mCardView.removeAllViews();
        mCardView.addView(cardSummaryView);

        mCardView.setVisibility(View.VISIBLE);

        /*
         * When the card itself is clicked, just start the CardList activity
         */
        mCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Logs the click to analytics before opening the card list.
                Event eventCardClick = EventFactory.createEvent(EventCategory.INTERACTABLE,
                        EventAction.CLICK, EventLabel.CARD);
                GoogleAnalyticsFactory.getManager(context, AnalyticsAccountType.CLIENT)
                        .pushEvent(eventCardClick);

                Intent intent = new Intent(getActivity(), CardListActivity.class);
                startActivity(intent);
                /*
                 * Hide the card shortly after the activity has been started
                 */
                Handler handler = new Handler();
                // Hides the card 300 ms after the activity starts and records its id as dismissed,
                // so the same card does not pop up again on return.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mCardView.setVisibility(View.GONE);
                        mCardFrame.setVisibility(View.GONE);
                        SharedPreferencesHelper.setLastDismissedCardId(context, newCardId);
                        mCurrentSummaryDisplayedId = NO_CARD_CURRENTLY_DISPLAYED;
                    }
                }, 300);
            }
        });

        // Swiping has the same effect as clicking, but hides the card immediately and logs a
        // swipe-dismiss event instead of opening the list.
        mCardView.setOnTouchListener(new SwipeDismissListener(context) {
            @Override
            public void onDismiss(View view) {
                mCardView.setVisibility(View.GONE);
                mCardFrame.setVisibility(View.GONE);
                SharedPreferencesHelper.setLastDismissedCardId(context, newCardId);
                mCurrentSummaryDisplayedId = NO_CARD_CURRENTLY_DISPLAYED;

                Event swipeToDismiss = EventFactory.createEvent(EventCategory.CARD,
                        EventAction.SWIPE, EventLabel.CARD_DISMISSED);
                // Uses getActivity(), so this callback expects the fragment to still be attached.
                Context appContext = getActivity().getApplicationContext();
                GoogleAnalyticsFactory.getManager(appContext, AnalyticsAccountType.CLIENT)
                        .pushEvent(swipeToDismiss);
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Unregisters so the controller stops calling moveTo after the view is gone.
        if (mController != null) {
            mController.removeVideoGameListener(this);
        }
        super.onDestroyView();
    }

    @Override
    public void moveTo(long time) {
        // Time changes are ignored entirely while the map view is visible.
        if (mUpdateGraph) {
            mTime = time;
            // Only refresh data if it needs to
            if (mTime < mStartOfDay || mTime > mStartOfDay + TimeUnit.HOURS.toMillis(23)) {
                Pair<Long, Long> pairTimes = TimeUtils.getStartEndOfDay(time);
                if (pairTimes.first != mStartOfDay) {
                    mStartOfDay = pairTimes.first;
                    mEndOfDay = pairTimes.second;
                    if (mReadGoalTask != null) {
                        mReadGoalTask.cancel(true);
                    }
                    mReadGoalTask = new ReadGoalTask();
                    mReadGoalTask.executeOnExecutor(sThreadPoolExecutor);
                }
            }
            // Runs even while a load is pending, using the previous lists until the new data
            // arrives.
            updateGraph();
        }
    }

    /**
     * Gets the value for the corresponding goal type (ActivityType) in minutes for activity types,
     * steps for step goals or calories for calorie goals.
     *
     * @param goalType The ActivityType this goal represents
     * @return The summed values for a specific goal.
     */
    @SuppressWarnings("incomplete-switch")
    private float getCurrentTileValue(ActivityType goalType) {
        // Each case computes a value from the loaded lists, limited to the window from mStartOfDay
        // to mTime.
        float value = 0;
        switch (goalType) {
            case STEPS:
                for (PhysicalData oneEvent : mPhysicalDataList) {
                    long eventEndTime = oneEvent.getEndTimeLong();
                    long eventStartTime = oneEvent.getStartTimeLong();
                    // Adds the share of each event's step count that DataUtils assigns to the
                    // window.
                    value += DataUtils.getIncludedDataValue(oneEvent.getTotalStepCount(),
                            eventStartTime, eventEndTime, mStartOfDay, mTime);
                }
                break;
            case CALORIES:
                // Baseline burn accrues per minute from start of day up to whichever is earlier,
                // mTime or now. With mCalorieBurn 60 and mTime two hours after start (and not in
                // the future), the baseline is 120 min * (60/60) = 120. If the whole day lies in
                // the future, the baseline stays 0.
                if (mTime > TimeUtils.getStartOfDay(mOldestEvent)) {
                    // Calorie UI ticker
                    if (mTime <= System.currentTimeMillis()) {
                        // graph time is before the current system time so maximum value is based
                        // on the current display time
                        value = ((mTime - mStartOfDay) / (float) 60000)
                                * (mCalorieBurn / 60);
                    } else if (mStartOfDay <= System.currentTimeMillis()) {
                        // current system time is between start of day and currently displayed
                        // time meaning maximum value is based on system time
                        value = ((System.currentTimeMillis() - mStartOfDay) / (float) 60000)
                                * (mCalorieBurn / 60);
                    }
                }
                // Active calories from physical events are added on top of the baseline.
                for (PhysicalData oneEvent : mPhysicalDataList) {
                    long eventEndTime = oneEvent.getEndTimeLong();
                    long eventStartTime = oneEvent.getStartTimeLong();
                    value += DataUtils.getIncludedDataValue(oneEvent.getTotalAEECalories(),
                            eventStartTime, eventEndTime, mStartOfDay, mTime);
                }
                break;
            case MUSIC:
                for (MusicData oneEvent : mMusicDataList) {
                    long eventEndTime = oneEvent.getEndTimeLong();
                    long eventStartTime = oneEvent.getStartTimeLong();
                    value += DataUtils.getIncludedDataDuration(eventStartTime, eventEndTime,
                            mStartOfDay, mTime);
                }
                // App usage typed MUSIC counts toward the music goal alongside music events.
                for (ApplicationData appData : mApplicationDataList) {
                    if (ActivityType.MUSIC.equals(appData.getType())) {
                        long eventEndTime = appData.getEndTimeLong();
                        long eventStartTime = appData.getStartTimeLong();
                        value += DataUtils.getIncludedDataDuration(eventStartTime, eventEndTime,
                                mStartOfDay, mTime);
                    }
                }
                // Converts summed milliseconds to minutes, for example 90000 ms becomes 1.5.
                value /= 60000;

                break;
            case PHOTO:
                for (PhotoData oneEvent : mPhotoDataList) {
                    long eventEndTime = oneEvent.getEndTimeLong();
                    long eventStartTime = oneEvent.getStartTimeLong();
                    value += DataUtils.getIncludedDataValue(oneEvent.getPhotoNum(),
                            eventStartTime, eventEndTime, mStartOfDay, mTime);
                }
                break;
            case COMMUNICATION:
            case BOOKS:
            case BROWSING:
            case ENTERTAINMENT:
            case GAME:
            case WATCH:
                // Only app records whose type equals the requested category are summed.
                for (ApplicationData oneEvent : mApplicationDataList) {
                    if (goalType.equals(oneEvent.getType())) {
                        long eventEndTime = oneEvent.getEndTimeLong();
                        long eventStartTime = oneEvent.getStartTimeLong();
                        value += DataUtils.getIncludedDataDuration(eventStartTime, eventEndTime,
                                mStartOfDay, mTime);
                    }
                }
                value /= 60000;
                break;
            case SLEEP:
                for (SleepData oneEvent : mSleepDataList) {
                    long eventEndTime = oneEvent.getEndTimeLong();
                    long eventStartTime = oneEvent.getStartTimeLong();
                    // A sleep event that starts within this day by mTime and ends after start of
                    // day plus 24 hours (86400000 ms) resets the running total. Any sums from
                    // events earlier in the list are therefore discarded, so the result depends on
                    // list order.
                    if (eventStartTime <= mTime && eventEndTime >= mStartOfDay + 86400000
                            && eventStartTime >= mStartOfDay && eventStartTime <= mStartOfDay + 86400000) {
                        value = 0;
                    } //if time later than 00:00:00 AND started same day as selected AND started before or on 00:00:00
                    // Adds minutes slept up to mTime for each event overlapping the window.
                    if (eventEndTime >= mStartOfDay && eventStartTime <= mTime) {
                        value = value + oneEvent.getMinutesSlept(mTime);
                    }
                }
                break;
            case BODYEFFORT:
                // -1 marks that there is no heart-rate reading at or before mTime.
                value = -1;
                for (HeartRateData hr : mHeartRateList) {
                    long ts = hr.getTimeStampLong();
                    // The list is newest-first, so the first reading not after mTime is the latest
                    // one, and the loop stops there.
                    if (ts > mTime) {
                        continue;
                    } else {
                        value = hr.getHeartRateBPM();
                        break;
                    }
                }
                break;
            default:
                // Sum up all activities
                for (PhysicalData oneEvent : mPhysicalDataList) {
                    if (goalType.equals(oneEvent.getType())) {
                        long eventEndTime = oneEvent.getEndTimeLong();
                        long eventStartTime = oneEvent.getStartTimeLong();
                        value += DataUtils.getIncludedDataDuration(eventStartTime, eventEndTime,
                                mStartOfDay, mTime);
                    }
                }
                value /= 60000;
                break;
        }
        return value;
    }

    /**
     * Updates the view with the goals in mGoalList and the bookmarks up to the current time.
     */
    private void updateGraph() {
        // Setup the data for the DashboardView
        for (GoalWrapper goalWrapper : mGoalList) {
            // Update the value for the goal
            goalWrapper.setTargetProgress(getCurrentTileValue(goalWrapper.getActivityType()));
        }
        // Counts bookmarks from start of day up to the graph time, both ends inclusive.
        int bookmarkLength = 0;
        for (LifeBookmark bookmark : mBookmarkMetadataList) {
            long ts = bookmark.getTimestampLong();
            if (ts >= mStartOfDay && ts <= mTime) {
                bookmarkLength++;
            }
        }
        mGoalsView.setGraphData(mGoalList, bookmarkLength, mTime);

        // Forces a redraw only when the visible bookmark count changes.
        if (mOldBookmarkCount != bookmarkLength) {
            mGoalsView.invalidate();
            mOldBookmarkCount = bookmarkLength;
        }
        // Avoids requesting a layout while the view is already laying itself out.
        if (!mGoalsView.isInLayout()) {
            mGoalsView.requestLayout();
        }
        // A SecurityException from reportFullyDrawn is swallowed, so it never interrupts a graph
        // update. It is called on every update.
        try {
            Activity act = getActivity();
            if (act != null) {
                act.reportFullyDrawn();
            }
        } catch (SecurityException e) {
            // Ignored
        }
    }

    /**
     * Creates a card summary View using the provided Summary
     * @param context Used to create the View holder
     * @param summary Newest card summary containing the id of the newest unread data
     * @return A View for the summary's component, null if there is none
     */
    private static View getViewForLatestSummary (Context context, Summary summary) {

        // Returns null for a null summary or one without a component.
        Component summaryComponent;
        View cardSummary = null;

        if (summary != null) {
            if ((summaryComponent = summary.getComponent()) != null) {

                // A holder around an empty View satisfies getViewForComponent's signature.
                CardComponentUtils.CardViewHolder vh =
                        new CardComponentUtils.CardViewHolder(new View(context));
                cardSummary = CardComponentUtils.getViewForComponent(summaryComponent, vh);
                // Tagged with the summary id, which setupCardSummaryView uses as the card id.
                cardSummary.setTag(summary.getId());
            }
        }
        return cardSummary;
    }

    /**
     * Called whenever the entire dataset changes, enqueues an update of the
     * graph.
     */
    @Override
    public void onDataChanged() {
        // Debounces reloads: for example, three calls within 500 ms give one reload 500 ms after
        // the first. The flag is cleared before the task starts, so later changes schedule a new
        // reload.
        if (!mQueued.get()) {
            mQueued.set(true);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mQueued.set(false);
                    // Reloads the day currently set in mStartOfDay and mEndOfDay.
                    mReadGoalTask = new ReadGoalTask();
                    mReadGoalTask.executeOnExecutor(sThreadPoolExecutor);
                }
            }, ON_CHANGE_DELAY);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The quick goal read runs on its own executor, so goals appear before the full load
        // finishes.
        if (mReadBasicGoalTask != null){
            mReadBasicGoalTask.cancel(true);
        }
        mReadBasicGoalTask = new ReadBasicGoalTask();
        mReadBasicGoalTask.executeOnExecutor(sGoalFetchExecutor);
        if (mReadGoalTask != null) {
            mReadGoalTask.cancel(true);
        }
        mReadGoalTask = new ReadGoalTask();
        mReadGoalTask.executeOnExecutor(sThreadPoolExecutor);
        // Paired with the removal in onPause, so sync callbacks only arrive while the fragment is
        // resumed.
        SyncManager.getInstance(getActivity().getApplicationContext()).addSyncListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        SyncManager.getInstance(getActivity().getApplicationContext()).removeSyncListener(this);
    }

    @Override
    public void onTrimMemory(int level) {
        // At or above TRIM_MEMORY_UI_HIDDEN the UI is no longer visible, so the graph view
        // releases memory.
        if (level >= TRIM_MEMORY_UI_HIDDEN) {
            mGoalsView.onMemoryTrim();
        }
        super.onTrimMemory(level);
    }

    @Override
    public void onSyncStarted() {
        mGoalsView.syncStarted();
    }

    /**
     * Rereads the base calorie burn off the main thread, then tells the view that the sync
     * finished.
     */
    @Override
    public void onSyncCompleted(final boolean result) {
        new AsyncTask<Void, Void, Float>() {

            @Override
            protected Float doInBackground(Void... params) {
                // Stays null when the activity is gone or closing, in which case the old
                // mCalorieBurn is kept.
                Float calorieBurnBase = null;
                if (getActivity() != null && !getActivity().isFinishing()) {
                    calorieBurnBase = UserSharedPreferencesHelper
                            .getBaseCalorieBurn(getActivity().getApplicationContext());
                }
                return calorieBurnBase;
            }

            @Override
            protected void onPostExecute(Float calorieBurnBase) {
                if (calorieBurnBase != null) {
                    mCalorieBurn = calorieBurnBase;
                }
                mGoalsView.syncCompleted(result);
            }

        }.execute();
    }

    @Override
    public void onMapViewVisibilityChanged(boolean mapViewVisible) {
        // A visible map freezes the graph; hiding it lets moveTo resume updates.
        mUpdateGraph = !mapViewVisible;
    }

    /**
     * This Task loads the goal data from the provider, calculates the new
     * progress and calls for the view to update.
     */
    private class ReadGoalTask extends AsyncTask<Void, Void, List<GoalWrapper>> {

        private Context mContext;

        private final List<LifeBookmark> mTempBookmarkList = new ArrayList<>();
        private final List<MusicData> mTempMusicDataList = new ArrayList<>();
        private final List<PhotoData> mTempPhotoDataList = new ArrayList<>();
        private final List<ApplicationData> mTempApplicationDataList = new ArrayList<>();
        private final List<PhysicalData> mTempPhysicalDataList = new ArrayList<>();

        private final List<SleepData> mTempSleepDataList = new ArrayList<>();
        private final List<StressData> mTempStressList = new ArrayList<>();
        private final List<HeartRateData> mTempHeartRateList = new ArrayList<>();

        /**
         * Captures the application context when the task is created. If the fragment is detached,
         * mContext stays null and the task returns null without loading anything.
         */
        private ReadGoalTask(){
            Activity act = getActivity();
            if (act != null) {
                mContext = act.getApplicationContext();
            }
        }

        @Override
        protected List<GoalWrapper> doInBackground(Void... params) {
            List<GoalWrapper> goalList = null;
            if(!isCancelled() && mContext != null) {
                ContentHandler contentHandler = new ContentHandler(mContext);
                mOldestEvent = contentHandler.getTimeForOldestValue();

                mTempPhysicalDataList.addAll(contentHandler.getPhysicalData(mStartOfDay, mEndOfDay));
                mTempSleepDataList.addAll(contentHandler.getSleepData(mStartOfDay, mEndOfDay));
                mTempApplicationDataList.addAll(contentHandler.getApplicationDataIn(mStartOfDay, mEndOfDay));
                mTempMusicDataList.addAll(contentHandler.getMusicData(mStartOfDay, mEndOfDay));
                mTempPhotoDataList.addAll(contentHandler.getPhotoData(mStartOfDay, mEndOfDay));
                mTempBookmarkList.addAll(contentHandler.getBasicBookmarksIn(mStartOfDay, mEndOfDay));

                mTempStressList.addAll(contentHandler.getStressDataDesc(mStartOfDay, mEndOfDay));
                mTempHeartRateList.addAll(contentHandler.getHeartRateDataDesc(mStartOfDay, mEndOfDay));

                // Drops app records whose package is in DataBlacklist, so they never count toward
                // category goals.
                for (Iterator<ApplicationData> iter = mTempApplicationDataList.iterator(); iter.hasNext(); ) {
                    if (DataBlacklist.containsPackage(iter.next().getPackageName())) {
                        iter.remove();
                    }
                }

                goalList = contentHandler.getAllGoals();
                // Calculate the progress for each goal
                for (GoalWrapper goalWrapper : goalList) {
                    // The end is capped at now, so for today the progress counts only up to the
                    // present, for example 14:00 instead of midnight.
                    GoalChecker.updateGoalWrapper(mStartOfDay,
                            Math.min(mEndOfDay, System.currentTimeMillis()), goalWrapper,
                            mContext);
                }

            }
            return goalList;
        }

        @Override
        protected void onPostExecute(List<GoalWrapper> result){
            // Results are discarded if the task was cancelled, the activity is gone, or nothing
            // was loaded.
            if (getActivity() != null && !getActivity().isFinishing()
                    && result != null && !isCancelled()) {
                List<GoalWrapper> newGoalList = new ArrayList<>();
                List<ActivityType> addedActivityTypes = new ArrayList<>();

                // Diplay only first instance of activity type
                for (GoalWrapper g : result) {
                    // If activityType not yet added, find the same activityType
                    // in the basic goal list. Set the progress, then add it to the new list
                    if (!addedActivityTypes.contains(g.getActivityType())) {
                        for (GoalWrapper oldGoal : mGoalList) {
                            if (oldGoal.getActivityType().equals(g.getActivityType())) {
                                g.setProgress(oldGoal.getProgress());
                                break;
                            }
                        }
                        //Add goal wrapper to the list
                        newGoalList.add(g);
                        addedActivityTypes.add(g.getActivityType());
                    }
                }

                // Refilled in place because mGoalList is final.
                mGoalList.clear();
                mGoalList.addAll(newGoalList);

                mBookmarkMetadataList.clear();
                for (LifeBookmark b : mTempBookmarkList) {
                    mBookmarkMetadataList.add(b);
                }

                mMusicDataList.clear();
                mMusicDataList.addAll(mTempMusicDataList);
                mPhotoDataList.clear();
                mPhotoDataList.addAll(mTempPhotoDataList);
                mApplicationDataList.clear();
                mApplicationDataList.addAll(mTempApplicationDataList);
                mPhysicalDataList.clear();
                mPhysicalDataList.addAll(mTempPhysicalDataList);
                mSleepDataList.clear();
                mSleepDataList.addAll(mTempSleepDataList);
                mHeartRateList.clear();
                mHeartRateList.addAll(mTempHeartRateList);

                // Recomputes every goal value from the new snapshot at the current mTime.
                updateGraph();
            }
        }
    }

    /*
     * This Task reads the goals from the db so that there will be relevant data
     * displayed before the full data has been loaded.
     */
    private class ReadBasicGoalTask extends AsyncTask<Void, Void, List<GoalWrapper>> {
        private Context mContext;

        @Override
        protected void onPreExecute() {
            // Runs on the calling thread before the background work, while the fragment is
            // attached from onResume.
            mContext = getActivity().getApplicationContext();
        }

        @Override
        protected List<GoalWrapper> doInBackground(Void... params) {
            List<GoalWrapper> goalList = null;
            ContentHandler contentHandler = new ContentHandler(mContext);
            if (!isCancelled()) {
                goalList = contentHandler.getAllGoals();
            }
            return goalList;
        }

        @Override
        protected void onPostExecute(List<GoalWrapper> result){
            // Fills the list only if it is still empty, so it never overwrites a full load that
            // finished first.
            if (result != null && mGoalList.isEmpty()) {
                mGoalList.addAll(result);
                updateGraph();
            }
        }
    }

}
