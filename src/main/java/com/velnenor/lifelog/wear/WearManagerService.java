package com.velnenor.lifelog.wear;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventCategory;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.activityengine.analytics.google.ReleaseType;
import com.velnenor.lifelog.activityengine.engine.SourceInfo;
import com.velnenor.lifelog.activityengine.engine.location.GoogleLocationLogger;
import com.velnenor.lifelog.activityengine.engine.location.LocationClientListener;
import com.velnenor.lifelog.activityengine.engine.location.LocationContent;
import com.velnenor.lifelog.activityengine.engine.location.LocationEngine;
import com.velnenor.lifelog.activityengine.engine.model.ActivityType;
import com.velnenor.lifelog.activityengine.engine.model.Session;
import com.velnenor.lifelog.activityengine.stepdetector.StepContent;
import com.velnenor.lifelog.activityengine.stepdetector.StepCounter;
import com.velnenor.lifelog.activityengine.stepdetector.StepCounterCallback;
import com.velnenor.lifelog.activityengine.stepdetector.Steps;
import com.velnenor.lifelog.activityengine.stepdetector.hardware.HardwareStepCounter;
import com.velnenor.lifelog.activityengine.wear.DataSendListener;
import com.velnenor.lifelog.activityengine.wear.DataSender;
import com.velnenor.lifelog.wear.ui.PermissionRequester;
import com.velnenor.lifelog.wear.utils.WearConstants;
import com.velnenor.lifelog.wear.utils.WearNotifications;
import com.velnenor.lifelog.wear.utils.WearSharedPreferencesHelper;
import com.velnenor.lifelog.wear.utils.WearUtils;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * This service runs on the Android Wear device. It analyses the steps reported by the StepCounter,
 * collects locations with the GoogleLocationLogger while the user is running, and sends the
 * finished sessions to the phone app through DataSender.
 */
public class WearManagerService extends Service implements StepCounterCallback,
        LocationClientListener {

    /** Tag for logging */
    private static final String TAG = "Lifelog. " + WearManagerService.class.getSimpleName();

    /** Seconds that is equal to one minute */
    private static final int SECONDS_IN_MINUTE = 60;

    /**
     * Constants used to calculate the running METS See {@link #calculateCaloriesInInterval(int,
     * int, double)}
     */
    private static final double RUNNING_METS_BASE = -0.684257016;

    /**
     * Constants used to calculate the running METS See {@link #calculateCaloriesInInterval(int,
     * int, double)}
     */
    private static final double RUNNING_METS_FACTOR = 3.855231817;

    /** List with the current finished {@code Session}s */
    private final ArrayList<String> mSessions = new ArrayList<>();

    /** Currently ongoing session */
    private Session mCurrentSession;

    /** Source info of this wear device */
    private SourceInfo mSourceInfo;

    /** The current StepCounter used by the WearManagerService */
    private StepCounter mStepCounter;

    /** The LocationLogger logging the location when user is running */
    private GoogleLocationLogger mLocationLogger;

    /** Remaining time in milliseconds before the high frequency location collect is stopped */
    private int mStopLocationCollectTimer;

    /** Context */
    private Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();

        ReleaseType releaseType = ReleaseType.LIVE;

        Analytics.createManagers(mContext, releaseType);

        //get data from SharedPreferences
        String deviceId = WearSharedPreferencesHelper.getPhoneIdentity(getApplicationContext());
        String model = WearSharedPreferencesHelper.getPhoneModel(getApplicationContext());
        String operatorName = WearSharedPreferencesHelper
                .getPhoneOperatorName(getApplicationContext());
        String manufacturerName = WearSharedPreferencesHelper
                .getManufacturerName(getApplicationContext());
        // These values come from preferences written by WearListenerService when the phone info
        // item arrives.
        SourceInfo.setPhoneSourceInfo(deviceId, operatorName, model, manufacturerName);

        mStepCounter = new HardwareStepCounter(getApplicationContext(),
                WearManagerService.class.getSimpleName());
        mStepCounter.setListener(this);
        mStepCounter.start();

        setUncaughtExceptionHandler();

        // Both alarms set here are cancelled in onDestroy.
        WearUtils.setDateChangeAlarm(this, true);

        WearUtils.setDataSendRepeatingAlarm(this, true);

        mSourceInfo = SourceInfo.createConnectedDeviceSourceInfo(Build.MODEL, getDeviceIdentity(),
                SourceInfo.ConnectedDeviceType.ANDROID_WEAR);
        mCurrentSession = new Session(ActivityType.STILL, mSourceInfo.toJSON(),
                System.currentTimeMillis());
        // The step counter keeps steps per session UUID. Each sessionStart is matched by a
        // sessionEnd for the same UUID when the session is replaced.
        mStepCounter.sessionStart(mCurrentSession.getUUID());

        mLocationLogger = new GoogleLocationLogger(getApplicationContext(), this);

        int locationPermission = ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION);

        // Without the permission, location logging stays off and the permission screen is shown.
        // onStepsChanged checks the permission again each time running is detected.
        if (locationPermission == PackageManager.PERMISSION_GRANTED) {
            //We already have permission, enable the location logger
            mLocationLogger.enable();
        } else {
            //Request permissions
            mLocationLogger.disable();
            // Start activity
            Intent permissionRequestIntent = new Intent(mContext, PermissionRequester.class);
            // A new task flag is required to start an activity from a service context.
            permissionRequestIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(permissionRequestIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean shouldServiceRun =
                WearSharedPreferencesHelper.shouldServiceRun(mContext);

        // START_STICKY lets the system recreate the service after it is killed, so the stored flag
        // decides on every start whether it keeps running.
        if (shouldServiceRun) {
            if (intent != null
                    && "com.velnenor.lifelog.wear.intent.action.SEND_DATA_TO_HOST"
                            .equals(intent.getAction())) {
                // The session is closed first so that it lands in mSessions and is part of this
                // send.
                endCurrentSession();
                sendDataToHost();
                WearUtils.setDateChangeAlarm(this, true);
            }
        } else {
            stopSelf();
        }
        return START_STICKY;
    }

    /** Send the data to the host */
    private void sendDataToHost() {
        DataSender dataSender = new DataSender(getApplicationContext());
        dataSender.sendSessionToPhoneApp(new DataSendListener() {

            @Override
            public void onDataSent(boolean success) {
                // The list is cleared only on success. Sessions from a failed send stay and go out
                // with the next request.
                if (success) {
                    mSessions.clear();
                }
            }

        }, mSessions, mSourceInfo.toJSON());
    }

    /** To set the uncaught exception handler that will restart the service in 20s */
    private void setUncaughtExceptionHandler() {
        final Thread.UncaughtExceptionHandler exceptionHandler =
                Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable exception) {
                try {
                    Intent intent = new Intent(getApplicationContext(), WearManagerService.class);
                    AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
                    PendingIntent pi = PendingIntent.getService(getApplicationContext(), 0,
                            intent, 0);
                    // The restart is scheduled 20 s ahead on the elapsed clock with wakeup, so it
                    // fires even while the device sleeps.
                    long ETA = SystemClock.elapsedRealtime()
                            + WearConstants.DELAY_RESTART_SERVICE_MILLIS;
                    alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, ETA, pi);
                    stopSelf();
                } catch (Throwable e) {
                    // Ignore, the original handler is still called below
                }
                // The previous default handler still runs, so normal crash handling is kept after
                // the restart is scheduled.
                exceptionHandler.uncaughtException(thread, exception);

            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Locations are only attached to an open session. One arriving for a closed session is
        // reported as an analytics error event instead.
        if (!mCurrentSession.isClosed()) {
            mCurrentSession.addLocationContent(new LocationContent(location));
        } else {
            String message = "CLOSED SESSION - Attempt to add location";
            Event event = EventFactory.createEvent(EventCategory.MICRO_APP, EventAction.ERROR,
                    message);
            Analytics.createBuilder(AnalyticService.GOOGLE)
                    .setAccountType(AccountType.ACTIVITY_ENGINE)
                    .addUserEvent(event)
                    .reportEvents();
        }

    }

    @Override
    public void onConnectionChanged(ConnectionResult connectionResult) {
    }

    /**
     * Cancels both alarms and resets the stored step and running values, so a later start begins
     * from zero.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        //Remove notifications
        WearNotifications.removeProgressNotification(this);

        //Remove alarms and reset the stored values
        WearUtils.setDateChangeAlarm(this, false);
        WearUtils.resetStepAndRunningValues(this);
        WearUtils.setDataSendRepeatingAlarm(this, false);

        //Stop step counter
        mStepCounter.stop();

        //Disable Location logging
        mLocationLogger.disable();
        mLocationLogger.destroy();
    }

    @Override
    public void onStepsChanged(Steps steps, int uuidHashcode) {
        int nbrOfSteps = steps.getNumberOfSteps();
        // Zero duration is skipped because the rate below divides by it.
        if (nbrOfSteps < 0 || steps.getDuration() <= 0) {
            //disregard invalid steps and duration 0
            return;
        }

        //Logic to display steps taken to the user
        int stepCount = WearSharedPreferencesHelper.getStepCount(mContext);
        // The displayed count is updated before the rate check, so intervals rejected as above 300
        // steps per minute still add to the total shown.
        stepCount += nbrOfSteps;
        WearSharedPreferencesHelper.setStepCount(mContext, stepCount);

        long timeSpentWithSteps = steps.getDuration();
        // Example: 100 steps over 30000 ms gives 100 * 60000 / 30000 = 200 steps per minute.
        int stepsPerMinute = (int) (((float) nbrOfSteps * TimeUnit.MINUTES.toMillis(1))
                / timeSpentWithSteps);

        if (stepsPerMinute > WearConstants.MAX_STEP_COUNT_PER_MINUTE) {
            //The user is unlikely to take 300 steps per minute,
            // in that case the acceleration is
            //probably not due to the user walking and this should not affect the logged activities
            return;
        }

        //Get User specific data
        int runningGoal = WearSharedPreferencesHelper.getRunningGoal(mContext);
        int userWeight = WearSharedPreferencesHelper.getUserWeight(mContext);
        int userRunningStrideLength = WearSharedPreferencesHelper.getUserRunningStrideLength(
                mContext);
        int runningThreshold = WearSharedPreferencesHelper.getRunningThreshold(mContext);

        ActivityType activity = ActivityType.STILL;

        // Below 40 steps per minute is STILL and 40 or more is WALK. The running threshold is
        // checked last, so it wins even when set below 40.
        if (stepsPerMinute >= WearConstants.MIN_STEPS_PER_MINUTE_FOR_WALK) {
            activity = ActivityType.WALK;
        }

        if (stepsPerMinute >= runningThreshold) {
            activity = ActivityType.RUN;
        }

        //Logic for handling if user is running
        if (activity == ActivityType.RUN && runningGoal != 0) {
            //Show running interval
            float intervalDurationInMinutes = (float) steps.getDuration()
                    / TimeUnit.MINUTES.toMillis(1);
            // The running notification and location collection happen only while a running goal is
            // set.
            displayRunningNotification(userWeight, userRunningStrideLength, runningGoal, nbrOfSteps,
                    stepsPerMinute, intervalDurationInMinutes);
            // start running location collect
            int locationPermission = ContextCompat
                    .checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION);
            if (locationPermission == PackageManager.PERMISSION_GRANTED) {
                //We have permission all good
                mLocationLogger.setFrequency(LocationEngine.Frequency.HIGH);
                // Each running interval adds one minute, but only while the timer is under five
                // minutes, so it tops out at 300000 ms. A negative value restarts it at one
                // minute.
                if (mStopLocationCollectTimer < 5 * SECONDS_IN_MINUTE * 1000) {
                    if (mStopLocationCollectTimer < 0) {
                        mStopLocationCollectTimer = SECONDS_IN_MINUTE * 1000;
                    } else {
                        //increment timer
                        mStopLocationCollectTimer = mStopLocationCollectTimer
                                + SECONDS_IN_MINUTE * 1000;
                    }
                }
            } else {
                //Request permission
                Intent permissionRequestIntent = new Intent(mContext, PermissionRequester.class);
                permissionRequestIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(permissionRequestIntent);
            }
        }

        //Logic for handling if user is not running
        if (activity != ActivityType.RUN && mStopLocationCollectTimer > 0) {
            //Count down the location collect timer by one minute
            mStopLocationCollectTimer = mStopLocationCollectTimer - SECONDS_IN_MINUTE * 1000;
            // Each non-running interval takes one minute off. High frequency collection stops once
            // the timer reaches zero or less.
            if (mStopLocationCollectTimer <= 0) {
                //Disable the high frequency  location collection
                mLocationLogger.setFrequency(LocationEngine.Frequency.NONE);
            }
        }

        //Logic for handling session changes
        if (mCurrentSession.getPhysicalActivity() == activity) {
            // Continue with current session and update duration
            if (nbrOfSteps > 0) {
                // Intervals with zero steps in the same activity are not recorded.
                mCurrentSession.addStepContent(new StepContent(steps));
            }
        } else {
            // Finish and save session and start a new one
            mCurrentSession.setEndTime(steps.getStartTime());

            // Sessions with a duration of 1 or less, or with IGNORED activity, are dropped. Those
            // shorter than 45 are saved as STILL.
            if (mCurrentSession.getDuration() > 1
                    && mCurrentSession.getPhysicalActivity() != ActivityType.IGNORED) {
                // Just save sessions with a duration longer than 1
                if (mCurrentSession.getDuration() < 45) {
                    mCurrentSession.setPhysicalActivity(ActivityType.STILL);
                }
                // Add session to list and start new
                Session clone = new Session(mCurrentSession);
                // A closed copy is stored as JSON, so replacing the live session afterwards does
                // not change what was saved.
                clone.close();
                mSessions.add(clone.toJSON());
            }
            UUID oldSessionId = mCurrentSession.getUUID();
            // The new session starts where the old one ended, at the start of this interval,
            // leaving no gap between them.
            mCurrentSession = new Session(activity, mSourceInfo.toJSON(), steps.getStartTime());
            mCurrentSession.addStepContent(new StepContent(steps));
            // Steps the counter still held for the old UUID go into the new session before the
            // counter switches to the new UUID.
            mCurrentSession.addStepContent(new StepContent(mStepCounter.sessionEnd(oldSessionId)));
            mStepCounter.sessionStart(mCurrentSession.getUUID());
        }
    }

    /**
     * Display a notification of running and update the running notification with the total
     * running duration, calories and distance.
     */
    private void displayRunningNotification(int userWeight, int strideLength, int runningGoal,
            int stepCountInInterval, int stepCountPerMinute, float intervalDurationInMinutes) {
        //get the current step count
        int stepCount = WearSharedPreferencesHelper.getRunningStepCount(mContext);
        stepCount += stepCountInInterval;
        //Update the step count
        WearSharedPreferencesHelper.setRunningStepCount(mContext, stepCount);

        int caloriesInInterval = calculateCaloriesInInterval(userWeight, stepCountPerMinute,
                intervalDurationInMinutes);

        int totalCalories = WearSharedPreferencesHelper.getTotalRunningCalories(mContext);
        totalCalories += caloriesInInterval;
        //Update the running calories
        WearSharedPreferencesHelper.setTotalRunningCalories(mContext, totalCalories);
        //Calculate running distance
        final int CENTIMETERS_PER_METER = 100;//How many centimeters in 1 meter
        // Example: 1000 running steps with a 110 cm stride give 1000 * 110 / 100 = 1100 m.
        int runningDistance = (int) ((float) stepCount * strideLength / CENTIMETERS_PER_METER);

        float totalDuration = WearSharedPreferencesHelper.getTotalRunningDuration(mContext);
        totalDuration += intervalDurationInMinutes;
        WearSharedPreferencesHelper.setTotalRunningDuration(mContext, totalDuration);

        int duration = Math.round(totalDuration);
        // Example: 0.4 total minutes rounds to 0 and is shown as 1.
        if (duration == 0) {
            //if the duration is 0 the value will look weird to the user to fix this we set it to 1
            duration = 1;
        }

        WearNotifications.displayRunningNotification(mContext, duration, runningGoal,
                totalCalories, runningDistance);
    }

    /**
     * Calculate the calories burnt in the interval from the running METS value of the step
     * frequency (with some min/max limit)
     */
    private int calculateCaloriesInInterval(int userWeight, int stepsPerMinute,
            double durationInMinute) {
        // calculate the given steps per second taken
        double stepsPerSecond = stepsPerMinute / (double) SECONDS_IN_MINUTE;
        // The rate is clamped to 1.6 to 3.8 steps per second, which is 96 to 228 steps per minute.
        stepsPerSecond = Math.max(1.6, Math.min(3.8, stepsPerSecond));

        //calculate the MET value
        double met = RUNNING_METS_BASE + (RUNNING_METS_FACTOR * stepsPerSecond);

        // Calculate the calories per kg user (1.05*kcal*kg^-1*h^-1 MET 1*kcal*kg^-1*h^-1)
        final double CALORIE_CONSTANT_FACTOR = 1.05;
        // Example: 180 steps per minute is 3.0 steps/s, so MET = -0.684257 + 3.855232 * 3.0 ≈
        // 10.88. That gives 10.88 / 60 * 1.05 ≈ 0.19 kcal per kg per minute, and 70 kg over 2
        // minutes rounds to 27.
        double maxKcalPerMinutePerKg = met / SECONDS_IN_MINUTE * CALORIE_CONSTANT_FACTOR;

        // multiply with user weight and duration
        return (int) Math.round(maxKcalPerMinutePerKg * userWeight * durationInMinute);
    }

    /** End the current session */
    private void endCurrentSession() {
        long timeStamp = System.currentTimeMillis();
        mCurrentSession.setEndTime(timeStamp);
        // A session with a duration of 1 or less is left open and not split, so nothing is saved
        // for it in this send.
        if (mCurrentSession.getDuration() > 1) {
            mCurrentSession
            .addStepContent(new StepContent(
                    mStepCounter.sessionEnd(mCurrentSession.getUUID())));

            if (mCurrentSession.getPhysicalActivity() != ActivityType.IGNORED) {
                // Add session to list and start new
                Session clone = new Session(mCurrentSession);
                clone.close();
                mSessions.add(clone.toJSON());
            }
            ActivityType physicalActivity = mCurrentSession.getPhysicalActivity();
            // The replacement session keeps the same activity and starts at the timestamp where
            // the old one ended.
            mCurrentSession = new Session(physicalActivity, mSourceInfo.toJSON(), timeStamp);
            mStepCounter.sessionStart(mCurrentSession.getUUID());
        }
    }

    /*
     * Method to get the bluetooth mac ID
     */
    @SuppressLint("HardwareIds")
    private String getDeviceIdentity() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        String deviceIdentity = null;

        // Returns null when the device has no Bluetooth adapter.
        if (mBluetoothAdapter != null) {
            deviceIdentity = mBluetoothAdapter.getAddress();
        }

        return deviceIdentity;
    }
}
