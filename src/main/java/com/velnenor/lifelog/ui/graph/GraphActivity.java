/*
 * Shows one activity type's logged data as paged graphs under day, week, month and year tabs, with
 * sharing, manual sleep entry and weight entry. onCreate reads the type, view type and start time
 * from the intent or saved state, and it closes the screen when the type is unknown. onStart loads
 * the oldest data time in the background and builds the pager adapter. setAdapterIfReady attaches
 * that adapter only after the entrance animation has also finished. Tab and page changes keep
 * mCurrentViewType and mCurrentDataIndex, which key the share intent. Manual sleep and weight
 * entries are written, then pushed into the adapter so the graphs update.
 */
package com.velnenor.lifelog.ui.graph;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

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
import com.velnenor.lifelog.logger.model.SleepData;
import com.velnenor.lifelog.logger.util.RuntimePermissionsUtils;
import com.velnenor.lifelog.model.ActivityDataHolder;
import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.model.DateAndTime;
import com.velnenor.lifelog.model.GoalWrapper;
import com.velnenor.lifelog.model.User;
import com.velnenor.lifelog.provider.ContentHandlerFactory;
import com.velnenor.lifelog.provider.SyncDataHandler;
import com.velnenor.lifelog.provider.WeightHandler;
import com.velnenor.lifelog.service.DataRetriever;
import com.velnenor.lifelog.service.GoalChecker;
import com.velnenor.lifelog.ui.ActionBarUtils;
import com.velnenor.lifelog.ui.RuntimePermissionActionHandler;
import com.velnenor.lifelog.ui.UIHelper;
import com.velnenor.lifelog.ui.graph.addedit.LaunchAddEditManualActivityInterface;
import com.velnenor.lifelog.ui.graph.addedit.ManualSleepActivity;
import com.velnenor.lifelog.utils.NotificationUtils;
import com.velnenor.lifelog.utils.SharedPreferencesHelper;
import com.velnenor.lifelog.utils.SpotifyUtils;
import com.velnenor.lifelog.utils.SystemUiUtils;
import com.velnenor.lifelog.utils.TimeUtils;
import com.velnenor.lifelog.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The activity for displaying the graph view for lifelog data
 */
public class GraphActivity extends AppCompatActivity implements TabLayout.OnTabSelectedListener,
        ViewPager.OnPageChangeListener, GraphFragmentPagerAdapter.ShareActivityIntentListener,
        LaunchAddEditManualActivityInterface {

    /**
     * Intent action that, together with the sleep type and both timestamp extras, opens the manual
     * sleep screen at once for a new span, with no delete option.
     */
    public static final String ACTION_ADD = "com.velnenor.sonymobile.activity.add";

    /**
     * Intent action that opens the manual sleep screen with a delete option; the result is then
     * handled as an edit of the sleep record found in that span.
     */
    public static final String ACTION_EDIT = "com.velnenor.sonymobile.activity.edit";

    /**
     * Key for data type extra
     */
    public static final String DATA_TYPE_EXTRA = "data_type_extra";

    /**
     * Key for view type extra
     */
    public static final String VIEW_TYPE_EXTRA = "view_type";

    /**
     * Key for time stamp extra
     */
    public static final String TIMESTAMP_EXTRA = "timestamp";

    /**
     * Key for end time stamp extra
     */
    public static final String TIMESTAMP_END_EXTRA = "end_timestamp";

    /**
     * Saved-state keys for the selected tab tag, the data index and the view type; onCreate reads
     * them back with the day tab, -1 and 0 as defaults.
     */
    private static final String CURRENT_TAB = "current_tab";

    private static final String CURRENT_DATA_INDEX = "current_data_index";

    private static final String CURRENT_VIEW_TYPE = "current_view_type";

    /**
     * Tab tags; the order in initialiseTabLayout and the switch in onTabSelected map day, week,
     * month and year to view types 0, 1, 2 and 3.
     */
    private static final String DAY_TAB = "day";

    private static final String WEEK_TAB = "week";

    private static final String MONTH_TAB = "month";

    private static final String YEAR_TAB = "year";

    /**
     * Value passed to the adapter for each sleep span added through the manual sleep screen.
     */
    private static final int DEFAULT_ADD_VALUE = 1;

    /**
     * Request codes for ManualSleepActivity; onActivityResult uses them to tell an add from an
     * edit.
     */
    private static final int ADD_MANUAL_ACTIVITY_REQUEST_CODE = 23;

    private static final int EDIT_MANUAL_ACTIVITY_REQUEST_CODE = 24;

    /**
     * Duration in milliseconds of the navigation slide-in and of the window color fade.
     */
    private static final long NAVIGATION_DURATION = 300L;

    /**
     * Duration in milliseconds of the pager fade and slide-up that runs once the adapter is
     * attached.
     */
    private static final long VIEWPAGER_DURATION = 250L;

    /**
     * A single-thread executor shared by every instance, so DialogChecker and GoalAnimationChecker
     * tasks run one at a time in the order they are submitted.
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    // Marks a missing time stamp extra
    private static final long NO_TIMESTAMP = -100;

    /**
     * Application context, set in onCreate after the type check; handler, preference and user
     * lookups go through it.
     */
    private Context mContext;

    /**
     * Time the adapter opens at: the timestamp extra, or the start of today when that extra is
     * absent.
     */
    private Long mCurrentDisplayTime;

    /**
     * Start and end, in millis, of the sleep span being added or edited; onActivityResult searches
     * for sleep records in this span and reports it to the adapter as the old span.
     */
    private long mOldStartTime;

    private long mOldEndTime;

    private GraphFragmentPagerAdapter mGraphFragmentPagerAdapter;

    /**
     * Running hint-dialog check; onStop cancels it and clears the reference.
     */
    private AsyncTask<ActivityType, Void, Integer> mDialogChecker;

    /**
     * Hint dialog shown by DialogChecker; onStop dismisses it.
     */
    private AlertDialog mHintDialog;

    private TabLayout mTabLayout;

    /**
     * Share intent for the page now shown; while it is null, the share item is disabled.
     */
    private Intent mShareActivityIntent;

    private ViewPager mViewPager;

    /**
     * Navigation header that setupStartTransition slides in; onDestroy clears it.
     */
    private View mNavigationContainer;

    /**
     * Fades the window background and status bar color in; onDestroy cancels it and strips its
     * listeners.
     */
    private ValueAnimator mWindowAnimator;

    /**
     * 0 for day, 1 for week, 2 for month and 3 for year, matching the switches in onCreate and
     * onTabSelected.
     */
    private int mCurrentViewType = 0;

    /**
     * Pager index of the page now shown; -1 until a page is selected, and reset to -1 on every tab
     * change.
     */
    private int mCurrentDataIndex = -1;

    /**
     * Index restored from saved state; setAdapterIfReady uses it once, then sets it back to -1.
     */
    private int mSavedDataIndex = -1;

    private ActivityType mActivityType = ActivityType.OTHER;

    /**
     * Cached once in onCreate; it decides whether the share menu, share intents and share
     * listeners are used at all.
     */
    private boolean mIsShareableActivityType;

    /**
     * Tag of the selected tab; it is saved with the instance state and used to reselect the tab
     * after recreation.
     */
    private String mCurrentTab = DAY_TAB;

    /**
     * True while the share button's hint animation runs, so onPrepareOptionsMenu and the share
     * click know to stop it.
     */
    private boolean mShowingHint;

    /**
     * Guards initializeData, so data loading starts once per instance even though onStart runs on
     * every return to the screen.
     */
    private boolean mIsDataInitialized;

    /**
     * Runs the allowed or denied action for the music permission request;
     * onRequestPermissionsResult forwards results to it.
     */
    private final RuntimePermissionActionHandler mRuntimePermissionActionHandler =
            new RuntimePermissionActionHandler();

    /**
     * Starts true on API 19 and below, where no entrance animation is set up. On Lollipop and
     * later, it becomes true when the navigation slide-in ends.
     */
    private boolean mTransitionFinished = Build.VERSION.SDK_INT <= 19;

    /**
     * Intent action, recorded in onCreate only when the type extra is absent; it is handed to the
     * adapter's constructor.
     */
    private String mStartAction;


    /**
     * Resolves the activity type and theme, restores or derives the tab and time to show, and
     * opens the manual sleep screen when the intent asks for it. The tabs are built last, once
     * mCurrentTab is known.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        final Bundle extras = intent.getExtras();
        String action = intent.getAction();
        // The type extra decides the theme, the title and the tab behavior. Without it, only the
        // action is kept.
        String typeExtra = extras.getString(DATA_TYPE_EXTRA);

        if (typeExtra == null) {
            if (action != null) {
                mStartAction = action;
            }
        } else {
            mActivityType = ActivityType.getActivityType(typeExtra);
        }

        // An unresolved type ends the activity before any layout is inflated, so nothing later in
        // onCreate runs.
        if (mActivityType == ActivityType.OTHER) {
            // Cannot get data type from bundle
            finish();
            return;
        }

        // The theme is set before setContentView so the inflated layout picks up the type's theme.
        setTheme(mActivityType.getTheme());
        mContext = getApplicationContext();

        setContentView(R.layout.activity_graph_view);

        // The entrance animation and the edge-to-edge system UI are set up only on Lollipop and
        // later; earlier versions rely on mTransitionFinished starting true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decor = getWindow().getDecorView();
            setupStartTransition(decor);
            setupSystemUi();
        }

        mViewPager = (ViewPager) findViewById(R.id.pager);

        mIsShareableActivityType = ActivityType.isShareableActivityType(mActivityType);

        // Saved state takes priority over the intent's view type, and the restored index goes to
        // mSavedDataIndex for setAdapterIfReady to use later.
        if (savedInstanceState != null) {
            mCurrentTab = savedInstanceState.getString(CURRENT_TAB, DAY_TAB);
            mCurrentViewType = savedInstanceState.getInt(CURRENT_VIEW_TYPE,
                    0);
            mSavedDataIndex = savedInstanceState.getInt(CURRENT_DATA_INDEX, -1);
        } else if (extras.getInt(VIEW_TYPE_EXTRA, -1) != -1) {
            // Use the view type supplied by the intent and select the matching tab
            mCurrentViewType = extras.getInt(VIEW_TYPE_EXTRA);

            // Maps the view type to a tab tag; for example, view type 2 selects the month tab, and
            // 7 falls back to the day tab with view type 0.
            switch (mCurrentViewType) {
                case 0:
                    mCurrentTab = DAY_TAB;
                    break;

                case 1:
                    mCurrentTab = WEEK_TAB;
                    break;

                case 2:
                    mCurrentTab = MONTH_TAB;
                    break;

                case 3:
                    mCurrentTab = YEAR_TAB;
                    break;

                default:
                    // Unknown tab, use default DAY_TAB to prevent crash
                    mCurrentTab = DAY_TAB;
                    mCurrentViewType = 0;
            }
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.graph_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setTitle(mActivityType.getTitleResId());
        }

        // A missing extra yields NO_TIMESTAMP; the boxed result is compared by value against the
        // long constant.
        mCurrentDisplayTime = extras.getLong(TIMESTAMP_EXTRA, NO_TIMESTAMP);

        if (NO_TIMESTAMP == mCurrentDisplayTime) {
            // Fallback is today's date at hour, minute and second zero in the default time zone.
            Calendar cal = Calendar.getInstance();
            cal.set(cal.get(Calendar.YEAR),
                    cal.get(Calendar.MONTH),
                    cal.get(Calendar.DAY_OF_MONTH),
                    0,
                    0,
                    0);
            mCurrentDisplayTime = cal.getTimeInMillis();
        }

        // A sleep add or edit request needs both timestamps; if either one is missing, the screen
        // only shows the graph.
        if (ActivityType.SLEEP.equals(mActivityType) &&
                (ACTION_ADD.equals(action) || ACTION_EDIT.equals(action))) {
            long startTime = extras.getLong(TIMESTAMP_EXTRA, NO_TIMESTAMP);
            long endTime = extras.getLong(TIMESTAMP_END_EXTRA, NO_TIMESTAMP);
            if (startTime != NO_TIMESTAMP && endTime != NO_TIMESTAMP) {
                DateAndTime editFromTime = convertMillisToDateAndTime(startTime, true);
                DateAndTime editToTime = convertMillisToDateAndTime(endTime, true);

                // On first creation, the manual sleep screen is launched. On recreation it is not
                // launched again; only the old span is restored, so the result that comes back can
                // still be matched.
                if (savedInstanceState == null) {
                    startManualSleepActivity(editFromTime, editToTime, ACTION_EDIT.equals(action));
                } else {
                    mOldStartTime = editFromTime.toMillis();
                    mOldEndTime = editToTime.toMillis();
                }
            }
        }

        // Tabs are built after mCurrentTab is settled, so the right one is selected.
        initialiseTabLayout();
    }

    /**
     * Lays the content out behind the status and navigation bars and sizes the bottom gradient to
     * the navigation bar's height. The gradient is hidden when there is no navigation bar or when
     * the version check fails.
     */
    private void setupSystemUi() {
        View gradient = findViewById(R.id.navigation_bar_gradient);

        if (gradient != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

                // Fix gradient height to height of navigation bar
                int navigationBarHeight = SystemUiUtils.getNavigationBarHeight(this);
                // A height of 0 means no navigation bar, so the gradient would have nothing to
                // cover.
                if (navigationBarHeight == 0) {
                    gradient.setVisibility(View.GONE);
                } else {
                    ViewGroup.LayoutParams lp = gradient.getLayoutParams();
                    lp.height = navigationBarHeight;
                    gradient.setLayoutParams(lp);
                }
            } else {
                gradient.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts two animations: the navigation container slides down and fades in, and the window
     * background and status bar fade in. The transparent bar colors set first let the status bar
     * color animate from nothing.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setupStartTransition(final View root) {
        final Window window = getWindow();
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);

        mNavigationContainer = root.findViewById(R.id.graph_navigation_container);
        // The slide-in needs the view's height, so it waits until the view has been measured.
        ViewUtils.waitForMeasure(mNavigationContainer, new ViewUtils.OnMeasuredCallback() {
            @Override
            public void onMeasured(View view, int width, int height) {

                // The view starts one full height above its place and fully transparent, then
                // moves to 0 and fades to opaque.
                view.setTranslationY(-view.getHeight());
                view.setAlpha(0);
                view.animate()
                        .translationY(0)
                        .alpha(1)
                        .setDuration(NAVIGATION_DURATION)
                        .setInterpolator(new FastOutSlowInInterpolator())
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // The end of the slide-in is one of the two conditions
                                // setAdapterIfReady waits for.
                                mTransitionFinished = true;
                                setAdapterIfReady();
                            }
                        })
                        .start();
            }
        });

        // Interpolates from 0, which is fully transparent black, to each target color. At fraction
        // 0.5, for example, the alpha and each channel are about halfway to the target.
        final ArgbEvaluator mColorEvaluator = new ArgbEvaluator();
        final int to = ContextCompat.getColor(this, R.color.graph_background_color);
        final int toStatusColor = mActivityType.getPrimaryDarkColor();

        mWindowAnimator = ValueAnimator.ofFloat(0, 1);
        mWindowAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (float) animation.getAnimatedValue();
                int color = (int) mColorEvaluator.evaluate(fraction, 0, to);
                root.setBackgroundColor(color);

                int colorStatus = (int) mColorEvaluator.evaluate(fraction, 0, toStatusColor);
                window.setStatusBarColor(colorStatus);
            }
        });
        mWindowAnimator.setInterpolator(new FastOutSlowInInterpolator());
        mWindowAnimator.setDuration(NAVIGATION_DURATION);

        mWindowAnimator.start();
    }

    /**
     * Attaches the adapter only when both the data load and the entrance transition have
     * completed; whichever finishes second makes the check pass. It then fades and slides the
     * pager up from half its height and moves to the start index.
     */
    private void setAdapterIfReady() {
        // Data is initialized (adapter is ready) && start transition has finished
        if (null != mGraphFragmentPagerAdapter && mTransitionFinished) {
            mViewPager.setAdapter(mGraphFragmentPagerAdapter);
            mViewPager.setAlpha(0);
            mViewPager.setTranslationY(mViewPager.getHeight() / 2f);
            mViewPager.animate()
                    .alpha(1)
                    .translationY(0)
                    .setDuration(VIEWPAGER_DURATION)
                    .setInterpolator(new FastOutSlowInInterpolator())
                    .start();
            mViewPager.addOnPageChangeListener(this);

            // This is only called once when the Pager Adapter is set properly.
            // For user selected displays we should not use the index given by the intent
            // if the view type has been restored (e.g., after screen rotation).
            int dataIndex;
            // A restored index wins over the adapter's initial index, so after rotation the page
            // the user was on is shown again.
            if (mSavedDataIndex > -1) {
                dataIndex = mSavedDataIndex;
            } else {
                dataIndex = mGraphFragmentPagerAdapter.getInitialDisplayIndex();
            }

            mViewPager.setCurrentItem(dataIndex, false);
            // Called directly so the share intent and share listener follow the start index
            // without waiting for a pager callback.
            onPageSelected(dataIndex);
            mSavedDataIndex = -1; // only needed for initializing index for ViewPager
        }
    }

    /**
     * Runs once per instance. It finds the oldest stored data time in the background and creates
     * the adapter from it, then queues the goal animation check.
     */
    private void initializeData() {
        if (!mIsDataInitialized) {
            new AsyncTask<Void, Void, Long>() {
                @Override
                protected Long doInBackground(Void... params) {
                    SyncDataHandler syncDataHandler = ContentHandlerFactory.getSyncDataHandler(mContext);
                    return UIHelper.getOldestDataTime(syncDataHandler,
                            ContentHandlerFactory.getBodyMetricsHandler(mContext));
                }

                @Override
                protected void onPostExecute(Long oldestDataTime) {
                    // The adapter is built only while the activity is still alive. A null oldest
                    // time leaves no adapter, so the pager stays empty.
                    if (null != oldestDataTime && !isFinishing() && !isDestroyed()) {
                        mGraphFragmentPagerAdapter = new GraphFragmentPagerAdapter(
                                getSupportFragmentManager(), mActivityType, mCurrentDisplayTime,
                                mCurrentViewType, mContext, oldestDataTime, mStartAction);
                        setAdapterIfReady();
                    }
                }
            }.execute();

            // Queued on the shared executor, so it runs after any earlier task queued there.
            new GoalAnimationChecker(this, mActivityType).executeOnExecutor(sExecutor);

            mIsDataInitialized = true;
        }
    }

    /**
     * For sleep, it opens the manual sleep screen for an 8-hour span with minutes dropped; for
     * weight, it shows a weight picker. Other types do nothing.
     */
    @Override
    public void onAddManualActivityButtonClicked(ActivityType activityType, final long periodStartTime) {

        if (ActivityType.SLEEP.equals(activityType)) {
            // For example, a period starting at 22:00 gives an end of 06:00 the next day.
            long periodEndTime = periodStartTime + 8 * DateUtils.HOUR_IN_MILLIS;
            DateAndTime start = convertMillisToDateAndTime(periodStartTime, false);
            DateAndTime end = convertMillisToDateAndTime(periodEndTime, false);
            startActivityForResult(ManualSleepActivity.createIntentForEditingWithoutDelete(this,
                    start, end), ADD_MANUAL_ACTIVITY_REQUEST_CODE);
        } else if (ActivityType.WEIGHT.equals(activityType)) {
            // The picker opens at the profile's current weight, in the profile's unit system.
            User user = User.getUser(mContext);
            float userWeightValue = user.getWeight();
            PickerDialogHelper.showWeightPicker(this, user.getUnitSystem(), userWeightValue,
                                                R.string.activity_weight, new PickerDialogHelper.WeightResultCallback() {
                        @Override
                        public void onSuccess(float pickedWeightInKg) {
                            weightValuePicked(pickedWeightInKg, periodStartTime);
                        }
                    }
            );
        }
    }

    /**
     * Records the old span before launching, so onActivityResult can find the record being edited
     * and report the old span to the adapter.
     */
    @Override
    public void onEditManualActivityButtonClicked(long periodStartTime, long periodEndTime) {
        mOldStartTime = periodStartTime;
        mOldEndTime = periodEndTime;

        DateAndTime start = convertMillisToDateAndTime(periodStartTime, true);
        DateAndTime end = convertMillisToDateAndTime(periodEndTime, true);
        startActivityForResult(ManualSleepActivity.createIntentForEditingWithDelete(this,
                start, end), EDIT_MANUAL_ACTIVITY_REQUEST_CODE);
    }

    /**
     * Records the span as the old span, then opens the manual sleep screen. An edit offers delete
     * and uses the edit request code; an add does neither.
     */
    private void startManualSleepActivity(final DateAndTime start, final DateAndTime end, boolean isEdit) {
        mOldStartTime = start.toMillis();
        mOldEndTime = end.toMillis();

        Intent intent;
        int requestCode;

        if (isEdit) {
            intent = ManualSleepActivity.createIntentForEditingWithDelete(this, start, end);
            requestCode = EDIT_MANUAL_ACTIVITY_REQUEST_CODE;
        } else {
            intent = ManualSleepActivity.createIntentForEditingWithoutDelete(this, start, end);
            requestCode = ADD_MANUAL_ACTIVITY_REQUEST_CODE;
        }

        startActivityForResult(intent, requestCode);
    }

    /**
     * Splits a time into date, hour and minute in the default time zone, with seconds always
     * dropped. When showMinutes is false, 22:47 becomes 22:00.
     */
    private static DateAndTime convertMillisToDateAndTime(long timeInMillis,
                                                          boolean showMinutes) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        int minute = showMinutes ? calendar.get(Calendar.MINUTE) : 0;
        return new DateAndTime(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY),
                minute);
    }

    /**
     * Inflates the share menu only for shareable types; other types fall back to the default menu
     * handling.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final boolean isItHandled;
        if (mIsShareableActivityType) {
            // Share button: only available for given activity types
            getMenuInflater().inflate(R.menu.graph_option_menu, menu);
            isItHandled = true;
        } else {
            isItHandled = super.onCreateOptionsMenu(menu);
        }
        return isItHandled;
    }

    /**
     * Enables the share item only once a share intent exists, and toggles the hint animation. The
     * hint starts when it is not dismissed, not running and the item is enabled; while it is
     * running, the next menu refresh stops it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shareMenuItem = menu.findItem(R.id.graph_menu_option_share);

        if (shareMenuItem != null) {
            // The dismissed flag is written only when the share item is clicked while the hint is
            // running.
            final boolean showHint = !SharedPreferencesHelper.isSocialSharingEntryHintDismissed(mContext);
            final boolean isItemEnabled = mShareActivityIntent != null;

            ActionBarUtils.setMenuItemEnabled(mContext, isItemEnabled, shareMenuItem);

            if (showHint && !mShowingHint && isItemEnabled) {
                // Share button: start the hint animation
                final View shareButton = findViewById(R.id.graph_menu_option_share);
                ActionBarUtils.startHintAnimation(shareButton);
                mShowingHint = true;
            } else if (mShowingHint) {
                final View shareButton = findViewById(R.id.graph_menu_option_share);
                ActionBarUtils.stopHintAnimation(shareButton);
                mShowingHint = false;
            }
        }

        return true;
    }

    /**
     * Starts data loading for every type. For the types listed, it also checks for a hint dialog
     * on each start. Music first needs READ_EXTERNAL_STORAGE: without it, the screen closes.
     */
    @Override
    protected void onStart() {
        super.onStart();

        switch (mActivityType) {
            case MUSIC:
                mRuntimePermissionActionHandler.requestRuntimePermission(this,
                        new RuntimePermissionActionHandler.ResultActions() {
                            @Override
                            public void allowed() {
                                // initializeData is guarded, so a repeat grant on a later start
                                // reloads nothing.
                                initializeData();
                                mDialogChecker = new DialogChecker(GraphActivity.this);
                                mDialogChecker.executeOnExecutor(sExecutor, mActivityType);
                            }

                            @Override
                            public void denied() {
                                finish();
                            }
                        },
                        Manifest.permission.READ_EXTERNAL_STORAGE);
                break;
            case PHOTO:
            case BROWSING:
            case WATCH:
            case GAME:
            case COMMUNICATION:
            case BOOKS:
            case ENTERTAINMENT:
            case APP_USAGE:
                initializeData();
                mDialogChecker = new DialogChecker(this);
                mDialogChecker.executeOnExecutor(sExecutor, mActivityType);
                break;
            default:
                initializeData();
                break;
        }
    }

    /**
     * Cancels the pending dialog check and dismisses any shown hint dialog, so none appears over a
     * stopped activity; queued analytics are uploaded here.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (null != mDialogChecker) {
            mDialogChecker.cancel(true);
            mDialogChecker = null;
        }
        if (null != mHintDialog) {
            mHintDialog.dismiss();
            mHintDialog = null;
        }
        Analytics.upload();
    }

    /**
     * Forwards the result to the handler, which calls the allowed or denied action given in
     * onStart.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        mRuntimePermissionActionHandler.onRequestPermissionsResult(this, requestCode,
                permissions, grantResults);
    }

    /**
     * Handles both manual sleep request codes. On success, it writes the change in the background,
     * then updates the adapter with the old and new spans. A result other than OK changes no data.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        if (requestCode == ADD_MANUAL_ACTIVITY_REQUEST_CODE ||
                requestCode == EDIT_MANUAL_ACTIVITY_REQUEST_CODE) {
            // Reset the notification dismiss count after manual addition of sleep data.
            NotificationUtils.resetSleepNotificationDismissCount(getApplicationContext());

            if (resultCode == Activity.RESULT_OK) {
                // ManualSleepActivity returns the picked span and a deleted flag under these keys.
                final DateAndTime from = (DateAndTime) data.getSerializableExtra("selected_from_time");
                final DateAndTime to = (DateAndTime) data.getSerializableExtra("selected_to_time");
                // A span counts as having duration only when it ends after it starts; for example,
                // 23:00 to 07:00 the next day is 8 hours and counts.
                final boolean hasDuration = to.toMillis() - from.toMillis() > 0;
                final boolean isDelete = data.getBooleanExtra("deleted", false);
                final DataRetriever dr = new DataRetriever(mContext);

                // Server and database calls run off the main thread; mOldStartTime and mOldEndTime
                // are read here after being set on the main thread.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        // Only the first sleep record found in the old span is edited or deleted.
                        // If none is found, the edited span is posted as a new activity, unless
                        // it was deleted or has no duration.
                        if (requestCode == EDIT_MANUAL_ACTIVITY_REQUEST_CODE) {
                            SyncDataHandler syncDataHandler =
                                    ContentHandlerFactory.getSyncDataHandler(mContext);
                            List<ActivityDataHolder<SleepData>> sleepList =
                                    syncDataHandler.getSleepData(mOldStartTime, mOldEndTime);

                            // Deletes when the span is empty or marked deleted, replaces when
                            // either end moved, and otherwise sends nothing.
                            if (!sleepList.isEmpty()) {
                                if (!hasDuration || isDelete) {
                                    dr.deleteActivityFromServer(
                                            sleepList.get(0).getActivityData().getServerId());
                                } else if (mOldStartTime != from.toMillis() ||
                                        mOldEndTime != to.toMillis()) {
                                    // Only replace the data if the time has been changed.
                                    dr.replaceActivityFromServer(
                                            sleepList.get(0).getActivityData().getServerId(),
                                            from.toMillis(),
                                            to.toMillis());
                                }
                            } else if (hasDuration && !isDelete) {
                                dr.postManualActivity(from.toMillis(), to.toMillis());
                            }
                        } else {
                            // Add Activity request
                            if (hasDuration) {
                                dr.postManualActivity(from.toMillis(), to.toMillis());
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {

                        // The adapter is null after onDestroy, so a result that finishes late is
                        // dropped.
                        if (!isFinishing() && null != mGraphFragmentPagerAdapter) {
                            if (requestCode == ADD_MANUAL_ACTIVITY_REQUEST_CODE) {
                                // An add reports the new span with DEFAULT_ADD_VALUE. An edit
                                // reports the old span and either the new one or {0, 0}.
                                mGraphFragmentPagerAdapter.onActivityAdded(from.toMillis(), to.toMillis(), DEFAULT_ADD_VALUE);
                            } else {
                                if (isDelete) {
                                    // {0, 0} indicates a delete
                                    mGraphFragmentPagerAdapter.onActivityEdited(mOldStartTime, mOldEndTime, 0, 0);
                                } else {
                                    mGraphFragmentPagerAdapter.onActivityEdited(mOldStartTime, mOldEndTime, from.toMillis(), to.toMillis());
                                }
                            }
                        }
                    }

                }.execute();
            }
        }
    }

    /**
     * Detaches the tab listener, the adapter's graph and share listeners, and the window animator.
     * Clearing the adapter makes pending background callbacks skip it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mTabLayout != null) {
            mTabLayout.removeOnTabSelectedListener(this);
        }

        // Share listeners are unregistered only for shareable types, the only case in which they
        // are registered.
        if (null != mGraphFragmentPagerAdapter) {
            mGraphFragmentPagerAdapter.unregisterAllGraphViewListeners();
            if (mIsShareableActivityType) {
                mGraphFragmentPagerAdapter.unregisterAllShareActivityIntentListeners();
            }
            mGraphFragmentPagerAdapter = null;
        }

        if (null != mWindowAnimator) {
            mWindowAnimator.cancel();
            mWindowAnimator.removeAllUpdateListeners();
            mWindowAnimator.removeAllListeners();
            mWindowAnimator = null;
        }
        mNavigationContainer = ViewUtils.clearField(mNavigationContainer);
    }

    /**
     * Builds the four tabs with fixed widths and tag-based view types, colors them, then selects
     * the tab whose tag equals mCurrentTab.
     */
    private void initialiseTabLayout() {
        mTabLayout = (TabLayout) findViewById(R.id.tab_layout);
        if (mTabLayout != null) {
            mTabLayout.setTabMode(TabLayout.MODE_FIXED);
            mTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
            mTabLayout.addTab(mTabLayout.newTab().setTag(DAY_TAB).setText(R.string.graph_activity_btn_day));
            mTabLayout.addTab(mTabLayout.newTab().setTag(WEEK_TAB).setText(R.string.graph_activity_btn_week));
            mTabLayout.addTab(mTabLayout.newTab().setTag(MONTH_TAB).setText(R.string.graph_activity_btn_month));
            mTabLayout.addTab(mTabLayout.newTab().setTag(YEAR_TAB).setText(R.string.graph_activity_btn_year));

            // Registered before the selection loop, so selecting a saved or intent tab runs
            // onTabSelected. The adapter does not exist yet at this point, so only the view type
            // and analytics are set.
            mTabLayout.addOnTabSelectedListener(this);

            int selectedColor = ContextCompat.getColor(this, R.color.graph_tab_bar_text_pressed_color);
            int normalColor = ContextCompat.getColor(this, R.color.graph_tab_bar_text_color);
            mTabLayout.setTabTextColors(normalColor, selectedColor);
            mTabLayout.setSelectedTabIndicatorColor(selectedColor);

            // Only the first tab with a matching tag is selected; an unknown tag leaves the
            // selection alone.
            int tabs = mTabLayout.getTabCount();
            for (int i = 0; i < tabs; i++) {
                TabLayout.Tab tab = mTabLayout.getTabAt(i);
                Object tag = null;
                if (tab != null) {
                    tag = tab.getTag();
                }
                if (tag != null && mCurrentTab.equals(tag)) {
                    tab.select();
                    break;
                }
            }
        }
    }

    /**
     * Maps the tab tag to a view type and an analytics screen, moves the share listener off the
     * old view, and rebuilds the pager for the new view type at its initial index.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {

        int viewType;
        String tabString = (String) tab.getTag();
        Screen screen;

        // A tag-less tab becomes an empty string, which falls into the day case of the switch.
        if (tabString == null) {
            tabString = "";
        }

        mCurrentTab = tabString;
        switch (tabString) {
            case WEEK_TAB:
                viewType = 1;
                screen = Screen.GRAPHVIEW_WEEK;
                break;
            case MONTH_TAB:
                viewType = 2;
                screen = Screen.GRAPHVIEW_MONTH;
                break;
            case YEAR_TAB:
                viewType = 3;
                screen = Screen.GRAPHVIEW_YEAR;
                break;
            case DAY_TAB:
            default:
                viewType = 0;
                screen = Screen.GRAPHVIEW_DAY;
                break;
        }

        // Every tab selection is reported as a screen view, including the selection made in
        // initialiseTabLayout.
        Analytics.createBuilder(AnalyticService.GOOGLE)
                .setAccountType(AccountType.CLIENT)
                .setScreen(screen)
                .reportEvents();

        // The old listener is keyed by the previous view type and index, so it must be removed
        // before both change below.
        if (mIsShareableActivityType && mCurrentViewType != viewType && null != mGraphFragmentPagerAdapter) {
            // Reset and initialize share activity listener (also on every view change)
            mGraphFragmentPagerAdapter.unregisterShareActivityIntentListener(mCurrentViewType
                    , mCurrentDataIndex, this);
        }
        mCurrentViewType = viewType;
        // The new view has no selected page yet. Setting -1 makes onPageSelected treat the start
        // index as a change.
        mCurrentDataIndex = -1;

        if (null != mViewPager && null != mGraphFragmentPagerAdapter) {
            mGraphFragmentPagerAdapter.changeView(mCurrentViewType);
            // Detaching and reattaching the same adapter makes the pager rebuild its pages after
            // changeView.
            mViewPager.setAdapter(null);
            mViewPager.setAdapter(mGraphFragmentPagerAdapter);
            mViewPager.setCurrentItem(mGraphFragmentPagerAdapter.getInitialDisplayIndex(), false);
            onPageSelected(mGraphFragmentPagerAdapter.getInitialDisplayIndex());
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        // Nothing if tab is unselected
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        // Nothing if tab is reselected
    }

    /**
     * Home closes the screen. Share starts the current share intent, stops and dismisses any
     * running hint, and reports the click.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean isItHandled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.graph_menu_option_share:
                // Share does nothing until a share intent has loaded for the current page.
                if (mShareActivityIntent != null) {
                    if (mShowingHint) {
                        final View shareButton = findViewById(R.id.graph_menu_option_share);
                        ActionBarUtils.stopHintAnimation(shareButton);
                        // The hint is marked dismissed only when share is used while the hint
                        // animation is running.
                        SharedPreferencesHelper.setSocialSharingEntryHintDismissed(mContext);
                    }

                    startActivity(mShareActivityIntent);

                    Event event = EventFactory.createEvent(EventCategory.GRAPHVIEW, EventAction.CLICK,
                            EventLabel.SOCIAL_SHARING_OPTION_BUTTON, mActivityType.name());
                    Analytics.createBuilder(AnalyticService.GOOGLE)
                            .setAccountType(AccountType.CLIENT)
                            .addUserEvent(event)
                            .reportEvents();
                }
                break;
            default:
                isItHandled = super.onOptionsItemSelected(item);
        }

        return isItHandled;
    }

    /**
     * Saves the tab, the view type and the data index. An index restored but not yet applied is
     * saved instead of the current one, so a second recreation before the adapter attaches keeps
     * it.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(CURRENT_TAB, mCurrentTab);
        outState.putInt(CURRENT_VIEW_TYPE, mCurrentViewType);

        if (mSavedDataIndex > -1) {
            outState.putInt(CURRENT_DATA_INDEX, mSavedDataIndex);
        } else {
            outState.putInt(CURRENT_DATA_INDEX, mCurrentDataIndex);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Nothing
    }

    /**
     * Moves the share listener to the newly selected page, takes that page's share intent if it is
     * already known, and refreshes the menu so the share item's state follows.
     */
    @Override
    public void onPageSelected(int position) {
        // The listener is removed only when the index really changed; the first call after a tab
        // change removes the one keyed by the new view type and -1.
        if (mIsShareableActivityType && mCurrentDataIndex != position && null != mGraphFragmentPagerAdapter) {
            // Reset and initialize share activity listener
            mGraphFragmentPagerAdapter.unregisterShareActivityIntentListener(mCurrentViewType
                    , mCurrentDataIndex, this);
        }
        mCurrentDataIndex = position;
        if (mIsShareableActivityType) {
            // Get share activity intent
            if (null != mGraphFragmentPagerAdapter) {
                // Reads whatever intent the adapter has now; a later load arrives through
                // onShareActivityIntentLoaded.
                mShareActivityIntent = mGraphFragmentPagerAdapter.getShareActivityIntent(mCurrentViewType
                        , mCurrentDataIndex);
                mGraphFragmentPagerAdapter.registerShareActivityIntentListener(mCurrentViewType
                        , mCurrentDataIndex, this);
            } else {
                mShareActivityIntent = null;
            }
            invalidateOptionsMenu();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Nothing
    }

    /**
     * Takes a loaded share intent only if it is for the view type and page now shown. For example,
     * a load for week index 3 is ignored once the user is on month index 0.
     */
    @Override
    public void onShareActivityIntentLoaded(int viewType, int dataIndex, Intent intent) {
        if (mCurrentViewType == viewType && mCurrentDataIndex == dataIndex) {
            mShareActivityIntent = intent;
            invalidateOptionsMenu();
        }
    }

    /**
     * Stores the picked weight for the period, copies it to the user profile when the period is
     * today, and adds it to the graph as a 1 ms span whose value is the weight.
     */
    private void weightValuePicked(float pickedWeightInKg, long periodStartTime) {
        WeightHandler handler = ContentHandlerFactory.getWeightHandler(mContext);
        handler.addWeightData(pickedWeightInKg, periodStartTime);

        // If adding weight for today, set the value as the current value of the user profile
        if (periodStartTime == TimeUtils.getStartOfDay(System.currentTimeMillis())) {
            User user = User.getUser(mContext);
            user.setWeight(pickedWeightInKg);
            user.persist();
        }

        if (null != mGraphFragmentPagerAdapter) {
            mGraphFragmentPagerAdapter.onActivityAdded(periodStartTime, periodStartTime + 1, pickedWeightInKg);
        }
    }


    /**
     * Handles showing of dialogs if necessary. The checks are performed in doInBackground() and
     * The UI changes are performed in onPostExecute().
     */
    private class DialogChecker extends AsyncTask<ActivityType, Void, Integer> {

        /**
         * Result codes that doInBackground hands to onPostExecute.
         */
        private static final int
                NO_DIALOG = 0, APP_USAGE_DIALOG = 1, SPOTIFY_SETTINGS_HINT_DIALOG = 2;

        /**
         * Inner class, so it can also set the outer mHintDialog.
         */
        private final Activity mActivity;

        private DialogChecker(Activity activity) {
            mActivity = activity;
        }

        /**
         * Picks at most one dialog. App usage access is checked first for every type; the music
         * hint follows only when access is granted, the hint is not dismissed and the music
         * service was used today. Any params count other than one is treated as OTHER.
         */
        @Override
        protected Integer doInBackground(ActivityType... params) {
            ActivityType activityType = ActivityType.OTHER;
            if (params != null && params.length == 1) {
                activityType = params[0];
            }

            final Context appContext = mActivity.getApplicationContext();
            final Integer chosenDialog;
            if (!RuntimePermissionsUtils.isAppUsageAccessGranted(appContext)) {
                chosenDialog = APP_USAGE_DIALOG;
            } else if (activityType == ActivityType.MUSIC
                    && !SharedPreferencesHelper.isSpotifySettingsHintDismissed(appContext)
                    && SpotifyUtils.isSpotifyUsedToday(appContext)) {
                chosenDialog = SPOTIFY_SETTINGS_HINT_DIALOG;
            } else {
                chosenDialog = NO_DIALOG;
            }

            return chosenDialog;
        }

        @Override
        protected void onPostExecute(final Integer dialogNumberToShow) {
            if (!mActivity.isFinishing()) {
                final int dialogToShow = dialogNumberToShow != null ? dialogNumberToShow : NO_DIALOG;
                switch (dialogToShow) {
                    case APP_USAGE_DIALOG:
                        mHintDialog = RuntimePermissionsUtils.createAppUsageManagerAccessSettingsDialog(mActivity);
                        mHintDialog.show();
                        break;
                    case SPOTIFY_SETTINGS_HINT_DIALOG:
                        mHintDialog = SpotifyUtils.createDeviceBroadcastDialog(mActivity);
                        mHintDialog.show();
                        break;
                    case NO_DIALOG:
                    default:
                        // Nothing
                        break;
                }
            }
        }
    }

    /**
     * Class that checks if an achieved goal needs a new animation when entering the graph view.
     * Updates the goal (if achieved) in the database and starts a new goal animation dialog.
     */
    private static class GoalAnimationChecker extends AsyncTask<Void, Void, Boolean> {

        /**
         * Tag under which the goal animation dialog is added.
         */
        private static final String GOAL_ANIMATION_TAG = "goal_animation_tag";

        private final Activity mActivity;

        private final Context mContext;

        private final ActivityType mActivityType;

        /**
         * Rounded goal value passed to the dialog; for example, 9876.6 becomes 9877. It is set in
         * doInBackground and read in onPostExecute.
         */
        private int mTarget;

        private GoalAnimationChecker(Activity activity, ActivityType activityType) {
            mActivity = activity;
            mContext = activity.getApplicationContext();
            mActivityType = activityType;
        }

        /**
         * Refreshes today's state for the type's goal. When the goal is reached, goal
         * notifications are on and its status is not 2 yet, it stores status 2 and the reached
         * time, so the animation is shown once per reached goal.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            SyncDataHandler sdHandler = ContentHandlerFactory.getSyncDataHandler(mContext);
            GoalWrapper goal = sdHandler.getGoalFromActivityType(mActivityType.getType());

            if (goal != null) {
                // Update goal status for today
                long currentTime = System.currentTimeMillis();
                long timeToday = TimeUtils.getStartOfDay(currentTime);
                GoalChecker.updateGoalWrapper(timeToday, currentTime, goal, mContext);

                if (goal.getGoalReached() && goal.getNotificationStatus() != 2 &&
                        NotificationUtils.isGoalsNotificationEnabled(mContext)) {
                    mTarget = Math.round(goal.getCurrentValue());
                    goal.setNotificationStatus(2);
                    goal.setReachedTime(System.currentTimeMillis());

                    List<GoalWrapper> goalWrapperList = new ArrayList<>();
                    goalWrapperList.add(goal);
                    sdHandler.updateGoals(goalWrapperList);
                    return true;
                }
            }
            return false;
        }

        /**
         * Only a true result with a live activity dismisses the type's goal notifications and adds
         * the animation dialog.
         */
        @Override
        protected void onPostExecute(Boolean newAnimation) {
            if (Boolean.TRUE.equals(newAnimation) && !mActivity.isFinishing() &&
                    !mActivity.isDestroyed()) {
                GoalChecker.dismissGoals(mContext, mActivityType.getType());
                DialogFragment dm = GoalAnimationDialog.newInstance(mActivityType, mTarget);
                showAllowingStateLoss(mActivity.getFragmentManager(), dm, GOAL_ANIMATION_TAG);
            }
        }

        /**
         * Commits with state loss allowed, so adding the dialog after the activity has saved its
         * state does not throw; the dialog may then be missing after recreation.
         */
        private void showAllowingStateLoss(FragmentManager fm, DialogFragment dm, String tag) {
            // Same as dm.show(fm, tag), but using commitAllowingStateLoss()
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(dm, tag);
            ft.commitAllowingStateLoss();
        }
    }

}
