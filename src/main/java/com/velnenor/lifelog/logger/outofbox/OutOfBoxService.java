/*
 * Decides whether to show a daily step-count notification to a user who has never logged in, and
 * stops itself once that no longer applies. startService schedules or starts the service.
 * onStartCommand first checks, on a background thread, whether a login was ever recorded. If none
 * was, handleIntent loads the configuration and dispatches on the intent action to the inner
 * Controller. Controller.start checks platform, hardware, block state, feature flag and total run
 * time, then starts the session processor and sets two wall-clock alarms that re-enter this
 * service: one for updates and one for clearing the notification. The update path counts
 * yesterday's steps off the main thread and compares them with a threshold. All decisions rest on
 * values kept in OutOfBoxConfiguration, and Controller.init must load it before any check reads
 * it.
 */
package com.velnenor.lifelog.logger.outofbox;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventCategory;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.activityengine.analytics.google.ReleaseType;
import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.activityengine.model.Config;
import com.velnenor.lifelog.activityengine.model.IntentUtils;
import com.velnenor.lifelog.activityengine.stepdetector.StepContent;
import com.velnenor.lifelog.logger.notification.OfflineStepsNotificationHandler;
import com.velnenor.lifelog.logger.provider.SessionUtils;
import com.velnenor.lifelog.logger.setting.AuthenticationStore;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Alerts the user with a notification if the amount of steps detected reaches
 * a pre-configured threshold. The notification is only shown if pre-defined conditions
 * are met such as that the user has not yet logged in.
 */
public class OutOfBoxService extends Service {

    /**
     * Actions that handleIntent dispatches on. ACTION_UPDATE and ACTION_CLEAR_NOTIFICATION come
     * back through alarms set in scheduleUpdate; the others come from the static helpers and
     * notification pending intents. An intent with no action takes the same path as ACTION_UPDATE.
     */
    private static final String ACTION_UPDATE = "com.velnenor.lifelog.logger.outofbox.update";
    private static final String ACTION_USER_LOGGED_IN = "com.velnenor.lifelog.logger.outofbox.user.logged_in";
    private static final String ACTION_NOTIFICATION_BLOCKED = "com.velnenor.lifelog.logger.outofbox.block_notification";
    private static final String ACTION_CLEAR_NOTIFICATION = "com.velnenor.lifelog.logger.outofbox.clear_notification";
    private static final String ACTION_NOTIFICATION_CLICKED = "com.velnenor.lifelog.logger.outofbox.clicked";
    private static final String ACTION_NOTIFICATION_DISMISSED = "com.velnenor.lifelog.logger.outofbox.dismissed";
    /**
     * Created once in onCreate, used from onStartCommand's main-thread callback, and stopped in
     * onDestroy.
     */
    private Controller mController;

    /**
     * Utility method to start the service. This will post an intent using Alarm
     * Manager if a time to run larger than 0 is provided. Otherwise starts directly.
     * Service will not be started if user has timed out (see hasTimedOut() in the config).
     *
     * @param context Given context.
     * @param timeToRun Number of milliseconds from now to start the service, if less then or
     *                  equal to 0 the service will be started immediately.
     */
    public static void startService(Context context, long timeToRun) {
        OutOfBoxConfiguration configuration = new OutOfBoxConfiguration(context);
        // Once start() has recorded a time-out, every later call returns here, so the alarm-driven
        // cycle can end for good.
        if (configuration.hasTimedOut()) {
            Logger.d(LogcatCategory.OUT_OF_BOX, "startService: already timed out, not starting service");
        } else {
            Intent intent = new Intent(context, OutOfBoxService.class);
            intent.setPackage(context.getPackageName());
            // The wait is also used as the window length, so timeToRun = 60000 lets the alarm fire
            // anywhere between 60 s and 120 s from now. It uses elapsed realtime, so wall-clock
            // changes do not move it. Because this intent has no action, its PendingIntent is
            // separate from the ACTION_UPDATE alarm.
            if (timeToRun > 0) {
                PendingIntent pendingIntent = PendingIntent.getService(context,
                        0 /* request code */, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmManager =
                        (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarmManager.setWindow(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + timeToRun,
                        timeToRun,
                        pendingIntent);
            } else {
                IntentUtils.startServiceWithExceptionHandling(context, intent);
            }
        }
    }

    /**
     * Utility method to send a user logged in event to this service.
     *
     * @param context Given context.
     */
    public static void onUserLoggedIn(Context context) {
        Intent intent = new Intent(context, OutOfBoxService.class);
        intent.setPackage(context.getPackageName());
        // Reaches the login branch of handleIntent only when onStartCommand has not already found
        // a stored login and stopped the service.
        intent.setAction(ACTION_USER_LOGGED_IN);
        IntentUtils.startServiceWithExceptionHandling(context, intent);
    }

    /**
     * Creates a pending intent for option selected for tracker notification.
     *
     * @param context the given context.
     * @return a pending intent to start for disable.
     */
    public static PendingIntent createNotificationBlockedPendingIntent(Context context) {
        // The three notification pending intents share request code 0 but differ in action, so
        // none of them replaces another.
        Intent intentDisable = new Intent(context, OutOfBoxService.class);
        intentDisable.setAction(ACTION_NOTIFICATION_BLOCKED);
        return PendingIntent.getService(context,
                0 /* requestCode */, intentDisable, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Creates a pending intent for when the notification is clicked.
     *
     * @param context the given context.
     * @return a pending intent to start for clicking on the notification.
     */
    public static PendingIntent createNotificationClickedPendingIntent(Context context) {
        Intent intent = new Intent(context, OutOfBoxService.class);
        intent.setAction(ACTION_NOTIFICATION_CLICKED);
        return PendingIntent.getService(context,
                0 /* requestCode */, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Creates a pending intent for when the notification is dismissed.
     *
     * @param context the given context.
     * @return a pending intent to start for dismissing the notification.
     */
    public static PendingIntent createNotificationDismissedPendingIntent(Context context) {
        Intent intent = new Intent(context, OutOfBoxService.class);
        intent.setAction(ACTION_NOTIFICATION_DISMISSED);
        return PendingIntent.getService(context,
                0 /* requestCode */, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onCreate() {
        Context context = getApplicationContext();
        Intent serviceIntent = new Intent(context, OutOfBoxService.class);
        serviceIntent.setPackage(this.getPackageName());
        // Each start command reloads the controller's configuration through init, so one
        // controller can serve every command of this service instance.
        mController = new Controller(context);
    }

    @Override
    public void onDestroy() {
        // Stops the session processor if it was started and removes any shown notification before
        // the service goes away.
        mController.stop();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // The login check runs in doInBackground because it reads the stored access token and may
        // write configuration. onPostExecute runs on the main thread, so handleIntent and all
        // Controller calls happen there.
        AsyncTask<Void, Void, Boolean> stopTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return mController.getOrSetUserEverLogIn();
            }

            @Override
            protected void onPostExecute(Boolean userEverLoggedIn) {
                // When a login has ever been recorded, both alarms are cancelled and the service
                // stops without handling the intent.
                if (userEverLoggedIn == null || userEverLoggedIn) {
                    Logger.d(LogcatCategory.OUT_OF_BOX, "onStartCommand() not starting because USER EVER LOGGED IN");
                    mController.unscheduleAll();
                    stopSelf();
                } else {
                    handleIntent(intent);
                }
            }
        };
        stopTask.execute();
        // With START_STICKY the system may recreate the service with a null intent. handleIntent
        // treats that as an empty action and runs the update path.
        return START_STICKY;
    }

    private void handleIntent(Intent intent) {
        // A switch on a null String throws, so a missing intent or action is mapped to "" and
        // falls to the default branch.
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            action = "";
        }
        Logger.d(LogcatCategory.OUT_OF_BOX, "onStartCommend received, action:" + action);

        // Must run before any Controller check, so each command sees the currently stored
        // configuration values.
        mController.init();
        boolean running;

        switch (action) {
            case ACTION_USER_LOGGED_IN:
                // The login is reported only if this instance already started the controller and a
                // notification was ever shown.
                if (mController.isRunning() && mController.hasShownNotification()) {
                    pushGaEvent(EventAction.LOGIN);
                }
                // Every branch calls start(), so the decision to stop the service is always
                // re-evaluated against the current configuration.
                running = mController.start();
                break;
            case ACTION_NOTIFICATION_CLICKED:
                pushGaEvent(EventAction.CLICK);
                openApplication();
                running = mController.start();
                break;
            case ACTION_NOTIFICATION_BLOCKED:
                pushGaEvent(EventAction.DISABLED);
                // Later commands reload configuration in init, and start() then takes its USER
                // BLOCKED branch.
                mController.blockNotification();
                running = mController.start();
                break;
            case ACTION_NOTIFICATION_DISMISSED:
                pushGaEvent(EventAction.DISMISSED);
                running = mController.start();
                break;
            case ACTION_CLEAR_NOTIFICATION:
                mController.clearNotification();
                running = mController.start();
                break;
            // Handles alarm updates, the plain startService intent and restarts with a null
            // intent. The notification is checked only when start() actually began running.
            case ACTION_UPDATE:
            default:
                running = mController.start();
                if (running) {
                    mController.checkForNotification();
                }
                break;
        }

        // start() returns false for every stopping cause, so the service ends itself. onDestroy
        // then stops the controller.
        if (!running) {
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Schedule an update with the alarm manager.
     */
    private void scheduleUpdate(String action, long atTime, long timeWindow) {
        // Uses wall-clock RTC_WAKEUP time, unlike startService. Request code, class, package and
        // action are identical for each action, and FLAG_UPDATE_CURRENT is used, so scheduling an
        // action again replaces its earlier alarm instead of adding a second one.
        Context context = getApplicationContext();
        Intent serviceIntent = new Intent(context, OutOfBoxService.class);
        serviceIntent.setAction(action);
        serviceIntent.setPackage(context.getPackageName());
        PendingIntent pi =
                PendingIntent.getService(context, 0 /* request code */, serviceIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager cpuWakeAlarmManager =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // A positive window allows the system to batch the alarm. Zero, used in test mode, asks
        // for an exact time.
        if (timeWindow > 0) {
            cpuWakeAlarmManager.setWindow(AlarmManager.RTC_WAKEUP, atTime, timeWindow, pi);
        } else {
            cpuWakeAlarmManager.setExact(AlarmManager.RTC_WAKEUP, atTime, pi);
        }

        // The readable schedule time is formatted only for internal releases.
        if (Config.RELEASE_TYPE == ReleaseType.INTERNAL) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(atTime);
            String when = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(
                    cal.getTime());
            Logger.d(LogcatCategory.OUT_OF_BOX, "scheduleUpdate action = " + action
                    + " : when = " + when + " : window = " + timeWindow);
        }
    }

    /**
     * Un-schedule an update with the given action.
     *
     * @param action action to un-schedule.
     */
    private void unScheduleUpdate(String action) {
        Context context = getApplicationContext();
        Intent serviceIntent = new Intent(context, OutOfBoxService.class);
        serviceIntent.setAction(action);
        serviceIntent.setPackage(context.getPackageName());
        // FLAG_NO_CREATE yields null when no matching PendingIntent exists, in which case there is
        // nothing to cancel and only the log line runs.
        PendingIntent pi =
                PendingIntent.getService(context, 0 /* request code */, serviceIntent,
                        PendingIntent.FLAG_NO_CREATE);
        if (pi != null) {
            pi.cancel();
            AlarmManager cpuWakeAlarmManager =
                    (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            cpuWakeAlarmManager.cancel(pi);
        }
        Logger.d(LogcatCategory.OUT_OF_BOX, "unScheduleUpdate action = " + action);
    }

    private void openApplication() {
        Context context = getApplicationContext();
        PackageManager packageManager = context.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
        // SINGLE_TOP reuses the launch activity if it is already on top of its task rather than
        // stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /** Push out of box GA event */
    private void pushGaEvent(EventAction action) {
        // Every outcome is sent as an out-of-box category event with the given action to the
        // client analytics account.
        Event event = EventFactory.createEvent(EventCategory.OUT_OF_BOX, action);
        Analytics.createBuilder(AnalyticService.GOOGLE)
                .setAccountType(AccountType.CLIENT)
                .addUserEvent(event)
                .reportEvents();
    }

    /**
     * Holds the notification logic. It owns the loaded configuration, the session processor and
     * the notification handler. mStarted records whether start() succeeded in this instance.
     */
    private class Controller {
        /**
         * WAIT_INTERVAL is the one-day retry used while the feature is disabled. The test-mode
         * interval is one minute. UPDATE_WINDOW_TIME is 15 minutes (900000 ms), which fits in an
         * int and is used both as alarm window and as an offset.
         */
        private final long WAIT_INTERVAL = TimeUnit.DAYS.toMillis(1);
        private final long TEST_MODE_WAIT_INTERVAL = TimeUnit.MINUTES.toMillis(1);
        private final int UPDATE_WINDOW_TIME = (int) TimeUnit.MINUTES.toMillis(15);
        private final Context mContext;
        private final OutOfBoxConfiguration mConfiguration;
        private final SessionProcessor mSessionProcessor;
        private final OfflineStepsNotificationHandler mOutOfBoxStepsNotificationHandler;
        /**
         * Set only at the end of a successful start() and cleared in stop(). The async
         * notification task checks it before showing anything.
         */
        private boolean mStarted;

        private Controller(Context context) {
            mContext = context;
            mConfiguration = new OutOfBoxConfiguration(context);
            mSessionProcessor = new SessionProcessor(context);
            mOutOfBoxStepsNotificationHandler = new OfflineStepsNotificationHandler(mContext);
        }

        /**
         * Initialize the controller.
         */
        public void init() {
            mConfiguration.load();
        }

        /**
         * Yesterday counts as fully logged only if logging began at or before yesterday's
         * midnight. Logging started at 10:00 on day D gives true from day D+2 on, because on D+1
         * yesterday's midnight is still earlier than 10:00 on D. Test mode always returns true.
         */
        private boolean hasEnoughData() {
            boolean hasEnoughData;
            boolean testMode = mConfiguration.getDebugTestModeEnabled();
            if (testMode) {
                hasEnoughData = true;
            } else {
                Calendar calendarStartOfYesterday = Calendar.getInstance();
                calendarStartOfYesterday.add(Calendar.DAY_OF_YEAR, -1);
                calendarStartOfYesterday.set(Calendar.HOUR_OF_DAY, 0);
                calendarStartOfYesterday.set(Calendar.MINUTE, 0);
                calendarStartOfYesterday.set(Calendar.SECOND, 0);
                calendarStartOfYesterday.set(Calendar.MILLISECOND, 0);
                long startTime = calendarStartOfYesterday.getTimeInMillis();
                long configSamplesTimeCollected = mConfiguration.getLoggingStarted();
                hasEnoughData = startTime >= configSamplesTimeCollected;
            }
            return hasEnoughData;
        }

        /**
         * Check if this service have been started.
         *
         * @return true if started, false if not.
         */
        public boolean isRunning() {
            return mStarted;
        }

        /**
         * Starts the notification controller, running the necessary checks to
         * determine if the service should be started.
         *
         * @return true if started, false otherwise.
         */
        public boolean start() {
            boolean outOfBoxEnabled = true;
            boolean testMode = mConfiguration.getDebugTestModeEnabled();
            if (testMode) {
                Logger.d(LogcatCategory.OUT_OF_BOX, "start() DEBUG MODE ENABLED");
            }

            // Below API 21 the feature is off, although the log text names KitKat.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                Logger.d(LogcatCategory.OUT_OF_BOX, "start() stopping cause: NO KITKAT SUPPORT");
                unscheduleAll();
                outOfBoxEnabled = false;
            } else if (!mSessionProcessor.isSupported()) {
                Logger.d(LogcatCategory.OUT_OF_BOX, "start() stopping cause: NO HARDWARE SUPPORT");
                unscheduleAll();
                outOfBoxEnabled = false;
            } else if (mConfiguration.getNotificationBlocked()) {
                Logger.d(LogcatCategory.OUT_OF_BOX, "start() stopping cause: USER BLOCKED");
                unscheduleAll();
                outOfBoxEnabled = false;
            } else {
                long now = System.currentTimeMillis();
                // When the feature flag is off, a later ACTION_UPDATE is scheduled as a retry and
                // false is returned. The service stops but comes back when the alarm fires.
                if (!mConfiguration.getOutOfBoxStepCountingEnabled()) {
                    Logger.d(LogcatCategory.OUT_OF_BOX, "start() stopping cause: FEATURE NOT ENABLED");
                    if (testMode) {
                        scheduleUpdate(ACTION_UPDATE, now + TEST_MODE_WAIT_INTERVAL, 0 /* no window */);
                    } else {
                        scheduleUpdate(ACTION_UPDATE, now + WAIT_INTERVAL, UPDATE_WINDOW_TIME);
                    }
                    outOfBoxEnabled = false;
                } else {
                    // The allowed run time is grace period plus time to run, compared with the
                    // milliseconds elapsed since logging first started. For example, values of 2
                    // and 5 days stop the feature once more than 7 days have passed.
                    long start = getOrSetLoggingStarted();
                    long timeToReachLimit =
                            mConfiguration.getGracePeriod() +
                                    mConfiguration.getTimeToRun();
                    long timerunning = now - start;
                    if (timerunning > timeToReachLimit) {
                        Logger.d(LogcatCategory.OUT_OF_BOX, "start() stopping cause: RUN TOO LONG");
                        unscheduleAll();
                        // The time-out is reported and stored once, and only if a notification was
                        // ever shown. The stored flag makes startService refuse to start from then
                        // on.
                        if (hasShownNotification() && !mConfiguration.hasTimedOut()) {
                            pushGaEvent(EventAction.TIME_OUT);
                            mConfiguration.setTimedOut();
                        }
                        outOfBoxEnabled = false;
                    } else {
                    if (testMode) {
                            mSessionProcessor.setTestMode();
                        }
                        // Scheduling replaces same-action alarms, so calling start() on every
                        // command keeps exactly one update alarm and one clear alarm pending.
                        mSessionProcessor.start();
                        scheduleNextUpdate();
                        scheduleClearNotification();
                        mStarted = true;
                        Logger.d(LogcatCategory.OUT_OF_BOX, "start() started");
                    }
                }
            }

            return outOfBoxEnabled;
        }

        /**
         * Stops the session processor if started and hides/dismisses
         * any current notification.
         */
        public void stop() {
            Logger.d(LogcatCategory.OUT_OF_BOX, "stop()");
            // The session processor is stopped only if start() started it. The notification is
            // cleared either way.
            if (mStarted) {
                mSessionProcessor.stop();
                mStarted = false;
            }
            clearNotification();
        }

        /**
         * Blocks the notification by saving the block state.
         */
        private void blockNotification() {
            OutOfBoxConfiguration configuration =
                    new OutOfBoxConfiguration(getApplicationContext());
            configuration.setNotificationBlocked();
        }

        /**
         * Immediately clears any shown notification.
         */
        private void clearNotification() {
            mOutOfBoxStepsNotificationHandler.clear();
        }

        /**
         * Checks if a notification should be shown and shows it if the
         * step threshold is reached.
         */
        private void checkForNotification() {
            // The checks short-circuit in order. The grace-period check may store a first-start
            // time as a side effect, but only when enough data exists.
            boolean shouldShowNotification = hasEnoughData()
                    && hasGracePeriodExpired()
                    && hasWaitedLongEnoughSinceLastNotification();
            if (shouldShowNotification) {
                // The test-mode flag is read on the main thread and passed to the task, which
                // picks the step window from it.
                Boolean[] testModeParams = new Boolean[] { mConfiguration.getDebugTestModeEnabled() };
                AsyncTask<Boolean, Void, Integer> notificationUpdateTask =
                        new AsyncTask<Boolean, Void, Integer>() {
                    @Override
                    protected Integer doInBackground(Boolean... testModeParams) {
                        Integer lastSteps;
                        if (testModeParams[0]) {
                            lastSteps = getTestModeNrOfStepsLastTwoMinSync();
                        } else {
                            lastSteps = getNrOfStepsYesterdaySync();
                        }
                        return lastSteps;
                    }

                    @Override
                    protected void onPostExecute(Integer steps) {
                        //Makes it possible to not execute when task is ongoing but service is stopped
                        if (mStarted && steps != null) {
                            // A threshold of 1 in test mode means any counted step shows the
                            // notification.
                            int threshold;
                            if (mConfiguration.getDebugTestModeEnabled()) {
                                threshold = 1;
                            } else {
                                threshold = mConfiguration.getDailyStepsThreshold();
                            }
                            if (steps >= threshold) {
                                // START is sent only for the first notification ever, because the
                                // shown time is still 0 at that point. Recording the time
                                // afterwards is what hasWaitedLongEnoughSinceLastNotification
                                // later measures from.
                                if (!hasShownNotification()) {
                                    pushGaEvent(EventAction.START);
                                }
                                mConfiguration.setTimeShownDailySteps(System.currentTimeMillis());
                                mOutOfBoxStepsNotificationHandler.update(steps);
                                pushGaEvent(EventAction.SHOWN);
                                Logger.d(LogcatCategory.OUT_OF_BOX, "checkForNotification notification shown : " + steps);
                            }
                        }
                    }
                };
                // The task runs on its own single-thread executor instead of AsyncTask's default
                // serial executor.
                notificationUpdateTask.executeOnExecutor(Executors.newSingleThreadExecutor(), testModeParams);
            }
        }

        /**
         * Un-schedule all pending out of box requests, such as check if
         * notification should be shown or clear the current notification.
         */
        private void unscheduleAll() {
            unScheduleUpdate(ACTION_CLEAR_NOTIFICATION);
            unScheduleUpdate(ACTION_UPDATE);
        }

        private void scheduleNextUpdate() {
            if (mConfiguration.getDebugTestModeEnabled()) {
                Calendar cal = Calendar.getInstance();
                int currentMin = cal.get(Calendar.MINUTE);
                // Test-mode updates land on the next even minute: at 10:04:30 the update is
                // 10:06:00, and at 10:05:30 it is also 10:06:00. The clear alarm then lands on odd
                // minutes.
                int plusMin = (currentMin % 2 == 1) ? 1 : 2;
                cal.add(Calendar.MINUTE, plusMin);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                scheduleUpdate(ACTION_UPDATE, cal.getTimeInMillis(), 0);
            } else {
                Calendar calendar = Calendar.getInstance();
                // An hour equal to the wakeup hour counts as past it. With wakeup hour 8, 09:30
                // schedules tomorrow at 08:00 and 07:10 schedules today at 08:00. Either way a
                // 15-minute window follows.
                if (isAfterWakeupHour()) {
                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                }
                calendar.set(Calendar.HOUR_OF_DAY, mConfiguration.getWakeupHour());
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                scheduleUpdate(ACTION_UPDATE, calendar.getTimeInMillis(), UPDATE_WINDOW_TIME);
            }
        }

        private void scheduleClearNotification() {
            if (mConfiguration.getDebugTestModeEnabled()) {
                Calendar cal = Calendar.getInstance();
                int currentMin = cal.get(Calendar.MINUTE);
                // The opposite parity to the update alarm puts clears on odd minutes: at 10:04:30
                // the clear is 10:05:00, and at 10:05:30 it is 10:07:00.
                int plusMin = (currentMin % 2 == 1) ? 2 : 1;
                cal.add(Calendar.MINUTE, plusMin);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                scheduleUpdate(ACTION_CLEAR_NOTIFICATION, cal.getTimeInMillis(), 0);
            } else {
                Calendar endOfDay = Calendar.getInstance();
                // Adding the window before rolling to the next midnight keeps the alarm out of the
                // past. At 14:00 it fires between 23:45 and midnight today. At 23:50, now + 15 min
                // is already tomorrow, so it moves to 23:45 tomorrow.
                endOfDay.add(Calendar.MILLISECOND, UPDATE_WINDOW_TIME);
                endOfDay.add(Calendar.DAY_OF_YEAR, 1);
                endOfDay.set(Calendar.HOUR_OF_DAY, 0);
                endOfDay.set(Calendar.MINUTE, 0);
                endOfDay.set(Calendar.SECOND, 0);
                endOfDay.set(Calendar.MILLISECOND, 0);
                scheduleUpdate(ACTION_CLEAR_NOTIFICATION,
                        endOfDay.getTimeInMillis() - UPDATE_WINDOW_TIME,
                        UPDATE_WINDOW_TIME);
            }
        }

        private boolean hasGracePeriodExpired() {
            // In test mode the grace period is 0, so any time after the first start passes.
            long gracePeriod = 0;
            boolean testMode = mConfiguration.getDebugTestModeEnabled();
            if (!testMode) {
                gracePeriod = mConfiguration.getGracePeriod();
            }
            // Measured from the first-start time, which is separate from the logging start used in
            // start().
            long timeStarted = getOrSetFirstStart();
            return (System.currentTimeMillis() - timeStarted) > gracePeriod;
        }

        private boolean hasWaitedLongEnoughSinceLastNotification() {
            boolean hasWaitedEnough;
            boolean testMode = mConfiguration.getDebugTestModeEnabled();

            // The next allowed time is the last shown time plus the minimum days, truncated to
            // that day's midnight. Shown at 20:00 on day D with 2 days gives true from 00:00 on
            // D+2. Never shown (0) gives an early date, so the check passes. Test mode waits a
            // plain 3 minutes without truncation.
            int waitedDaysToNextNotification = mConfiguration.getMinimumDaysBetweenDailySteps();
            long lastTimeForNotification = mConfiguration.getTimeShownDailySteps();
            Calendar calendarWaitedEnough = Calendar.getInstance();
            if (testMode) {
                calendarWaitedEnough.setTimeInMillis(
                        lastTimeForNotification + TimeUnit.MINUTES.toMillis(3));
            } else {
                calendarWaitedEnough.setTimeInMillis(
                        lastTimeForNotification
                                + TimeUnit.DAYS.toMillis(waitedDaysToNextNotification));
                calendarWaitedEnough.set(Calendar.HOUR_OF_DAY, 0);
                calendarWaitedEnough.set(Calendar.MINUTE, 0);
                calendarWaitedEnough.set(Calendar.SECOND, 0);
                calendarWaitedEnough.set(Calendar.MILLISECOND, 0);
            }
            long timeWaitedEnough = calendarWaitedEnough.getTimeInMillis();
            hasWaitedEnough = System.currentTimeMillis() > timeWaitedEnough;
            return hasWaitedEnough;
        }

        private boolean isAfterWakeupHour() {
            Calendar cal = Calendar.getInstance();
            return mConfiguration.getWakeupHour() <= cal.get(Calendar.HOUR_OF_DAY);
        }

        private boolean hasShownNotification() {
            // A stored shown time of 0 means no notification has been shown yet.
            return 0 < mConfiguration.getTimeShownDailySteps();
        }

        /**
         * The window runs from yesterday 00:00:00.000 to 23:59:59.999. Sessions overlapping it are
         * fetched inclusively and then prorated to the window.
         */
        private int getNrOfStepsYesterdaySync() {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_YEAR, -1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            long yesterdayStartTime = cal.getTimeInMillis();
            cal.add(Calendar.DAY_OF_YEAR, 1);
            cal.add(Calendar.MILLISECOND, -1);
            long yesterdayEndTime = cal.getTimeInMillis();

            List<StepContent> sessions = SessionUtils.getStepContentFromSessionsInclusive(
                    mContext, yesterdayStartTime, yesterdayEndTime);

            return getNrOfStepsWithinPeriod(yesterdayStartTime, yesterdayEndTime, sessions);
        }

        /**
         * The window is the two minutes before the start of the previous minute. At 10:05:30 it
         * covers 10:02:00 to 10:04:00.
         */
        private int getTestModeNrOfStepsLastTwoMinSync() {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MINUTE, -1);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            long endTime = cal.getTimeInMillis();
            cal.add(Calendar.MINUTE, -2);
            long startTime = cal.getTimeInMillis();

            List<StepContent> sessions = SessionUtils.getStepContentFromSessionsInclusive(
                    mContext, startTime, endTime);

            return getNrOfStepsWithinPeriod(startTime, endTime, sessions);
        }

        /**
         * Each session's steps are scaled by the share of its duration inside the period and
         * rounded per session. A session from 22:00 to 02:00 with 800 steps, checked against
         * yesterday, overlaps about half its length and adds 400.
         */
        private int getNrOfStepsWithinPeriod(long periodStartTime, long periodEndTime, List<StepContent> sessions) {

            int nrOfSteps = 0;
            for (StepContent session : sessions) {
                long startTime = session.getStartTime();
                long endTime = session.getEndTime();

                float diffPart;
                if (endTime <= startTime) {
                    // Session without duration: count fully if it overlaps the period
                    if (endTime >= periodStartTime && startTime <= periodEndTime) {
                        diffPart = 1;
                    } else {
                        diffPart = 0;
                    }
                } else {
                    // A session's step items can lie wholly outside the period; they count
                    // nothing (the shares below would be negative).
                    if (endTime < periodStartTime || startTime > periodEndTime) {
                        diffPart = 0;
                    } else if (startTime < periodStartTime && endTime > periodEndTime) {
                        // The session covers the whole period, so only the period's length counts.
                        diffPart = (float) (periodEndTime - periodStartTime) / (float) (endTime - startTime);
                    } else if (startTime < periodStartTime) {
                        // The session starts before the period, so only its tail inside the period
                        // counts.
                        diffPart = (float) (endTime - periodStartTime) / (float) (endTime - startTime);
                    } else if (endTime > periodEndTime) {
                        // The session runs past the period end, so only its head inside the period
                        // counts.
                        diffPart = (float) (periodEndTime - startTime) / (float) (endTime - startTime);
                    } else {
                        diffPart = 1;
                    }
                }

                int n = session.getNumberOfSteps();
                // Rounding per session means many small fractions can add up differently than
                // rounding the total once.
                nrOfSteps += Math.round(n * diffPart);
            }

            return nrOfSteps;
        }

        private boolean getOrSetUserEverLogIn() {
            // The flag stays set once stored. Without it, finding an access token records the
            // login; no token means the user has never logged in.
            if (!mConfiguration.getUserEverLoggedIn()) {
                if (AuthenticationStore.loadAccessToken(mContext) != null) {
                    mConfiguration.setUserEverLoggedIn();
                } else {
                    return false;
                }
            }
            return true;
        }

        private long getOrSetFirstStart() {
            long now = System.currentTimeMillis();
            long timeStarted = mConfiguration.getTimeStarted();
            // A missing (0) or future start time, for example after the clock was set back, is
            // reset to now and stored.
            if (timeStarted == 0 || (timeStarted > now)) {
                timeStarted = now;
                mConfiguration.setTimeStarted(timeStarted);
            }
            return timeStarted;
        }

        private long getOrSetLoggingStarted() {
            long now = System.currentTimeMillis();
            long timeStarted = mConfiguration.getLoggingStarted();
            // Uses the same reset rule as getOrSetFirstStart but for the logging start. Resetting
            // it also restarts the run-time limit in start() and the data check in hasEnoughData.
            if (timeStarted == 0 || (timeStarted > now)) {
                timeStarted = now;
                mConfiguration.setLoggingStarted(timeStarted);
            }
            return timeStarted;
        }
    }
}
