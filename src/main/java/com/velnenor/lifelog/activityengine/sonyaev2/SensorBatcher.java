/*
 * Collects sensor samples into fixed arrays and hands them to a callback as one batch per time
 * window, or sooner when the arrays fill. Each event's timestamp is converted and its axis values
 * are appended. A batch is emitted lazily, only when the next sample arrives past the window or at
 * capacity, and that sample then starts the new batch. The callback receives the live arrays,
 * which are overwritten afterwards.
 */
package com.velnenor.lifelog.activityengine.sonyaev2;

import android.hardware.SensorEvent;

import com.velnenor.lifelog.activityengine.engine.InternalClockConverter;

import java.util.concurrent.TimeUnit;

public class SensorBatcher {

    private static final String TAG = SensorBatcher.class.getSimpleName();

    private final int mSeconds;
    private final int mAxes;
    private final int mCapacity;
    private final float[] mBuffer;
    private final long[] mTimes;
    private final BatchCompleteCallback mCallback;

    private int mSize;
    private long mFirstTimestamp;
    private final InternalClockConverter mInternalClock;

    public interface BatchCompleteCallback {
        void onBatchComplete(long[] timestamps, float[] sensorData, int samples);
    }

    public SensorBatcher(int seconds, int frequency, int numberOfAxes, BatchCompleteCallback callback) {
        mSeconds = seconds;
        mAxes = numberOfAxes;
        // Ten times the expected sample count as headroom: 5 s at 50 Hz gives 2500 samples, and
        // with 3 axes the buffer holds 7500 floats.
        mCapacity = mSeconds * frequency * 10;
        mBuffer = new float[mCapacity * mAxes];
        mTimes = new long[mCapacity];
        mCallback = callback;
        mInternalClock = new InternalClockConverter();
    }

    public void batchData(SensorEvent event) {
        long time = mInternalClock.convert(event.timestamp);

        // Zero means no batch has started; every flush sets it to the current time, so it stays
        // zero only before the first sample.
        if (mFirstTimestamp == 0) {
            // 1st sample - beginning of batch.
            mFirstTimestamp = time;
        }
        if ((mSize >= mCapacity) || (time >= mFirstTimestamp + TimeUnit.SECONDS.toMillis(mSeconds))) {
            // Only the first samples entries are valid; later slots still hold data from earlier
            // batches.
            mCallback.onBatchComplete(mTimes, mBuffer, mSize);
            mSize = 0;
            mFirstTimestamp = time;
        }

        // Add to buffers
        mTimes[mSize] = time;
        // Copies mAxes values per event, so event.values must have at least that many entries.
        System.arraycopy(event.values, 0, mBuffer, mSize * mAxes, mAxes);
        mSize++;
    }

}
