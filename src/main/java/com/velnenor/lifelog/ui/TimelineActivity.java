/*
 * Hosts the main screen: a game-style journey timeline at the top, a dashboard of tiles below it,
 * a navigation drawer and an info bar that reports sync progress. On creation it makes sure the
 * logging service runs and asks for permissions. It also registers one content observer on many
 * provider tables, plus preference listeners, and wires the timeline's callbacks so that time
 * changes update the options menu and activity data feeds the dashboard tiles. Changes reported by
 * the observer or the listeners all go through handleDataChange, which holds them while the
 * activity is paused and replays them on resume. Background work (drawer setup, dialog checks, the
 * oldest-data lookup) runs on one shared single-thread executor, and its results are applied on
 * the main thread only if the activity is not finishing. Sync callbacks drive a small info bar
 * state machine, and the date picker is bounded by the oldest stored data and the end of today.
 */
package com.velnenor.lifelog.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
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
import com.velnenor.lifelog.activityengine.authentication.AuthenticationStore;
import com.velnenor.lifelog.activityengine.model.IntentUtils;
import com.velnenor.lifelog.journeyview.ActivityData;
import com.velnenor.lifelog.journeyview.JourneyMain;
import com.velnenor.lifelog.journeyview.JourneyView;
import com.velnenor.lifelog.logger.LoggerHostService;
import com.velnenor.lifelog.logger.connecteddevices.ConnectedDevicesUtil;
import com.velnenor.lifelog.logger.provider.DefaultKeyValueProvider;
import com.velnenor.lifelog.logger.provider.OfflineProvider;
import com.velnenor.lifelog.logger.provider.WeightProvider;
import com.velnenor.lifelog.logger.util.RuntimePermissionsUtils;
import com.velnenor.lifelog.logger.util.TrackingModeHelper;
import com.velnenor.lifelog.model.Dashboard;
import com.velnenor.lifelog.model.Tile;
import com.velnenor.lifelog.model.User;
import com.velnenor.lifelog.model.cards.CardItem;
import com.velnenor.lifelog.model.drawer.DrawerEntry;
import com.velnenor.lifelog.provider.ContentHandlerFactory;
import com.velnenor.lifelog.provider.MiniCardLoader;
import com.velnenor.lifelog.provider.MoveProvider;
import com.velnenor.lifelog.service.SyncManager;
import com.velnenor.lifelog.ui.dashboard.DashboardHandler;
import com.velnenor.lifelog.ui.dashboard.delegate.TileItem;
import com.velnenor.lifelog.ui.drawer.DrawerHandler;
import com.velnenor.lifelog.ui.graph.GraphActivity;
import com.velnenor.lifelog.ui.location.LocationsActivity;
import com.velnenor.lifelog.ui.recyclerview.base.AdapterViewHolder;
import com.velnenor.lifelog.utils.AnimUtils;
import com.velnenor.lifelog.utils.DashboardLayoutHelper;
import com.velnenor.lifelog.utils.InitialGoalsTask;
import com.velnenor.lifelog.utils.SharedPreferencesHelper;
import com.velnenor.lifelog.utils.SystemUiUtils;
import com.velnenor.lifelog.utils.TimeUtils;
import com.velnenor.lifelog.utils.ViewHolderUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The main activity which shows a timeline with all information from the database in.
 */
public class TimelineActivity extends AppCompatActivity implements
        DatePickerDialog.OnDateSetListener,
        JourneyMain.ActivityDataListener,
        JourneyMain.TimeChangeListener,
        SyncManager.SyncListener {

    /**
     * Bundle keys for the currently shown timeline time and the info bar state, written in
     * onSaveInstanceState and read in restoreLastSession.
     */
    private static final String START_TIME_KEY = "startTimeKey";
    private static final String INFO_BAR_STATE_KEY = "infoBarState";
    /**
     * Compared exactly against Build.VERSION.RELEASE, so only that release string hides the
     * calendar view in the date picker.
     */
    private static final String ANDROID_VERSION_4_4_2 = "4.4.2";
    /**
     * Request codes that onActivityResult switches on; each must stay distinct from the others.
     */
    private static final int REQUEST_PERMISSION_DIALOG = 1337;
    private static final int REQUEST_DASHBOARD_EDIT = 41501;
    private static final int REQUEST_BOOKMARK_LIST = 41502;

    /**
     * Static, so every instance of the activity shares one worker thread; tasks queued here
     * (drawer user-id load, dialog check, oldest-data lookup) run one after another in the order
     * they were submitted.
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();
    /**
     * Kept apart from sExecutor so the initial goals task does not delay the UI tasks queued
     * there.
     */
    private static final ExecutorService sInitialGoalExecutor = Executors.newSingleThreadExecutor();

    private JourneyMain mJourneyMain;
    private Timer mDataSyncTimer;
    /**
     * The time currently shown by the timeline, in epoch milliseconds. It comes from the saved
     * state or the clock at creation and afterwards from onTimeChanged. It drives the menu state,
     * the tile and map intents, and the day the date picker opens on.
     */
    private long mTime;
    /**
     * Lower bound for the date picker; reset to mTime whenever a LoadStartOfFirstDayTask is
     * created, then replaced by the oldest stored data time when that task returns a value.
     */
    private long mStartOfFirstDay;
    /**
     * The forecast link of the latest weather the video-game timeline loaded; nothing hosts that
     * timeline, so it stays null.
     */
    private String mWeatherLink;
    private Menu mMenu;
    /**
     * The single dialog shown by DialogChecker; while it is non-null no other such dialog appears,
     * until onPause or onDestroy dismisses and clears it.
     */
    private Dialog mActiveDialog;
    /**
     * Last dashboard data from the timeline, kept so it can be reapplied after the tile list is
     * rebuilt.
     */
    private List<Tile.Update> mLatestProgressUpdate;
    private DatePickerDialog mDatePickerDialog;
    private DrawerHandler mDrawerHandler;
    private DashboardHandler mDashboardHandler;
    private View mInfobar;
    /**
     * Starts at NONE; on recreation it is restored from the saved state by ordinal.
     */
    private InfobarState mInfobarState = InfobarState.NONE;
    /**
     * Works with mHasPendingUpdates: while paused, data changes only set the pending flag, and
     * onResume replays them once.
     */
    private boolean mIsPaused = false;
    private boolean mHasPendingUpdates = false;
    /**
     * Cleared once the permission screen, a tracking-mode dialog or a feedback dialog has been
     * shown, so the feedback dialog is not offered after another prompt in the same activity
     * instance.
     */
    private boolean mCanShowLowPriorityDialog = true;

    /**
     * Carries only the delayed feedback dialog runnable, so clearing all of its callbacks in
     * onPause cancels just that pending dialog.
     */
    private final Handler mFeedbackHandler = new Handler();

    /**
     * Order matters: the ordinal is saved and restored, so reordering the entries changes what a
     * saved state restores to.
     */
    private enum InfobarState {
        FADE_OUT,
        NONE,
        REFRESHING,
        FAILED
    }

    /**
     * Scans the running services that ActivityManager reports and matches them by fully qualified
     * class name; returns false when none match, including when the list is empty.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service :
                manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so the logging flag is written and the service start is
        // requested before any view or fragment is created.
        if (!isMyServiceRunning(LoggerHostService.class)) {
            startLoggerHost(this);
        }

        super.onCreate(savedInstanceState);

        Context applicationContext = getApplicationContext();
        ContentResolver cr = getContentResolver();
        // The permission screen is started for a result, and a refusal finishes this activity in
        // onActivityResult.
        askForPermissionsIfNeeded(applicationContext);
        // Only on a fresh start: after a recreation the bookmark screen for the original intent
        // was already launched, so it is not opened a second time.
        if (savedInstanceState == null) {
            launchBookmarkActivityIfNeeded(getIntent());
        }
        // The same listener object is registered in two places and removed from both in onDestroy.
        SharedPreferencesHelper.registerSharedPrefListener(this, mSharedPrefListener);
        User.addOnChangedListener(this, mSharedPrefListener);
        // One observer watches all of these tables, descendant URIs included, so a change to any
        // of them triggers handleDataChange; the single unregister call in onDestroy removes it
        // from all of them.
        cr.registerContentObserver(MoveProvider.URI_GOALS, true, mTableObserver);
        cr.registerContentObserver(MoveProvider.URI_MUSIC_DATA, true, mTableObserver);
        cr.registerContentObserver(MoveProvider.URI_SLEEP_DATA, true, mTableObserver);
        cr.registerContentObserver(MoveProvider.URI_STRESS_DATA, true, mTableObserver);
        cr.registerContentObserver(MoveProvider.URI_HEARTRATE_DATA, true, mTableObserver);
        cr.registerContentObserver(MoveProvider.URI_PHYSICAL_DATA, true, mTableObserver);
        cr.registerContentObserver(MoveProvider.URI_APPLICATION_DATA, true, mTableObserver);
        cr.registerContentObserver(MoveProvider.URI_WEATHER, true, mTableObserver);
        cr.registerContentObserver(OfflineProvider.URI_PHYSICAL_DATA, true, mTableObserver);
        cr.registerContentObserver(OfflineProvider.URI_SLEEP_DATA, true, mTableObserver);
        cr.registerContentObserver(OfflineProvider.URI_HEARTRATE_DATA, true, mTableObserver);
        cr.registerContentObserver(OfflineProvider.URI_STRESS_DATA, true, mTableObserver);
        cr.registerContentObserver(WeightProvider.URI_WEIGHT, true, mTableObserver);

        setContentView(R.layout.timeline_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.videogame_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        // The navigation bar height is passed to both the gradient sizing and the drawer padding;
        // it is zero on devices without a navigation bar.
        int navigationBarHeight = SystemUiUtils.getNavigationBarHeight(getApplicationContext());
        setupSystemUi(navigationBarHeight);

        setupDrawerHandler(toolbar, navigationBarHeight);

        AppBarLayout appbarLayout = (AppBarLayout) findViewById(R.id.app_bar_layout);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.dashboard_recycler_view);
        List<TileItem> tileItems = createTileListFromUserLayout();
        // The dashboard starts with tiles built from the user's saved layout; progress values
        // arrive later through onActivityDataChanged.
        mDashboardHandler = new DashboardHandler(recyclerView, appbarLayout, tileItems);
        // The mini card result reaches the dashboard through mMiniCardLoaderCallback; onDestroy
        // destroys the loader using the same id.
        getSupportLoaderManager().initLoader(MINICARD_LOADER_ID, null, mMiniCardLoaderCallback);

        final JourneyView journeyView = (JourneyView) findViewById(R.id.videogame_frame);

        mJourneyMain = journeyView.getJourneyMain();
        // This activity receives time changes, which update mTime and the bookmark item, and
        // activity data, which feeds the dashboard; clearAllListeners in onDestroy detaches both.
        mJourneyMain.addTimeChangeListener(this);
        mJourneyMain.addActivityDataListener(this);
        mJourneyMain.setWeatherButtonListener(new ButtonListener.Adapter() {
            @Override
            public void onClick(Button button, float localX, float localY) {
                String mobileLink = mJourneyMain.getWeatherMobileLink();
                // With no link known nothing happens. If no installed app can view the link, the
                // ActivityNotFoundException is swallowed and no analytics event is sent, because
                // reporting comes after startActivity.
                if (mobileLink != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mobileLink));
                    try {
                        startActivity(intent);
                        Event event = EventFactory.createScreenEvent(
                                Screen.JOURNEYVIEW,
                                EventAction.CLICK,
                                EventLabel.WEATHER_FORECAST_BUTTON);
                        Analytics.createBuilder(AnalyticService.GOOGLE)
                                .setAccountType(AccountType.CLIENT)
                                .addUserEvent(event)
                                .reportEvents();
                    } catch (ActivityNotFoundException e) {
                    }
                }
            }
        });
        mJourneyMain.setDateButtonListener(new ButtonListener.Adapter() {
            @Override
            public void onClick(Button button, float localX, float localY) {
                showChangeDateDialog();
                Event event = EventFactory.createScreenEvent(
                        Screen.JOURNEYVIEW,
                        EventAction.CLICK,
                        EventLabel.DATE_PICKER_LABEL_JOURNEY);
                Analytics.createBuilder(AnalyticService.GOOGLE)
                        .setAccountType(AccountType.CLIENT)
                        .addUserEvent(event)
                        .reportEvents();
            }
        });

        // Must run before setupInfoBar so that the restored info bar state is the one applied to
        // the view.
        restoreLastSession(savedInstanceState);

        setupInfoBar();

        // The disclosure is shown on each launch until the user ticks the checkbox in the
        // disclosure dialog.
        boolean showLocationDisclosure = SharedPreferencesHelper.shouldShowLocationDisclosure(this);
        if (showLocationDisclosure) {
            showLocationDisclosure(this);
        }

        // The flag is set right after the task is queued, not when it completes, so later launches
        // never queue it again.
        if (!SharedPreferencesHelper.isInitialGoalSet(applicationContext)) {
            new InitialGoalsTask(applicationContext).executeOnExecutor(sInitialGoalExecutor);
            SharedPreferencesHelper.setInitialGoal(applicationContext, true);
        }

        // Falls back to 0.0 kg when no first weight was ever stored.
        float weightInKg = User.getSharedPreferences(applicationContext).
                getFloat("first_weight_float", 0.0f);
        User.setFirstWeight(weightInKg);
    }

    /**
     * The dialog can be closed only with OK, because cancelling is disabled; the opt-out checkbox
     * is read at the moment OK is pressed.
     */
    private void showLocationDisclosure(final Context context) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final View customLayout = getLayoutInflater().inflate(R.layout.location_disclosure, null);
        alert.setView(customLayout);
        alert.setTitle(context.getString(R.string.location_disclosure_title))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        CheckBox checkbox = (CheckBox) customLayout.findViewById(R.id.dont_show);
                        if (checkbox.isChecked()) {
                            SharedPreferencesHelper.setDontShowAgain(context);
                        }
                    }
                });
        alert.show();
    }

    private void askForPermissionsIfNeeded(Context applicationContext) {
        // Two paths. If the permission list was never dismissed and some permission is missing,
        // the full permission screen opens and blocks lower-priority dialogs. Otherwise only
        // activity recognition is requested at runtime, with an empty result action, and the
        // system's answer comes back through onRequestPermissionsResult.
        if (!SharedPreferencesHelper.isPermissionDialogDismissed(applicationContext)
                && !RuntimePermissionsUtils.isAllPermissionsGranted(applicationContext)) {
            Intent permissionIntent = new Intent(getApplicationContext(), PermissionListActivity.class);
            startActivityForResult(permissionIntent, REQUEST_PERMISSION_DIALOG);
            mCanShowLowPriorityDialog = false;
        } else if (!RuntimePermissionsUtils.isPhysicalActivityPermissionsGranted(applicationContext)) {
            RuntimePermissionActionHandler.ResultActionBase action =
                    new RuntimePermissionActionHandler.ResultActionBase() {
                    };
            mRuntimePermissionActionHandler.requestRuntimePermission(this, action, android.Manifest.permission.ACTIVITY_RECOGNITION);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls return the new one, then checks that
        // intent for a bookmark request.
        setIntent(intent);
        launchBookmarkActivityIfNeeded(intent);
    }

    private void launchBookmarkActivityIfNeeded(Intent intent) {
        // Only intents carrying create_extra set to true open the bookmark list; all extras are
        // copied so the list receives whatever the caller supplied.
        boolean isCreateBookmark = intent.getBooleanExtra("create_extra", false);
        if (isCreateBookmark) {
            Intent newIntent = new Intent(this, BookmarkListActivity.class);
            newIntent.putExtras(intent.getExtras());
            startActivityForResult(newIntent, REQUEST_BOOKMARK_LIST);
        }
    }

    private void setupDrawerHandler(final Toolbar toolbar, final int navigationBarHeight) {
        // The user id is read off the main thread, and the drawer is built only after that read
        // completes. mDrawerHandler therefore stays null until then, which is why the back handler
        // and onDestroy check for null.
        new AsyncTask<Context, Void, String>() {
            @Override
            protected String doInBackground(Context... params) {
                return AuthenticationStore.loadUserId(params[0]);
            }

            @Override
            protected void onPostExecute(String userId) {
                // Skips building the drawer if the activity is already closing when the background
                // load ends.
                if (!TimelineActivity.this.isFinishing()) {
                    DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // These flags let the layout extend under the status and navigation bars.
                        // On devices with a navigation bar the drawer list therefore gets extra
                        // bottom padding equal to the bar's height; for example, a 48 px bar turns
                        // a 16 px bottom padding into 64 px.
                        drawerLayout.setSystemUiVisibility(
                                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

                        if (navigationBarHeight > 0) {
                            RecyclerView recyclerView =
                                    (RecyclerView) drawerLayout.findViewById(R.id.drawer_content);
                            recyclerView.setPadding(recyclerView.getPaddingLeft(),
                                    recyclerView.getPaddingTop(),
                                    recyclerView.getPaddingRight(),
                                    recyclerView.getPaddingBottom() + navigationBarHeight);
                        }
                    }
                    mDrawerHandler = new DrawerHandler(TimelineActivity.this, drawerLayout, toolbar);
                    mDrawerHandler.setup();
                }
            }
        }.executeOnExecutor(sExecutor, getApplicationContext());
    }

    private void setupInfoBar() {
        mInfobar = findViewById(R.id.infobar);
        // Tapping the bar dismisses it only in the FAILED state; while REFRESHING, a tap does
        // nothing.
        mInfobar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mInfobarState == InfobarState.FAILED) {
                    updateInfoBar(InfobarState.FADE_OUT);
                }
            }
        });
        // Applies the current, possibly restored, state; NONE leaves the view untouched because
        // that case acts only after a fade out.
        updateInfoBar(mInfobarState);
    }

    private void setupSystemUi(int navigationBarHeight) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Hide the navigation bar gradient when there is no navigation bar.
            View gradient = findViewById(R.id.navigation_bar_gradient);
            if (navigationBarHeight == 0) {
                gradient.setVisibility(View.GONE);
            } else {
                // Match the gradient height to the navigation bar.
                ViewGroup.LayoutParams lp = gradient.getLayoutParams();
                lp.height = navigationBarHeight;
                gradient.setLayoutParams(lp);
            }
        }

        // One-shot listener: after the first layout pass it removes itself and makes the window
        // background transparent.
        final View root = findViewById(android.R.id.content);
        ViewTreeObserver vto = root.getViewTreeObserver();
        if (vto != null && vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
                }
            });
        }
    }

    private List<TileItem> createTileListFromUserLayout() {
        // Tiles come from the default dashboard and are then arranged by the user's saved layout
        // before being wrapped.
        List<Tile> tiles = Dashboard.getDefaultDashboard(this).getAllDashboardTiles();
        DashboardLayoutHelper.applyDashboardLayout(this, tiles);
        final List<TileItem> activityTiles = new ArrayList<>();
        for (final Tile tile : tiles) {
            // Each tile opens its graph at the start of the day currently shown; for example, with
            // mTime at 15:30 on some day, the graph opens at 00:00 of that day.
            activityTiles.add(new TileItem(tile) {
                @Override
                public void onClick(AdapterViewHolder vh) {
                    Tile tile = getModel();
                    Context context = ViewHolderUtils.getApplicationContext(vh);
                    Intent intent = new Intent(context, GraphActivity.class);
                    intent.putExtra("data_type_extra", tile.getId());
                    intent.putExtra("timestamp", TimeUtils.getStartOfDay(mTime));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    TimelineActivity.this.startActivity(intent);

                    TimelineActivity.sendAnalyticsEvent(EventCategory.TILES, EventAction.CLICK,
                            tile.getId().toUpperCase(Locale.US));
                }

                @Override
                public boolean isLongClickable() {
                    return true;
                }

                @Override
                public boolean onLongClick(AdapterViewHolder vh) {
                    Tile tile = getModel();
                    // A long press on any tile opens dashboard management, the same action the
                    // edit tile performs.
                    DrawerEntry.MANAGE_DASHBOARD.getClickAction().run(TimelineActivity.this);

                    TimelineActivity.sendAnalyticsEvent(EventCategory.TILES, EventAction.LONG_CLICK,
                            tile.getId().toUpperCase(Locale.US));
                    return true;
                }
            });
        }

        // The edit tile is always appended last, after all the data tiles.
        final Tile editTile = Dashboard.createEditTile(this);
        activityTiles.add(new TileItem(editTile) {
            @Override
            public void onClick(AdapterViewHolder vh) {
                DrawerEntry.MANAGE_DASHBOARD.getClickAction().run(TimelineActivity.this);

                TimelineActivity.sendAnalyticsEvent(EventCategory.TILES, EventAction.CLICK,
                        editTile.getId().toUpperCase(Locale.US));
            }
        });
        return activityTiles;
    }

    /**
     * Reports to every analytics service, unlike the menu and timeline handlers, which report to
     * the Google service only.
     */
    private static void sendAnalyticsEvent(EventCategory eventCategory, EventAction eventAction,
                                           String eventLabel) {
        Event event = EventFactory.createEvent(eventCategory, eventAction, eventLabel);
        Analytics.createBuilder(AnalyticService.ALL)
                .setAccountType(AccountType.CLIENT)
                .addUserEvent(event)
                .reportEvents();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Marks the terms as accepted before the screen view is reported; the main view is then
        // reported each time the activity becomes visible.
        new Analytics.Configuration()
                .setUserAcceptedTermsOfService(true);
        Analytics.createBuilder(AnalyticService.ALL)
                .setAccountType(AccountType.CLIENT)
                .setScreen(Screen.MAINVIEW)
                .reportEvents();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mInfobar != null) {
            // Stops any running info bar animation. Queued analytics events are uploaded on each
            // stop.
            mInfobar.clearAnimation();
        }
        Analytics.upload();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putLong(START_TIME_KEY, mTime);
        // Stores the enum ordinal, which restoreLastSession maps back through values().
        outState.putInt(INFO_BAR_STATE_KEY, mInfobarState.ordinal());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        mIsPaused = false;
        // Replays any data changes that arrived while paused, as a single onDataChanged call.
        if (mHasPendingUpdates) {
            handleDataChange();
        }

        Context appContext = getApplicationContext();
        // Checks the bookmark item against the current clock; the item may have been disabled when
        // the bookmark list was opened.
        updateMenuItem(mTime);
        mDashboardHandler.onResume();
        SyncManager syncManager = SyncManager.getInstance(appContext);
        // The sync listener is added on each resume but removed only in onDestroy, so sync
        // callbacks keep updating the info bar while the activity is paused.
        syncManager.addSyncListener(this);
        syncManager.startSyncTimer(false);
        // Queued on the shared executor, so it runs after any task already waiting there.
        new DialogChecker(this).executeOnExecutor(sExecutor);

        if (mMenu == null) {
            // onCreateOptionsMenu(Menu) may not have been called yet; make sure the menu
            // gets created.
            invalidateOptionsMenu();
        }
        // Recomputes the date picker's lower bound on each resume, and onSyncCompleted does the
        // same after each sync, since new data may change the oldest day.
        new LoadStartOfFirstDayTask(this).executeOnExecutor(sExecutor);
    }

    /**
     * Coalesces changes: any number of calls made while paused lead to a single onDataChanged on
     * the next resume.
     */
    private void handleDataChange()  {
        if (!mIsPaused) {
            mHasPendingUpdates = false;
            mJourneyMain.onDataChanged();
        } else {
            mHasPendingUpdates = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unScheduleDataSyncTask();
        mIsPaused = true;

        // Dismissing and clearing the active dialog lets DialogChecker show it again on the next
        // resume if its conditions still hold.
        if (mActiveDialog != null) {
            mActiveDialog.dismiss();
            mActiveDialog = null;
        }

        // Cancels a feedback dialog that was scheduled but has not appeared yet.
        mFeedbackHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the single observer from every table URI it was registered for in onCreate.
        getContentResolver().unregisterContentObserver(mTableObserver);

        SharedPreferencesHelper.unregisterSharedPrefListener(this, mSharedPrefListener);
        User.removeUserOnChangedListener(this, mSharedPrefListener);
        if (mDashboardHandler != null) {
            mDashboardHandler.onDestroy();
        }
        if (mDrawerHandler != null) {
            mDrawerHandler.release();
        }
        if (mJourneyMain != null) {
            mJourneyMain.clearAllListeners();
        }
        SyncManager.getInstance(getApplicationContext()).removeSyncListener(this);

        // Dismissed so the picker does not outlive the activity window.
        if (mDatePickerDialog != null) {
            mDatePickerDialog.dismiss();
        }

        if (mActiveDialog != null) {
            mActiveDialog.dismiss();
            mActiveDialog = null;
        }

        getSupportLoaderManager().destroyLoader(MINICARD_LOADER_ID);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so updateMenuItem can find the bookmark item; until this runs, updateMenuItem does
        // nothing.
        mMenu = menu;
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    // Need to override this to make sure menu items are enabled/disabled correctly.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // A time of zero means no time has been set yet, so the bookmark state is left as it is.
        if (mTime != 0) {
            updateMenuItem(mTime);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // One builder is shared by all the cases; each handled case adds its own click event and
        // reports it.
        Analytics.ReportBuilder builder = Analytics.createBuilder(AnalyticService.GOOGLE)
                .setAccountType(AccountType.CLIENT);
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_map:
                Intent positionIntent = new Intent(getApplicationContext(), LocationsActivity.class);
                positionIntent.putExtra("extra_timestamp", mTime);
                positionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(positionIntent);
                Event mapViewEvent = EventFactory.createEvent(
                        EventCategory.INTERACTABLE,
                        EventAction.CLICK,
                        EventLabel.MAP_VIEW_MENU_BUTTON);
                builder.addUserEvent(mapViewEvent).reportEvents();
                break;
            case R.id.action_calendar:
                Event event = EventFactory.createEvent(
                        EventCategory.INTERACTABLE,
                        EventAction.CLICK,
                        EventLabel.DATE_PICKER_BUTTON);
                builder.addUserEvent(event).reportEvents();
                showChangeDateDialog();
                break;
            case R.id.action_bookmark:
                // Disabled at once so repeated taps cannot open several bookmark lists;
                // updateMenuItem in onResume enables it again if the shown time is in range.
                ActionBarUtils.setMenuItemEnabled(getApplicationContext(), false, item);
                Intent intent = new Intent(this, BookmarkListActivity.class);
                intent.putExtra("time_extra", mTime);
                intent.putExtra("create_extra", true);
                startActivityForResult(intent, REQUEST_BOOKMARK_LIST);
                Event bookmarkEvent = EventFactory.createEvent(
                        EventCategory.INTERACTABLE,
                        EventAction.CLICK,
                        EventLabel.BOOKMARK_BUTTON);
                builder.addUserEvent(bookmarkEvent).reportEvents();
                break;
            case R.id.action_play_day:
                actionPlay();
                Event playTheDayEvent = EventFactory.createEvent(
                        EventCategory.INTERACTABLE,
                        EventAction.CLICK,
                        EventLabel.PLAY_THE_DAY_BUTTON);
                builder.addUserEvent(playTheDayEvent).reportEvents();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    private void actionPlay() {
        mJourneyMain.playTheDay();
    }

    private void showChangeDateDialog() {

        Calendar calendar = Calendar.getInstance();

        long realWorldTime = calendar.getTimeInMillis();
        // The latest selectable instant is the last millisecond of today; for example, if today
        // starts at 00:00, the max date is 23:59:59.999 of the same day.
        final long maxDate = TimeUtils.getStartOfDay(realWorldTime) + DateUtils.DAY_IN_MILLIS - 1;

        // The dialog opens on the day currently shown, not on today.
        calendar.setTimeInMillis(mTime);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);


        // Only one picker exists at a time; an older one is dismissed before the new one replaces
        // it.
        if (mDatePickerDialog != null) {
            mDatePickerDialog.dismiss();
        }
        mDatePickerDialog = new DatePickerDialog(this, this, year, month, day);
        DatePicker datePicker = mDatePickerDialog.getDatePicker();
        datePicker.setMaxDate(maxDate);
        // The earliest selectable day is the oldest stored data, or mTime while that lookup is
        // still running.
        datePicker.setMinDate(mStartOfFirstDay);
        if (ANDROID_VERSION_4_4_2.equals(Build.VERSION.RELEASE)) {
            datePicker.setCalendarViewShown(false);
        }
        mDatePickerDialog.show();
    }

    /**
     * The first day the date picker offers; the video-game timeline sets it to its oldest day.
     */
    public void setStartOfFirstDay(long startOfFirstDay) {
        mStartOfFirstDay = startOfFirstDay;
    }

    public void setWeatherLink(String weatherLink) {
        mWeatherLink = weatherLink;
    }

    @Override
    public void onTimeChanged(long time) {
        // Each time change from the timeline can move the bookmark item into or out of its enabled
        // range.
        mTime = time;
        updateMenuItem(mTime);
    }

    @Override
    public void onActivityDataChanged(ActivityData activityData) {
        // Cached before scheduling so that a rebuilt tile list can be given the same data.
        mLatestProgressUpdate = activityData.getDashboardData();
        mDashboardHandler.scheduleProgressUpdate(mLatestProgressUpdate);
    }

    /**
     * Every state change is posted to mHandler, which was created along with this activity, so the
     * changes run on the main looper in the order requested. REFRESHING and FAILED do nothing when
     * the bar is already in that state, which avoids restarting the show animation.
     */
    private void updateInfoBar(final InfobarState state) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mInfobar != null) {
                    switch (state) {
                        case REFRESHING:
                            if (mInfobarState != InfobarState.REFRESHING) {
                                mInfobarState = InfobarState.REFRESHING;
                                TextView text = (TextView) mInfobar.findViewById(R.id.infobar_text);
                                text.setText(R.string.timeline_reload_progress_desc);
                                mInfobar.findViewById(R.id.infobar_progress).setVisibility(View.VISIBLE);
                                mInfobar.findViewById(R.id.infobar_image).setVisibility(View.GONE);
                                mInfobar.clearAnimation();
                                Animation animation = AnimUtils.createShowAnimation(mInfobar);
                                mInfobar.startAnimation(animation);
                            }
                            break;
                        case FADE_OUT:
                            // The height is captured before the hide animation starts and written
                            // back when it ends, along with a scale of 1, so the next show starts
                            // from full size.
                            final int height = mInfobar.getMeasuredHeight();
                            Animation animation = AnimUtils.createHideAnimation(mInfobar);
                            animation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                    mInfobarState = InfobarState.FADE_OUT;
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    mInfobar.getLayoutParams().height = height;
                                    mInfobar.setScaleX(1);
                                    mInfobar.setScaleY(1);
                                    // After the fade the bar moves to NONE, which hides it only if
                                    // the state is still FADE_OUT; a REFRESHING or FAILED state
                                    // set during the fade keeps the bar visible.
                                    updateInfoBar(InfobarState.NONE);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                            });
                            mInfobar.startAnimation(animation);
                            break;
                        case NONE:
                            if (mInfobarState == InfobarState.FADE_OUT) {
                                mInfobarState = InfobarState.NONE;
                                mInfobar.setVisibility(View.GONE);
                            }
                            break;
                        case FAILED:
                            if (mInfobarState != InfobarState.FAILED) {
                                mInfobarState = InfobarState.FAILED;
                                TextView failText = (TextView) mInfobar.findViewById(R.id.infobar_text);
                                failText.setText(R.string.error_sync_not_available_due_to_server);
                                mInfobar.findViewById(R.id.infobar_progress).setVisibility(View.GONE);
                                mInfobar.findViewById(R.id.infobar_image).setVisibility(View.VISIBLE);
                                mInfobar.clearAnimation();
                                Animation animation1 = AnimUtils.createShowAnimation(mInfobar);
                                mInfobar.startAnimation(animation1);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }

    /**
     * The bookmark item is enabled only while the time lies between the first editable time and
     * the start of the next minute. For example, at 10:15:30 the upper bound is 10:16:00, so a
     * shown time of 10:20 disables the item. setMenuItemEnabled is called only when the state must
     * change.
     */
    private void updateMenuItem(long time) {
        if (mMenu != null) {
            long currentTime = TimeUtils.getStartOfNextMinute(System.currentTimeMillis());
            MenuItem item = mMenu.findItem(R.id.action_bookmark);
            boolean enabled = item.isEnabled();
            long firstTime = TimeUtils.getFirstTimeForEditing();
            if (enabled && (time > currentTime || time < firstTime)) {
                ActionBarUtils.setMenuItemEnabled(getApplicationContext(), false, item);
            } else if (!enabled && time <= currentTime && time >= firstTime) {
                ActionBarUtils.setMenuItemEnabled(getApplicationContext(), true, item);
            }
        }
    }

    private void restoreLastSession(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.commit();
            mTime = System.currentTimeMillis();
        } else {
            // On restore, the timeline time and the info bar state come from the saved bundle; on
            // a fresh start, the time is now.
            mTime = savedInstanceState.getLong(START_TIME_KEY);
            mInfobarState = InfobarState.values()[savedInstanceState.getInt(INFO_BAR_STATE_KEY)];
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // The picker's month is zero-based and is passed on unchanged.
        mJourneyMain.goToTime(year, monthOfYear, dayOfMonth);
    }

    private void unScheduleDataSyncTask() {
        // Cancelling, purging and nulling together mean a second call finds no timer and does
        // nothing.
        if (mDataSyncTimer != null) {
            mDataSyncTimer.cancel();
            mDataSyncTimer.purge();
            mDataSyncTimer = null;
        }
    }

    @Override
    public void onSyncStarted() {
        updateInfoBar(InfobarState.REFRESHING);
    }

    @Override
    public void onSyncCompleted(boolean result) {
        // On success the bar fades out after a pause: 5 seconds when any connected host app is
        // installed, 1 second otherwise. A failure shows the bar as FAILED until the user taps it.
        if (result) {
            // A Handler created with no arguments binds to the looper of the thread delivering
            // this callback.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateInfoBar(InfobarState.FADE_OUT);
                }
            }, ConnectedDevicesUtil.isAnyHostAppInstalled(this) ? 5000 : 1000);
        } else {
            updateInfoBar(InfobarState.FAILED);
        }
        new LoadStartOfFirstDayTask(this).executeOnExecutor(sExecutor);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first. Otherwise the dashboard may consume it; if it does
        // not, finishAffinity closes this activity and the activities below it in the task that
        // share its affinity.
        if (mDrawerHandler == null || !mDrawerHandler.isDrawerOpen()) {
            if (!mDashboardHandler.onBackPressed()) {
                finishAffinity();
            }
        } else {
            mDrawerHandler.closeDrawer();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_PERMISSION_DIALOG:
                // Declining the permission screen closes this activity.
                if (Activity.RESULT_OK == resultCode) {
                    // We can only show one: RuntimePermissionDialog or FeedbackDialog
                    mCanShowLowPriorityDialog = false;
                } else {
                    finish();
                }
                break;
            case REQUEST_DASHBOARD_EDIT:
                if (Activity.RESULT_OK == resultCode && data != null) {
                    // The changed flag defaults to true, so a result without it still rebuilds the
                    // tiles; the cached progress data is then reapplied to the new list.
                    boolean changed =
                            data.getBooleanExtra("key_changed", true);
                    if (changed) {
                        mDashboardHandler.swapContent(createTileListFromUserLayout());
                        mDashboardHandler.scheduleProgressUpdate(mLatestProgressUpdate);
                    }
                }
                break;
            case REQUEST_BOOKMARK_LIST:
                if (Activity.RESULT_OK == resultCode && data != null) {
                    // A missing or non-positive timestamp is ignored, and the timeline stays where
                    // it was.
                    long timestamp = data.getLongExtra(
                            "intent_data_timestamp", 0);
                    if (timestamp > 0) {
                        mJourneyMain.goToTime(timestamp);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Delegates so the handler can match the answer to the request it made in
        // askForPermissionsIfNeeded.
        mRuntimePermissionActionHandler.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    /**
     * Used by updateInfoBar; like every field initializer, it is created when the activity object
     * is constructed, even though it is declared here.
     */
    private final Handler mHandler = new Handler();
    private final RuntimePermissionActionHandler mRuntimePermissionActionHandler =
            new RuntimePermissionActionHandler();

    /**
     * Decides off the main thread which dialog to show. A tracking-mode dialog takes priority, and
     * the feedback dialog is considered only when no tracking-mode dialog is due and low-priority
     * dialogs are still allowed.
     */
    private class DialogChecker extends AsyncTask<Void, Void, Void> {
        private final Activity mActivity;
        private final TrackingModeHelper mTrackingModeHelper;
        private boolean mShouldShowFeedbackDialog;
        private boolean mShouldShowTrackingModeDialog;

        private DialogChecker(Activity activity) {
            mActivity = activity;
            mTrackingModeHelper = new TrackingModeHelper(activity);
        }

        @Override
        protected Void doInBackground(Void... params) {
            Context applicationContext = mActivity.getApplicationContext();
            if (TrackingModeDialogHelper.shouldShowDialog(mActivity, mTrackingModeHelper)) {
                mShouldShowTrackingModeDialog = true;
            } else if (mCanShowLowPriorityDialog) {
                mShouldShowFeedbackDialog = FeedbackDialogHelper.shouldShowFeedbackDialog(applicationContext);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Nothing is shown if another dialog is already active or the activity is closing.
            if (!mActivity.isFinishing() && mActiveDialog == null) {
                if (mShouldShowTrackingModeDialog) {
                    mActiveDialog = TrackingModeDialogHelper.createDialog(mActivity, mTrackingModeHelper);
                    mActiveDialog.show();

                    mCanShowLowPriorityDialog = false;
                } else if (mShouldShowFeedbackDialog) {
                    // Removing earlier callbacks first keeps at most one delayed feedback dialog
                    // pending, even across several resumes.
                    mFeedbackHandler.removeCallbacksAndMessages(null);
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            // Checked again when the delay expires, since the activity may be
                            // closing or another dialog may have appeared in the meantime.
                            if (!mActivity.isFinishing() && mActiveDialog == null) {
                                mActiveDialog = FeedbackDialogHelper.createDialog(TimelineActivity.this);
                                mActiveDialog.show();

                                mCanShowLowPriorityDialog = false;
                            }
                        }
                    };
                    mFeedbackHandler.postDelayed(runnable, FeedbackDialogHelper.FEEDBACK_DIALOG_DELAY);
                }
            }
        }
    }

    /**
     * Looks up the oldest stored time across synced data and body metrics.
     */
    private class LoadStartOfFirstDayTask extends AsyncTask<Void, Void, Long> {
        private final Context mContext;

        private LoadStartOfFirstDayTask(Context context) {
            mContext = context;
            // Runs on the main thread when the task is created, so until the lookup returns, the
            // picker's lower bound is the currently shown time.
            mStartOfFirstDay = mTime;
        }

        @Override
        protected Long doInBackground(Void... args) {
            return UIHelper.getOldestDataTime(
                    ContentHandlerFactory.getSyncDataHandler(mContext),
                    ContentHandlerFactory.getBodyMetricsHandler(mContext));
        }

        @Override
        protected void onPostExecute(Long result) {
            // A null result keeps the lower bound that the constructor set.
            if (result != null) {
                mStartOfFirstDay = result;
            }
        }
    }

    /**
     * Upserts the logging flag: it sets the is_data_logging_enabled row to "true" and inserts the
     * row with its key only when no row was updated, then starts the logging service in the
     * foreground.
     */
    private static void startLoggerHost(final Context mContext) {
        try {
            final ContentResolver contentResolver = mContext.getContentResolver();
            final ContentValues cv = new ContentValues();
            cv.put("value", Boolean.valueOf(true).toString());
            String[] args = {"is_data_logging_enabled"};
            int changes = contentResolver.update(
                    DefaultKeyValueProvider.URI_DEFAULT_KEY_VALUE,
                    cv,
                    "key=?",
                    args);

            if (changes == 0) {
                cv.put("key", "is_data_logging_enabled");
                contentResolver.insert(DefaultKeyValueProvider.URI_DEFAULT_KEY_VALUE, cv);
            }
            Intent launchIntent = new Intent(mContext, LoggerHostService.class);
            IntentUtils.startForegroundServiceWithExceptionHandling(mContext, launchIntent);
        } catch (SQLiteFullException e) {
            Toast.makeText(mContext, mContext.getString(R.string.storage_full_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Loader id shared by initLoader in onCreate and destroyLoader in onDestroy.
     */
    private static final int MINICARD_LOADER_ID = 0;
    private final LoaderManager.LoaderCallbacks<CardItem> mMiniCardLoaderCallback =
            new LoaderManager.LoaderCallbacks<CardItem>() {
                @Override
                public Loader<CardItem> onCreateLoader(int id, Bundle args) {
                    return new MiniCardLoader(getApplicationContext());
                }

                @Override
                public void onLoadFinished(Loader<CardItem> loader, CardItem data) {
                    // A null card removes any mini card from the dashboard.
                    if (data == null) {
                        mDashboardHandler.clearMiniCard();
                    } else {
                        mDashboardHandler.setMiniCard(data);
                    }
                }

                @Override
                public void onLoaderReset(Loader<CardItem> loader) {
                    // Do nothing.
                }
            };

    private final SharedPreferences.OnSharedPreferenceChangeListener mSharedPrefListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    // Only three keys trigger work; a unit system change also rebuilds the tile
                    // list before the data refresh.
                    switch (key) {
                        case "weight_float":
                        case "app_usage_duration_limit":
                            handleDataChange();
                            break;
                        case "user_unit_system":
                            mDashboardHandler.swapContent(createTileListFromUserLayout());
                            handleDataChange();
                            break;
                        default:
                            break;
                    }
                }
            };

    /**
     * Its Handler is created along with the activity, so onChange runs on the main thread, where
     * handleDataChange reads and writes the pause flags.
     */
    private final ContentObserver mTableObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            handleDataChange();
        }
    };
}
