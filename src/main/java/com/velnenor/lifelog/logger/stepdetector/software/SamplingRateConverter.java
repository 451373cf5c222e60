package com.velnenor.lifelog.logger.stepdetector.software;

import java.util.LinkedList;

/**
 * This class is responsible for converting an input data stream to a new sampling rate.
 */
public class SamplingRateConverter {
    private static final long NO_TIMESTAMP = -1;
    private LinkedList<SampleData> mInterpolatedEvents;
    private long SECOND_IN_NANOS = 1000000000;
    private long MAX_DURATION_NANOS = SECOND_IN_NANOS;
    private long mInterval;
    private long mCurrentTime = NO_TIMESTAMP;
    private SampleData mLastData;

    /**
     * Construcor.
     *
     * @param targetSamplingRate
     *            the new sampling rate
     */
    public SamplingRateConverter(double targetSamplingRate) {

        // Zero is rejected as well, because the interval below divides by the rate.
        if (targetSamplingRate <= 0) {
            throw new IllegalArgumentException("target rate should not be less than zero");
        }

        mInterpolatedEvents = new LinkedList<SamplingRateConverter.SampleData>();
        // At 50 Hz this gives 0.02 s, which is 20,000,000 ns between output samples.
        mInterval = (long) ((1f / targetSamplingRate) * SECOND_IN_NANOS);
        // A negative timestamp marks "no previous sample", so the first push only sets the base
        // point.
        mLastData = new SampleData(0f, 0f, 0f, NO_TIMESTAMP);
    }

    /**
     * Check if the internal buffer is empty.
     *
     * @return true if the internal buffer is empty, otherwise false
     */
    public boolean isEmpty() {
        return mInterpolatedEvents.isEmpty();
    }

    /**
     * Add more data to the scaler.
     *
     * @param sampleData
     *            the data to be processed.
     */
    public void push(SampleData sampleData) {
        long lastTimestamp = mLastData.getTimestamp();
        long timestamp = sampleData.getTimestamp();

        // Re-sync sampling if unexpected long gap in logs (assuming 1 HZ as minimum sampling rate)
        // or if the timestamp are received in "wrong" sequence (nanoTime can only increase)
        if (lastTimestamp < 0 || MAX_DURATION_NANOS < (timestamp - lastTimestamp)
                || timestamp < lastTimestamp) {
            // Nothing is emitted on a resync. The sample becomes the new base point and the output
            // grid restarts at its timestamp. A gap of exactly one second still interpolates.
            mLastData = sampleData;
            mCurrentTime = timestamp;
            return;
        }

        float x = sampleData.getX();
        float y = sampleData.getY();
        float z = sampleData.getZ();

        float lastX = mLastData.getX();
        float lastY = mLastData.getY();
        float lastZ = mLastData.getZ();

        // Only grid points strictly earlier than the new timestamp are produced. A point equal to
        // it waits for a later push.
        long interpolationTime = mCurrentTime + mInterval;
        while (interpolationTime < timestamp) {
            // add an event to the list
            float ratio = (float) (interpolationTime - lastTimestamp)
                    / (timestamp - lastTimestamp);
            // Linear interpolation between the previous and the new sample. For example, lastX 0,
            // x 10 and ratio 0.5 give 5.
            float ix = ((x - lastX) * ratio) + lastX;
            float iy = ((y - lastY) * ratio) + lastY;
            float iz = ((z - lastZ) * ratio) + lastZ;
            SampleData intData = new SampleData(ix, iy, iz, interpolationTime);
            // push adds at the head and pop takes from the tail, so samples come out oldest first.
            mInterpolatedEvents.push(intData);

            mCurrentTime = interpolationTime;
            interpolationTime += mInterval;
        }
        mLastData = sampleData;
    }

    /**
     * Get one sample of post-process data.
     *
     * @return one piece of sample data
     */
    public SampleData pop() {
        // Returns null when no interpolated sample is waiting.
        return mInterpolatedEvents.pollLast();
    }

    /**
     * One sample is composed of three values respectively on X, Y, Z axis and the corresponding
     * timestamp
     */
    public static final class SampleData {
        private float[] mValues;
        private long mTimestamp;

        /**
         * Constructor.
         *
         * @param x
         *            the value on the X axis
         * @param y
         *            the value on the Y axis
         * @param z
         *            the value on the Z axis
         * @param timestamp
         *            the timestamp
         */
        public SampleData(float x, float y, float z, long timestamp) {
            this(new float[] {
                    x, y, z
            }, timestamp);
        }

        /**
         * Constructor.
         *
         * @param values
         *            the three axis values
         * @param timestamp
         *            the timestamp
         */
        public SampleData(float[] values, long timestamp) {
            // Copied so later changes to the caller's array do not alter the sample. The getters
            // need at least three values.
            mValues = values.clone();
            mTimestamp = timestamp;
        }

        public float getX() {
            return mValues[0];
        }

        public float getY() {
            return mValues[1];
        }

        public float getZ() {
            return mValues[2];
        }

        public long getTimestamp() {
            return mTimestamp;
        }
    }
}
