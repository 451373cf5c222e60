/*
 * Runs the app's always-on logging as a foreground service and assembles the data into activity
 * sessions. Each start request first reads the logging switches and sleep time window from a
 * key-value provider on a background executor; only if data logging is on does it either run a
 * command or start the step counter, activity engine, location, wearable, music and sleep sources.
 * Those sources call back into the service, which feeds steps, locations and music into the one
 * current session. When the activity changes, the session is closed, its steps are split at the
 * change time, it is saved on a worker thread, and a new session begins.
 */
package com.velnenor.lifelog.logger;

import static com.velnenor.lifelog.activityengine.logging.LogcatCategory.LOGGER_HOST_SERVICE;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import com.google.android.gms.location.LocationListener;
import com.velnenor.lifelog.activityengine.engine.AbstractActivityEngine;
import com.velnenor.lifelog.activityengine.engine.ActivityChangedListener;
import com.velnenor.lifelog.activityengine.engine.ActivityEngineType;
import com.velnenor.lifelog.activityengine.engine.MessageDelayedListener;
import com.velnenor.lifelog.activityengine.engine.PowerManager;
import com.velnenor.lifelog.activityengine.engine.PowerManagerListener;
import com.velnenor.lifelog.activityengine.engine.SourceInfo;
import com.velnenor.lifelog.activityengine.engine.location.LocationContent;
import com.velnenor.lifelog.activityengine.engine.model.ActivityType;
import com.velnenor.lifelog.activityengine.engine.model.Session;
import com.velnenor.lifelog.activityengine.engine.model.SessionLocationResult;
import com.velnenor.lifelog.activityengine.engine.model.content.MusicContent;
import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.activityengine.sleep.SleepDetectedListener;
import com.velnenor.lifelog.activityengine.sleep.SleepState;
import com.velnenor.lifelog.activityengine.sleep.SonySleepEngine;
import com.velnenor.lifelog.activityengine.sleep.TimeHelper;
import com.velnenor.lifelog.activityengine.stepdetector.StepContent;
import com.velnenor.lifelog.activityengine.stepdetector.StepCounter;
import com.velnenor.lifelog.activityengine.stepdetector.StepCounterCallback;
import com.velnenor.lifelog.activityengine.stepdetector.StepCounterFactory;
import com.velnenor.lifelog.activityengine.stepdetector.Steps;
import com.velnenor.lifelog.logger.application.media.MediaContentListener;
import com.velnenor.lifelog.logger.application.media.MusicLogManager;
import com.velnenor.lifelog.logger.connecteddevices.SmartWearDataLogger;
import com.velnenor.lifelog.logger.connecteddevices.SmartWearSessionListener;
import com.velnenor.lifelog.logger.notification.NotificationActionType;
import com.velnenor.lifelog.logger.notification.NotificationConstants;
import com.velnenor.lifelog.logger.notification.NotificationHandlerManager;
import com.velnenor.lifelog.logger.notification.StaminaModeNotificationHandler;
import com.velnenor.lifelog.logger.observer.SystemStateObserver;
import com.velnenor.lifelog.logger.provider.DefaultKeyValueProvider;
import com.velnenor.lifelog.logger.provider.SessionUtils;
import com.velnenor.lifelog.logger.setting.UploaderUtils;
import com.velnenor.lifelog.logger.util.DeviceUtils;
import com.velnenor.lifelog.logger.util.TrackingModeHelper;
import com.velnenor.locationfilter.LocationReliabilityScore;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.joda.time.LocalTime;

public class LoggerHostService extends Service implements LocationListener,
        ActivityChangedListener, MessageDelayedListener, PowerManagerListener, SleepDetectedListener,
        StepCounterCallback, MediaContentListener, SmartWearSessionListener {

    /**
     * Action that makes handleIntent throw on purpose, which exercises the restart path set up in
     * setExceptionHandler.
     */
    public static final String ACTION_CRASH = "com.velnenor.lifelog.logger.intent.action.CRASH_TEST";
    /**
     * Action that pushes pending wearable data and either uploads what is stored or asks the
     * activity engine to flush.
     */
    public static final String ACTION_FLUSH = "com.velnenor.lifelog.logger.intent.action.FLUSH";

    public static final String LOGGER_API_RECEIVER_CLASS_NAME = "com.velnenor.lifelog.service.LoggerApiReceiver";
    /**
     * Keys in the default key-value provider that hold the logging switches and the allowed sleep
     * window; checkAndSetLoggingEnabled reads these four values as strings.
     */
    public static final String KEY_IS_SLEEP_LOGGING_ENABLED = "is_sleep_logging_enabled";
    public static final String KEY_IS_DATA_LOGGING_ENABLED = "is_data_logging_enabled";

    public static final String KEY_IS_SLEEP_LOGGING_ENABLED_FORCED = "is_sleep_logging_enabled_forced";
    public static final String KEY_SLEEP_LOGGING_START_TIME = "sleep_logging_start_time";
    public static final String KEY_SLEEP_LOGGING_END_TIME = "sleep_logging_end_time";

    private static final String AUTHORITY = "com.velnenor.lifelog.logger.intent.action";
    /**
     * A still session lasting no more than this (420 seconds) may be relabelled as transportation
     * instead of being closed; see endSession.
     */
    private static final long MAXIMUM_ACCEPTED_STILL_DURATION_FOR_MERGE = TimeUnit.MINUTES.toSeconds(7);
    /**
     * Delay in milliseconds before the alarm set after an uncaught exception starts the service
     * again.
     */
    private static final int DELAY_RESTART = 20000;
    /**
     * Minimum average speed in km/h that a short still session needs before it can be merged into
     * a following transportation session.
     */
    private static final int MINIMUM_REQUIRED_SPEED_FOR_NON_STILL = 10;

    /**
     * A flush request with fewer items than this in a session younger than MIN_TIME_TO_FLUSH
     * uploads stored data instead of ending the session.
     */
    private static final int MIN_NBR_OF_ITEMS_TO_FLUSH = 5;
    private static final long MIN_TIME_TO_FLUSH = TimeUnit.MINUTES.toMillis(5);

    /**
     * Shared by every instance, this single thread runs the provider reads one at a time, so the
     * checks from several quick start requests finish in the order they were made.
     */
    private static final ExecutorService sCheckEnabledExecutor = Executors.newSingleThreadExecutor();

    private AbstractActivityEngine mActivityEngine;
    private StepCounter mStepCounter;
    private Context mContext;
    /**
     * The open session that steps, locations and music are added to; it is replaced in endSession
     * and always non-null after onCreate.
     */
    private Session mCurrentSession;
    private NotificationHandlerManager mNotificationHandlerManager;
    private LocationDataLogger mLocationDataLogger;
    private SmartWearDataLogger mSmartwearLogger;
    private PowerManager mPowerManager;
    private SonySleepEngine mSleepEngine;
    /**
     * Set from the sleep logging switch after each provider read, and cleared when a wearable
     * reports sleep; handleIntent starts the sleep engine only while it is true.
     */
    private boolean mShouldRunSleepEngine;
    private SystemStateObserver mSystemStateObserver;
    private MusicLogManager mMusicLogManager;

    @Override
    public IBinder onBind(Intent intent) {
        // Started service only; binding is not supported.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.d(LOGGER_HOST_SERVICE, "onCreate");
        mContext = getApplicationContext();
        setExceptionHandler();
        // The first session starts as still at creation time, so callbacks that arrive before any
        // activity change still have a session to add to.
        mCurrentSession = new Session(ActivityType.STILL, SourceInfo.newPhoneSourceInfo().toJSON(),
                System.currentTimeMillis());
        mNotificationHandlerManager = new NotificationHandlerManager(mContext);
        Notifier notifier = new Notifier(mNotificationHandlerManager);
        mLocationDataLogger = new LocationDataLogger(mContext, this);
        mPowerManager = new PowerManager(mContext, this);
        mSmartwearLogger = new SmartWearDataLogger(mContext, this);
        mSleepEngine = SonySleepEngine.getInstance(mContext);
        mStepCounter = StepCounterFactory.create(mContext);
        mStepCounter.setListener(this);
        mSystemStateObserver = new SystemStateObserver(mContext, notifier);
        mMusicLogManager = new MusicLogManager(mContext, this);
        Notification notification = mNotificationHandlerManager.getForegroundNotification();
        // A service started as a foreground service must call startForeground promptly. The id is
        // reused in handleIntent so the same notification is replaced.
        startForeground(NotificationConstants.RESIDENT_NOTIFICATION_ID, notification);
    }

    /**
     * Puts a process-wide handler in front of the previous default handler so that a crash on any
     * thread schedules this service to start again after DELAY_RESTART.
     */
    private void setExceptionHandler() {
        final Thread.UncaughtExceptionHandler exceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            // Guards against a second exception while the first is handled; later calls only log
            // and return, though the finally block still runs for them.
            private volatile boolean mCrashing = false;

            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                try {
                    Logger.d(LOGGER_HOST_SERVICE, "uncaughtException " + ex.getMessage());

                    if (mCrashing) {
                        return;
                    }
                    mCrashing = true;

                    Intent intent = new Intent(mContext, LoggerHostService.class);
                    intent.setPackage(mContext.getPackageName());
                    AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    PendingIntent pi;
                    // From Android O on, a background start must go through a foreground-service
                    // PendingIntent, which is allowed because onCreate calls startForeground.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        pi = PendingIntent.getForegroundService(getApplicationContext(),
                                0, intent, 0);
                    } else {
                        pi = PendingIntent.getService(getApplicationContext(),
                                0, intent, 0);
                    }
                    // ELAPSED_REALTIME_WAKEUP wakes the device, and elapsed time keeps counting
                    // while asleep and is not changed by wall-clock changes.
                    alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            SystemClock.elapsedRealtime() + DELAY_RESTART, pi);
                } finally {
                    // Runs even if scheduling failed: the service stops and the previous handler
                    // still gets the exception, so the usual crash handling goes on.
                    stopSelf();
                    exceptionHandler.uncaughtException(thread, ex);
                }
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {
        Logger.d(LOGGER_HOST_SERVICE, "onStartCommand " + intent);
        // Logging runs only for the device owner user; other users stop at once and are not
        // restarted.
        if (!DeviceUtils.isOwnerUser(mContext)) {
            Logger.d(LOGGER_HOST_SERVICE, "wrong user, stopping.");
            stopSelf();
            return Service.START_NOT_STICKY;
        }
        checkAndSetLoggingEnabled(getApplicationContext(), intent);
        // START_STICKY lets the system recreate the service with a null intent, which handleIntent
        // treats as a plain start.
        return Service.START_STICKY;
    }

    /**
     * Reads the settings off the main thread, writes defaults for missing switches, and then on
     * the main thread either handles the intent or stops the service.
     */
    private void checkAndSetLoggingEnabled(final Context context, final Intent intent) {
        new AsyncTask<Void, Void, Void>() {

            private boolean mLogSleepEnabled;
            private boolean mLogDataEnabled;

            @Override
            protected Void doInBackground(Void... params) {
                // These flags tell a key whose row is missing apart from one set to false, so only
                // missing keys get defaults.
                boolean dataLoggingKeySet = false;
                boolean sleepLoggingKeySet = false;
                // Read the logging switches and the allowed sleep time window.
                try (Cursor cursor = context.getContentResolver().query(
                        DefaultKeyValueProvider.URI_DEFAULT_KEY_VALUE, null,
                        "key=? OR key=? OR key=? OR key=?",
                        new String[]{
                                KEY_IS_DATA_LOGGING_ENABLED,
                                KEY_IS_SLEEP_LOGGING_ENABLED,
                                KEY_SLEEP_LOGGING_START_TIME,
                                KEY_SLEEP_LOGGING_END_TIME
                        }, null)) {
                    if (cursor != null) {
                        final int keyColumn = cursor.getColumnIndexOrThrow("key");
                        final int valueColumn = cursor.getColumnIndexOrThrow("value");
                        while (cursor.moveToNext()) {
                            String key = cursor.getString(keyColumn);
                            if (key != null) {
                                switch (key) {
                                    case KEY_IS_DATA_LOGGING_ENABLED:
                                        dataLoggingKeySet = true;
                                        // Boolean.valueOf gives true only for a case-insensitive
                                        // "true"; any other text, or null, reads as false.
                                        mLogDataEnabled = Boolean.valueOf(cursor.getString(valueColumn));
                                        break;
                                    case KEY_IS_SLEEP_LOGGING_ENABLED:
                                        sleepLoggingKeySet = true;
                                        mLogSleepEnabled = Boolean.valueOf(cursor.getString(valueColumn));
                                        break;
                                    case KEY_SLEEP_LOGGING_START_TIME:
                                        String start = "";
                                        // A time that LocalTime.parse rejects is logged and
                                        // reported, and the sleep engine keeps the window it
                                        // already had.
                                        try {
                                            start = cursor.getString(valueColumn);
                                            mSleepEngine.setAllowedSleepStart(
                                                    LocalTime.parse(start));
                                        } catch (IllegalArgumentException e) {
                                            Logger.d(LOGGER_HOST_SERVICE,
                                                    "Invalid sleep start time " + start);
                                            Logger.toAnalytics(
                                                    "Invalid sleep start time " + start);
                                        }
                                        break;
                                    case KEY_SLEEP_LOGGING_END_TIME:
                                        String end = "";
                                        try {
                                            end = cursor.getString(valueColumn);
                                            mSleepEngine.setAllowedSleepEnd(
                                                    LocalTime.parse(end));
                                        } catch (IllegalArgumentException e) {
                                            Logger.d(LOGGER_HOST_SERVICE,
                                                    "Invalid sleep end time " + end);
                                            Logger.toAnalytics(
                                                    "Invalid sleep end time " + end);
                                        }
                                        break;
                                    default:
                                        // Not supported value
                                        break;
                                }
                            }
                        }
                    }
                }
                // With no row for data logging, "true" is stored and logging goes on; a stored
                // "false" is left as it is.
                if (!dataLoggingKeySet) {
                    Logger.d(LOGGER_HOST_SERVICE, "data logging key not set");
                    Logger.d(LOGGER_HOST_SERVICE, "authentication exists, enable logging");
                    ContentValues cv = new ContentValues();
                    cv.put("key", KEY_IS_DATA_LOGGING_ENABLED);
                    cv.put("value", Boolean.TRUE.toString());
                    context.getContentResolver().insert(
                            DefaultKeyValueProvider.URI_DEFAULT_KEY_VALUE, cv);
                    mLogDataEnabled = true;
                }
                // Sleep logging likewise defaults to on and is stored, so later reads find the
                // key.
                if (!sleepLoggingKeySet) {
                    Logger.d(LOGGER_HOST_SERVICE, "sleep logging key not set, default to true");
                    ContentValues cv = new ContentValues();
                    cv.put("key", KEY_IS_SLEEP_LOGGING_ENABLED);
                    cv.put("value", Boolean.TRUE.toString());
                    context.getContentResolver().insert(
                            DefaultKeyValueProvider.URI_DEFAULT_KEY_VALUE, cv);
                    mLogSleepEnabled = true;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // onPostExecute runs on the main thread, so the flag and the start sequence below
                // are only touched from there.
                mShouldRunSleepEngine = mLogSleepEnabled;
                Logger.d(LOGGER_HOST_SERVICE, "Will run sleep engine: " + mShouldRunSleepEngine);
                if (mLogDataEnabled) {
                    Logger.d(LOGGER_HOST_SERVICE, "is enabled.");
                    handleIntent(intent);
                } else {
                    Logger.d(LOGGER_HOST_SERVICE, "is disabled, stopping.");
                    stopSelf();
                }
            }
        }.executeOnExecutor(sCheckEnabledExecutor);
    }


    /**
     * A known action runs its command; a missing intent or action starts all data sources; any
     * other action is only reported to analytics.
     */
    private void handleIntent(Intent intent) {
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            switch (action) {
                case ACTION_CRASH:
                    Logger.d(LOGGER_HOST_SERVICE, "received crash intent");
                    // Thrown on the main thread, so the handler from setExceptionHandler schedules
                    // a restart before the process goes down.
                    throw new RuntimeException("Crash test");

                case ACTION_FLUSH:
                    Logger.d(LOGGER_HOST_SERVICE, "received flush intent ");
                    // start is called first so the wearable logger is running before flush, even
                    // if this intent is the first the service receives.
                    mSmartwearLogger.start();
                    mSmartwearLogger.flush();
                    // Both tests must hold: for example 3 items in a session begun 2 minutes ago
                    // uploads stored data and leaves the session open, while 6 items or 6 minutes
                    // makes the activity engine flush instead.
                    if (mCurrentSession.getItemCount() < MIN_NBR_OF_ITEMS_TO_FLUSH
                            && (System.currentTimeMillis() - mCurrentSession.getStartTime())
                            < MIN_TIME_TO_FLUSH) {
                        Logger.d(LOGGER_HOST_SERVICE, "Flush uploading existing data");
                        UploaderUtils.uploadLogs(mContext);
                    } else {
                        if (mActivityEngine != null) {
                            mActivityEngine.flush();
                        }
                    }
                    break;

                default:
                    Logger.toAnalytics("Logger:" + mActivityEngine + " " + action);
                    break;
            }
        } else {
            // Start path; it may run on every sticky restart or repeated start, so the engine is
            // created only when none exists.
            Logger.d(LOGGER_HOST_SERVICE, "trying to start ");
            mSystemStateObserver.start();
            mPowerManager.start();
            ActivityEngineType engineType = new TrackingModeHelper(mContext).getCurrentActivityEngineType();
            Logger.d(LOGGER_HOST_SERVICE, "start with ActivityEngineType " + engineType);
            if (mActivityEngine == null && (engineType != ActivityEngineType.NONE)) {
                // The step counter session is opened with the current session's UUID, so
                // endSession can later close it by the same id.
                mStepCounter.start();
                mStepCounter.sessionStart(mCurrentSession.getUUID());
                mActivityEngine = ActivityEngineType.createFromType(mContext, engineType);
                mActivityEngine.setActivityChangedListener(this);
                mActivityEngine.setMessageDelayedListener(this);
                mActivityEngine.start(AbstractActivityEngine.RunningMode.AUTOMATIC);
            }
            mLocationDataLogger.start();
            // With no activity engine there are no activity changes to adjust power, so location
            // is set to low power here.
            if (engineType == ActivityEngineType.NONE) {
                mLocationDataLogger.setPowerLevel(PowerLevel.LOW);
            }
            mSmartwearLogger.start();
            mMusicLogManager.enable();
            // Sleep detection needs both the setting and a running activity engine; otherwise the
            // sleep engine is stopped.
            if (mShouldRunSleepEngine && mActivityEngine != null) {
                Logger.d(LOGGER_HOST_SERVICE, "starting on device sleep logging");
                mSleepEngine.setSleepDetectedListener(this);
                mSleepEngine.start();
            } else {
                Logger.d(LOGGER_HOST_SERVICE, "stop on device sleep logging");
                mSleepEngine.stop();
            }
            Notification notification = mNotificationHandlerManager.getForegroundNotification();
            // Reposts the resident notification with the same id, replacing the one shown in
            // onCreate.
            startForeground(NotificationConstants.RESIDENT_NOTIFICATION_ID, notification);
            // Periodic upload is enabled on each start, after all sources are running.
            UploaderUtils.enablePeriodicUpload(mContext);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.d(LOGGER_HOST_SERVICE, "onDestroy()");
        mLocationDataLogger.stop();
        mPowerManager.stop();
        mSmartwearLogger.stop();
        mMusicLogManager.disable();
        if (mActivityEngine != null) {
            // Listeners are cleared before stop so callbacks during shutdown do not reach the
            // destroyed service; the field is then nulled.
            mActivityEngine.setActivityChangedListener(null);
            mActivityEngine.setMessageDelayedListener(null);
            mActivityEngine.stop();
            mActivityEngine = null;
        }
        mStepCounter.stop();
        mSleepEngine.stop();
        mSystemStateObserver.stop();
        // Removes every notification from this service, including the resident one.
        mNotificationHandlerManager.update(NotificationActionType.ALL_NOTIFICATION_REMOVED);
    }

    @Override
    public void onPowerLevelChanged(PowerManagerListener.PowerLevel powerLevel, String engineName) {
        // The power manager's level decides how often location is sampled.
        mLocationDataLogger.setPowerLevel(powerLevel);
    }

    @Override
    public void onMessageDelayed() {
        StaminaModeNotificationHandler staminaModeNotificationHandler = new StaminaModeNotificationHandler(mContext);
        staminaModeNotificationHandler.displayNotification(false);
    }

    /**
     * Adds any software-counted steps to the current session, then ends it unless both the old and
     * new activity are still and the change is not forced.
     */
    @Override
    public void onActivityChanged(ActivityType activityType, List<Steps> steps, long timestamp,
            String activityEngineName, boolean forced) {
        Logger.d(LOGGER_HOST_SERVICE, "LoggerHostService onActivityChanged " + activityType + ", current is : " + mCurrentSession.getPhysicalActivity() + activityEngineName);
        // For example, two Steps of 12 and 30 add two StepContent entries and log 42.
        if (steps != null && !steps.isEmpty()) {
            int sessionSteps = 0;
            for (Steps step : steps) {
                sessionSteps += step.getNumberOfSteps();
                mCurrentSession.addSoftwareStepContent(new StepContent(step));
            }
            Logger.d(LOGGER_HOST_SERVICE, "LoggerHostService onActivityChanged with software steps: " + sessionSteps);
        }

        // Still to still without force keeps one long still session open; any other pair, or a
        // forced change, closes the session.
        if ((mCurrentSession.getPhysicalActivity() != ActivityType.STILL
                || activityType != ActivityType.STILL || forced)) {
            // The power manager learns of the new activity before the session is ended.
            mPowerManager.setCurrentActivityType(activityType, activityEngineName);
            endSession(activityType, timestamp, forced);
        }
    }

    /**
     * Closes the current session at timestamp and opens the next, unless a short still session is
     * merged into transportation.
     */
    private void endSession(ActivityType activityType, final long timestamp, final boolean forced) {
        // The last known location is added to the session being closed and, below, to the new one,
        // so both have a fix at the boundary.
        Location lastLocation = mLocationDataLogger.getCurrentLocation();
        if (lastLocation != null) {
            mCurrentSession.addLocationContent(new LocationContent(lastLocation));
        }
        mCurrentSession.setEndTime(timestamp);
        final Session sessionClone;
        SessionLocationResult locationResult = mCurrentSession.getSessionLocationResult();
        // Merge case: a still session of at most 420 seconds, followed by transportation, with
        // average speed of at least 10 km/h and a usable location score, is relabelled and left
        // open, and the step counter session continues.
        if (mCurrentSession.getPhysicalActivity() == ActivityType.STILL
                && locationResult.getDuration() <= MAXIMUM_ACCEPTED_STILL_DURATION_FOR_MERGE
                && activityType == ActivityType.TRANSPORTATION
                && locationResult.getAverageSpeed(SessionLocationResult.SpeedUnit.KILOMETERS_PER_HOUR)
                >= MINIMUM_REQUIRED_SPEED_FOR_NON_STILL
                && locationResult.getLocationReliabilityScore() != LocationReliabilityScore.NO) {
            mCurrentSession.setPhysicalActivity(activityType);
        } else {
            StepContent stepContentForNextSession = null;
            // Sessions whose duration is 1 or less are not saved; their step counter session is
            // still closed below.
            if (mCurrentSession.getDuration() > 1) {
                // Closes the step counter session, which returns all steps counted under this UUID
                // with their time span.
                Steps fullSteps = mStepCounter.sessionEnd(mCurrentSession.getUUID());
                if (fullSteps.getNumberOfSteps() > 0) {
                    long fullStartTime = fullSteps.getStartTime();
                    long fullEndTime = fullSteps.getEndTime();
                    long fullDurationTime = fullSteps.getDuration();

                    // Steps that all began after the change time belong wholly to the next
                    // session.
                    if (fullStartTime > timestamp) {
                        stepContentForNextSession = new StepContent(fullSteps);
                    } else if (fullEndTime > timestamp && fullDurationTime > 0) {
                        long sessionDurationInFullSteps = timestamp - fullStartTime;
                        int totalSteps = fullSteps.getNumberOfSteps();
                        int stepsToInclude =
                                Math.round(totalSteps * sessionDurationInFullSteps / fullDurationTime);
                        mCurrentSession.addStepContent(new StepContent(fullStartTime, timestamp, stepsToInclude));
                        int leftoverSteps = totalSteps - stepsToInclude;
                        if (leftoverSteps > 0) {
                            stepContentForNextSession = new StepContent(timestamp, fullEndTime, leftoverSteps);
                        }

                    } else {
                        // Steps that ended by the change time, or have zero duration, all stay in
                        // this session.
                        mCurrentSession.addStepContent(new StepContent(fullSteps));
                    }
                }
                // The copy is saved on a worker thread, so the field can move to a new session
                // right away without changing what is written.
                sessionClone = new Session(mCurrentSession);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SessionUtils.persistSession(getApplicationContext(), sessionClone);
                        // A forced change uploads only after the insert finishes, so the upload
                        // includes this session.
                        if (forced) {
                            Logger.d(LOGGER_HOST_SERVICE, "Flush upload after insert");
                            UploaderUtils.uploadLogs(mContext);
                        }
                    }
                }).start();

            } else {
                mStepCounter.sessionEnd(mCurrentSession.getUUID());
                // With nothing saved, the flush-completed signal is sent right away.
                UploaderUtils.sendActionFlushCompleted(mContext);
            }
            // The new session starts exactly at the change time and carries the location and any
            // leftover steps from the old one.
            mCurrentSession = new Session(activityType, SourceInfo.newPhoneSourceInfo().toJSON(), timestamp);
            if (lastLocation != null) {
                mCurrentSession.addLocationContent(new LocationContent(lastLocation));
            }
            if (stepContentForNextSession != null) {
                mCurrentSession.addStepContent(stepContentForNextSession);
            }
            // A new step counter session under the new UUID, so later steps are counted apart from
            // the old session.
            mStepCounter.sessionStart(mCurrentSession.getUUID());
        }
    }

    @Override
    public void onStepsChanged(Steps steps, int uuid) {
        // Steps reported by the counter go to whichever session is current; the uuid argument is
        // not checked.
        mCurrentSession.addStepContent(new StepContent(steps));
    }

    @Override
    public void onMusicContentCreated(MusicContent content) {
        Logger.d(LogcatCategory.MEDIA_CONTENT, " onMusicContentCreated " + content);
        mCurrentSession.addMusicContent(content);
    }

    @Override
    public void onLocationChanged(Location location) {
        mCurrentSession.addLocationContent(new LocationContent(location));
    }

    @Override
    public void onSleepDetected(long startTime, long endTime) {
        // Start is rounded up and end rounded down to five-minute marks, so the saved sleep stays
        // inside what was detected; for example 23:02 to 06:58 becomes 23:05 to 06:55.
        final long roundedStartTime = TimeHelper.roundTimeUpToFiveMinuteGranularity(startTime);
        final long roundedEndTime = TimeHelper.roundTimeDownToFiveMinuteGranularity(endTime);
        // Sleep is saved as a separate session with user source info and the automatic sleep
        // state; the current activity session is not changed.
        final Session sleepSession = new Session(ActivityType.SLEEP,
                SourceInfo.newUserSourceInfo().toJSON(), roundedStartTime, roundedEndTime,
                SleepState.AUTO.toServerValue());

        // Saved before the sleep-detected signal is sent, on a worker thread away from the main
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SessionUtils.persistSession(getApplicationContext(), sleepSession);
                UploaderUtils.sendActionSleepDetected(mContext, roundedStartTime,
                        roundedEndTime);
            }
        }).start();
    }

    /**
     * A wearable that detects sleep turns off phone sleep logging, unless sleep logging has been
     * forced on.
     */
    @Override
    public void onSmartWearSleepDetected(long fromTime, long toTime) {
        if (mShouldRunSleepEngine) {
            boolean isForced = SleepLoggingHelper.isForcedSleepLoggingEnabled(getApplicationContext());
            if (!isForced) {
                // Stores false in settings, so later starts read the setting as off and do not
                // start the phone sleep engine again.
                SleepLoggingHelper.setSleepLoggingEnabled(getApplicationContext(), false);
                mShouldRunSleepEngine = false;
                mSleepEngine.stop();
            }
        }
    }
}
