/*
 * Shows one day's activity segments that have locations on a map, a session board and a details
 * card, and keeps the three in step when an item is selected in any of them. onCreate checks
 * location permissions and builds the three handlers. Each onResume registers a content observer
 * and starts a load: after a fixed two-second wait, a background task on a shared single-thread
 * executor fetches the day's segments and hands the same list to all three handlers. The options
 * menu's date picker changes the shown day and reloads. It is bounded below by the oldest stored
 * data, which is queried in the background before the menu item is enabled.
 */
package com.velnenor.lifelog.ui.location;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ProgressBar;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventCategory;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.EventLabel;
import com.velnenor.lifelog.activityengine.analytics.Screen;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.model.ActivitySegment;
import com.velnenor.lifelog.provider.ContentHandlerFactory;
import com.velnenor.lifelog.provider.MoveProvider;
import com.velnenor.lifelog.ui.RuntimePermissionActionHandler;
import com.velnenor.lifelog.ui.RuntimePermissionAlertDialog;
import com.velnenor.lifelog.ui.UIHelper;
import com.velnenor.lifelog.utils.ActivitySegmentHelper;
import com.velnenor.lifelog.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Serves as its own DatePickerDialog callback and as the ItemSelectedListener; itemSelected
 * forwards one choice to the board, the map and the details card in that order.
 */
public class LocationsActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener, ItemSelectedListener {
    // Time to wait before starting loading.
    protected static final long LOADING_INTERVAL = 2000;
    /**
     * Optional long in the launching intent, in epoch milliseconds, that picks the shown day; when
     * absent the current time is used.
     */
    public static final String EXTRA_TIMESTAMP = "extra_timestamp";
    public static final int NOT_SET = -1;
    /**
     * The first change notification schedules a reload this many milliseconds later, and
     * notifications arriving before it runs are dropped.
     */
    private static final long ON_CHANGE_DELAY = 1000;
    /**
     * Executor for the background loading tasks
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();
    private static final String ANDROID_VERSION_4_4_2 = "4.4.2";
    private MapHandler mMapHandler;
    private SessionDetailsCardHandler mSessionDetailsCardHandler;
    private SessionBoardHandler mSessionBoardHandler;
    /**
     * Any instant inside the displayed day; loads only use the start and end of its day.
     */
    private long mTimestamp;
    private DatePickerDialog mDatePickerDialog;
    /**
     * Lower bound for the date picker, set once the oldest-data query returns; the calendar item
     * stays disabled until then.
     */
    private long mStartOfFirstDay;
    private ProgressBar mProgress;
    /**
     * True while a delayed reload is pending.
     */
    private final AtomicBoolean mQueued = new AtomicBoolean(false);
    private final Handler mHandler = new Handler();
    private final RuntimePermissionActionHandler mRuntimePermissionActionHandler
            = new RuntimePermissionActionHandler();


    private final ContentObserver mTableObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // Ensure only one change is called in a single second
            if (!mQueued.get()) {
                // The separate get and set do not race because onChange and the posted runnable
                // both run on the main looper.
                mQueued.set(true);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before reloading so a change that arrives during this load can
                        // queue another one; false keeps the current focus.
                        mQueued.set(false);
                        initItemsWithLocations(false);
                    }
                }, ON_CHANGE_DELAY);
            }
        }
    };

    @Override
    public void itemSelected(boolean fromSessionBoard, int timelineItemId) {
        // Only the board call passes true as its extra argument.
        mSessionBoardHandler.setSelected(fromSessionBoard, timelineItemId, true);
        mMapHandler.setSelected(fromSessionBoard, timelineItemId);
        mSessionDetailsCardHandler.setSelected(fromSessionBoard, timelineItemId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With fine location granted, Android 10 and later also asks for background location. With
        // coarse only, Android 12 and later either shows the rationale dialog for fine or asks to
        // upgrade to fine, and older versions ask nothing more. With neither granted, both are
        // requested.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                RuntimePermissionActionHandler.requestBackgroundLocation(this);
            }

        } else {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED){
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                    if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        RuntimePermissionAlertDialog.createLocationRequestAlert(this,
                                Manifest.permission.ACCESS_FINE_LOCATION, true).show();
                    } else {
                        mRuntimePermissionActionHandler.requestLocationPermission(this, null,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION);
                    }
                }
            } else {
                mRuntimePermissionActionHandler.requestRuntimePermission(this, null,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION);
            }
        }

        // Layout setup continues whatever the permission state; permission requests complete
        // asynchronously and are delivered to onRequestPermissionsResult.
        setContentView(R.layout.locations_activity_layout);

        // Displaying layout.
        Toolbar toolbar = findViewById(R.id.locations_activity_toolbar);
        setSupportActionBar(toolbar);
        mProgress = findViewById(R.id.locations_activity_progress);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getResources().getString(R.string.locations_activity_title));
            actionBar.setIcon(new ColorDrawable(ContextCompat.getColor(this, android.R.color.transparent)));
        }

        // Defaults to now; the extra overrides it only when present.
        mTimestamp = System.currentTimeMillis();
        if (getIntent() != null && getIntent().hasExtra(EXTRA_TIMESTAMP)) {
            mTimestamp = getIntent().getLongExtra(EXTRA_TIMESTAMP, mTimestamp);
        }

        int polylinePadding = getResources().getDimensionPixelSize(R.dimen.map_polyline_padding);
        int latlonPadding = getResources().getDimensionPixelSize(R.dimen.latlng_bounds_padding);
        mMapHandler = new MapHandler(this, getFragmentManager(), this, R.id.locations_activity_map,
                polylinePadding, latlonPadding, null, false, true);
        View activityDetails = findViewById(R.id.session_details_container);
        mSessionDetailsCardHandler = new SessionDetailsCardHandler(activityDetails, this);
        View sessionsBoard = findViewById(R.id.sessionsboard);
        mSessionBoardHandler = new SessionBoardHandler(getApplicationContext(), this, sessionsBoard);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        // Delegated so the helper that issued the requests also handles the grant or denial.
        mRuntimePermissionActionHandler.onRequestPermissionsResult(this, requestCode,
                permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ContentResolver contentResolver = getContentResolver();
        // Registered here and unregistered in onPause, so provider changes only trigger reloads
        // while the screen is in the foreground; descendant URIs are included.
        contentResolver.registerContentObserver(MoveProvider.URI_LOCATION_TYPES, true, mTableObserver);
        // Runs on every resume, including the first after onCreate, so returning to the screen
        // refreshes the data.
        initItemsWithLocations(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A screen view is reported on each start.
        Analytics.createBuilder(AnalyticService.GOOGLE)
            .setAccountType(AccountType.CLIENT)
            .setScreen(Screen.LOCATIONSVIEW)
            .reportEvents();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.locations_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Get the oldest date in the database  and set is as the minimum date in the date picker
        final MenuItem calendarItem = menu.findItem(R.id.action_calendar);
        // Disabled first so the picker cannot open before its minimum date is known; each menu
        // preparation queues a fresh query.
        calendarItem.setEnabled(false);
        new AsyncTask<Void, Void, Long>() {
            @Override
            protected Long doInBackground(Void... params) {
                return UIHelper.getOldestDataTime(
                    ContentHandlerFactory.getSyncDataHandler(getApplicationContext()),
                    ContentHandlerFactory.getBodyMetricsHandler(getApplicationContext()));
            }

            @Override
            protected void onPostExecute(Long timestamp) {
                // Null means no data was found, and the calendar item then stays disabled.
                if (timestamp != null) {
                    // Truncated to the start of that day so the oldest day itself remains
                    // selectable.
                    mStartOfFirstDay = TimeUtils.getStartOfDay(timestamp);
                    calendarItem.setEnabled(true);
                }
            }
        }.executeOnExecutor(sExecutor);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        Event event;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.action_calendar:
                event = EventFactory.createEvent(EventCategory.INTERACTABLE,
                        EventAction.CLICK, EventLabel.MAP_DATE_PICKER_BUTTON);
                Analytics.createBuilder(AnalyticService.GOOGLE)
                        .setAccountType(AccountType.CLIENT)
                        .addUserEvent(event)
                        .reportEvents();
                showChangeDateDialog();
                break;

            default:
                // Unhandled items go to the superclass, whose result is returned.
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    private void showChangeDateDialog() {
        Calendar calendar = Calendar.getInstance();
        // The maximum selectable date is one hour past the current time.
        long today = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1);
        // The dialog opens on the day currently shown.
        calendar.setTimeInMillis(mTimestamp);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // Any earlier dialog is dismissed so only one is open at a time.
        if (mDatePickerDialog != null) {
            mDatePickerDialog.dismiss();
        }
        mDatePickerDialog = new DatePickerDialog(
            LocationsActivity.this, LocationsActivity.this,
            year, month, day);
        DatePicker datePicker = mDatePickerDialog.getDatePicker();
        datePicker.setMaxDate(today);
        datePicker.setMinDate(mStartOfFirstDay);
        // On devices reporting release exactly 4.4.2 only the spinners are shown.
        if (ANDROID_VERSION_4_4_2.equals(Build.VERSION.RELEASE)) {
            datePicker.setCalendarViewShown(false);
        }

        mDatePickerDialog.show();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        // Calendar.getInstance keeps the current time of day, so the timestamp lands inside the
        // chosen day, which is all the loader needs.
        cal.set(year, month, day);
        mTimestamp = cal.getTimeInMillis();

        long dayDiff = System.currentTimeMillis() - mTimestamp;
        // toDays truncates. Picking the date three days back gives just over 3 × 86,400,000 ms,
        // since the calendar was read slightly earlier, and reports 3. Picking today reports 0.
        int diffNumberOfDays = (int) TimeUnit.MILLISECONDS.toDays(dayDiff);
        // Report the date change to analytics
        Event event = EventFactory.createEvent(EventCategory.LOCATIONS, EventAction.REPORT,
                EventLabel.LOCATIONS_DATE_CHANGED, diffNumberOfDays);
        Analytics.createBuilder(AnalyticService.ALL).setAccountType(AccountType.CLIENT)
                .addUserEvent(event).reportEvents();
        // True so the views refocus for the new day.
        initItemsWithLocations(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getContentResolver().unregisterContentObserver(mTableObserver);
    }

    private void initItemsWithLocations(final boolean resetFocus) {
        new AsyncTask<Void, Void, Void>() {
            // A new list for each task: it is filled on the worker thread and read on the main
            // thread in onPostExecute.
            private final List<ActivitySegment> mItemList = new ArrayList<>();

            @Override
            protected void onPreExecute() {
                mProgress.setVisibility(View.VISIBLE);
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Waits before starting to load.
                    Thread.sleep(LOADING_INTERVAL);
                    // The range runs from the start of the day to the earlier of its end and now.
                    // For today, a call at 14:00 queries from midnight to 14:00.
                    mItemList.addAll(ActivitySegmentHelper.getPhysicalDataForLocationsView(
                            getApplicationContext(),
                            TimeUtils.getStartOfDay(mTimestamp),
                            Math.min(TimeUtils.getEndOfDay(mTimestamp), System.currentTimeMillis())));
                } catch (InterruptedException e) {
                    // An interrupt during the wait leaves the list empty, and that empty list is
                    // still pushed to the handlers.
                    Logger.d(LogcatCategory.LOCATION, "Location activity - Retrieving locations " + e.getMessage());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The progress bar is hidden whether or not the result is applied.
                mProgress.setVisibility(View.GONE);
                // Skips updating if the activity is finishing or the board was destroyed while the
                // task ran.
                boolean boardReady = mSessionBoardHandler != null && !mSessionBoardHandler.isDestroyed();
                if (!isFinishing() && boardReady) {
                    // All three handlers receive the same list instance and the same resetFocus
                    // flag.
                    mSessionBoardHandler.updateContent(mItemList, resetFocus);
                    mMapHandler.updateMap(mItemList, resetFocus);
                    mSessionDetailsCardHandler.setSessionList(mItemList, resetFocus);

                }
            }
        }.executeOnExecutor(sExecutor);
    }
}
