/*
 * Rebuilds a stats panel under a graph from a GraphViewData, clearing and re-adding all child
 * views on each setData call. The view must be created through inflate, which sets the activity
 * type, music retriever and goal listener that setData relies on. setData may first add a progress
 * view, then branches on the activity type to add summary rows, stress rows, music player cards
 * and a top-apps list. onDestroy only drops the listener, so later rebuilds pass a null listener
 * on to the progress view.
 */
package com.velnenor.lifelog.ui.graph.component;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.logger.model.ApplicationData;
import com.velnenor.lifelog.logger.model.Track;
import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.model.StressSummary;
import com.velnenor.lifelog.ui.ContentAdapter;
import com.velnenor.lifelog.ui.graph.GoalChangedListener;
import com.velnenor.lifelog.ui.graph.GraphData;
import com.velnenor.lifelog.ui.graph.StressUtils;
import com.velnenor.lifelog.ui.widget.ExpandIndicator;
import com.velnenor.lifelog.ui.widget.ExpandableLayout;
import com.velnenor.lifelog.ui.widget.PieProgressView;
import com.velnenor.lifelog.utils.DataBlacklist;
import com.velnenor.lifelog.utils.InstanceCounter;
import com.velnenor.lifelog.utils.MusicInfoRetriever;
import com.velnenor.lifelog.utils.PresentationHelper;
import com.velnenor.lifelog.utils.SpotifyUtils;
import com.velnenor.lifelog.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GraphStatsView extends LinearLayout implements Component {
    /**
     * Number of tracks per player requested from MusicInfoRetriever.getTopTracks when building the
     * music cards.
     */
    private static final int NBR_OF_TOP_TRACKS = 5;
    /**
     * Upper bound on rows in the top-apps list; with fewer distinct packages, all of them are
     * shown.
     */
    private static final int NBR_OF_TOP_LIST_ITEMS = 10;
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();
    /**
     * Orders counters by descending count, so a counter with 5 comes before one with 3; it never
     * returns 0.
     */
    private static final Comparator<InstanceCounter> sInstanceCounterComparator =
            new Comparator<InstanceCounter>() {
                @Override
                public int compare(InstanceCounter lhs, InstanceCounter rhs) {
                    if (rhs.getCount() > lhs.getCount()) {
                        return 1;
                    } else if (rhs.getCount() == lhs.getCount()) {
                        // Equal counts are ordered by descending hashCode of the wrapped object,
                        // so lhs goes first when its hash is greater than or equal to rhs's.
                        return rhs.getObject().hashCode() <= lhs.getObject().hashCode() ? -1 : 1;
                    } else {
                        return -1;
                    }
                }
            };

    /**
     * Set only by initViews; setData switches on it, which throws NullPointerException if the view
     * was not built through inflate.
     */
    private ActivityType mActivityType;
    private MusicInfoRetriever mMusicInfoRetriever;
    private GoalChangedListener mListener;

    /**
     * Used by layout inflation; leaves every field null until initViews runs.
     */
    public GraphStatsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Inflates the shared layout and then fills the fields, so callers get a view that is ready
     * for setData.
     */
    public static GraphStatsView inflate(ViewGroup container, ActivityType activityType,
            GoalChangedListener listener) {
        GraphStatsView view =
                (GraphStatsView) GraphUtils.inflate(container, R.layout.graph_stats_layout);
        view.initViews(activityType, listener);
        return view;
    }

    private void initViews(ActivityType activityType, GoalChangedListener listener) {
        mActivityType = activityType;
        mMusicInfoRetriever = new MusicInfoRetriever(getContext().getApplicationContext());
        mListener = listener;
    }

    @Override
    public void setData(GraphViewData data) {
        // Clearing first lets setData be called repeatedly without rows from an earlier data set
        // piling up.
        removeAllViews();

        // View type 0 is the day view
        if (!ActivityType.isNoGoalActivityType(mActivityType) && data.mViewType == 0
                && mActivityType != ActivityType.APP_USAGE) {
            // It is not added with addView here; it is given this view as its container.
            GraphProgressView v = GraphProgressView.inflate(this, mActivityType, mListener);
            v.setData(data);
        }

        switch (mActivityType) {
            case TRANSPORTATION:
                inflateItems(GraphUtils.setupTimeDetails(data));
                break;

            case WALKING:
                inflateItems(GraphUtils.setupWalkingView(data));
                break;

            case STEPS:
                inflateItems(GraphUtils.setupSteps(data));
                break;

            case BICYCLE:
                inflateItems(GraphUtils.setupBikingView(data));
                break;

            case RUNNING:
                inflateItems(GraphUtils.setupRunning(data));
                break;

            case CALORIES:
                inflateItems(GraphUtils.setupCalories(data));
                break;

            case SLEEP:
                inflateItems(getSleepItems(data));
                break;

            case STRESS:
                // mClearProgress is passed as isRealData, so when it is false the last-measurement
                // row is left without its time span.
                inflateStressItems(getStressItems(data), data.mClearProgress);
                break;

            // Music shows three sections in order: summary rows, then one card per known player,
            // then the top apps.
            case MUSIC:
                inflateItems(GraphUtils.setupMusic(data));
                inflateMusicCards(data.mGraphData);
                inflateAppList(data.mGraphData);
                break;

            // These app-based categories share the same summary rows and top-apps list.
            case BOOKS:
            case ENTERTAINMENT:
            case GAME:
            case COMMUNICATION:
            case PHOTO:
            case WATCH:
            case BROWSING:
                inflateItems(GraphUtils.setupApplications(data));
                inflateAppList(data.mGraphData);
                break;
            // Other types add nothing beyond the progress view that may already have been added.
            default:
                break;
        }
    }

    @Override
    public void onVisibleToUserChanged(boolean visibleToUser) {
    }

    @Override
    public void onDestroy() {
        mListener = null;
    }

    /**
     * Month and year views share one builder; an unknown view type yields an empty list, so
     * inflateItems adds no rows.
     */
    private List<GraphUtils.Item> getSleepItems(GraphViewData data) {
        List<GraphUtils.Item> list;
        // View types: 0 day, 1 week, 2 month, 3 year
        switch (data.mViewType) {
            case 0:
                list = GraphUtils.setupSleepingDayView(data);
                break;
            case 1:
                list = GraphUtils.setupSleepingWeekView(data);
                break;
            case 2:
                list = GraphUtils.setupSleepingMonthYearView(data);
                break;
            case 3:
                list = GraphUtils.setupSleepingMonthYearView(data);
                break;
            default:
                list = new ArrayList<GraphUtils.Item>();
        }
        return list;
    }

    /**
     * Reduces the graph data to the latest measurement and a percentage per stress level, which
     * GraphUtils turns into display text and rows.
     */
    private GraphUtils.StressContent getStressItems(GraphViewData detailsData) {
        GraphData data = detailsData.mGraphData;
        StressSummary summary = StressUtils.summarizeStressValues(data);

        GraphUtils.StressContent content = GraphUtils.setupStress(
                summary.mLatestMeasureFrom, summary.mLatestMeasureTo, summary.mLatestMeasureValue,
                summary.mHighStressPercentage, summary.mMediumStressPercentage,
                summary.mLowStressPercentage, summary.mRecoveryStressPercentage);

        return content;
    }

    /**
     * Builds, in order: the last-measurement label, the latest title and description, a spacer, a
     * daily-summary label, and one expandable row per stress level.
     */
    private void inflateStressItems(GraphUtils.StressContent stressContent, boolean isRealData) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // With attachToRoot false, inflate returns the label layout itself, so the lookups stay
        // inside it; it is added to this view afterwards.
        View labelView = inflater.inflate(R.layout.graph_label_layout, this, false);

        TextView dateView = (TextView) labelView.findViewById(R.id.label_title);
        TextView valueView = (TextView) labelView.findViewById(R.id.label_value);
        dateView.setText(R.string.effort_last_measurement);
        if (isRealData) {
            valueView.setText(stressContent.mTimeSpan);
        }
        addView(labelView);

        // With attachToRoot true, inflate returns this view rather than the new layout, so these
        // lookups search the whole panel and take the first matching IDs.
        View titleDescView = inflater.inflate(R.layout.graph_title_description_layout, this, true);
        TextView latestEffTitleView = (TextView) titleDescView.findViewById(
                R.id.time_date_view_title_id);
        TextView latestEffDescView = (TextView) titleDescView.findViewById(R.id.description);
        latestEffTitleView.setText(stressContent.mLatestTitleId);
        latestEffDescView.setText(stressContent.mLatestDescriptionId);

        inflater.inflate(R.layout.graph_spacing_layout, this, true);

        // The label layout is inflated a second time and reused for the daily-summary heading,
        // which gets no value text.
        labelView = inflater.inflate(R.layout.graph_label_layout, this, false);

        dateView = (TextView) labelView.findViewById(R.id.label_title);
        dateView.setText(R.string.effort_daily_summary);
        addView(labelView);
        for (GraphUtils.StressItem item : stressContent.mStressItems) {
            ExpandableLayout effortRow = (ExpandableLayout) inflater.inflate(
                    R.layout.graph_expandable_stress_item, this, false);
            PieProgressView pie = (PieProgressView) effortRow.findViewById(
                    R.id.header_progress_pie);
            pie.setMainColor(mActivityType.getPrimaryColor());
            pie.setProgress(item.mPercent);
            TextView progressText = (TextView) effortRow.findViewById(R.id.header_progress_text);
            progressText.setText(PresentationHelper.getValueWithUnit(item.mPercent, "%", false));
            // Each percentage column is fixed to the measured width of "100%", so values such as
            // "5%" and "45%" line up across the rows.
            int width = (int) progressText.getPaint().measureText(
                    PresentationHelper.getValueWithUnit(100f, "%", false));
            progressText.setWidth(width);
            TextView headerText = (TextView) effortRow.findViewById(R.id.header_text);
            headerText.setText(item.mHeaderId);
            TextView contentText = (TextView) effortRow.findViewById(R.id.content_text);
            contentText.setText(item.mBodyId);

            ImageView indicatorView = (ImageView) effortRow.findViewById(R.id.header_indicator);
            // Each row gets its own indicator, captured by that row's listener, so expanding one
            // row animates only its own arrow.
            final ExpandIndicator indicator =
                    new ExpandIndicator(getContext().getApplicationContext());
            indicatorView.setImageDrawable(indicator);
            effortRow.setListener(new ExpandableLayout.OnStateChangedListener() {
                @Override
                public void onExpand(long duration) {
                    // Expanding passes false and collapsing passes true; what the flag draws is
                    // decided inside ExpandIndicator.
                    indicator.setState(false, duration);
                }

                @Override
                public void onCollapse(long duration) {
                    indicator.setState(true, duration);
                }
            });
            addView(effortRow);
        }
    }

    /**
     * Adds one row per item; the color swatch and icon are shown only when their IDs are nonzero,
     * otherwise the layout's own visibility is kept.
     */
    private void inflateItems(List<GraphUtils.Item> items) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (GraphUtils.Item item : items) {
            View listItem = inflater.inflate(R.layout.graph_list_item, this, false);
            TextView header = (TextView) listItem.findViewById(R.id.graph_list_item_header);
            header.setText(item.mHeader);
            TextView value = (TextView) listItem.findViewById(R.id.graph_list_item_value);
            value.setText(item.mValue);
            if (item.mColorId != 0) {
                View color = listItem.findViewById(R.id.graph_list_item_color);
                // mColorId is given to setBackgroundColor as a color value, not looked up as a
                // resource.
                color.setBackgroundColor(item.mColorId);
                color.setVisibility(View.VISIBLE);
            }
            if (item.mIconId != 0) {
                View image = listItem.findViewById(R.id.graph_list_item_image);
                image.setBackgroundResource(item.mIconId);
                image.setVisibility(View.VISIBLE);
            }
            addView(listItem);
        }
    }

    /**
     * Copies the app sessions, drops blacklisted packages, sums session durations per package,
     * sorts by total and lists the top entries with their icon, name and formatted time.
     */
    private void inflateAppList(GraphData data) {
        Context context = getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View appView = inflater.inflate(R.layout.graph_apps_layout, this, false);
        Context appContext = context.getApplicationContext();

        List<ApplicationData> foreground = new ArrayList<ApplicationData>();
        // Working on a copy means removing blacklisted packages leaves the list in the graph data
        // unchanged.
        foreground.addAll(data.getApps());

        DataBlacklist.removeBlacklistedPackages(foreground);

        ListView listView = (ListView) appView.findViewById(R.id.content_detail_list);

        List<ContentAdapter.Item> items = new ArrayList<ContentAdapter.Item>();

        Map<String, InstanceCounter> map = new HashMap<String, InstanceCounter>();

        for (ApplicationData app : foreground) {
            String packageName = app.getPackageName();
            // Each session contributes end minus start, cast to int before it is added to the
            // package total.
            int duration = (int) (app.getEndTime() - app.getStartTime());
            // The first session seen for a package becomes the object whose name and icon are
            // shown for it.
            if (!map.containsKey(packageName)) {
                InstanceCounter ic = new InstanceCounter(app, 0.f);
                map.put(packageName, ic);
            }
            InstanceCounter ic = map.get(packageName);
            ic.incrementCount(duration);
        }
        List<InstanceCounter> topApps = new ArrayList<InstanceCounter>(map.values());
        Collections.sort(topApps, sInstanceCounterComparator);

        final int appCount = topApps.size();
        for (int i = 0; i < NBR_OF_TOP_LIST_ITEMS && i < appCount; i++) {
            InstanceCounter iC = topApps.get(i);
            ApplicationData appData = (ApplicationData) iC.getObject();
            String imagePath = appData.getIconUri();
            String timeSpent =
                    TimeUtils.getTimeFormattedStringWithUnit(appContext,
                            iC.getCount() / (60 * 1000f));
            String appName = appData.getAppName();
            items.add(new ContentAdapter.Item(imagePath, appName, timeSpent, 2, null));
        }
        ListAdapter adapter = new ContentAdapter(context, items);
        listView.setAdapter(adapter);
        listView.setFocusable(false);

        // Row height comes from measuring the first row with unspecified size constraints; every
        // row is assumed to be that tall.
        int height = 0;
        if (adapter.getCount() > 0) {
            View listItem = adapter.getView(0, null, listView);
            listItem.measure(0, 0);
            height = listItem.getMeasuredHeight();

            View content = appView.findViewById(R.id.content_detail_layout);
            content.setVisibility(View.VISIBLE);
        } else {
            View content = appView.findViewById(R.id.content_detail_layout);
            content.setVisibility(View.GONE);
        }

        ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
        // The list is given a fixed height for all of its rows plus 2 pixels each, e.g. 4 rows of
        // 60 pixels give 248.
        layoutParams.height = (height + 2) * adapter.getCount();

        addView(appView);
    }

    /**
     * Adds the optional Spotify hint, then a top-tracks card for the Spotify and Walkman groups
     * only, in that order; other player keys in the map are ignored.
     */
    private void inflateMusicCards(GraphData data) {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        if (data.isSpotifyHintEnabled()) {
            inflateSpotifyHint(this, inflater);
        }

        List<Track> tracks = new ArrayList<Track>();
        // The tracks are copied into a new list before they are passed to getTopTracks.
        tracks.addAll(data.getTracks());

        final Map<String, List<Track>> topTracks =
                MusicInfoRetriever.getTopTracks(tracks, NBR_OF_TOP_TRACKS);
        List<Track> spotifyTracks = topTracks.get("Spotify");
        // A player with a missing or empty group gets no card.
        if (spotifyTracks != null && !spotifyTracks.isEmpty()) {
            inflateCard(inflater, "Spotify", spotifyTracks);
        }
        List<Track> walkManTracks = topTracks.get("Walkman");
        if (walkManTracks != null && !walkManTracks.isEmpty()) {
            inflateCard(inflater, "Walkman", walkManTracks);
        }
    }

    /**
     * The click handler casts the root's context to Activity, so it throws ClassCastException if
     * the view was inflated with a non-Activity context.
     */
    private void inflateSpotifyHint(final ViewGroup root, LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.graph_spotify_hint, root, false);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SpotifyUtils.openSpotifyForSettingsChange((Activity) root.getContext());
            }
        });
        root.addView(view);
    }

    /**
     * Builds one card with the player's icon and title and one clickable row per track, then
     * appends the card to this view.
     */
    private void inflateCard(LayoutInflater inflater, String player, List<Track> tracks) {

        View cardView = inflater.inflate(R.layout.music_card, this, false);

        ImageView icon = (ImageView) cardView.findViewById(R.id.music_card_logo);
        icon.setImageResource(mMusicInfoRetriever.getPlayerIconId(player));
        TextView title = (TextView) cardView.findViewById(R.id.music_card_title);
        String cardTitle = getResources().getString(R.string.music_title_top_five);
        title.setText(cardTitle);
        ViewGroup linearLayout = (ViewGroup) cardView.findViewById(R.id.music_card_items);

        for (final Track track : tracks) {
            // Rows are inflated against the card's item container and added to it, not to this
            // view.
            View trackView = inflater.inflate(R.layout.music_card_item, linearLayout, false);
            // Explicit parameters make each row span the full width and wrap its height.
            LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            trackView.setLayoutParams(itemParams);
            TextView titleView = (TextView) trackView.findViewById(R.id.card_item_title);
            titleView.setText(track.getTitle());
            TextView artistView = (TextView) trackView.findViewById(R.id.card_item_text);
            artistView.setText(track.getArtist());
            ImageView albumArt = (ImageView) trackView.findViewById(R.id.card_item_image);
            // Album art loading is handed to the retriever, which fills the image view itself.
            mMusicInfoRetriever.loadAlbumArt(track, albumArt);

            trackView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Playback needs an Activity, so this also casts the view's context and throws
                    // if it is not one.
                    MusicInfoRetriever.startPlaybackActivity(
                            (Activity) GraphStatsView.this.getContext(), track);
                }
            });
            linearLayout.addView(trackView);
        }

        addView(cardView);
    }
}
