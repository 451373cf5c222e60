/*
 * Shows the detail screen for one life bookmark: its date, note, location with weather and map, an
 * optional audio clip, music, app usage, physical activity or sleep, nearby photos and a day
 * background view. The bookmark either arrives as an intent extra or is loaded by timestamp in
 * CreateBookmarkTask, and both paths end in updateUi, which fills every section. While the screen
 * is resumed, a content observer reloads the bookmark whenever batch data changes and calls
 * updateUi again without resetting the title, note field or OK button. Audio comes back through
 * onAudioRetrieved and is turned into an AudioTrack by AudioBookmarkPlayerTask, which drives the
 * play button and countdown. The map fragment calls back into onMapLoaded to center on the
 * bookmark, and saving the note or deleting from the menu goes through DataRetriever and pushes
 * analytics events.
 */
package com.velnenor.lifelog.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.location.Location;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.analytics.AnalyticsAccountType;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventCategory;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.GoogleAnalyticsFactory;
import com.velnenor.lifelog.activityengine.analytics.Screen;
import com.velnenor.lifelog.logger.smartwear.UserProfileContract;
import com.velnenor.lifelog.logger.util.RuntimePermissionsUtils;
import com.velnenor.lifelog.login.StartActivity;
import com.velnenor.lifelog.mapcompability.MapFactory;
import com.velnenor.lifelog.mapcompatibility.api.MapLoadedListener;
import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.model.ApplicationData;
import com.velnenor.lifelog.model.LifeBookmark;
import com.velnenor.lifelog.model.MoveLocation;
import com.velnenor.lifelog.model.PhysicalData;
import com.velnenor.lifelog.model.ServerError;
import com.velnenor.lifelog.model.SleepData;
import com.velnenor.lifelog.model.Track;
import com.velnenor.lifelog.model.VideoGameItem;
import com.velnenor.lifelog.model.VideoGameViewData;
import com.velnenor.lifelog.model.VideoGameWeatherItem;
import com.velnenor.lifelog.model.Weather;
import com.velnenor.lifelog.provider.ContentHandler;
import com.velnenor.lifelog.provider.MoveProvider;
import com.velnenor.lifelog.service.AudioCache;
import com.velnenor.lifelog.service.DataRetriever;
import com.velnenor.lifelog.service.SyncManager;
import com.velnenor.lifelog.utils.InstanceCounter;
import com.velnenor.lifelog.utils.MusicInfoRetriever;
import com.velnenor.lifelog.utils.ResourceBitmapHandler;
import com.velnenor.lifelog.utils.TimeUtils;
import com.velnenor.lifelog.utils.UserSharedPreferencesHelper;
import com.velnenor.lifelog.utils.VideoGameIcons;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Used to display a single {@link LifeBookmark}
 */
public class BookmarkActivity extends AppCompatActivity implements AudioCache.GetAudioCallback, MapLoadedListener {
    /**
     * Uses the fully qualified class name, so log lines from this screen and from its nested
     * player task share one tag.
     */
    private static final String LOG_TAG = BookmarkActivity.class.getName();

    /**
     * The {@link LifeBookmark} passed as extra
     */
    public static final String LIFE_BOOKMARK_EXTRA = "life_bookmark_extra";

    /**
     * The timestamp of the bookmark, only needed if no {@link LifeBookmark} is passed
     */
    public static final String TIME_EXTRA = "time_extra";

    /**
     * The active user's gender
     */
    public static final String GENDER_EXTRA = "gender_extra";

    /**
     * Boolean passed if creating a bookmark
     * */
    public static final String CREATE_EXTRA = "create_extra";

    /**
     * Result constant for DELETED activity
     * */
    public static final int RESULT_DELETED = 131313;

    /**
     * Static, so one bitmap cache is shared by every instance of this screen and outlives a single
     * activity. It is handed to the background view in updateUi, and onTrimMemory asks it to trim
     * once the UI is hidden.
     */
    private static ResourceBitmapHandler sResourceBitmapHandler = new ResourceBitmapHandler(
            5 * 1024 * 1024, 1 * 1024 * 1024);

    /**
     * One shared worker thread, so thumbnail loads from all instances of this screen queue up and
     * run one after another in submission order, instead of on the default AsyncTask executor.
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    /**
     * Holds the bookmark currently on screen. It is replaced on each updateUi call, including
     * observer reloads, and the OK button, menu delete and onMapLoaded read whatever it holds at
     * the moment they run.
     */
    private LifeBookmark mBookmark;

    /**
     * Set as soon as any audio callback arrives, even a failed one, so later CreateBookmarkTask
     * reloads skip asking AudioCache again.
     */
    private boolean mAudioRetrieved = false;

    /**
     * Filled in by AudioBookmarkPlayerTask once the clip is ready; from then on the activity owns
     * it and releases it in onDestroy.
     */
    private AudioTrack mTrack;
    private MusicInfoRetriever mMusicInfoRetriever;
    /**
     * Stays 0 when a bookmark was passed in, which turns off observer reloads; otherwise it is the
     * TIME_EXTRA timestamp that each reload looks up.
     */
    private long mTime;
    private View mMapView;
    /**
     * Rebuilt on every initMapFragment call, so onMapLoaded always works on the most recent
     * handler.
     */
    private MapViewHandler mMapViewHandler;
    /**
     * Read from CREATE_EXTRA. It chooses CREATE over EDIT for the save analytics event and keeps
     * the delete menu from being inflated.
     */
    private boolean mIsCreateBookmark = false;
    /**
     * Spinner that stays visible until updateUi has filled the background view.
     */
    private ProgressBar mProgress;

    /**
     * The Handler is built during field initialization on the main thread, so onChange runs there
     * and can start the AsyncTask directly. Reloads pass false, so the title, any note text being
     * typed and the OK button are left alone while the other sections are redrawn.
     */
    private ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            if (mTime != 0) {
                new CreateBookmarkTask(getApplicationContext(), false).execute(mTime);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UIHelper.setDefaultOrientation(this);
        String currentUser = UserSharedPreferencesHelper.getLoggedInUsername(this);

        if (TextUtils.isEmpty(currentUser)) {
            startActivity(new Intent(this, StartActivity.class));
            finish();
        }

        setContentView(R.layout.bookmark_detail_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.bookmark_detail_toolbar);

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        findViewById(R.id.bookmark_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The map container stays hidden until initMapFragment finds the fragment for a bookmark
        // that has a location.
        mMapView = findViewById(R.id.bookmark_map);

        mMapView.setVisibility(View.GONE);
        mProgress = (ProgressBar) findViewById(R.id.bookmark_progress_bar);
        // The bookmark extra is optional; null here selects the timestamp loading path below.
        mBookmark = (LifeBookmark)getIntent().getExtras().get(LIFE_BOOKMARK_EXTRA);

        // Gender from the intent is used only when a bookmark is passed in. The timestamp path
        // reads it from user preferences inside CreateBookmarkTask instead.
        UserProfileContract.Gender gender = (UserProfileContract.Gender) getIntent().getExtras().get(GENDER_EXTRA);
        Context context = getApplicationContext();
        mMusicInfoRetriever = new MusicInfoRetriever(context);

        TextView photoHeader = (TextView) findViewById(R.id.bookmark_photo_header);
        View divider = findViewById(R.id.bookmark_photo_divider);
        photoHeader.setTextColor(ActivityType.PHOTO.getPrimaryColor());
        divider.setBackgroundColor(ActivityType.PHOTO.getPrimaryColor());
        
        TextView musicHeader = (TextView) findViewById(R.id.bookmark_music_header);
        View musicDivider = findViewById(R.id.bookmark_music_divider);
        musicHeader.setTextColor(ActivityType.MUSIC.getPrimaryColor());
        // The music header and divider start invisible, and updateMusicView either shows them or
        // removes them once the bookmark's track is known.
        musicHeader.setVisibility(View.INVISIBLE);
        musicDivider.setBackgroundColor(ActivityType.MUSIC.getPrimaryColor());
        musicDivider.setVisibility(View.INVISIBLE);

        // The tag "MapFragment" must match the lookup in initMapFragment, or the map is never
        // shown.
        // Nothing else sets the factory up, and getMapFragment throws before setup.
        MapFactory.setup(getApplicationContext());
        Fragment f = MapFactory.getMapFragment(this, false);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.bookmark_map, f, "MapFragment");
        transaction.commit();

        // Read before either loading path starts, so the OK button handler and the options menu
        // both see it.
        mIsCreateBookmark = getIntent().getBooleanExtra(CREATE_EXTRA, false);

        // With no bookmark extra, the timestamp is loaded in the background with
        // forceUpdateLocalData true, so this first updateUi also sets the title, note and OK
        // button. If TIME_EXTRA is absent the value is 0; that 0 is still looked up, but the
        // observer then ignores changes.
        if(mBookmark == null) {
            mTime = getIntent().getLongExtra(TIME_EXTRA, 0);
            new CreateBookmarkTask(getApplicationContext(), true).execute(mTime);
        } else {
            // A passed-in bookmark starts its audio download right away, and the result comes back
            // through onAudioRetrieved.
            if(mBookmark.hasAudio()) {
                AudioCache.getFromCacheOrServer(getApplicationContext(), TimeUtils.parseToServerTime(mBookmark.getTimestampLong()),
                        this);
            }
            updateUi(mBookmark, gender, true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered with descendants included, so a change to any URI under the batch URI
        // triggers a reload. It is paired with the unregister in onPause, so no reloads run while
        // the screen is not in front.
        getContentResolver().registerContentObserver(MoveProvider.URI_BATCH, true, mObserver);

        SyncManager.getInstance(getApplicationContext()).startSyncTimer(true);
        // For a passed-in bookmark the map handler is set up again on each resume; the timestamp
        // path does this from updateUi once its bookmark has loaded.
        if(mBookmark != null && mBookmark.getLocation() != null)
            initMapFragment();
    }

    @Override
    protected void onPause() {
        super.onPause();
        getContentResolver().unregisterContentObserver(mObserver);
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalyticsFactory.getManager(
                getApplicationContext(), AnalyticsAccountType.CLIENT
        ).startTrackingScreen(Screen.BOOKMARKVIEW);
    }

    @Override
    protected void onDestroy() {
        // The track exists only after audio loaded successfully, so it can still be null here.
        if(mTrack != null)
            mTrack.release();
        super.onDestroy();
    }

    @Override
    public void onTrimMemory(int level) {
        // Levels at or above TRIM_MEMORY_UI_HIDDEN include the background and critical levels, so
        // the shared cache is trimmed whenever this UI is no longer visible.
        if(level >= TRIM_MEMORY_UI_HIDDEN) {
            sResourceBitmapHandler.trim();
        }
        super.onTrimMemory(level);
    }

    /**
     * Fills every section from the given bookmark and makes it the current one. updateLocalData is
     * true for the first display and false for observer reloads, so only the first call sets the
     * title, audio view, note text and OK button. The location, map, background, music, app,
     * activity and photo sections are rebuilt on every call.
     */
    private void updateUi(LifeBookmark bookmark, UserProfileContract.Gender gender, boolean updateLocalData) {
        mBookmark = bookmark;

        if(updateLocalData) {
            setTitle(TimeUtils.getDisplayDateAndTime(mBookmark.getTimestampLong()));
            if(mBookmark.hasAudio())
                findViewById(R.id.bookmark_audio_view).setVisibility(View.VISIBLE);

            final EditText notes = (EditText)findViewById(R.id.bookmark_edit_notes);
            // An empty comment leaves the note field as it is.
            if(!TextUtils.isEmpty(mBookmark.getComment()))
                notes.setText(mBookmark.getComment());
            Button okButton = (Button) findViewById(R.id.bookmark_ok_button);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String note = notes.getText().toString();
                    // Only a changed note is sent. When the bookmark has no comment, equals
                    // against null is false, so even an empty note is sent together with the
                    // timestamp and audio flag.
                    if(!note.equals(mBookmark.getComment())) {
                        DataRetriever dr = new DataRetriever(getApplicationContext());
                        dr.putBookmark(mBookmark.getTimestamp(), note, mBookmark.hasAudio());
                    }

                    EventAction action;
                    if(mIsCreateBookmark) {
                        action = EventAction.CREATE;
                    } else {
                        action = EventAction.EDIT;
                    }

                    // Tracing the label: a new bookmark with audio gives "PHONE AUDIO", an edited
                    // one with audio gives " AUDIO" with a leading space, and an edited one
                    // without audio gives an empty label.
                    StringBuilder bookmarkString = new StringBuilder();
                    if(action == EventAction.CREATE) {
                        bookmarkString.append(EventFactory.DataSourceType.PHONE.name());
                    }

                    // Add AUDIO to analytics if bookmark has audio.
                    if(mBookmark.hasAudio()) {
                        bookmarkString.append(" AUDIO");
                    }

                    Event eventTracker = EventFactory.createEvent(
                            EventCategory.BOOKMARK, action, bookmarkString.toString());
                    GoogleAnalyticsFactory.getManager(getApplicationContext(),
                            AnalyticsAccountType.CLIENT).pushEvent(eventTracker);

                    finish();
                }
            });
            okButton.setEnabled(true);
        }

        MoveLocation location = mBookmark.getLocation();
        if(location != null) {
            String text = location.getName();
            // The location name controls the header, divider and temperature. A location whose
            // name is empty shows none of them, but it still gets the map below.
            if(!TextUtils.isEmpty(text)) {
                TextView locationHeader = (TextView) findViewById(R.id.bookmark_location_header);
                TextView temperature = (TextView) findViewById(R.id.bookmark_temperature);

                Weather weather = mBookmark.getWeather();
                if(weather != null) {
                    String weatherText;
                    // Only an exact match with Locale.US shows Fahrenheit, so en_GB or es_US fall
                    // through to Celsius. A null temperature string keeps the temperature view
                    // hidden.
                    if (Locale.getDefault().equals(Locale.US)) {
                        weatherText = weather.getTemperatureInFahrenheit();
                    } else {
                        weatherText = weather.getTemperatureInCelsius();
                    }
                    if(weatherText != null) {
                        temperature.setText(weatherText);
                        temperature.setVisibility(View.VISIBLE);
                    }
                }

                locationHeader.setText(text);
                locationHeader.setVisibility(View.VISIBLE);
                findViewById(R.id.bookmark_location_divider).setVisibility(View.VISIBLE);
            }
        }

        // Runs again on every reload, and each call builds a fresh MapViewHandler.
        if(location != null)
            initMapFragment();

        BookmarkVideoGameView bg = (BookmarkVideoGameView)findViewById(R.id.bookmark_background_view);
        bg.setResourceBitmapHandler(sResourceBitmapHandler);

        // The background covers the whole day around the bookmark, as returned by
        // TimeUtils.getStartEndOfDay, and the bookmark's own time is passed in to be marked inside
        // it.
        Pair<Long, Long> startEndTime = TimeUtils.getStartEndOfDay(mBookmark.getTimestampLong());
        VideoGameViewData data = new VideoGameViewData(startEndTime.first, startEndTime.second);

        // Physical activity and sleep become at most two items; the weather item is added
        // separately and only when weather exists.
        List<VideoGameItem> items = parseBookmarkData(mBookmark);
        data.addItems(items);
        if(mBookmark.getWeather() != null) {
            data.addWeatherItem(parseWeather(mBookmark.getWeather()));
        }
        bg.setData(data, mBookmark.getTimestampLong(), mBookmark.getLocation(), gender);
        mProgress.setVisibility(View.GONE);
        bg.requestLayout();

        // These four run on every updateUi call and each reads mBookmark, which is why the field
        // is assigned at the top of the method.
        updateMusicView();
        updateApplicationView();
        updateActivityView();
        updateThumbnails();
    }

    private void initMapFragment() {
        // Looks up the fragment committed with this tag in onCreate. If it is not found, nothing
        // happens and the map stays hidden.
        Fragment f = getFragmentManager().findFragmentByTag("MapFragment");
        if(f != null) {
            // This activity is passed as both of the last two arguments. onMapLoaded later reads
            // this handler together with the bookmark location.
            mMapViewHandler = new MapViewHandler(getApplicationContext(), null, mBookmark.getTimestampLong(), f, false, false, this, this);
            mMapView.setVisibility(View.VISIBLE);
        }
    }

    private void updateThumbnails() {
        // Without read permission on external storage nothing is queried, so the photo grid keeps
        // its initial state.
        boolean hasReadPermission = RuntimePermissionsUtils.isAllPermissionsGranted(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (hasReadPermission) {
            GridView thumbnailGrid = (GridView) findViewById(R.id.detail_thumbnail_grid);
            ProgressBar progressBar = (ProgressBar) findViewById(R.id.photo_progressbar);
            View myCameraEmpty = findViewById(R.id.bookmark_camera_section);
            // Photos taken within five minutes on either side are shown. For a bookmark at
            // 12:00:00 the window runs from 11:55:00 to 12:05:00, which is 300,000 ms on each
            // side.
            long fiveMinutes = 1000 * 60 * 5;
            long startTime = mBookmark.getTimestampLong() - fiveMinutes;
            long endTime = mBookmark.getTimestampLong() + fiveMinutes;

            // Runs on the shared single-thread executor, so a reload's query waits behind any
            // thumbnail load that is already running.
            new ThumbnailTask(this, startTime, endTime, thumbnailGrid, progressBar).executeOnExecutor(sExecutor);
        }
    }

    private void updateMusicView() {
        // Final because the click listener below captures it.
        final Track track = mBookmark.getTrack();
        if(track != null) {
            findViewById(R.id.bookmark_music_divider).setVisibility(View.VISIBLE);
            findViewById(R.id.bookmark_music_header).setVisibility(View.VISIBLE);

            RelativeLayout musicItemView = (RelativeLayout) findViewById(R.id.music_item);
            musicItemView.setVisibility(View.VISIBLE);
            ImageView musicItemImageView = (ImageView) findViewById(R.id.music_item_image);
            TextView musicItemTitleView = (TextView) findViewById(R.id.music_item_title);
            TextView musicItemTextView = (TextView) findViewById(R.id.music_item_text);

            musicItemTitleView.setText(track.getTitle());
            musicItemTextView.setText(track.getArtist());

            // The default album image is set first, so the view has an image while loadAlbumArt
            // works.
            musicItemImageView.setImageResource(R.drawable.ic_list_default_album);
            mMusicInfoRetriever.loadAlbumArt(track, musicItemImageView);

            musicItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MusicInfoRetriever.startPlaybackActivity(BookmarkActivity.this, track);
                }
            });
        } else {
            // Without a track the whole music section is set to GONE, so it takes up no space.
            findViewById(R.id.bookmark_music_divider).setVisibility(View.GONE);
            findViewById(R.id.bookmark_music_header).setVisibility(View.GONE);
            findViewById(R.id.music_item).setVisibility(View.GONE);
        }
    }

    @SuppressLint("InflateParams")
    private void updateApplicationView() {
        // A null list leaves the app section untouched, while an empty list clears it.
        List<ApplicationData> appDataList = mBookmark.getApplicationData();
        if(appDataList != null) {
            LayoutInflater inflater = (LayoutInflater)getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            Map<ActivityType, List<ApplicationData>> appsPerCategory = getAppsPerCategoryMap(appDataList);
            LinearLayout categoryListView = (LinearLayout)findViewById(R.id.bookmark_app_list);
            // Cleared first because updateUi runs again on each observer reload; without this,
            // categories would be appended a second time.
            categoryListView.removeAllViews();

            for(Map.Entry<ActivityType, List<ApplicationData>> entry : appsPerCategory.entrySet()) {

                final ActivityType activityType = entry.getKey();
                // getAppsPerCategoryMap has already dropped OTHER, so this check only repeats that
                // rule.
                if(!activityType.equals(ActivityType.OTHER)) {

                    List<ContentAdapter.Item> contentItems = new ArrayList<ContentAdapter.Item>();

                    View categoryView = inflater.inflate(R.layout.bookmark_application_item, null);

                    TextView appHeader = (TextView)categoryView.findViewById(R.id.bookmark_app_header);
                    appHeader.setText(activityType.getTitleResId());

                    final Context context = getApplicationContext();
                    appHeader.setTextColor(activityType.getPrimaryColor());
                    categoryView.findViewById(R.id.bookmark_app_divider).setBackgroundColor(activityType.getPrimaryColor());

                    // Build map of apps and their total usage time, and add the ApplicationData object to the map.
                    Map<String, InstanceCounter> map = new HashMap<String, InstanceCounter>();
                    // Sessions are merged by app name, and the first ApplicationData seen for a
                    // name supplies the icon and name. For example, two sessions of 90,000 ms and
                    // 30,000 ms for the same app add up to 120,000 ms.
                    for (ApplicationData appData : entry.getValue()) {

                        String name = appData.getAppName();
                        int duration = (int) (appData.getEndTimeLong() - appData.getStartTimeLong());

                        if (!map.containsKey(name)) {
                            map.put(name, new InstanceCounter(appData, 0));
                        }

                        // Count in milliseconds.
                        map.get(name).incrementCount(duration);
                    }

                    String[] icons = new String[map.size()];
                    String[] names = new String[map.size()];
                    String[] durations = new String[map.size()];
                    // Row order follows the HashMap's iteration order, so apps are not sorted by
                    // name or by duration.
                    InstanceCounter[] entries = map.values().toArray(new InstanceCounter[map.values().size()]);

                    for (int i = 0; i < entries.length; i++) {
                        icons[i] = ((ApplicationData) entries[i].getObject()).getIconUri();
                        names[i] = ((ApplicationData) entries[i].getObject()).getAppName();

                        float duration = entries[i].getCount();
                        // Converts the summed milliseconds to minutes, so the 120,000 ms example
                        // becomes 2.0 minutes.
                        durations[i] = TimeUtils.getTimeFormattedStringWithUnit(getApplicationContext(), duration / 60000f);

                        contentItems.add(new ContentAdapter.Item(icons[i], names[i], durations[i], 2, null));
                    }

                    ListView appListView = (ListView) categoryView.findViewById(R.id.bookmark_app_content_list);
                    ListAdapter adapter = new ContentAdapter(context, contentItems);
                    appListView.setAdapter(adapter);

                    int itemHeight = 0;
                    if (adapter.getCount() > 0) {
                        // The first row is measured with zero specs, which mean UNSPECIFIED, to
                        // get its natural height.
                        View view = adapter.getView(0, null, appListView);
                        view.measure(0, 0);
                        itemHeight = view.getMeasuredHeight();
                    }

                    ViewGroup.LayoutParams params = appListView.getLayoutParams();
                    // Sizes the list so every row shows at once, which assumes all rows are as
                    // tall as the first one. For example, 3 rows of 48 px give 144 px, and an
                    // empty list gets height 0.
                    params.height = adapter.getCount() * itemHeight;

                    categoryListView.addView(categoryView);
                }
            }
        }
    }

    private void updateActivityView() {
        // Physical data takes priority over sleep: sleep is checked only when there is no physical
        // data at all. Physical data whose type is null or OTHER therefore shows no activity
        // section.
        PhysicalData physData = mBookmark.getPhysicalData();
        int floors = 0;
        if (physData != null) {
            ActivityType actType = physData.getType();
            // Floors are read at the bookmark's time, while the sleep path keeps 0, so sleep
            // always shows a duration.
            floors = physData.getFloorsForTime(mBookmark.getTimestampLong());
            if(actType != null && !actType.equals(ActivityType.OTHER)) {
                setActivityView(actType.getTitleResId(), actType.getPrimaryColor(), physData.getStartTimeLong(), physData.getEndTimeLong(), floors);
            }
        } else {
            SleepData sleepData = mBookmark.getSleepData();
            if (sleepData != null) {
                setActivityView(ActivityType.SLEEP.getTitleResId(), ActivityType.SLEEP.getPrimaryColor(), sleepData.getStartTimeLong(), sleepData.getEndTimeLong(), floors);
            }
        }
    }

    private void setActivityView(int titleRes, int color, long startTime, long endTime, int floors) {
        TextView appHeader = (TextView)findViewById(R.id.bookmark_activity_header);
        appHeader.setText(titleRes);
        appHeader.setTextColor(color);
        appHeader.setVisibility(View.VISIBLE);

        View divider = findViewById(R.id.bookmark_activity_divider);
        divider.setVisibility(View.VISIBLE);
        divider.setBackgroundColor(color);

        findViewById(R.id.bookmark_activity_content_layout).setVisibility(View.VISIBLE);
        // A floor count above zero replaces the duration. Otherwise the span is shown in minutes;
        // for example, a 45-minute walk spans 2,700,000 ms, which gives 45.0.
        if(floors > 0) {
            ((TextView)findViewById(R.id.bookmark_activity_content_label)).setText(R.string.floors_txt);
            ((TextView)findViewById(R.id.bookmark_activity_content_value)).setText(String.valueOf(floors));
        } else {
            ((TextView)findViewById(R.id.bookmark_activity_content_label)).setText(R.string.duration_txt);
            float minutes = (endTime - startTime) / 60000f;
            ((TextView)findViewById(R.id.bookmark_activity_content_value)).setText(TimeUtils.getTimeFormattedStringWithUnit(getApplicationContext(), minutes));
        }
    }

    /**
     * Groups apps by activity type, keeping input order within each list. Entries with a null or
     * OTHER type are left out, so the result can be empty.
     */
    private Map<ActivityType, List<ApplicationData>> getAppsPerCategoryMap(List<ApplicationData> appDataList) {
        Map<ActivityType, List<ApplicationData>> appsPerCategory = new HashMap<ActivityType, List<ApplicationData>>();
        for(ApplicationData appData : appDataList) {
            final ActivityType activityType = appData.getType();

            if(activityType != null && !activityType.equals(ActivityType.OTHER)) {
                List<ApplicationData> appList = appsPerCategory.get(activityType);
                if(appList == null) {
                    appList = new ArrayList<ApplicationData>();
                }
                appList.add(appData);
                // Putting the list back only matters for a newly created list; for an existing one
                // it stores the same reference again.
                appsPerCategory.put(activityType, appList);
            }
        }
        return appsPerCategory;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // While creating a bookmark the delete menu is not inflated, so only the base menu
        // appears.
        if(!mIsCreateBookmark)
            getMenuInflater().inflate(R.menu.bookmark_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;
        // The up button just closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            retValue = true;
        } else {
            if(item.getItemId() == R.id.bookmark_menu_delete) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.bookmark_delete_title)
                        .setPositiveButton(R.string.bookmark_delete_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Event eventTracker = EventFactory.createEvent(
                                        EventCategory.BOOKMARK, EventAction.DELETE, "-");
                                GoogleAnalyticsFactory.getManager(
                                        getApplicationContext(),
                                        AnalyticsAccountType.CLIENT)
                                        .pushEvent(eventTracker);

                                DataRetriever retriever = new DataRetriever(getApplicationContext());
                                retriever.deleteBookmark(mBookmark.getTimestamp(), new DataRetriever.ServerResponseRunnable() {
                                    private ServerError mServerError;

                                    @Override
                                    public void run() {
                                        // A null error or code 0 is taken as success:
                                        // RESULT_DELETED tells the caller and the screen closes.
                                        // Any other code leaves the screen open.
                                        if (mServerError == null || mServerError.getCode() == 0) {
                                            setResult(RESULT_DELETED);
                                            finish();
                                        }
                                    }

                                    @Override
                                    public void setServerError(ServerError serverError) {
                                        mServerError = serverError;
                                    }
                                });
                            }
                        })
                        .setNegativeButton(R.string.cancel_button, null);
                builder.show();
            }
            // Every other item is also passed to the superclass, including delete after its dialog
            // is shown, and the superclass's answer is returned.
            retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }

    /**
     * Unlike updateActivityView, this adds both a physical item and a sleep item when both exist,
     * giving up to two items. Physical data with a null or OTHER type adds nothing.
     */
    private List<VideoGameItem> parseBookmarkData(LifeBookmark bookmark) {
        List<VideoGameItem> items = new ArrayList<VideoGameItem>();
        PhysicalData physData = bookmark.getPhysicalData();
        if(physData != null) {
            ActivityType type = physData.getType();
            if(type != null && !type.equals(ActivityType.OTHER)) {
                items.add(new VideoGameItem(type, physData.getStartTimeLong(),
                        physData.getEndTimeLong(), null, physData.getMinWidth(),
                        physData.getMaxWidth(), physData.getServerId(), 0));
            }
        }

        // SleepData
        SleepData sleepData = bookmark.getSleepData();
        if (sleepData != null) {
            items.add(new VideoGameItem(ActivityType.SLEEP, sleepData.getStartTimeLong(), sleepData
                    .getEndTimeLong(), null, sleepData.getMinWidth(), sleepData.getMaxWidth(),
                    sleepData.getServerId(), 0));
        }
        return items;
    }

    /**
     * The icon is picked from the rain and snow levels, while cloud level, step size and link are
     * passed through unchanged.
     */
    private VideoGameWeatherItem parseWeather(Weather weather) {
        return new VideoGameWeatherItem(VideoGameIcons.getWeatherIcon(weather.getRainLevel(), weather.getSnowLevel()),
                weather.getStartTimeLong(), weather.getEndTimeLong(), weather.getCloudLevel(),
                weather.getWeatherStepSize(), weather.getMobileLink());
    }

    /**
     * Loads the bookmark for a timestamp off the main thread and hands it to updateUi. The force
     * flag is true for the first load from onCreate and false for observer reloads. As an inner
     * class it calls the activity's fields and methods directly.
     */
    private class CreateBookmarkTask extends AsyncTask<Long, Void, LifeBookmark> {
        private UserProfileContract.Gender mGender;
        private boolean mForceUpdateLocalData;
        private Context mContext;

        private CreateBookmarkTask(Context context, boolean forceUpdateLocalData) {
            mContext = context;
            mForceUpdateLocalData = forceUpdateLocalData;
        }

        @Override
        protected LifeBookmark doInBackground(Long... timeArg) {
            LifeBookmark bookmark;
            long time = timeArg[0];
            String timestamp = String.valueOf(time);
            ContentHandler ch = new ContentHandler(mContext);
            bookmark = ch.getBookmark(time);
            // When no bookmark is stored for that time, a new LifeBookmark is built around the
            // timestamp string, so populateBookmark always has one to fill and the result is never
            // null.
            if(bookmark == null) {
                bookmark = new LifeBookmark(0, timestamp,
                        null, false);
            }
            ch.populateBookmark(bookmark);
            // Gender comes from preferences here, not from the intent.
            mGender = UserSharedPreferencesHelper.getUserGender(mContext);
            return bookmark;
        }

        @Override
        protected void onPostExecute(LifeBookmark result) {
            // Because doInBackground never returns null, the else branch runs only when the
            // activity is already finishing.
            if(result != null && !isFinishing()) {
                // Skips the download once any audio callback has arrived, so reloads do not fetch
                // the clip again.
                if(!mAudioRetrieved && result.hasAudio())
                    AudioCache.getFromCacheOrServer(mContext, TimeUtils.parseToServerTime(result.getTimestampLong()), BookmarkActivity.this);
                BookmarkActivity.this.updateUi(result, mGender, mForceUpdateLocalData);
            }
            else
                BookmarkActivity.this.finish();
        }
    }

    /**
     * Called by AudioCache with the clip bytes, or with null or an empty array on failure.
     */
    @Override
    public void onAudioRetrieved(byte[] clip) {
        mAudioRetrieved = true;
        // A missing or empty clip ends loading: the spinner goes away, and the play button is
        // disabled while showing the play image.
        if(clip == null || clip.length < 1) {
            Toast.makeText(this, R.string.audio_bookmark_download_failed, Toast.LENGTH_SHORT).show();
            findViewById(R.id.bookmark_audio_loading_progress).setVisibility(View.GONE);
            ImageView playButton = (ImageView) findViewById(R.id.bookmark_audio_playbutton);
            playButton.setEnabled(false);
            playButton.setImageResource(R.drawable.audio_play_button);
        } else {
            new AudioBookmarkPlayerTask(clip, this).execute();
        }
    }

    /**
     * Turns the downloaded WAV bytes into a static AudioTrack in the background, then wires up the
     * play button, progress bar and time text on the main thread. It is a static nested class that
     * keeps the activity in a field. mProgress counts percent steps from 0 to MAX_PROGRESS and is
     * advanced by periodic notifications.
     */
    private static class AudioBookmarkPlayerTask extends AsyncTask<Void, Void, AudioTrack> {
        private static final int MAX_PROGRESS = 100;
        private static final int AUDIO_SAMPLE_RATE = 16000;
        private static final int SIZE_OF_WAV_HEADER = 44;
        private byte[] mBuffer;
        private BookmarkActivity mActivity;
        private int mProgress;
        private int mNumberOfFrames;
        private int mTotalTime;

        private AudioBookmarkPlayerTask(byte[] clip, BookmarkActivity activity) {
            mBuffer = clip;
            mActivity = activity;
        }

        @Override
        protected AudioTrack doInBackground(Void... params) {
            AudioTrack track = null;
            if(mActivity != null && !mActivity.isFinishing()) {
                // The buffer size is the full clip length with the header included, so the data
                // written after skipping 44 bytes always fits. In MODE_STATIC the whole clip is
                // written once before playback.
                track = new AudioTrack(AudioManager.STREAM_MUSIC, AUDIO_SAMPLE_RATE,
                        AudioFormat.CHANNEL_OUT_DEFAULT, AudioFormat.ENCODING_DEFAULT,
                        mBuffer.length, AudioTrack.MODE_STATIC);
                // Skip the WAV header
                track.write(mBuffer, SIZE_OF_WAV_HEADER, mBuffer.length - SIZE_OF_WAV_HEADER);
                // Each frame is counted as two bytes, and the 44 header bytes are left out. For
                // example, a 320,044-byte clip gives 160,000 frames, a 10-second total after
                // integer division, and a notification period of 1,600 frames.
                mNumberOfFrames = (mBuffer.length - SIZE_OF_WAV_HEADER) / 2;
                // Whole seconds only, so a 15,000-frame clip gives 0.
                mTotalTime = mNumberOfFrames / AUDIO_SAMPLE_RATE;
                // The marker at the last frame triggers onMarkerReached. A period of one hundredth
                // of the frames gives about one notification per percent.
                track.setNotificationMarkerPosition(mNumberOfFrames);
                track.setPositionNotificationPeriod(mNumberOfFrames / MAX_PROGRESS);
            }
            return track;
        }

        @Override
        protected void onPostExecute(final AudioTrack track) {
            if(mActivity != null && !mActivity.isFinishing() && track != null) {
                // Shows the starting countdown before playback, for example 11 for the 10-second
                // clip.
                updateProgressBar();
                track.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
                    @Override
                    public void onPeriodicNotification(AudioTrack t) {
                        // Notifications are ignored unless the track is playing, so mProgress
                        // advances only during playback.
                        if(t.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                            updateProgressBar();
                            mProgress++;
                        }
                    }

                    @Override
                    public void onMarkerReached(AudioTrack audioTrack) {
                        // Stops the track, then sets progress to MAX_PROGRESS so updateProgressBar
                        // shows the full time and resets the count to 0 for the next play.
                        audioTrack.stop();
                        updatePlayerButton(AudioTrack.PLAYSTATE_STOPPED);
                        mProgress = MAX_PROGRESS;
                        updateProgressBar();
                    }
                });
                // Hands ownership to the activity so onDestroy can release the track.
                mActivity.mTrack = track;
                mActivity.findViewById(R.id.bookmark_audio_loading_progress).setVisibility(View.GONE);
                updatePlayerButton(AudioTrack.PLAYSTATE_STOPPED);
                mActivity.findViewById(R.id.bookmark_audio_playbutton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Three-state toggle. A static track that has stopped, including a freshly
                        // created one, needs reloadStaticData to succeed before play starts from
                        // the beginning. A failure is only logged and the button image stays the
                        // same.
                        if(track.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
                            updatePlayerButton(AudioTrack.PLAYSTATE_PLAYING);
                            track.play();
                        } else if(track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                            updatePlayerButton(AudioTrack.PLAYSTATE_PAUSED);
                            track.pause();
                        } else if(track.getPlayState() == AudioTrack.PLAYSTATE_STOPPED) {
                            int errorCode = track.reloadStaticData();
                            if(errorCode == AudioTrack.SUCCESS) {
                                updatePlayerButton(AudioTrack.PLAYSTATE_PLAYING);
                                track.play();
                            } else {
                                Log.e(LOG_TAG, "Failed to reload audio data " + errorCode);
                            }
                        }
                    }
                });
            }
        }

        private void updatePlayerButton(int playstate) {
            ImageView playButton = (ImageView) mActivity.findViewById(R.id.bookmark_audio_playbutton);
            // Paused and stopped both show the play image; any other state leaves the image as it
            // is.
            switch(playstate) {
                case AudioTrack.PLAYSTATE_PAUSED:
                    playButton.setImageResource(R.drawable.audio_play_button);
                    break;
                case AudioTrack.PLAYSTATE_STOPPED:
                    playButton.setImageResource(R.drawable.audio_play_button);
                    break;
                case AudioTrack.PLAYSTATE_PLAYING:
                    playButton.setImageResource(R.drawable.audio_pause_button);
                    break;
            }
        }

        private void updateProgressBar() {
            int time;
            // Example: at mProgress 25 for the 160,000-frame clip, 120,000 frames remain, which
            // gives 7 s + 1 = 8 s.
            if(mProgress < MAX_PROGRESS) {
                float currentProgress = mProgress / (float)MAX_PROGRESS;
                // Remaining frames from the current progress
                int framesLeft = (int)(mNumberOfFrames - (currentProgress * mNumberOfFrames));
                // The +1 keeps the countdown above zero. For a 10-second clip at 50 percent,
                // 80,000 frames remain, giving 5 s + 1 = 6 s.
                time = (framesLeft / AUDIO_SAMPLE_RATE) + 1;
            } else {
                // At or past MAX_PROGRESS the full length plus one is shown. The count is reset
                // before the bar is set, so the bar reads 0, ready for replay.
                time = mTotalTime + 1;
                mProgress = 0;
            }

            ProgressBar bar = (ProgressBar) mActivity.findViewById(R.id.bookmark_audio_progress);
            bar.setProgress(mProgress);

            TextView text = (TextView) mActivity.findViewById(R.id.bookmark_audio_time);
            text.setText(TimeUtils.convertSecondsToMinutesAndSeconds(time));
        }
    }

    @Override
    public void onMapLoaded() {
        // The location string is split at commas as latitude then longitude; for "12.5,45.25" the
        // camera gets latitude 12.5 and longitude 45.25. Fewer than two parts leaves the camera
        // alone.
        String[] coords = mBookmark.getLocation().getLocation().split(",");
        if(coords.length > 1 && coords[0] != null && coords[1] != null) {
            Location loc = new Location("none");
            try {
                loc.setLatitude(Double.parseDouble(coords[0]));
                loc.setLongitude(Double.parseDouble(coords[1]));
            } catch (NumberFormatException e) {
                Log.d(LOG_TAG, "Failed to parse long/lat.");
            }
            mMapViewHandler.setCamera(loc);
        }
    }
}
