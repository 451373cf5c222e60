/*
 * Turns horizontal scrolling into movement through time: scroll position maps to a timestamp, and
 * a list of day components is loaded in the background around the day under the character. Each
 * scroll or travel update goes through updatePosition, which finds the current day and time and
 * then drives the time label, the date and weather buttons, the sky and mountain tint, the
 * character animation and any listeners. When a physical activity is under the character, two
 * dynamics tasks move the mountain background on their own; two OR-combined SharedBooleans hold
 * back that travel and deferred data reloads while the user drags, a scroll-to-time runs or the
 * day is played back. The constructor builds everything with the scene paused, onSceneCreated
 * resets to the current time and starts loading, and the first few draws lead to onReadyToAnimate
 * resuming the scene.
 */
package com.velnenor.lifelog.journeyview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.graphics.Canvas;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.velnenor.flix.backend.FlixView;
import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentListeners;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.Rectangle;
import com.velnenor.flix.components.RippleButton;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.ScrollContainer;
import com.velnenor.flix.components.accessibility.AccessibleButton;
import com.velnenor.flix.components.accessibility.AccessibleButtonListener;
import com.velnenor.flix.components.util.ActivityEventDispatcher;
import com.velnenor.flix.components.util.ActivityEventListener;
import com.velnenor.flix.components.util.ActivityLifeCycleListener;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.components.util.TextAppearance;
import com.velnenor.flix.debug.FlixConfiguration;
import com.velnenor.flix.debug.FlixUsageWarnings;
import com.velnenor.flix.debug.Logx;
import com.velnenor.flix.util.BitmapCache;
import com.velnenor.flix.util.DynamicsTask;
import com.velnenor.flix.util.LinearDynamics;
import com.velnenor.flix.util.Scheduler;
import com.velnenor.flix.util.ScrollHelper;
import com.velnenor.flix.util.SharedBoolean;
import com.velnenor.flix.util.SpringDynamics;
import com.velnenor.flix.util.U;
import com.velnenor.flix.util.Utils;
import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.Screen;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.journeyview.background.MountainScene;
import com.velnenor.lifelog.journeyview.background.SkyGradientModifier;
import com.velnenor.lifelog.journeyview.data.DataProvider;
import com.velnenor.lifelog.logger.connecteddevices.ConnectedDevicesUtil;
import com.velnenor.lifelog.logger.smartwear.UserProfileContract;
import com.velnenor.lifelog.model.ActivitySegment;
import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.model.User;
import com.velnenor.lifelog.model.WeatherItem;
import com.velnenor.lifelog.ui.TimelineActivity;
import com.velnenor.lifelog.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Root scroll container of the journey scene; it handles the scene's lifecycle callbacks and taps
 * on activity segments inside days.
 */
public class JourneyMain extends ScrollContainer implements Scene.LifeCycleListener, ActivitySegmentClickedListener {

    /**
     * Used by catchUpToPosition: once the view is more than two days past either edge of the last
     * active day, the day list is rebuilt around the current time.
     */
    private static final long FAR_AWAY_FROM_DATA = DateUtils.DAY_IN_MILLIS * 2;
    /**
     * Used by catchUpToPosition when no day has been active yet: times outside the scroll-origin
     * day's start plus 26 hours cause a reset.
     */
    private static final long ONE_DAY_AWAY_FROM_DATA = DateUtils.HOUR_IN_MILLIS * 26;
    /**
     * Delay that onDataChanged waits before replaceData runs; each new call restarts the wait.
     */
    private final long mMinUpdateInterval;

    /**
     * Limit for the travel offset and the background scroll offset; isOutOfRange reports values
     * past plus or minus this amount, and callers then set the value back to zero.
     */
    private static final float NORMAL_VALUE_RANGE = 3000000F;

    /**
     * Client tokens for mTravelingBlocked; travel stays blocked while either token is set.
     */
    private static final Object CLIENT_SCROLLING = new Object();
    private static final Object CLIENT_PLAY_THE_DAY = new Object();

    /**
     * Task ids, so that removeTasks can cancel a running playback or a pending reload before
     * another is started.
     */
    private final Object TASKID_PLAY_THE_DAY = new Object();
    private final Object TASKID_DATA_CHANGED = new Object();

    private final Activity mActivity;

    private MountainScene mMountainScene;
    private Rectangle mSky;

    private User mUser;
    private MainCharacter mMainCharacter;
    private Image mTimeIndicatorContainer;
    private Image mTimeIndicatorArrow;
    private Label mTimeIndicatorLabel;
    private DateButton mDateButton;
    private WeatherButton mWeatherButton;
    private GotoNowButton mGotoNowButton;
    private DayList mDayList;

    /**
     * mPrevCalendar holds the day last shown in the date button; updateTime compares it with
     * mCurrentCalendar to see when the day changes.
     */
    private Calendar mPrevCalendar;
    private Calendar mCurrentCalendar;
    /**
     * Set when replaceData runs while updates are blocked, so the reload is run again once the
     * block is released.
     */
    private boolean mDataUpdateNeeded;


    private WindowedLoader mDayWindowedLoader;
    private DayResourceLoader mDayResourceLoader;
    private Day mLastActiveDay;
    private Day mCurrentDay;
    /**
     * Latest value of the travel dynamics; only the mountain position uses it, so the scroll
     * position and the time stay fixed during travel.
     */
    private float mTravelOffset;

    /**
     * Account creation time, parsed in loadUser; calculateScrollBounds uses it as the lower scroll
     * bound when it is greater than zero.
     */
    private long mValidFromTime;

    private ActivityType mCurrentPhysicalActivity;
    private WeatherItem mCurrentWeather;

    private TimeOfDayModifier mTimeOfDayModifier;

    /**
     * mTravelingSpeedTask eases the speed of mTravelTask toward the speed of the current activity;
     * mTravelingBlocked stops the pair from starting while any client holds it.
     */
    private DynamicsTask<SpringDynamics> mTravelingSpeedTask;
    private SharedBoolean mTravelingBlocked;
    private DynamicsTask<LinearDynamics> mTravelTask;
    private SharedBoolean mDataUpdateBlocked;

    /**
     * mStartOfDayTime is the start of the day containing mCurrentTime; mActualTime is the wall
     * clock with seconds set to 30, refreshed once a minute.
     */
    private long mStartOfDayTime;
    private long mCurrentTime;
    private long mActualTime;

    /**
     * The time that scroll position 0 stands for, and the start of its day; positions and times
     * are measured from here while no day is loaded, and day loading indexes from the start of
     * this day.
     */
    private long mScrollOriginStartOfDayTime;
    private long mScrollOriginTime;

    private DataProvider mDataProvider;

    /**
     * -1 lets the current physical activity choose the character animation; any other value
     * overrides it, and scrollToPosition uses 5 while it snaps.
     */
    private int mForcedCharacterAnim;

    private List<TimeChangeListener> mTimeChangeListeners;
    private List<ActivityDataListener> mActivityDataListeners;

    /**
     * Draws since the activity last stopped; onDraw resumes the scene after the third one.
     */
    private int mDrawCount;

    /**
     * Set when the UI is hidden by a memory trim, so the next onReadyToAnimate jumps back to the
     * current time.
     */
    private boolean mAppInBackground;

    /**
     * Target of the scroll-to-time in progress, or 0 when none runs; resetToTime uses it as the
     * new origin so a reset during the snap keeps the target's day.
     */
    private long mScrollingToTime;

    /**
     * Sum of the scroll positions dropped by each resetToTime, so the mountains stay in place when
     * the scroll position goes back to 0.
     */
    private long mBackgroundScrollOffset;

    /**
     * Builds the whole scene graph and its helpers while the scene is paused; the order matters,
     * since setupActivityLifecycle pauses the scene until the first frames have drawn, and the
     * scroll listeners use mTravelingBlocked, which setupTraveling creates afterwards but before
     * any touch can arrive.
     */
    public JourneyMain(Scene scene, TimelineActivity activity, ActivityEventDispatcher eventDispatcher) {
        super(scene, false);
        mActivity = activity;

        // 5000 if a connected device host app is installed, otherwise 1000
        mMinUpdateInterval = ConnectedDevicesUtil.isAnyHostAppInstalled(mActivity)
                ? JourneyConfig.MIN_UPDATE_INTERVAL_SMARTWEAR : JourneyConfig.MIN_UPDATE_INTERVAL;

        // Any failure during setup is logged and rethrown unchecked, so the scene never exists
        // half-built.
        try {
            FlixConfiguration.setDebugEnabled(false);

            mPrevCalendar = Calendar.getInstance();
            mCurrentCalendar = Calendar.getInstance();
            JourneyUtils.setupTimeFormat(scene);

            // The second argument is 512 by 512 dpi units times 4.
            scene.setBitmapCache(new BitmapCache(0.05F),
                    U.dpi(512.0F) * U.dpi(512.0F) * 4);

            mDataProvider = new DataProvider(scene.getContext());

            // OR combination: updates stay blocked while any set() is in effect; when the block
            // ends and replaceData was turned away meanwhile, onDataChanged schedules the reload
            // again.
            mDataUpdateBlocked = new SharedBoolean(SharedBoolean.OR);
            mDataUpdateBlocked.addListener(new SharedBoolean.Listener() {

                @Override
                public void onValueChanged(SharedBoolean value, boolean isTrue) {
                    if (!isTrue) {
                        if (mDataUpdateNeeded) {
                            onDataChanged();
                        }
                    }
                }
            });

            mForcedCharacterAnim = -1;

            // Setup order: setupDaysBackgroundLoading runs last, and the null checks on
            // mDayWindowedLoader in resetToTime and scrollToTime cover calls made before it
            // exists.
            prepareForDrawing();
            scene.setAutoInvalidation(2);

            loadUser();
            setupScene();
            setupActivityLifecycle(eventDispatcher);
            setupScrolling();
            setupTraveling();
            setupDaysBackgroundLoading();

        } catch (Exception e) {
            Logx.e(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * A press blocks travel and stops playback, so automatic motion does not fight the finger;
     * releasing the block when scrolling stops restarts travel through the mTravelingBlocked
     * listener.
     */
    private void setupScrolling() {
        final ScrollHelper scrollHelper = getScrollHelper();
        scrollHelper.setDirection(2, true);

        scrollHelper.setPixelPreciseParams();
        scrollHelper.adjustFlingSpeed(0.7F);
        scrollHelper.adjustFlingAcceleration(1.08F);
        scrollHelper.adjustFlingFriction(2.5F);
        scrollHelper.adjustFlingVelocityThreshold(5);
        scrollHelper.adjustRubberbandLength(0.3F);

        scrollHelper.addListener(new ScrollHelper.Listener.Adapter() {

            @Override
            public void onPress(float startPosition) {
                mTravelingBlocked.set(CLIENT_SCROLLING);
                abortTasks();
            }

            @Override
            public void onStop(float scrollEndPosition) {
                // Rounds the resting position to a whole pixel before travel can start again.
                scrollHelper.moveTo(Math.round(scrollEndPosition));
                mTravelingBlocked.unset(CLIENT_SCROLLING);
            }
        });
    }

    /**
     * mTravelTask runs linear dynamics toward positive infinity, and mTravelingSpeedTask, a
     * spring, sets their speed on every update, so travel speeds up and slows down smoothly; each
     * travel step sets mTravelOffset and calls updatePosition.
     */
    private void setupTraveling() {
        mTravelingBlocked = new SharedBoolean(SharedBoolean.OR);
        mTravelingBlocked.addListener(new SharedBoolean.Listener() {

            @Override
            public void onValueChanged(SharedBoolean value, boolean isTrue) {
                // Unblocking restarts travel right away; startTraveling itself checks the current
                // activity and whether travel is already running.
                if (!isTrue) {
                    startTraveling();
                }
            }
        });
        mTravelTask = new DynamicsTask<LinearDynamics>(new LinearDynamics()) {

            @Override
            public void onUpdate(LinearDynamics dynamics, float value, float delta) {
                mTravelOffset = value;
                updatePosition();

                // Puts the dynamics value back to zero once it passes NORMAL_VALUE_RANGE, so the
                // offset stays within that range during long travel.
                if (isOutOfRange(value)) {
                    dynamics.setValue(0);
                }
            }
        };
        // Keeps the task scheduled even when the dynamics report rest; only stopTraveling removes
        // it.
        mTravelTask.setFinishOnResting(false);
        mTravelTask.getDynamics().setTarget(Float.POSITIVE_INFINITY);

        mTravelingSpeedTask = new DynamicsTask<SpringDynamics>(new SpringDynamics(10, 1)) {

            @Override
            public void onUpdate(SpringDynamics dynamics, float value, float delta) {
                mTravelTask.getDynamics().setSpeed(value);
            }
        };
    }

    /**
     * Called again on every activity start, so changes to the profile reach the character and the
     * lower scroll bound.
     */
    private void loadUser() {
        mUser = User.getUser(getScene().getContext());
        mValidFromTime = TimeUtils.parseTimestring(mUser.getAccountCreatedDate());
    }

    /**
     * The one TimeOfDayModifier is shared by the mountains and the time indicator, so updateTime
     * tints both from a single progress value.
     */
    private void setupScene() {
        final Scene scene = getScene();

        mTimeOfDayModifier = new TimeOfDayModifier();

        mSky = new Rectangle(scene);
        addChild(mSky);

        mSky.addModifier(new SkyGradientModifier(512));

        mMountainScene = new MountainScene(scene, mTimeOfDayModifier);
        addChild(mMountainScene);

        mDayList = new DayList(scene);
        addChild(mDayList);

        createMainCharacter();
        createTimeIndicator(mTimeOfDayModifier);
        createDateInfo();
        createWeatherInfo();
        createGotoNowButton();
    }

    /**
     * onEstimateResourceSize reports 1 for every day, so the 20 here is measured in days; the
     * loader loads around the caching index that updatePosition sets to the current day's index.
     */
    private void setupDaysBackgroundLoading() {
        mDayResourceLoader = new DayResourceLoader();
        WindowedCache dayCache = new WindowedCache(20, mDayResourceLoader);
        mDayWindowedLoader = new WindowedLoader(dayCache);
        mDayWindowedLoader.setCachingSafeThreshold(2);
    }

    /**
     * The scene starts paused. Stopping pauses it and resets mDrawCount, so after the next start
     * onDraw again waits three frames before resuming; starting reloads the user and the character
     * graphics; destruction closes the loader and destroys the view.
     */
    private void setupActivityLifecycle(ActivityEventDispatcher eventDispatcher) {
        getScene().pause();
        eventDispatcher.addListener(new ActivityLifeCycleListener.Adapter() {

            @Override
            public void onActivityStopped() {
                getScene().pause();
                mDrawCount = 0;
            }

            @Override
            public void onActivityStarted() {
                loadUser();
                updateMainCharacterResources();
                getScene().invalidate();
            }

            @Override
            public void onActivityDestroyed() {
                mDayWindowedLoader.close();
                ((FlixView)getScene().getView()).destroy();
            }
        });

        eventDispatcher.addListener(new ActivityEventListener.Adapter() {

            @Override
            public void onTrimMemory(int level) {
                // Only TRIM_MEMORY_UI_HIDDEN counts as going to the background; other trim levels
                // are ignored.
                if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
                    mAppInBackground = true;
                }
            }
        });
    }

    /**
     * Resumes the scene; if the UI was hidden in the meantime, scrolls back to the current time
     * once.
     */
    public void onReadyToAnimate() {
        getScene().resume();

        if (mAppInBackground) {
            gotoNow();
            mAppInBackground = false;
        }
    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onDraw(Canvas canvas) {
        // Draws 0, 1 and 2 ask for another frame, draw 3 posts onReadyToAnimate to run after this
        // pass, and later draws do nothing because the count has passed 3.
        if (mDrawCount < 3) {
            // Keep invalidating until we have drawn a few frames.
            getScene().invalidate();
        } else if (mDrawCount == 3) {

            // Resume the scene after this draw pass.
            getScene().getView().post(new Runnable() {

                @Override
                public void run() {
                    onReadyToAnimate();
                }
            });
        }
        mDrawCount++;
    }

    /**
     * Adds an invisible accessible button the size of the character; tapping it opens the content
     * dialog for the physical activity segment under the character, and does nothing when no day
     * is current or no segment is found.
     */
    private void createMainCharacter() {
        mMainCharacter = new MainCharacter(getScene());
        updateMainCharacterResources();
        // 5 is also what getCharacterAnim returns when no activity type maps to an animation.
        mMainCharacter.setActivityAnim(5);
        mMainCharacter.resetActivityAnim();

        addChild(mMainCharacter);

        final AccessibleButton button = new AccessibleButton(getScene());
        mMainCharacter.addChild(button);
        button.addButtonListener(new AccessibleButtonListener.Adapter() {

            @Override
            public void onClick(Button component, float x, float y) {
                if (mCurrentDay != null) {
                    ActivitySegment item = mCurrentDay.getActivityData().getPhysicalItemAt(mCurrentTime);
                    if (item != null) {
                        Event event = EventFactory.createScreenEvent(Screen.JOURNEYVIEW,
                                EventAction.CLICK, item.getActivityType().getType());
                        Analytics.createBuilder(AnalyticService.GOOGLE)
                                .setAccountType(AccountType.CLIENT)
                                .addUserEvent(event)
                                .reportEvents();
                        ContentDialogHelper.launchContentDialog(item, mActivity);
                    }
                }
            }
        });

        button.setConsumeTouchEvents(false);
        button.setSizeTo(mMainCharacter);

        // Keeps the button the same size as the character and centred on it whenever the
        // character's size changes.
        mMainCharacter.getListeners().addListener(new ComponentListeners.BoundsChangeListener() {

            @Override
            public void onSizeChanged(Component component, float width, float height) {
                button.setSizeTo(component);
                button.setPosition(component.getPointX(0.5F), component.getPointY(0.5F));
            }
        });
    }

    /**
     * Resource pack 0 when the user's gender is MALE, 1 otherwise; the null check covers calls
     * made before the character exists.
     */
    private void updateMainCharacterResources() {
        if (mMainCharacter != null) {
            int res = mUser.getGender() == UserProfileContract.Gender.MALE ? 0 : 1;
            mMainCharacter.setResourcePack(res);
        }
    }

    /**
     * The label starts with a sample time of 12:22 in the user's time format, so it is measured
     * from a realistic string; onLayout then sets the container height to that label height.
     */
    private void createTimeIndicator(TimeOfDayModifier timeOfDayModifier) {
        final Scene scene = getScene();
        mTimeIndicatorContainer = new Image(scene, R.drawable.current_time_background);
        addChild(mTimeIndicatorContainer);

        // The background is made 1.5 times its drawable width, leaving room around the time text.
        mTimeIndicatorContainer.setWidth(mTimeIndicatorContainer.getWidth() * 1.5F);

        mTimeIndicatorContainer.setAlpha(0.8F);
        mTimeIndicatorContainer.addModifier(timeOfDayModifier);

        Calendar pseudoCalendar = JourneyUtils.obtainCalendar();
        pseudoCalendar.set(Calendar.HOUR_OF_DAY, 12);
        pseudoCalendar.set(Calendar.MINUTE, 22);

        CharSequence dummyText = formatCurrentTime(pseudoCalendar);
        JourneyUtils.recycleCalendar(pseudoCalendar);

        mTimeIndicatorLabel = new Label(scene, dummyText, TextAppearance.BODY2);
        mTimeIndicatorContainer.addChild(mTimeIndicatorLabel);
        mTimeIndicatorLabel.setAutoRefreshLayout(false);

        mTimeIndicatorArrow = new Image(scene, R.drawable.journeyview_time_indicator);
        addChild(mTimeIndicatorArrow);
    }

    private void createDateInfo() {
        mDateButton = new DateButton(getScene());
        addChild(mDateButton);
    }

    private void createWeatherInfo() {
        mWeatherButton = new WeatherButton(getScene());
        addChild(mWeatherButton);
        mWeatherButton.setToHidden();
    }

    /**
     * The button starts hidden; updateGotoNowButton shows it once the view is more than ten
     * minutes behind now.
     */
    private void createGotoNowButton() {
        mGotoNowButton = new GotoNowButton(getScene());
        mGotoNowButton.setButtonListener(new RippleButton.RippleButtonListener.Adapter() {

            @Override
            public void onClick(Button component, float x, float y) {
                gotoNow();
            }
        });
        addChild(mGotoNowButton);
        mGotoNowButton.setToHidden();
    }

    /**
     * Layout comes first so that widths exist for position maths; the actual time is set before
     * resetToTime makes it the origin, and loading starts last so the first days load around that
     * origin.
     */
    @Override
    public void onSceneCreated(Scene scene, int prevWidth, int prevHeight) {
        layout(prevWidth, prevHeight);

        updateActualTime();
        setupActualTimeAutoUpdate();
        resetToTime(mActualTime);

        randomize();

        mDayWindowedLoader.start();
    }

    /**
     * Stacks the bottom of the scene: the time indicator sits bottom-centre, the arrow above it
     * and the character on the arrow; the date and weather buttons sit in the top corners below
     * the status and action bars.
     */
    @Override
    protected void onLayout(float width, float height) {
        final Scene scene = getScene();

        setSize(width, height);
        setInnerMargin(U.grid(), 0, U.grid(), 0);

        // The mountain scene has to be laid out before its road is looked up, because the sky
        // fills the height left above the road.
        mMountainScene.layout(width, height);
        Component road = mMountainScene.findByName("MountainScene.Road");
        mSky.setSize(width, height - road.getHeight());

        Layouter.place(mSky, 0.5F, 1, road, 0.5F, 0);

        int statusBarHeight = Utils.getStatusBarHeight();
        int actionBarHeight = Utils.getActionBarHeight(scene.getContext());

        mTimeIndicatorContainer.setHeight(mTimeIndicatorLabel.getHeight());
        Layouter.place(mTimeIndicatorContainer, 0.5F, 1, this, 0.5F, 1);
        mTimeIndicatorContainer.moveY(-U.grid(0.25F));

        Layouter.place(mTimeIndicatorArrow, 0.5F, 1, mTimeIndicatorContainer, 0.5F, 0);
        mTimeIndicatorArrow.moveY(-U.grid(0.25F));

        Layouter.place(mMainCharacter, mTimeIndicatorArrow, 0.5F, 0);

        mWeatherButton.layout();
        Layouter.placeX(mWeatherButton, 1.0F, this, 1.0F, 2);
        Layouter.placeY(mWeatherButton, 0.0F, this, 0.0F);
        mWeatherButton.moveY(statusBarHeight + actionBarHeight);

        mDateButton.layout();
        Layouter.placeX(mDateButton, 0.0F, this, 0.0F, 2);
        Layouter.placeY(mDateButton, 0.0F, this, 0.0F);
        mDateButton.moveY(statusBarHeight + actionBarHeight);

        Layouter.placeX(mGotoNowButton, 1.0F, this, 1.0F, 2);
        // Centres the go-to-now button vertically between the bottom of the date button and the
        // top of the road.
        Layouter.placeBetweenY(0.5f, mGotoNowButton, 0.5f, mDateButton, 1.0f, road, 0.0f);
        Layouter.snapToPixel(mGotoNowButton);

        Layouter.snapDescendantsToPixel(this);
    }

    private void gotoNow() {
        FlixUsageWarnings.assertMainThread();

        scrollToTime(mActualTime, null);
    }

    /**
     * monthOfYear follows Calendar numbering, as it is passed straight to Calendar.set; the time
     * becomes 00:00:30 of that day, then is clamped between account creation and now.
     */
    public void goToTime(int year, int monthOfYear, int dayOfMonth) {
        FlixUsageWarnings.assertMainThread();

        Calendar calendar = JourneyUtils.obtainCalendar();
        calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 30);
        long timeMillis = calendar.getTimeInMillis();
        JourneyUtils.recycleCalendar(calendar);

        timeMillis = Utils.clamp(timeMillis, mValidFromTime, mActualTime);
        scrollToTime(timeMillis, null);
    }

    /**
     * Snaps to 30 seconds after the start of the day shown now, then plays that day; the day is
     * captured at call time, so the playback keeps to it even if mCurrentDay changes during the
     * snap.
     */
    public void playTheDay() {
        FlixUsageWarnings.assertMainThread();

        final Day currentDay = mCurrentDay;
        if (currentDay != null) {
            scrollToTime(currentDay.getStartOfDayTime() + (DateUtils.MINUTE_IN_MILLIS / 2),
                    new Runnable() {

                        @Override
                        public void run() {
                            runPlayTheDay(currentDay);
                        }
                    });
        }
    }

    public void goToTime(long timeMillis) {
        FlixUsageWarnings.assertMainThread();

        timeMillis = Utils.clamp(timeMillis, mValidFromTime, mActualTime);
        scrollToTime(timeMillis, null);
    }

    /**
     * When the target's day is not loaded, the list is rebuilt first: a target more than ten days
     * away is approached from ten days short on the near side, so the snap animates only ten days.
     * For example, from the 1st to the 31st the reset goes to the 21st, then snaps forward.
     */
    private void scrollToTime(final long time, final Runnable onFinish) {

        Day day = mDayList.getDayAtTime(time);
        if (day == null) {
            long distance = Math.abs(time - mCurrentTime);
            if (distance > DateUtils.DAY_IN_MILLIS * 10) {
                resetToTime(mCurrentTime < time
                        ? time - DateUtils.DAY_IN_MILLIS * 10
                        : time + DateUtils.DAY_IN_MILLIS * 10);
            } else {
                // A target within ten days is reached from a list rebuilt at the current time.
                resetToTime(mCurrentTime);
            }

            if (mDayWindowedLoader != null) {
                // Makes the loader drop every loaded day until the target's own day arrives, so
                // that day appears first; this replaces the origin day that resetToTime just asked
                // for.
                mDayResourceLoader.abortLoadingUntil(TimeUtils.getStartOfDay(time));
                mDayWindowedLoader.reset();
            }
        }

        // Set after the reset, so the reset above used the given origin; later resets during the
        // snap start from this target.
        mScrollingToTime = time;
        float targetPosition = calculatePositionAtTime(time);

        scrollToPosition(targetPosition, onFinish);
    }

    /**
     * During the snap, data updates are blocked, playback and travel stop, the character is forced
     * to animation 5 and the snap is stiffer; both endings restore these, but only a finished snap
     * runs onFinish, catches up to the position and restarts travel.
     */
    private void scrollToPosition(float position, final Runnable onFinish) {

        mDataUpdateBlocked.set();
        abortTasks();

        getScrollHelper().abort();
        mForcedCharacterAnim = 5;

        final float defaultSnapStiffness = getScrollHelper().getSnapStiffness();
        getScrollHelper().adjustSnapStiffness(4);

        getScrollHelper().snapTo(position, new ScrollHelper.SnapListener() {

            @Override
            public void onSnapFinished(float value) {
                getScrollHelper().setSnapStiffness(defaultSnapStiffness);
                mForcedCharacterAnim = -1;
                mScrollingToTime = 0;

                if (onFinish != null) {
                    onFinish.run();
                }

                catchUpToPosition();
                // Releasing the block here may start a reload that was held back while snapping.
                mDataUpdateBlocked.unset();
                startTraveling();
            }

            @Override
            public void onSnapAborted(float value) {
                getScrollHelper().setSnapStiffness(defaultSnapStiffness);
                mForcedCharacterAnim = -1;
                mScrollingToTime = 0;
                mDataUpdateBlocked.unset();
            }
        });
    }

    /**
     * Blocks travel under its own token and moves the scroll position each frame by the playback
     * delta until the end of the day or the maximum scroll bound, whichever is lower.
     */
    private void runPlayTheDay(final Day dayToPlay) {

        mTravelingBlocked.set(CLIENT_PLAY_THE_DAY);
        stopTraveling();

        DynamicsTask<LinearDynamics> playTheDayTask = new DynamicsTask<LinearDynamics>(
                new LinearDynamics()) {

            private final float BASE_SPEED = U.dp(150);
            private final float MAX_SPEED = U.dp(2500);

            final long endOfDay = dayToPlay.getEndOfDayTime();

            @Override
            public void onUpdate(LinearDynamics dynamics, float value, float delta) {
                final Day currentDay = mCurrentDay;
                float bound = Math.min(
                        calculatePositionAtTime(endOfDay, currentDay),
                        getScrollHelper().getBoundsMax());
                // Stops exactly at the bound rather than overshooting it; removing the task runs
                // onRemovedFrom, which releases the travel block.
                boolean stop = getScrollHelper().getPosition() + delta >= bound;
                if (stop) {
                    getScrollHelper().moveTo(bound);
                    getScene().removeTask(this);

                } else {
                    getScrollHelper().move(delta);
                    if (currentDay != null) {
                        // Speed comes from Utils.linear of BASE_SPEED, MAX_SPEED and one minus the
                        // activity density at the current time of day.
                        float density =
                                currentDay.getActivityDensityAt(mCurrentTime - mStartOfDayTime);
                        dynamics.setSpeed(Utils.linear(BASE_SPEED, MAX_SPEED, 1 - density));
                    }
                }
            }

            @Override
            public void onRemovedFrom(Scheduler scheduler) {
                mTravelingBlocked.unset(CLIENT_PLAY_THE_DAY);
            }
        };

        playTheDayTask.getDynamics().setValue(0);
        playTheDayTask.getDynamics().setTarget(Float.POSITIVE_INFINITY);
        playTheDayTask.setFinishOnResting(false);

        getScene().addTask(TASKID_PLAY_THE_DAY, playTheDayTask);
    }

    /**
     * Travel runs only when unblocked, not already running, and under walking, running, cycling or
     * transport; any other activity returns without starting. The spring starts from the 0 left by
     * stopTraveling, so the speed builds up toward the target.
     */
    private void startTraveling() {
        if (!mTravelingBlocked.isTrue() && !getScene().hasTask(mTravelTask)
                && mCurrentPhysicalActivity != null) {
            float speed;
            switch (mCurrentPhysicalActivity) {
                case WALKING:
                    speed = JourneyConfig.TRAVELING_SPEED_WALK;
                    break;
                case RUNNING:
                    speed = JourneyConfig.TRAVELING_SPEED_RUN;
                    break;
                case BICYCLE:
                    speed = JourneyConfig.TRAVELING_SPEED_BICYCLE;
                    break;
                case TRANSPORTATION:
                    speed = JourneyConfig.TRAVELING_SPEED_TRANSPORT;
                    break;
                default:
                    return;
            }
            getScene().addTask(mTravelTask);
            getScene().addTask(mTravelingSpeedTask);

            mTravelingSpeedTask.getDynamics().setTarget(speed);
        }
    }

    /**
     * Resets the spring to rest, so the next start builds up from zero; mTravelOffset keeps its
     * value, so the mountains do not jump back.
     */
    private void stopTraveling() {
        mTravelingSpeedTask.getDynamics().setValue(0);
        mTravelingSpeedTask.getDynamics().setTarget(0);

        getScene().removeTask(mTravelTask);
        getScene().removeTask(mTravelingSpeedTask);
    }

    /**
     * Runs on every scroll and travel update: it places the mountains at background offset plus
     * scroll plus travel, moves the day list against the scroll, and keeps days within 2.5 widths
     * on each side; for example, a width of 1000 at position 4000 gives a window of 1500 to 6500.
     */
    private void updatePosition() {
        float scrollPosition = getScrollHelper().getPosition();
        mMountainScene.setPosition(mBackgroundScrollOffset + scrollPosition + mTravelOffset);
        mDayList.setX(-scrollPosition);
        mDayList.setWindowBounds(scrollPosition - getWidth() * 2.5F,
                getWidth() * 2.5F + scrollPosition);

        mCurrentDay = mDayList.getDayAtPosition(scrollPosition);

        // Only on a change of day: the loader window is moved, the scroll bounds are recomputed
        // from the new day layout, and the data listeners are told.
        if (mCurrentDay != null && mCurrentDay != mLastActiveDay) {
            mLastActiveDay = mCurrentDay;
            mDayWindowedLoader.setCachingIndex(mCurrentDay.getCacheIndex());

            calculateScrollBounds();
            notifyActivityDataChange(mCurrentDay.getActivityData());
        }

        long time = calculateTimeAtPosition(scrollPosition, mCurrentDay);
        updateTime(time);

        ActivityType applicationAnimation = null;

        if (mCurrentDay != null) {
            mCurrentPhysicalActivity = getPhysicalActivityAtTime(time, mCurrentDay);
            applicationAnimation = getApplicationAnimationAtTime(time, mCurrentDay);

            WeatherItem weather = getWeatherAtTime(time, mCurrentDay);
            if (weather != mCurrentWeather) {
                mCurrentWeather = weather;
                mWeatherButton.setWeather(weather);
            }
        } else {
            mCurrentPhysicalActivity = null;

            mCurrentWeather = null;
            mWeatherButton.setWeather(null);
        }

        // A forced animation from scrollToPosition takes over from the activity-based one.
        int characterAnim = mForcedCharacterAnim;
        if (characterAnim != -1) {
            mMainCharacter.setNextActivityAnim(characterAnim);

        } else {
            characterAnim = getCharacterAnim(mCurrentPhysicalActivity);
            mMainCharacter.setNextActivityAnim(characterAnim);
        }

        mMainCharacter.setApplicationAnim(applicationAnimation);

        catchUpToPosition();
    }

    /**
     * When the scroll position lies outside every loaded day and no snap runs, rebuilds the list
     * once the time is too far from data: more than two days past the last active day, or, if no
     * day was ever active, before the origin day or more than 26 hours after its start.
     */
    private void catchUpToPosition() {
        final long time = mCurrentTime;

        if (mCurrentDay == null && !getScrollHelper().isSnapping()) {
            if ((mLastActiveDay != null)) {
                if (time > (mLastActiveDay.getEndOfDayTime() + FAR_AWAY_FROM_DATA)
                        || time < (mLastActiveDay.getStartOfDayTime() - FAR_AWAY_FROM_DATA)) {

                    resetToTime(time);
                }

            } else if (time < mScrollOriginStartOfDayTime
                    || time > mScrollOriginStartOfDayTime + ONE_DAY_AWAY_FROM_DATA) {

                resetToTime(time);
            }
        }
    }

    /**
     * Does nothing when the time is unchanged; resetToTime sets mCurrentTime to Long.MIN_VALUE and
     * year 0 on mPrevCalendar, so the next call always runs fully and updates the date.
     */
    private void updateTime(long time) {
        if (time != mCurrentTime) {

            mCurrentCalendar.setTimeInMillis(time);

            mTimeIndicatorLabel.setText(formatCurrentTime(mCurrentCalendar));
            notifyTimeChange(time);

            if (!TimeUtils.isSameDay(mCurrentCalendar, mPrevCalendar)) {
                mStartOfDayTime = TimeUtils.getStartOfDay(time);
                mDateButton.setTime(mStartOfDayTime);
                mPrevCalendar.setTimeInMillis(time);
            }

            long timeFromStartOfDay = time - mStartOfDayTime;
            // Fractional hour of the day: 13:30 gives 13.5, which is turned into one progress
            // value for both the landscape and the sky.
            float hourOfDay = timeFromStartOfDay / (float)DateUtils.HOUR_IN_MILLIS;
            float progress = mTimeOfDayModifier.getTimeOfDayProgress(hourOfDay);

            mTimeOfDayModifier.apply(progress);
            mSky.getModifier(SkyGradientModifier.class).apply(progress);

            updateGotoNowButton(time);

            // Stored last, so the code above still sees the previous time.
            mCurrentTime = time;
        }
    }

    /**
     * Rebuilds the view around a time: an origin is chosen, preferring a running scroll-to target,
     * the days are cleared, loading restarts from the origin day, and the scroll position goes
     * back to 0, which now stands for the origin.
     */
    private void resetToTime(long time) {
        mScrollOriginTime = mScrollingToTime > 0 ? mScrollingToTime : time;
        mScrollOriginStartOfDayTime = TimeUtils.getStartOfDay(mScrollOriginTime);

        mDayList.clearDays();

        mCurrentTime = Long.MIN_VALUE;
        mPrevCalendar.set(Calendar.YEAR, 0);

        mCurrentDay = null;
        mLastActiveDay = null;

        if (mDayWindowedLoader != null) {
            mDayResourceLoader.abortLoadingUntil(mScrollOriginStartOfDayTime);
            mDayWindowedLoader.reset();
        }

        // The scroll position being dropped goes into the background offset, so the mountains do
        // not move when the position is set to 0.
        mBackgroundScrollOffset += getScrollHelper().getPosition();
        if (isOutOfRange(mBackgroundScrollOffset)) {
            // The offset has grown out of the normal range, reset it.
            mBackgroundScrollOffset = 0;
        }

        // Bounds are recomputed before moveTo(0), because with no days loaded they are measured
        // from the new origin.
        calculateScrollBounds();

        getScrollHelper().abortSnap();
        getScrollHelper().moveTo(0);
    }

    /**
     * Maps a scroll position to a time; calculatePositionAtTime below is its inverse and follows
     * the same three cases.
     */
    private long calculateTimeAtPosition(float position, Day currentDay) {
        long time;
        if (currentDay != null) {
            time = currentDay.getStartOfDayTime()
                    + currentDay.getTimeAtPosition(
                            position - currentDay.getStartOfDayPosition());

        } else if (mDayList.hasDays()) {
            Day leftDay = mDayList.getLeftmostDay();
            Day rightDay = mDayList.getRightmostDay();

            // Outside the loaded days the fixed pixel-to-time rate of JourneyUtils is used from
            // the nearest outer edge: the left edge for positions before it, otherwise the right
            // edge.
            if (position < leftDay.getStartOfDayPosition()) {
                time = leftDay.getStartOfDayTime()
                        + JourneyUtils.pixelsToTime(
                                position - leftDay.getStartOfDayPosition());

            } else {
                time = rightDay.getEndOfDayTime()
                        + JourneyUtils.pixelsToTime(
                                position - rightDay.getEndOfDayPosition());
            }

        } else {
            // With no days loaded, position 0 is the scroll origin time.
            time = mScrollOriginTime + JourneyUtils.pixelsToTime(position);
        }
        return time;
    }

    private float calculatePositionAtTime(long time) {
        return calculatePositionAtTime(time, mDayList.getDayAtTime(time));
    }

    private float calculatePositionAtTime(long time, Day currentDay) {
        float position;
        if (currentDay != null) {
            position = currentDay.getStartOfDayPosition()
                    + currentDay.getPositionAtTime(
                            time - currentDay.getStartOfDayTime());

        } else if (mDayList.hasDays()) {
            Day leftDay = mDayList.getLeftmostDay();
            Day rightDay = mDayList.getRightmostDay();

            if (time < leftDay.getStartOfDayTime()) {
                position = leftDay.getStartOfDayPosition()
                        + JourneyUtils.timeToPixels(
                                time - leftDay.getStartOfDayTime());

            } else {
                position = rightDay.getEndOfDayPosition()
                        + JourneyUtils.timeToPixels(
                                time - rightDay.getEndOfDayTime());
            }

        } else {
            position = JourneyUtils.timeToPixels(time - mScrollOriginTime);
        }
        return position;
    }

    /**
     * Rounds the wall clock to the middle of its minute, so 14:07:52.345 becomes 14:07:30.000, the
     * same second goToTime uses.
     */
    private void updateActualTime() {
        long timeMillis = System.currentTimeMillis();

        Calendar calendar = JourneyUtils.obtainCalendar();
        calendar.setTimeInMillis(timeMillis);
        calendar.set(Calendar.SECOND, 30);
        calendar.set(Calendar.MILLISECOND, 0);
        timeMillis = calendar.getTimeInMillis();
        JourneyUtils.recycleCalendar(calendar);

        mActualTime = timeMillis;
    }

    /**
     * The first run falls on the next minute boundary, and runs then follow every minute; at
     * second 52 the first delay is 60000 - 52000 = 8000 ms.
     */
    private void setupActualTimeAutoUpdate() {
        Calendar calendar = JourneyUtils.obtainCalendar();
        calendar.setTimeInMillis(System.currentTimeMillis());
        long offset = DateUtils.MINUTE_IN_MILLIS - calendar.get(Calendar.SECOND) * DateUtils.SECOND_IN_MILLIS;
        JourneyUtils.recycleCalendar(calendar);

        getScene().addDelayedTask(
                new Scheduler.Task() {

                    @Override
                    public boolean onUpdate(long timeSinceLastUpdateMillis) {

                        updateActualTime();
                        calculateScrollBounds();
                        updateGotoNowButton(mCurrentTime);

                        // When the view is within two minutes of now, it keeps following the clock
                        // by scrolling to the new current time.
                        if (mCurrentTime >= (mActualTime - (DateUtils.MINUTE_IN_MILLIS * 2))) {
                            gotoNow();
                        }
                        return true;
                    }
                }, offset, DateUtils.MINUTE_IN_MILLIS);
    }

    private void updateGotoNowButton(long time) {
        // Hidden within ten minutes of now, shown when further back.
        if (time > (mActualTime - (DateUtils.MINUTE_IN_MILLIS * 10))) {
            mGotoNowButton.hide();

        } else {
            mGotoNowButton.show();
        }
    }

    /**
     * The upper bound is always now; the lower bound is account creation when that is known,
     * otherwise scrolling back is unbounded.
     */
    private void calculateScrollBounds() {
        float maxBounds = calculatePositionAtTime(mActualTime);

        if (mValidFromTime > 0) {
            float minBounds = calculatePositionAtTime(mValidFromTime);

            getScrollHelper().setBounds(minBounds, maxBounds);

        } else {
            getScrollHelper().setBounds(Float.NEGATIVE_INFINITY, maxBounds);
        }
    }

    /**
     * Not supported; scroll bounds are set by {@link #calculateScrollBounds()}.
     */
    @Override
    public void updateScrollBounds(float offsetStart, float offsetEnd,
            boolean ignoreInternalChildren) {
        throw new UnsupportedOperationException("Please use calculateScrollBounds()");
    }

    private ActivityType getPhysicalActivityAtTime(long time, Day day) {
        ActivitySegment item = day.getActivityData().getPhysicalItemAt(time);
        return item != null ? item.getActivityType() : null;
    }

    private ActivityType getApplicationAnimationAtTime(long time, Day day) {
        ActivitySegment item = day.getActivityData().getApplicationAnimationAtSpecificTime(time);
        return item != null ? item.getActivityType() : null;
    }

    private WeatherItem getWeatherAtTime(long time, Day day) {
        return day.getActivityData().getWeatherItemAt(time);
    }

    /**
     * Maps walking, running, cycling, transport and sleep to 0 to 4; null and every other type
     * give 5.
     */
    private int getCharacterAnim(ActivityType activityType) {
        int characterAnim = 5;

        if (activityType != null) {
            switch (activityType) {
                case WALKING:
                    characterAnim = 0;
                    break;

                case RUNNING:
                    characterAnim = 1;
                    break;

                case BICYCLE:
                    characterAnim = 2;
                    break;

                case TRANSPORTATION:
                    characterAnim = 3;
                    break;

                case SLEEP:
                    characterAnim = 4;
                    break;

                default:
                    break;
            }
        }
        return characterAnim;
    }

    private void abortTasks() {
        Scene scene = getScene();
        scene.removeTasks(TASKID_PLAY_THE_DAY);
        stopTraveling();
    }

    /**
     * Only resets the mountain scene.
     */
    private void randomize() {
        mMountainScene.reset();
    }

    @Override
    public void onSceneSizeChanged(Scene scene, int oldWidth, int oldHeight, int width, int height) {
        layout(width, height);
    }

    @Override
    public void onUpdate(float position) {
        updatePosition();
    }

    /**
     * Debounces reloads: each call cancels the pending one, so calls at 0 ms and 800 ms with a
     * 1000 ms interval give a single replaceData at 1800 ms.
     */
    public void onDataChanged() {
        getScene().removeTasks(TASKID_DATA_CHANGED);
        getScene().postDelayedTask(TASKID_DATA_CHANGED, new Runnable() {

            @Override
            public void run() {
                replaceData();
            }
        }, mMinUpdateInterval);
    }

    /**
     * While updates are blocked, only records that a reload is needed; otherwise fades the day
     * list out over 250 ms, restores its alpha and rebuilds the list at the current time, so every
     * day is loaded again from the provider.
     */
    private void replaceData() {
        if (mDataUpdateBlocked.isTrue()) {
            mDataUpdateNeeded = true;
            return;
        } else {
            mDataUpdateNeeded = false;
        }

        ComponentAnimation fadeOutAnim = new ComponentAnimation(mDayList, 250);
        fadeOutAnim.setAlpha(Float.POSITIVE_INFINITY, 0.0F);
        fadeOutAnim.addListener(new ComponentAnimation.Listener.Adapter() {

            @Override
            public void onFinish(ComponentAnimation animation) {
                mDayList.setAlpha(1.0F);
                updateActualTime();
                resetToTime(mCurrentTime);
            }
        });
        getScene().addTask(fadeOutAnim);
    }

    /**
     * Builds one Day per cache index, counted in days from the scroll-origin day, and hands it to
     * the scene through a posted task; a generation counter and an abort-until day discard days
     * built for an older origin.
     */
    private class DayResourceLoader implements WindowedCache.Loader {

        private final Object TASKID_ADD_DAY = new Object();

        private final Object mAbortLock = new Object();
        private final Calendar mCalendar = Calendar.getInstance();
        private long mAbortUntilDay = -1;
        private long mLoadingGeneration;

        public void abortLoadingUntil(long startOfDayTime) {
            synchronized (mAbortLock) {
                mLoadingGeneration++;
                mAbortUntilDay = startOfDayTime;

                // Removes queued addDay tasks too, so days built for the old origin never reach
                // the list.
                getScene().removeTasks(TASKID_ADD_DAY);
            }
        }

        @Override
        public int onEstimateResourceSize(int index) {
            // all days are the same. simply say every resource is 1.
            return 1;
        }

        @Override
        public void onLoadResource(int index) {
            // Captured before building, so a reset during the build changes the generation and the
            // day is dropped.
            long generation = mLoadingGeneration;

            mCalendar.setTimeInMillis(mScrollOriginStartOfDayTime);
            // Add it as a day since we want to start with same hour:minute as the other days

            mCalendar.add(Calendar.DAY_OF_MONTH, index);
            final long timestamp = mCalendar.getTimeInMillis();

            final ActivityData activityData = new ActivityData(mDataProvider, timestamp);
            final Day day = new Day(getScene(), activityData, JourneyMain.this);

            float width = getWidth();
            // Days fill the height from the bottom of the weather button to the bottom of this
            // container.
            int height = Math.round(Layouter.measureBetweenY(
                    mWeatherButton
                    , 1
                    , JourneyMain.this
                    , 1));
            day.layout(width, height);
            day.createActivities();
            day.setCacheIndex(index);

            // While an abort-until day is set, only that exact day is accepted, and accepting it
            // clears the limit; for example, after a jump to the 5th, loads of the 3rd and 4th are
            // dropped until the 5th arrives.
            if (generation == mLoadingGeneration && (
                    mAbortUntilDay == -1 || timestamp == mAbortUntilDay)) {
                addDay(day, timestamp);
                mAbortUntilDay = -1;
            }
        }

        /**
         * Removal runs as a scene task; updatePosition then picks the current day again from what
         * is left.
         */
        @Override
        public void onUnloadResource(final int index) {
            getScene().postTask(new Runnable() {

                @Override
                public void run() {
                    Day day = mDayList.getDayByCacheIndex(index);
                    mDayList.removeDay(day);
                    updatePosition();
                    getScene().invalidate();
                }
            });
        }

        /**
         * Inserts the day into the list in a scene task; the list returns -1 for a duplicate, and
         * then nothing else happens.
         */
        private void addDay(final Day day, final long proposedStartOfDayTime) {
            getScene().postTask(TASKID_ADD_DAY, new Runnable() {

                @Override
                public void run() {
                    int index = mDayList.addDay(day);
                    if (index == -1) {
                        // A day with the same start is already in the list.
                        return;
                    }

                    // The first day is placed so that its point for mCurrentTime lies at the
                    // current scroll position, so the view does not jump when data arrives.
                    if (mDayList.getNbrDays() == 1) {
                        long timeSinceStartOfDay = mCurrentTime - proposedStartOfDayTime;
                        float pos = day.getPositionAtTime(timeSinceStartOfDay)
                                - getScrollHelper().getPosition();
                        day.setX(-pos);
                        Layouter.placeY(day, 1, JourneyMain.this, 1);

                    } else {
                        // Later days are joined edge to edge: a new leftmost day is put against
                        // the left edge of its neighbour, any other against the right edge of the
                        // day before it.
                        if (index == 0) {
                            Day rightDay = mDayList.getDay(1);
                            Layouter.place(day, 1, 0.5F, rightDay, 0, 0.5F);

                        } else {
                            Day leftDay = mDayList.getDay(index - 1);
                            Layouter.place(day, 0, 0.5F, leftDay, 1, 0.5F);
                        }
                    }

                    updatePosition();
                    startTraveling();

                    getScene().invalidate();

                    // Only days that are already on screen fade in over 250 ms; days off screen
                    // just appear.
                    if (getScene().isComponentInsideBounds(day)) {
                        day.setVisible(false);
                        day.setAlpha(0.0F);

                        ComponentAnimation fadeIn = new ComponentAnimation(day, 250);
                        fadeIn.setVisibleOnStart();
                        fadeIn.setAlpha(Float.POSITIVE_INFINITY, 1.0F);
                        getScene().addTask(fadeIn);
                    }
                }
            });
        }
    }

    /**
     * The list is created on first use; listeners are called in the order they were added.
     */
    public void addTimeChangeListener(TimeChangeListener listener) {
        if (mTimeChangeListeners == null) {
            mTimeChangeListeners = new ArrayList<TimeChangeListener>();
        }
        mTimeChangeListeners.add(listener);
    }

    /**
     * Called from updateTime each time the shown time changes.
     */
    private void notifyTimeChange(long time) {
        int nbrListeners = mTimeChangeListeners != null
                ? mTimeChangeListeners.size()
                : 0;

        for (int i = 0; i < nbrListeners; i++) {
            mTimeChangeListeners.get(i).onTimeChanged(time);
        }
    }

    public void addActivityDataListener(ActivityDataListener listener) {
        if (mActivityDataListeners == null) {
            mActivityDataListeners = new ArrayList<ActivityDataListener>();
        }
        mActivityDataListeners.add(listener);
    }

    /**
     * Called from updatePosition each time the current day changes.
     */
    private void notifyActivityDataChange(ActivityData activityData) {
        int nbrListeners = mActivityDataListeners != null
                ? mActivityDataListeners.size()
                : 0;

        for (int i = 0; i < nbrListeners; i++) {
            mActivityDataListeners.get(i).onActivityDataChanged(activityData);
        }
    }

    public void clearAllListeners() {
        if (mActivityDataListeners != null) {
            mActivityDataListeners.clear();
        }
        if (mTimeChangeListeners != null) {
            mTimeChangeListeners.clear();
        }
    }

    public void setWeatherButtonListener(ButtonListener listener) {
        mWeatherButton.setButtonListener(listener);
    }

    public void setDateButtonListener(ButtonListener listener) {
        mDateButton.setButtonListener(listener);
    }

    /**
     * Null while no weather is shown.
     */
    public String getWeatherMobileLink() {
        return mCurrentWeather != null ? mCurrentWeather.getMobileLink() : null;
    }

    /**
     * Reports the tap on a day's segment and opens the same content dialog as tapping the
     * character.
     */
    @Override
    public void onItemClicked(ActivitySegment item) {
        Event event = EventFactory.createScreenEvent(
                Screen.JOURNEYVIEW,
                EventAction.CLICK,
                item.getActivityType().getType());

        Analytics.createBuilder(AnalyticService.GOOGLE)
                .setAccountType(AccountType.CLIENT)
                .addUserEvent(event)
                .reportEvents();
        ContentDialogHelper.launchContentDialog(item, mActivity);
    }

    /**
     * 24-hour "HH:mm" or 12-hour "h:mm a", following JourneyUtils.is24hTimeFormat.
     */
    private static CharSequence formatCurrentTime(Calendar calendar) {
        return JourneyUtils.is24hTimeFormat() ?
                DateFormat.format("HH:mm", calendar)
                : DateFormat.format("h:mm a", calendar);
    }

    /**
     * True only beyond plus or minus NORMAL_VALUE_RANGE; values at exactly the limit count as in
     * range.
     */
    private static boolean isOutOfRange(float value) {
        if (value > NORMAL_VALUE_RANGE) {
            return true;
        } else {
            if (value < -NORMAL_VALUE_RANGE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Receives the current day's activity data whenever the day under the character changes.
     */
    public interface ActivityDataListener {

        void onActivityDataChanged(ActivityData activityData);
    }

    /**
     * Receives the new time in milliseconds whenever the shown time changes.
     */
    public interface TimeChangeListener {

        void onTimeChanged(long timeMillis);
    }
}
