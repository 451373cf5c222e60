/*
 * Collects sensor samples into preallocated arrays and passes a batch to a callback once the batch
 * spans the configured number of seconds or the arrays fill. Sensor timestamps are converted to
 * wall-clock milliseconds by an internal clock anchored at the first event. The callback gets the
 * live arrays plus a sample count, and later samples overwrite them, so it must use or copy the
 * data before returning.
 */
package com.velnenor.lifelog.logger.sonyaev2;

import android.hardware.SensorEvent;

import java.util.concurrent.TimeUnit;

public class SensorBatcher {

    private final int mSeconds;

    private long mFirstTimestamp;

    //accelerometer data
    private float[] mBuffer;

    //accelerometer data timestamps
    private long[] mTimes;

    private int mSize;
    private final BatchCompleteCallback mCallback;

    private final int mCapacity;
    private final int mAxes;
    private final InternalClock mInternalClock;

    public SensorBatcher(int timespanSeconds, int frequencyHz, int axes,
            BatchCompleteCallback callback) {
        mSeconds = timespanSeconds;
        mAxes = axes;
        // Ten times the expected sample count: 5 s at 50 Hz gives 2500 samples, or 7500 floats for
        // 3 axes, so the time limit normally closes a batch first.
        mCapacity = mSeconds * frequencyHz * 10;
        mBuffer = new float[mCapacity * mAxes];
        mTimes = new long[mCapacity];
        mCallback = callback;
        mInternalClock = new InternalClock();
    }

    public void batchData(SensorEvent event) {
        long timestamp = mInternalClock.convert(event.timestamp);

        if (mFirstTimestamp == 0) {
            mFirstTimestamp = timestamp;
        }
        // The batch is flushed before the new sample is written, so the write index stays below
        // capacity, and the event that closes a batch becomes the first sample of the next one.
        if (mSize >= mCapacity || timestamp >= mFirstTimestamp + TimeUnit.SECONDS.toMillis(mSeconds)) {
            mCallback.onBatchComplete(mTimes, mBuffer, mSize);
            mSize = 0;
            mFirstTimestamp = timestamp;
        }

        mTimes[mSize] = timestamp;
        for (int j = 0; j < mAxes; j++) {
            // Samples are interleaved (x0, y0, z0, x1, …), and event.values needs at least mAxes
            // entries.
            mBuffer[mSize * mAxes + j] = event.values[j];
        }
        ++mSize;
    }

    public static interface BatchCompleteCallback {
        void onBatchComplete(long[] timestamps, float[] values, int samples);
    }

    /**
     * Converts {@link android.hardware.SensorEvent#timestamp} to wall clock time.
     * <p/>
     * The first sensor timestamp is anchored to System.currentTimeMillis() and later
     * timestamps are offset from it.
     */
    private static final class InternalClock {
        private static final long INVALID_TIME = -1;
        private long mSystemBaseNanos;
        private long mSensorBaseNanos;

        public InternalClock() {
            mSystemBaseNanos = INVALID_TIME;
            mSensorBaseNanos = INVALID_TIME;
        }

        /**
         * Convert a sensor timestamp to wall clock time.
         * @param timestampNanos Sensor event timestamp in nanoseconds.
         * @return time in {@link System#currentTimeMillis()} milliseconds.
         */
        private long convert(long timestampNanos) {
            if (timestampNanos == 0) {
                throw new IllegalArgumentException("Invalid timestamp");
            }
            // The first event fixes the mapping between sensor time and wall-clock time, and every
            // later event reuses it.
            if (mSystemBaseNanos == INVALID_TIME) {
                mSystemBaseNanos = TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis());
                mSensorBaseNanos = timestampNanos;
            }
            // Example: anchored at wall time 1,000,000 ms and sensor time 5,000,000,000 ns, a
            // later event at 5,020,000,000 ns maps to 1,000,020 ms.
            long corrected = mSystemBaseNanos + (timestampNanos - mSensorBaseNanos);
            return TimeUnit.NANOSECONDS.toMillis(corrected);
        }
    }


}
