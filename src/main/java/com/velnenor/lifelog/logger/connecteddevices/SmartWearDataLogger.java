/*
 * Watches smartwear content providers, turns their change notifications into delayed batch
 * fetches, and keeps a wear micro app supplied with the user's goals and profile values. start()
 * creates two handler threads. The first carries fetch messages to FetchHandler, which runs three
 * device fetchers and uploads logs when they report rows. The second delivers goal and profile
 * observer callbacks, and each callback re-reads the values on a new thread and sends them.
 * flush() broadcasts a refresh request and schedules the same fetch, while stop() unregisters
 * every observer and quits both threads; mIsEnabled makes repeated start or stop calls do nothing.
 */
package com.velnenor.lifelog.logger.connecteddevices;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.activityengine.wear.DataSendListener;
import com.velnenor.lifelog.activityengine.wear.DataSender;
import com.velnenor.lifelog.logger.DataLogger;
import com.velnenor.lifelog.logger.connecteddevices.swr10.Swr10DataFetcher;
import com.velnenor.lifelog.logger.connecteddevices.swr12.Swr12DataCursorFetcher;
import com.velnenor.lifelog.logger.connecteddevices.swr30.Swr30DataFetcher;
import com.velnenor.lifelog.logger.connecteddevices.wear.WearContract;
import com.velnenor.lifelog.logger.setting.UploaderUtils;
import com.velnenor.lifelog.logger.smartwear.Smartwear;
import com.velnenor.lifelog.logger.smartwear.UserProfileContract;
import com.velnenor.lifelog.logger.util.HandlerThreadFactory;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Logger for smartwear data.
 */
public class SmartWearDataLogger implements DataLogger {
    /**
     * Debounce window: every change notification removes the pending MSG_ON_CHANGE and re-posts it
     * with this delay, so a burst of changes collapses into one fetch 5 s after the last one.
     */
    private static final long DELAY_ON_CHANGE_RESPONSE = TimeUnit.SECONDS.toMillis(5);
    /**
     * Delay between the force-refresh broadcast in flush() and the fetch it schedules; 5 s.
     */
    private static final long DELAY_FLUSH_RESPONSE = TimeUnit.SECONDS.toMillis(5);

    private final Context mContext;
    /**
     * Starts false, so the first start() proceeds; compareAndSet lets only the false-to-true
     * transition run start() and only true-to-false run stop().
     */
    private final AtomicBoolean mIsEnabled = new AtomicBoolean(false);

    /**
     * Assigned only in start() and still null before the first start, so flush() reaches it only
     * after checking mIsEnabled.
     */
    private Handler mFetchHandler;
    private HandlerThread mHandlerThread;
    /**
     * Separate from mHandlerThread, so goal and profile callbacks are not held up by a fetch
     * running on the fetch thread.
     */
    private HandlerThread mHandlerThreadGoalsAndProfile;
    private SmartWearDataObserver mObserver;
    private Handler mGoalAndProfileHandler;
    private GoalDataObserver mGoalObserver;
    private UserProfileDataObserver mUserObserver;

    private static final int MSG_ON_CHANGE = 0;
    /**
     * While a MSG_FLUSH is pending, SmartWearDataObserver ignores change notifications, because
     * the flush fetch runs the same fetchers.
     */
    private static final int MSG_FLUSH = 1;
    private final SmartWearSessionListener mSmartWearSessionListener;

    public SmartWearDataLogger(Context context, SmartWearSessionListener sessionListener) {
        mContext = context;
        mSmartWearSessionListener = sessionListener;
    }

    @Override
    public synchronized void start() {
        Logger.d(LogcatCategory.SMART_WEAR, "SmartWearDataLogger enable called");

        // A second start() before stop() fails this check and creates no extra threads or observer
        // registrations.
        if (mIsEnabled.compareAndSet(false, true)) {
            Logger.d(LogcatCategory.SMART_WEAR, "SmartWearDataLogger enabled");

            mHandlerThread = HandlerThreadFactory.createHandlerThread("smartwear-fetcher-handler");
            mHandlerThread.start();
            mFetchHandler = new FetchHandler(mHandlerThread.getLooper(), mContext, mSmartWearSessionListener);
            // One observer serves all three smartwear URIs; passing true for descendants means
            // changes to any child URI also reach it.
            mObserver = new SmartWearDataObserver(mFetchHandler);

            ContentResolver contentResolver = mContext.getContentResolver();
            contentResolver.registerContentObserver(Smartwear.Data.CONTENT_URI, true, mObserver);
            contentResolver.registerContentObserver(Smartwear.Lifelog.CONTENT_URI, true, mObserver);
            contentResolver.registerContentObserver(Smartwear.BodyMetrics.CONTENT_URI, true, mObserver);

            mHandlerThreadGoalsAndProfile =
                    HandlerThreadFactory.createHandlerThread("smartwear-fetcher-handler");
            mHandlerThreadGoalsAndProfile.start();
            // Goal and profile observers share this handler, so their onChange calls run one at a
            // time on mHandlerThreadGoalsAndProfile.
            mGoalAndProfileHandler = new Handler(mHandlerThreadGoalsAndProfile.getLooper());

            mGoalObserver = new GoalDataObserver(mGoalAndProfileHandler, mContext);
            contentResolver.registerContentObserver(WearContract.URI_GOAL, true, mGoalObserver);

            mUserObserver = new UserProfileDataObserver(mGoalAndProfileHandler, mContext);
            contentResolver.registerContentObserver(UserProfileContract.CONTENT_URI_WEIGHT, true, mUserObserver);
            contentResolver.registerContentObserver(UserProfileContract.CONTENT_URI_RUNNING_STRIDE_LENGTH, true,
                    mUserObserver);
            contentResolver.registerContentObserver(UserProfileContract.CONTENT_URI_UNIT_SYSTEM, true, mUserObserver);

            // After the observers are registered, the micro app gets phone info, then the current
            // profile and goals; the last two each query providers on their own new thread.
            DataSender dataSender = new DataSender(mContext);
            dataSender.sendPhoneInfoToApp(new DataSendListener() {
                @Override
                public void onDataSent(boolean status) {
                    if (status) {
                        Logger.d(LogcatCategory.SMART_WEAR, "Start wear micro app data " +
                                "successfully sent");
                    } else {
                        Logger.d(LogcatCategory.SMART_WEAR, "Start wear micro app data failed");
                    }
                }
            });

            sendUserProfileDataToMicroApp(mContext);
            sendUsersGoalToMicroApp(mContext);
        }
    }

    @Override
    public synchronized void stop() {
        Logger.d(LogcatCategory.SMART_WEAR, "SmartWearDataLogger disable called");

        if (mIsEnabled.compareAndSet(true, false)) {
            Logger.d(LogcatCategory.SMART_WEAR, "SmartWearDataLogger disabled");

            // Unregistering first stops new MSG_ON_CHANGE posts before the queue is cleared;
            // quitSafely then lets a fetch already in handleMessage finish.
            mContext.getContentResolver().unregisterContentObserver(mObserver);
            mFetchHandler.removeCallbacksAndMessages(null);
            mHandlerThread.quitSafely();

            mContext.getContentResolver().unregisterContentObserver(mGoalObserver);
            mContext.getContentResolver().unregisterContentObserver(mUserObserver);
            // Same order for the goal and profile thread: observers off, queued callbacks dropped,
            // then the looper quits.
            mGoalAndProfileHandler.removeCallbacksAndMessages(null);
            mHandlerThreadGoalsAndProfile.quitSafely();

            DataSender dataSender = new DataSender(mContext);
            dataSender.sendStopMicroApp(new DataSendListener() {
                @Override
                public void onDataSent(boolean status) {
                    if (status) {
                        Logger.d(LogcatCategory.SMART_WEAR, "Stop wear micro app data " +
                                "successfully sent");
                    } else {
                        Logger.d(LogcatCategory.SMART_WEAR, "Stop wear micro app data failed");
                    }
                }
            });
        }
    }

    @Override
    public void destroy() {
    }

    @Override
    public synchronized boolean flush() {
        Logger.d(LogcatCategory.SMART_WEAR, "flush called and wear is enabled ? : " +
                mIsEnabled.get());
        // When disabled, nothing is scheduled or sent, which also keeps the null mFetchHandler out
        // of reach before the first start().
        if (mIsEnabled.get()) {
            if (ConnectedDevicesUtil.isAnySmartBandHostAppInstalled(mContext)) {
                // Removing and re-posting restarts the 5 s flush timer; a pending MSG_ON_CHANGE
                // stays queued, so both fetches may run.
                mFetchHandler.removeMessages(MSG_FLUSH);
                mFetchHandler.sendEmptyMessageDelayed(MSG_FLUSH, DELAY_FLUSH_RESPONSE);

                Intent flushIntent = new Intent("com.velnenor.smartwear.action.FORCE_REFRESH");
                mContext.sendBroadcast(flushIntent);

                Logger.d(LogcatCategory.SMART_WEAR, "Intent sent to flush SmartWear " +
                        "data , " + flushIntent);
            } else {
                Logger.d(LogcatCategory.SMART_WEAR, "No SmartBand receivers found, " +
                        "no fetch called");
            }

            // Checked independently of the smart band case, so one call can both schedule a local
            // fetch and send a flush request to the micro app.
            if (ConnectedDevicesUtil.isWearHostAppInstalled(mContext)) {
                DataSender dataSender = new DataSender(mContext);
                dataSender.sendFlushRequestToMicroApp(new DataSendListener() {
                    @Override
                    public void onDataSent(boolean status) {
                        if (status) {
                            Logger.d(LogcatCategory.SMART_WEAR, "Request wear app data " +
                                    "successfully sent");
                        } else {
                            Logger.d(LogcatCategory.SMART_WEAR, "Request wear micro app data " +
                                    "failed");
                        }
                    }
                });
            }
        }
        // Returns false in every case; any fetch or send it started completes later on other
        // threads.
        return false;
    }

    /**
     * Queries all goal rows and returns the goal of the first row whose category equals "Steps"
     * ignoring case. It returns 0 for a null cursor, no rows or no match, and throws
     * IllegalArgumentException if a "goal" or "category" column is missing. The try-with-resources
     * closes the cursor on every path.
     */
    private static int getStepsGoalValue(Context context) {
        try (Cursor cursor = context.getContentResolver().query(WearContract.URI_GOAL, null, null, null, null)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int idxOfGoalValue = cursor.getColumnIndexOrThrow("goal");
                    int idxOfCategory = cursor.getColumnIndexOrThrow("category");
                    String category = cursor.getString(idxOfCategory);
                    if ("Steps".equalsIgnoreCase(category)) {
                        return cursor.getInt(idxOfGoalValue);
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Same scan as getStepsGoalValue but matching category "Walking"; 0 when absent.
     */
    private static int getWalkingGoalValue(Context context) {
        try (Cursor cursor = context.getContentResolver().query(WearContract.URI_GOAL, null, null, null, null)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int idxOfGoalValue = cursor.getColumnIndexOrThrow("goal");
                    int idxOfCategory = cursor.getColumnIndexOrThrow("category");
                    String category = cursor.getString(idxOfCategory);
                    if ("Walking".equalsIgnoreCase(category)) {
                        return cursor.getInt(idxOfGoalValue);
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Same scan matching category "Running"; 0 when absent.
     */
    private static int getRunGoalValue(Context context) {
        try (Cursor cursor = context.getContentResolver().query(WearContract.URI_GOAL, null, null, null, null)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int idxOfGoalValue = cursor.getColumnIndexOrThrow("goal");
                    int idxOfCategory = cursor.getColumnIndexOrThrow("category");
                    String category = cursor.getString(idxOfCategory);
                    if ("Running".equalsIgnoreCase(category)) {
                        return cursor.getInt(idxOfGoalValue);
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Starts a new thread on every call, and that thread queries the goal URI three times. Goals
     * that are not found are sent as 0, and goal changes in quick succession start several threads
     * whose sends may arrive in any order.
     */
    private static void sendUsersGoalToMicroApp(final Context context) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                int stepGoal = getStepsGoalValue(context);
                Logger.d(LogcatCategory.SMART_WEAR, "steps goal is : " + stepGoal);
                int walkingGoal = getWalkingGoalValue(context);
                Logger.d(LogcatCategory.SMART_WEAR, "walking goal is : " + walkingGoal);
                int runningGoal = getRunGoalValue(context);
                Logger.d(LogcatCategory.SMART_WEAR, "run goal is : " + runningGoal);
                DataSender dataSender = new DataSender(context);
                dataSender.sendUsersGoalToMicroApp(stepGoal, walkingGoal, runningGoal,
                                                    new DataSendListener() {
                    @Override
                    public void onDataSent(boolean status) {
                        Logger.d(LogcatCategory.SMART_WEAR, "Goal data sent status: " + status);
                    }
                });
            }
        };
        // Runs off the calling thread, so observer callbacks and start() return before the
        // provider queries finish.
        new Thread(runnable).start();
    }

    /**
     * Reads weight, running stride length and unit system on a new thread and sends all three
     * together; any value the provider lacks is sent as 0.
     */
    private static void sendUserProfileDataToMicroApp(final Context context) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                int weight = getProfileValue(UserProfileContract.CONTENT_URI_WEIGHT, context);
                int runningStrideLength =
                        getProfileValue(UserProfileContract.CONTENT_URI_RUNNING_STRIDE_LENGTH, context);
                int unitSystem = getProfileValue(UserProfileContract.CONTENT_URI_UNIT_SYSTEM, context);
                DataSender dataSender = new DataSender(context);
                dataSender.sendUserProfileDataToMicroApp(weight, runningStrideLength, unitSystem,
                        new DataSendListener() {
                    @Override
                    public void onDataSent(boolean status) {
                        if (status) {
                            Logger.d(LogcatCategory.SMART_WEAR, "Send user profile data " +
                                    "successfully sent");
                        } else {
                            Logger.d(LogcatCategory.SMART_WEAR, "Send user profile data failed");
                        }
                    }
                });
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Reads only column 0 of the first row as a float and rounds it to the nearest int, e.g. 72.5
     * becomes 73 and 72.4 becomes 72; returns 0 for a null cursor or an empty result.
     */
    private static int getProfileValue(Uri uri, Context context) {
        int value = 0;
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    value = Math.round(cursor.getFloat(0));
                    Logger.d(LogcatCategory.SMART_WEAR, uri + " has value: " + value);
                }
            }
        }
        return value;
    }

    /**
     * Runs on mHandlerThread and treats MSG_ON_CHANGE and MSG_FLUSH the same; the message is only
     * logged.
     */
    private static final class FetchHandler extends Handler {
        private final Context mContext;
        private final SmartWearSessionListener mListener;

        FetchHandler(Looper looper, Context context, SmartWearSessionListener sessionListener) {
            super(looper);

            this.mContext = context;
            this.mListener = sessionListener;
        }

        @Override
        public void handleMessage(Message message) {
            Logger.d(LogcatCategory.SMART_WEAR, "handleMessage : " + message);

            // Adds up the return values of the SWR10, SWR30 and SWR12 fetchers in that order on
            // this one thread; uploadLogs is called only when the total is positive.
            int count = 0;
            Swr10DataFetcher swr10DataFetcher = new Swr10DataFetcher(mContext, mListener);
            count += swr10DataFetcher.fetch();

            Swr30DataFetcher swr30DataFetcher = new Swr30DataFetcher(mContext, mListener);
            count += swr30DataFetcher.fetch();

            Swr12DataCursorFetcher swr12DataFetcher = new Swr12DataCursorFetcher(mContext,
                    mListener);
            count += swr12DataFetcher.fetch();

            Logger.d(LogcatCategory.SMART_WEAR, "Fetch completed with count : " + count);
            if (count > 0) {
                UploaderUtils.uploadLogs(mContext);
            }
        }
    }

    /**
     * Only schedules work and does no fetching itself, so its callback stays short.
     */
    private static final class SmartWearDataObserver extends ContentObserver {
        private final Handler mHandler;

        SmartWearDataObserver(Handler handler) {
            // The no-argument Handler binds to the looper of the thread that calls start(), so
            // onChange runs there, and that thread must have a looper or construction throws.
            super(new Handler());
            this.mHandler = handler;
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Logger.d(LogcatCategory.SMART_WEAR, "onChange : " + uri);
            // Ignore change if flush is scheduled
            if (!mHandler.hasMessages(MSG_FLUSH)) {
                // Remove-then-post restarts the window: changes at 0 s, 3 s and 4 s give one fetch
                // at 9 s.
                mHandler.removeMessages(MSG_ON_CHANGE);
                mHandler.sendEmptyMessageDelayed(MSG_ON_CHANGE, DELAY_ON_CHANGE_RESPONSE);
            }

        }
    }

    private static final class UserProfileDataObserver extends ContentObserver {
        private final Context mContext;
        UserProfileDataObserver(Handler handler, Context context) {
            // Callbacks run on the goals-and-profile thread, and any of the three profile URIs
            // triggers a resend of all three values from a new thread.
            super(handler);
            mContext = context;
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Logger.d(LogcatCategory.SMART_WEAR, "onChange user : " + uri);

            sendUserProfileDataToMicroApp(mContext);
        }
    }

    private static final class GoalDataObserver extends ContentObserver {
        private final Context mContext;
        GoalDataObserver(Handler handler, Context context) {
            // Any change under the goal URI resends the steps, walking and running goals together.
            super(handler);
            mContext = context;
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Logger.d(LogcatCategory.SMART_WEAR, "onChange goal : " + uri);
            sendUsersGoalToMicroApp(mContext);
        }
    }

}
