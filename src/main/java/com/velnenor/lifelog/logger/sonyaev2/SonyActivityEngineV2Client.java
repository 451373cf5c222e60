/*
 * Singleton activity engine that runs accelerometer readings through a native classifier and
 * reports one combined activity for every 12 classifications. Wakeful sensor events fill
 * three-axis, 5-second batches in a SensorBatcher. Each finished batch is copied and posted to a
 * dedicated handler thread, where the native library classifies it and the result is collected.
 * Once 12 results are collected, the most frequent type and its averaged score go to
 * activityDetected with the first result's timestamp. onStart must run before sensor events
 * arrive, and onStop stops the sensor and tears down the library on its own thread.
 */
package com.velnenor.lifelog.logger.sonyaev2;

import android.content.Context;
import android.hardware.SensorEvent;
import android.os.Handler;
import android.os.HandlerThread;

import com.velnenor.lifelog.logger.debug.logging.LogcatCategory;
import com.velnenor.lifelog.logger.debug.logging.Logger;
import com.velnenor.lifelog.logger.engine.AbstractActivityEngine;
import com.velnenor.lifelog.logger.engine.accelerometer.WakefulAccelerometer;
import com.velnenor.lifelog.logger.engine.model.ActivityResult;
import com.velnenor.lifelog.logger.engine.model.ActivityType;
import com.velnenor.lifelog.tram.AE2NativeLibrary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SonyActivityEngineV2Client extends AbstractActivityEngine
        implements WakefulAccelerometer.WakefulSensorListener, SensorBatcher.BatchCompleteCallback {
    public static final String SONY_ENGINE_NAME = "SONY_TRAM";

    private static SonyActivityEngineV2Client sInstance = null;

    private static final int BATCH_SECONDS = 5;
    private static final int BULK_COUNT_LIMIT = 12;
    private static final int EXPECTED_BATCH_FREQUENCY = 50;
    /**
     * Sorts ascending by count, so the most frequent type ends up last; when counts tie, the
     * winner depends on HashMap iteration order.
     */
    private static final Comparator<Map.Entry<ActivityType, Integer>> sActivityComparator =
            new Comparator<Map.Entry<ActivityType, Integer>>() {
                @Override
                public int compare(Map.Entry<ActivityType, Integer> lhs, Map.Entry<ActivityType,
                        Integer> rhs) {
                    return lhs.getValue().compareTo(rhs.getValue());
                }
            };
    /**
     * Touched only inside runnables on the library thread, which is why it has no locking.
     */
    private final List<ActivityResult> mActivityBulkList = new ArrayList<>();

    private AE2NativeLibrary mLib;
    private Handler mLibHandler;
    private WakefulAccelerometer mWakefulAccelerometer;

    private SensorBatcher mSensorBatcher;
    /**
     * Timestamp of the first result in the current bulk; 0 means no bulk has started.
     */
    private long mTimestamp;

    /**
     * Class to handle Sony Activity Engine v2.
     *
     * To get an instance of this class, use {@link #getInstance(Context)}.
     *
     * @see AbstractActivityEngine
     */
    private SonyActivityEngineV2Client(Context context) {
        super(context, SONY_ENGINE_NAME);
    }

    /**
     * Obtain an instance of this class.
     *
     * @param context The calling Context
     * @return An instance of the {@link SonyActivityEngineV2Client} class
     */
    public static synchronized AbstractActivityEngine getInstance(Context context) {
        // Synchronized so that concurrent first calls create only one instance; the context of
        // later calls is ignored.
        if (sInstance == null) {
            sInstance = new SonyActivityEngineV2Client(context);
        }
        return sInstance;
    }

    @Override
    public void onWakefulSensorChanged(SensorEvent event) {
        mSensorBatcher.batchData(event);
    }

    @Override
    public void onBatchComplete(long[] timestamps, float[] values, int samples) {
        AE2NativeLibrary.AEv2Input input = new AE2NativeLibrary.AEv2Input();

        // The copies are needed because SensorBatcher overwrites these arrays with the next batch
        // while this input waits on the library thread.
        input.timestamp = timestamps.clone();
        input.accdata = values.clone();
        input.nsample = samples;
        postDataToAEv2(input);
    }

    private void postDataToAEv2(final AE2NativeLibrary.AEv2Input input) {
        // After shutdown the handler is null, so further batches are dropped.
        if (mLibHandler != null) {
            mLibHandler.post(new Runnable() {
                @Override public void run() {
                    AE2NativeLibrary.AEv2Output output = new AE2NativeLibrary.AEv2Output();
                    mLib.aev2ProcData(input, output);
                    // NONE results are skipped until a bulk starts; after that they are added to
                    // the bulk and count as IGNORED.
                    if (!mActivityBulkList.isEmpty() ||
                            !output.predclass.equals(AE2NativeLibrary.AEV2_CLASS.AEV2_CLASS_NONE)) {
                        if (mTimestamp == 0) {
                            mTimestamp = output.timestamp;
                        }

                        mActivityBulkList.add(PhysicalActivityUtils.extractResult(output));

                        // Twelve batches of about 5 s each give roughly one report per minute.
                        if (mActivityBulkList.size() >= BULK_COUNT_LIMIT) {
                            ActivityResult bulkedResult = getTopActivity(mActivityBulkList);

                            activityDetected(bulkedResult, mTimestamp);
                            mTimestamp = 0;
                            mActivityBulkList.clear();
                        }
                    }
                }
            });
        }
    }

    /**
     * Picks the type that is most probable in the most results, e.g. 7 WALK, 4 RUN and 1 STILL
     * gives WALK.
     */
    private static ActivityResult getTopActivity(List<ActivityResult> activityBulkList) {
        int count;
        Map<ActivityType, Integer> topCountHash = new HashMap<>();

        for (ActivityResult activityResult : activityBulkList) {
            ActivityType type = activityResult.getMostProbableTypeAndScore().first;
            Integer value = topCountHash.get(type);

            if (value == null) {
                value = 0;
            }
            value++;
            topCountHash.put(type, value);
        }

        List<Map.Entry<ActivityType, Integer>> activityTypeScoreList =
                new ArrayList<>(topCountHash.entrySet());

        //We are collecting up to 12 activity results in one bunch
        //we are going to send only one(max count) ActivityObject.
        Collections.sort(activityTypeScoreList, sActivityComparator);

        //last  and max entry from the sorted list (dont delete it. it gives max ActivityType)
        Map.Entry<ActivityType, Integer> maxEntry =
                activityTypeScoreList.get(activityTypeScoreList.size() - 1);

        ActivityType topActivityType = maxEntry.getKey();
        int score = getScore(activityBulkList, topActivityType);
        return new ActivityResult(topActivityType, score);
    }

    /**
     * Adds the top score of each result that contains the winning type, then divides by the size
     * of the whole bulk with integer division, e.g. 7 WALK results scoring 80 each give 560 / 12 =
     * 46.
     */
    private static int getScore(List<ActivityResult> activityBulkList, ActivityType topActivityType) {
        int totalScore = 0;
        int score;
        int numActivityResults = activityBulkList.size();

        for (ActivityResult result : activityBulkList) {
            Map<ActivityType, Integer> map = result.getAllTypesAndScores();
            for (Map.Entry<ActivityType, Integer> entry : map.entrySet()) {
                if (topActivityType.equals(entry.getKey())) {
                    score = result.getMostProbableTypeAndScore().second;
                    totalScore += score;
                    break;
                }
            }
        }

        // Returns 0 for an empty list or a zero total, which avoids dividing by zero.
        if (numActivityResults == 0 || (score = totalScore) == 0) {
            return 0; // avoid arithmetrics exceptions
        }

        return score / numActivityResults;
    }

    @Override
    public boolean onStart() { //to call native function aev2InitLib()
        Logger.d(LogcatCategory.ACTIVITIES, "onStart : " + SONY_ENGINE_NAME);
        mWakefulAccelerometer = new WakefulAccelerometer(mContext, SONY_ENGINE_NAME);

        mSensorBatcher = new SensorBatcher(BATCH_SECONDS, EXPECTED_BATCH_FREQUENCY, 3, this);

        HandlerThread libThread = new HandlerThread("AEv2Thread");
        libThread.start();

        mLibHandler = new Handler(libThread.getLooper());

        // The library is created and initialized on its own thread so that every native call runs
        // there; if initialization returns non-zero, the engine stops.
        mLibHandler.post(new Runnable() {
            @Override
            public void run() {
                mLib = new AE2NativeLibrary();
                int res = mLib.aev2InitLib(null);
                if (res != 0) {
                    onStop();
                }
            }
        });
        // Sensor delivery may start before initialization has run, but batches posted later queue
        // behind the init runnable on the same thread, so mLib is set before any of them use it.
        mWakefulAccelerometer.start(this);
        return true;
    }


    @Override
    public void onStop() { // calling native() "aev2CleanLib()", to release and unregister listener.
        Logger.d(LogcatCategory.ACTIVITIES, "onStop : stopping threads " + SONY_ENGINE_NAME);
        //stop the data listener
        if (mWakefulAccelerometer != null) {
            mWakefulAccelerometer.stop();
            mWakefulAccelerometer = null;
        }
        shutDownLib();
    }

    private void shutDownLib() {
        // The no-argument Handler binds to the calling thread's Looper, so onStop must be called
        // from a thread that has one.
        final Handler mainHandler = new Handler();

        if (mLibHandler != null) {
            final Handler libHandler = mLibHandler;
            mLibHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Cleanup is queued after any pending batches, so they are classified before
                    // the library is released.
                    mLib.aev2CleanLib();
                    mActivityBulkList.clear();
                    mTimestamp = 0;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // quitSafely lets messages that are already due finish first; the
                            // field is cleared only if onStart has not since installed a new
                            // handler.
                            libHandler.getLooper().quitSafely();
                            if (mLibHandler == libHandler) {
                                mLibHandler = null;
                            }
                        }
                    });
                }
            });
        }
    }
}
