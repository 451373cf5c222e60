/*
 * Long-running started service that keeps a wearable micro app in step with the user's weight,
 * stride length and running goal. onCreate starts a background handler thread, loads the
 * preferences and seeds the stored profile string. It then registers two content observers that
 * push new profile data or the running goal when their provider URIs change. Each onStartCommand
 * resends the stored weight and stride as trigger data plus the current running goal, and the
 * intent action 4 also requests a data retrieval. onDestroy clears the preferences, unregisters
 * the observers, tells the watch to stop and ends the thread; an uncaught exception schedules a
 * restart broadcast instead.
 */
package com.velnenor.lifelog.logger.wear;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.text.TextUtils;

import com.velnenor.lifelog.activityengine.analytics.AnalyticsAccountType;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.GoogleAnalyticsFactory;
import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.logger.util.HandlerThreadFactory;

import java.util.Scanner;

public class WearManagerService extends Service {
    /**
     * Stride-length value strings longer than this many characters are cut before parsing, so
     * "0.7523456" becomes "0.7523".
     */
    private static final int MAX_RUNNING_STRIDE_LENGTH_DIGITS = 6;
    private GoalObserver mGoalObserver;
    private UserProfileDataObserver mUserProfileDataObserver;
    private HandlerThread mHandlerThread;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.d(LogcatCategory.WEAR, "WearManagerService#onCreate");

        // Both observers get this thread's looper, so their onChange callbacks and the cursor
        // queries inside them run off the main thread.
        mHandlerThread = HandlerThreadFactory.createHandlerThread("wear-manager-service");
        mHandlerThread.start();
        Handler handler = new Handler(mHandlerThread.getLooper());

        // Must run before any other WearSharedPreferencesHelper getter or setter, because they
        // read the static preferences field this sets.
        WearSharedPreferencesHelper.loadPrefs(getApplicationContext());
        // getUserProfileData also stores weight and stride length as a side effect, so the values
        // onStartCommand reads are fresh. Seeding the combined string means
        // UserProfileDataObserver only resends when the provider data actually differs.
        WearSharedPreferencesHelper.updateUserProfileData(getUserProfileData(getApplicationContext()));
        mUserProfileDataObserver = new UserProfileDataObserver(handler, getApplicationContext());
        mGoalObserver = new GoalObserver(handler, getApplicationContext());
        getContentResolver()
                .registerContentObserver(WearContract.URI_USER_DATA, true, mUserProfileDataObserver);
        getContentResolver()
                .registerContentObserver(WearContract.URI_GOAL, true, mGoalObserver);
        // Installed after both observers exist, because the crash handler's cleanService
        // unregisters them.
        setUncaughtExceptionHandler();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.d(LogcatCategory.WEAR, "WearManagerService#onStartCommand");

        // These come from preferences written by getWeightData and getRunningLengthData; when
        // nothing is stored they read as 0, null and 0.
        int userWeight = WearSharedPreferencesHelper.getUserWeight();
        String userRunningStrideLength = WearSharedPreferencesHelper.getUserRunningStrideLength();
        int userRunningStrideLengthUnit = WearSharedPreferencesHelper.getUserRunningStrideLengthUnit();
        triggerMicroApp(userWeight, userRunningStrideLength, userRunningStrideLengthUnit);
        sendRunningGoalData(getApplicationContext());
        if (intent != null) {
            // A missing extra reads as 0, and like any value other than 4 it adds nothing beyond
            // the trigger and goal sends above.
            int value = intent.getIntExtra("wear_service_intent_actions", 0);

            switch (value) {
                case 4:
                    new DataSender(getApplicationContext()).sendRetrieveDataRequest(null);
                    break;
                default:
                    break;
            }
        }
        // START_STICKY lets the system recreate the service after killing it and call this with a
        // null intent, which is why the intent is null-checked.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing here means the next onCreate rebuilds the profile string from the provider.
        WearSharedPreferencesHelper.clearSharedPrefs(getApplicationContext());
        cleanService();
        stopMicroApp();
        // quitSafely lets messages already queued on the looper finish, such as pending observer
        // callbacks.
        mHandlerThread.quitSafely();
    }

    private void setUncaughtExceptionHandler() {
        // The previous default handler is kept so that, after cleanup, the crash still reaches it
        // unchanged.
        final Thread.UncaughtExceptionHandler exceptionHandler
                = Thread.getDefaultUncaughtExceptionHandler();

        // The handler is process-wide, so an exception on any thread triggers the restart and
        // cleanup.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                try {
                    registerRestartService();
                    cleanService();
                    stopSelf();
                } catch (Throwable e) {
                    // Ignored so that the previous handler still gets the original exception
                }

                exceptionHandler.uncaughtException(thread, throwable);
            }
        });
    }

    private void registerRestartService() {
        Intent intent = new Intent("com.velnenor.lifelog.wear.intent.action.RESTART_SERVICE");
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(),
                0, intent, 0);
        long time = System.currentTimeMillis();
        // RTC does not wake the device; the restart broadcast fires 20000 ms from now, or at the
        // next wake after that.
        alarmManager.set(AlarmManager.RTC, time + 20 * 1000, pi);
    }

    private void cleanService() {
        getContentResolver().unregisterContentObserver(mGoalObserver);
        getContentResolver().unregisterContentObserver(mUserProfileDataObserver);
    }

    /**
     * Returns the goal of the first row whose category equals "Running" ignoring case, or 0 when
     * no row matches or the query gives no cursor. The finally block closes the cursor even on the
     * early return. getColumnIndexOrThrow throws if either column is missing.
     */
    private static int getRunningGoalValue(Context context) {
        int goal;
        Cursor cursor = null;

        try {
            cursor = context.getContentResolver()
                    .query(WearContract.URI_GOAL, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    final int goalIndex = cursor.getColumnIndexOrThrow("goal");
                    final int categoryIndex = cursor
                            .getColumnIndexOrThrow("category");
                    final String category = cursor.getString(categoryIndex);

                    if ("Running".equalsIgnoreCase(category)) {
                        goal = cursor.getInt(goalIndex);
                        return goal;
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    private void triggerMicroApp(int weight, String runningStrideLength,
                                 int runningStrideLengthUnit) {
        Context appContext = getApplicationContext();
        DataSender sender = new DataSender(appContext);

        sender.sendTriggerData(weight, runningStrideLength, runningStrideLengthUnit, new DataSendListener() {
            @Override
            public void onDataSent(boolean status) {
                if (status) {
                    Logger.d(LogcatCategory.WEAR,
                            "WearManagerService#triggerMicroApp,"
                                    + "Trigger wear micro app data succesfully sent");
                } else {
                    Logger.d(LogcatCategory.WEAR,
                            "WearManagerService#triggerMicroApp, Trigger wear micro app data failed");
                }
            }
        });
    }

    private static void sendRunningGoalData(final Context context) {

        // The goal query runs on the AsyncTask worker thread, and onPostExecute sends the result
        // from the main thread; a goal of 0 is still sent.
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                return getRunningGoalValue(context);
            }

            @Override
            protected void onPostExecute(Integer result) {
                DataSender sender = new DataSender(context);
                sender.sendRunningGoalData(result, null);
            }
        }.execute();

    }

    private void stopMicroApp() {
        DataSender sender = new DataSender(getApplicationContext());
        sender.sendStopMicroApp(new DataSendListener() {
            @Override
            public void onDataSent(boolean status) {
                if (status) {
                    Logger.d(LogcatCategory.WEAR,
                            "WearManagerService#stopMicroApp,Stop wear micro app "
                                    + "data successfully sent");
                } else {
                    Logger.d(LogcatCategory.WEAR,
                            "WearManagerService#stopMicroApp,Stop wear micro app data failed");
                }
            }
        });
    }

    /**
     * Resends profile data only when the provider-derived profile string is non-null and differs
     * from the stored one, so repeated notifications with unchanged data send nothing.
     */
    private static final class UserProfileDataObserver extends ContentObserver {
        private final Context mContext;

        public UserProfileDataObserver(Handler handler, Context context) {
            super(handler);
            mContext = context;
        }

        @Override
        public void onChange(boolean selfChange) {
            Logger.d(LogcatCategory.WEAR, "WearManagerService$UserProfileDataObserver#onChange");
            // This call rewrites the stored weight and stride as a side effect, so the values read
            // below reflect the new provider row.
            String userProfileData = getUserProfileData(mContext);
            String userProfileDataSharedPref
                    = WearSharedPreferencesHelper.getUserProfileData();
            if (userProfileData != null && !userProfileData.equals(userProfileDataSharedPref)) {
                WearSharedPreferencesHelper.updateUserProfileData(userProfileData);
                int weight = WearSharedPreferencesHelper.getUserWeight();
                String runningStrideLength
                        = WearSharedPreferencesHelper.getUserRunningStrideLength();
                int runningStrideLengthUnit = WearSharedPreferencesHelper.getUserRunningStrideLengthUnit();
                new DataSender(mContext)
                        .sendProfileData(weight, runningStrideLength, runningStrideLengthUnit, null);
            }
        }
    }

    /**
     * Reads only the first row and builds "weight-stride". For example, weight "70 kg" and stride
     * "0.75 m" give "70-0.75". The result is null when there is no row or either field is empty.
     * If the stride does not parse, the part after the dash is "null".
     */
    private static String getUserProfileData(Context context) {
        String userProfileData = null;
        Cursor cursor = null;

        try {
            cursor = context.getContentResolver()
                    .query(WearContract.URI_USER_DATA, null, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                final int weightIndex = cursor.getColumnIndexOrThrow("weight");

                final int runningStrideLengthIndex = cursor
                        .getColumnIndexOrThrow("runningStrideLength");
                String weightData = cursor.getString(weightIndex);
                String runningLengthData = cursor.getString(runningStrideLengthIndex);

                if (!TextUtils.isEmpty(weightData) && !TextUtils.isEmpty(runningLengthData)) {
                    int weightInt = getWeightData(context, weightData);
                    Double runLengthDouble
                            = getRunningLengthData(runningLengthData);
                    Logger.d(LogcatCategory.WEAR, "user profile data to send, weightToSend: "
                            + weightInt + ", runLengthToSend: " + runLengthDouble);
                    userProfileData = weightInt + "-" + runLengthDouble;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return userProfileData;
    }

    /**
     * Expects the value and unit separated by spaces, such as "72.6 kg", which rounds to 73. Other
     * token counts or an unparsable number leave the default 70, which is still stored. Empty
     * input returns 70 without storing anything.
     */
    public static int getWeightData(Context context, String weightData) {
        int weight = 70;//Defaulting to 70 Kg if the Weight is not entered by the user

        //To handle cases where parsing data can fail
        if (!TextUtils.isEmpty(weightData)) {
            String delims = "[ ]+";

            //weightData contains both the weight and the unit, split the string
            String[] tokens = weightData.split(delims);

            if(2 == tokens.length) {
                try {
                    // Math.round on a float rounds halves up, so "72.5 kg" gives 73; only the
                    // exact unit "lbs" is converted.
                    weight = Math.round(Float.parseFloat(tokens[0]));
                    String weightUnit = tokens[1];
                    if ("lbs".equals(weightUnit)) {
                        weight = ImperialUnitHelpers.convertImperialWeightToDecimal(weight);
                    }
                } catch (NumberFormatException e) {
                    // The parse failure is reported to analytics and the log, and the weight stays
                    // 70.
                    Event event = EventFactory.createExceptionEvent(e);
                    GoogleAnalyticsFactory.getManager(context, AnalyticsAccountType.CLIENT).pushEvent(event);
                    Logger.toAnalytics(
                            "[life-logger] (Wear) " + WearManagerService.class.getName() +
                                    " - NumberFormatException at parseFloat of " + tokens[0]);
                }
            }

            WearSharedPreferencesHelper.setUserWeight(weight);
        }
        return weight;
    }


    /**
     * Expects a value and a unit separated by exactly one space. The value is cut to 6 characters
     * before parsing, e.g. "0.7523456 m" gives 0.7523. Returns null without storing when the unit
     * is missing or the value is not a number.
     */
    public static Double getRunningLengthData(String runningLengthData) {
        Scanner scanner = new Scanner(runningLengthData);

        scanner.useDelimiter(" ");
        String runLengthString = scanner.hasNext() ? scanner.next() : null;
        String runLengthUnit = scanner.hasNext() ? scanner.next() : null;
        scanner.close();
        if (runLengthUnit == null) {
            return null;
        }
        int sizeOfString = runLengthString.length();
        if (sizeOfString > MAX_RUNNING_STRIDE_LENGTH_DIGITS) {
            runLengthString = runLengthString.substring(0, MAX_RUNNING_STRIDE_LENGTH_DIGITS);
        }

        Double runLengthDouble;
        try {
            runLengthDouble = Double.parseDouble(runLengthString);
        } catch (NumberFormatException e) {
            return null;
        }
        // For "ft" the parsed number is discarded and the full original string, with its unit, is
        // passed to the converter. Unit flag 1 marks feet, and 0 marks any other unit.
        if ("ft".equals(runLengthUnit)) {
            runLengthDouble = (double) ImperialUnitHelpers.convertImperialLengthToSIUnit(runningLengthData);
            WearSharedPreferencesHelper.setUserRunningStrideLengthUnit(1);
        } else {
            WearSharedPreferencesHelper.setUserRunningStrideLengthUnit(0);
        }
        // Stored as text via String.valueOf, for example 0.75 becomes "0.75".
        WearSharedPreferencesHelper.setUserRunningStrideLength(String.valueOf(runLengthDouble));
        return runLengthDouble;
    }

    /**
     * Any change under the goal URI resends the running goal through the same AsyncTask path as
     * onStartCommand.
     */
    private static final class GoalObserver extends ContentObserver {
        private final Context mContext;

        public GoalObserver(Handler handler, Context context) {
            super(handler);
            mContext = context;
        }

        @Override
        public void onChange(boolean selfChange) {
            sendRunningGoalData(mContext);
        }
    }
}
