/*
 * Runs the native activity library on accelerometer data and reports one activity per bulk of
 * predictions. Sensor events go to a software step counter and to a SensorBatcher. Each completed
 * 5-second batch is copied and posted to a dedicated handler thread, where the library classifies
 * it and non-ignored results accumulate. Every 12 results are reduced to one reported activity, or
 * to STILL if they spanned two minutes or more. onStart must run before events arrive, because it
 * builds the batcher, unpacks the model parameters and queues library init ahead of any batch;
 * onStop tears the thread down through the same queue.
 */
package com.velnenor.lifelog.activityengine.sonyaev2;

import android.content.Context;
import android.hardware.SensorEvent;
import android.os.Handler;
import android.os.HandlerThread;

import com.draratro.activityenginev2.IntrfcAEv2;
import com.velnenor.lifelog.activityengine.R;
import com.velnenor.lifelog.activityengine.engine.AbstractActivityEngine;
import com.velnenor.lifelog.activityengine.engine.accelerometer.WakefulAccelerometer;
import com.velnenor.lifelog.activityengine.engine.model.ActivityResult;
import com.velnenor.lifelog.activityengine.engine.model.ActivityType;
import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.activityengine.stepdetector.software.SoftwareStepCounter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SonyActivityEngineV2Client extends AbstractActivityEngine
        implements WakefulAccelerometer.WakefulSensorListener, SensorBatcher.BatchCompleteCallback {

    public static final String SONY_ENGINE_NAME = "SONY_TRAM";
    /**
     * One shared engine per process; getInstance is synchronized so concurrent first calls create
     * only one instance.
     */
    private static SonyActivityEngineV2Client sInstance = null;
    private static final int BATCH_SECONDS = 5;
    private static final int EXPECTED_BATCH_FREQUENCY = 50;
    /**
     * Twelve 5-second batches cover about a minute, but IGNORED results are not counted, so a bulk
     * can take longer to fill.
     */
    private static final int BULK_COUNT_LIMIT = 12;

    /**
     * This list and mTimestamp are read and written only inside runnables on mLibHandler, which
     * keeps them on the library thread.
     */
    private final List<ActivityResult> mActivityBulkList = new ArrayList<>();
    private WakefulAccelerometer mWakefulAccelerometer;
    private SensorBatcher mSensorBatcher;
    private Handler mLibHandler;
    private HandlerThread mLibHandlerThread;
    private IntrfcAEv2 mLib;
    /**
     * Output timestamp of the first prediction in the current bulk; zero means no bulk is open.
     */
    private long mTimestamp;
    private final SoftwareStepCounter mSoftwareStepCounter = new SoftwareStepCounter();

    private SonyActivityEngineV2Client(Context context) {
        super(context, SONY_ENGINE_NAME);
        mSoftwareStepCounter.setListener(this);
    }

    public static synchronized AbstractActivityEngine getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SonyActivityEngineV2Client(context);
        }
        return sInstance;
    }

    @Override
    public void onMessageDelayed() {
        if (mMessageDelayedListener != null) {
            mMessageDelayedListener.onMessageDelayed();
        }
    }

    @Override
    public void onWakefulSensorChanged(final SensorEvent sensorEvent) {
        mSoftwareStepCounter.onSensorEvent(sensorEvent);
        mSensorBatcher.batchData(sensorEvent);
    }

    @Override
    public void onBatchComplete(final long[] timestamps, final float[] sensorData, final int samples) {
        IntrfcAEv2.Aev2In input = new IntrfcAEv2.Aev2In();
        // Copies are needed because the batcher keeps overwriting its arrays while this input
        // waits in the library thread's queue; the whole arrays are copied, and nsample marks how
        // many samples are valid.
        input.timestamp = timestamps.clone();
        input.accdata = sensorData.clone();
        input.nsample = samples;
        postDataToAEv2(input);
    }

    private static final Comparator<Map.Entry<ActivityType, Integer>> sActivityComparator =
            new Comparator<Map.Entry<ActivityType, Integer>>() {
                @Override
                public int compare(Map.Entry<ActivityType, Integer> entry1, Map.Entry<ActivityType, Integer> entry2) {
                    return entry1.getValue().compareTo(entry2.getValue());
                }
            };

    private void postDataToAEv2(final IntrfcAEv2.Aev2In input) {
        // A null handler means the engine is stopped or was never started, and the batch is
        // dropped.
        if (mLibHandler != null) {
            mLibHandler.post(new Runnable() {
                @Override
                public void run() {
                    IntrfcAEv2.Aev2Out output = new IntrfcAEv2.Aev2Out();
                    // Five slots for the library to fill with per-class scores; extractResult
                    // reads only predclass and predscore.
                    output.mpredscore = new float[5];
                    mLib.aev2ProcData(input, output);

                    // Set before the ignore check, so an IGNORED first prediction still marks the
                    // start of the bulk.
                    if (mTimestamp == 0) {
                        mTimestamp = output.timestamp;
                    }

                    ActivityResult result = PhysicalActivityUtils.extractResult(output);
                    if (result.getMostProbableTypeAndScore().first != ActivityType.IGNORED) {
                        mActivityBulkList.add(result);
                    } else {
                        Logger.d(LogcatCategory.ACTIVITIES, " TRAM ignoring IGNORED");
                    }

                    if (mActivityBulkList.size() >= BULK_COUNT_LIMIT) {
                        // The span runs from the first output of the bulk, including ignored ones,
                        // to the output that completes it.
                        if (output.timestamp - mTimestamp >= TimeUnit.MINUTES.toMillis(2)) {
                            // large time gap within the bulk, call it still.
                            activityDetected(new ActivityResult(ActivityType.STILL), mTimestamp);
                        } else {
                            ActivityResult bulkedResult = getTopActivity(mActivityBulkList);
                            activityDetected(bulkedResult, mTimestamp);
                        }

                        // Resetting both fields lets the next prediction open a fresh bulk.
                        mTimestamp = 0;
                        mActivityBulkList.clear();
                    }
                }
            });
        }
    }

    /**
     * Picks the type that is most probable in the most results: counts are sorted ascending and
     * the last entry wins. With 7 WALK and 5 RUN results, WALK is chosen. Ties are broken by
     * HashMap iteration order. The list must not be empty, which the 12-result threshold ensures.
     */
    private static ActivityResult getTopActivity(List<ActivityResult> activityList) {
        Map<ActivityType, Integer> topCountHash = new HashMap<>();
        for (ActivityResult result: activityList) {
            ActivityType mostProbableType = result.getMostProbableTypeAndScore().first;
            Integer count = topCountHash.get(mostProbableType);
            if (count == null) {
                count = 0;
            }
            count = count + 1;
            topCountHash.put(mostProbableType, count);
        }

        List<Map.Entry<ActivityType, Integer>> countList = new ArrayList<>(topCountHash.entrySet());
        Collections.sort(countList, sActivityComparator);

        Map.Entry<ActivityType, Integer> topEntry = countList.get(countList.size() - 1);
        ActivityType topType = topEntry.getKey();
        int score = getScore(activityList, topType);
        return new ActivityResult(topType, score);
    }

    /**
     * Sums the top score of each result that contains topType and divides by the size of the whole
     * list using integer division. Example: 7 WALK results scoring 80 among 12 give 560 / 12 = 46.
     */
    private static int getScore(List<ActivityResult> activityList, ActivityType topType) {
        int totalScore = 0;
        int totalCount = activityList.size();

        for (ActivityResult result: activityList) {
            Map<ActivityType, Integer> allTypesAndScores = result.getAllTypesAndScores();
            for (Map.Entry<ActivityType, Integer> typeAndScore: allTypesAndScores.entrySet()) {
                if (topType.equals(typeAndScore.getKey())) {
                    totalScore += result.getMostProbableTypeAndScore().second;
                    break;
                }
            }
        }
        int score = 0;
        if (totalCount != 0 && totalScore != 0) {
            score = totalScore / totalCount;
        }
        return score;
    }

    @Override
    public boolean onStart() {
        Logger.d(LogcatCategory.ACTIVITIES, "onStart : " + SONY_ENGINE_NAME);
        mSoftwareStepCounter.start();
        mWakefulAccelerometer = new WakefulAccelerometer(mContext, SONY_ENGINE_NAME);
        mSensorBatcher = new SensorBatcher(BATCH_SECONDS, EXPECTED_BATCH_FREQUENCY, 3, this);

        mLibHandlerThread = new HandlerThread("AEv2Thread");
        mLibHandlerThread.start();
        mLibHandler = new Handler(mLibHandlerThread.getLooper());

        /* Resources must be unzipped to be readable from the native lib */
        final File pfdir = new File(mContext.getCacheDir(), "params_5a");
        pfdir.mkdirs();
        try {
            ZipInputStream zis = new ZipInputStream(mContext.getResources().openRawResource(R.raw.params_5a));

            ZipEntry ze = null;
            while ((ze = zis.getNextEntry()) != null) {
                // Entries are resolved against the cache directory, pfdir's parent, which is also
                // the path passed to aev2InitLib.
                File zf = new File(pfdir.getParent(), ze.getName());
                zf.getParentFile().mkdirs();
                FileOutputStream fos = new FileOutputStream(zf);

                byte[] buf = new byte[1024];
                int cnt = -1;
                while ((cnt = zis.read(buf)) != -1) {
                    fos.write(buf, 0, cnt);
                }
                fos.close();
            }
            zis.close();
        } catch (FileNotFoundException e) {
            // Extraction errors are only logged; init is still queued and reports failure through
            // its own return code.
            Logger.d(e.getMessage());
        } catch (IOException e) {
            Logger.d(e.getMessage());
        }

        // Queued before the accelerometer starts, so init runs on the library thread ahead of any
        // batch posted later to the same queue.
        mLibHandler.post(new Runnable() {
            @Override
            public void run() {
                mLib = new IntrfcAEv2();
                int result = mLib.aev2InitLib(pfdir.getParent());
                if (result != 0) {
                    Logger.d(LogcatCategory.ACTIVITIES, " init tram failed, code: " + result);
                    // On failure, sensors are stopped and library cleanup is queued.
                    onStop();
                }
            }
        });

        mWakefulAccelerometer.start(this);
        return true;
    }

    @Override
    public void onStop() {
        Logger.d(LogcatCategory.ACTIVITIES, "onStop : stopping threads " + SONY_ENGINE_NAME);
        mSoftwareStepCounter.stop();
        if (mWakefulAccelerometer != null) {
            mWakefulAccelerometer.stop();
            mWakefulAccelerometer = null;
        }
        shutDownLib();
    }

    private void shutDownLib() {
        // Handler() binds to the calling thread's Looper, so the caller needs one; the final quit
        // runs on that thread.
        final Handler mainHandler = new Handler();
        // Local copies let the later cleanup target this thread even if onStart has since
        // installed a new one.
        final Handler libHandler = mLibHandler;
        final HandlerThread libHandlerThread = mLibHandlerThread;
        if (mLibHandler != null) {
            // Posted behind any queued batches, so those are processed before aev2CleanLib runs.
            mLibHandler.post(new Runnable() {
                @Override
                public void run() {
                    mLib.aev2CleanLib();
                    // A bulk left unfinished by this run is not carried into the next one.
                    mActivityBulkList.clear();
                    mTimestamp = 0;
                    // Post clean up work back to the calling thread.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Drops anything posted to the library thread after the cleanup task.
                            libHandler.removeCallbacksAndMessages(null);
                            libHandlerThread.quitSafely();
                            // The fields are cleared only if no later onStart has replaced them in
                            // the meantime.
                            if (mLibHandler == libHandler) {
                                mLibHandler = null;
                                mLibHandlerThread = null;
                            }
                        }
                    });
                }
            });
        }
    }

}
