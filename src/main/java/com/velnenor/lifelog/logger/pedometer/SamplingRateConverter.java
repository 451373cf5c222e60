package com.velnenor.lifelog.logger.pedometer;

import java.util.LinkedList;

/**
 * SamplingRateConverter class converts given sampling rate to expected one.
 */
public class SamplingRateConverter {

    /**
     * Gaps longer than one second between samples are not interpolated.
     */
    private long SECOND_IN_NANOS = 1000 * 1000 * 1000; // 10^9
    private long MAX_DURATION_NANOS = SECOND_IN_NANOS;

    private static final long NO_TIMESTAMP = -1;

    private SampleData mLastData;
    private long mInterval;
    private long mCurrentTime = NO_TIMESTAMP;

    private LinkedList<SampleData> mInterpolatedEvents;

    /**
     * Creates a SamplingRateConverter object
     * @param targetRate a new sampling rate; valid range is greater than 0.0
     */
    public SamplingRateConverter(double targetRate) {
        if (targetRate <= 0) {
            throw new IllegalArgumentException("target rate should not be less than zero");
        }
        mInterpolatedEvents = new LinkedList<>();
        // Output spacing in nanoseconds: 50 Hz gives 1/50 * 10^9 = 20,000,000 ns.
        mInterval = (long) (1 / targetRate * SECOND_IN_NANOS);
        // The negative timestamp makes the first push only seed the converter.
        mLastData = new SampleData(0f, 0f, 0f, NO_TIMESTAMP);
    }

    /**
     * Checks if there is no interpolated sample left or not.
     * @return true if there is no interpolated sample left; otherwise false
     */
    public boolean isEmpty() {
        return mInterpolatedEvents.isEmpty();
    }

    /**
     * Pushes the {@link SampleData} into the queue of LinkedList
     * @param data the SampleData instance to be pushed
     */
    public void push(SampleData data) {
        long prevTime = mLastData.getTimestamp();
        long currTime = data.getTimestamp();

        // With no previous sample, a gap over one second, or time going backwards, this sample
        // becomes the new anchor and nothing is emitted. The output clock restarts from it.
        if (prevTime < 0 || MAX_DURATION_NANOS < currTime - prevTime || currTime < prevTime) {
            mLastData = data;
            mCurrentTime = currTime;

            return;
        }

        float currX = data.getX();
        float currY = data.getY();
        float currZ = data.getZ();

        float prevX = mLastData.getX();
        float prevY = mLastData.getY();
        float prevZ = mLastData.getZ();

        // Output times continue from the converter's clock, not from the previous sample. For
        // example, with a 20 ms step, an anchor at 0 and a sample at 50 ms, samples come out at 20
        // and 40 ms.
        long time = mCurrentTime + mInterval;

        while (time < currTime) {
            // Linear interpolation. With x=0 at 0 ms and x=10 at 50 ms, the sample at 20 ms gets
            // ratio 0.4 and x=4.
            float ratio = (float) (time - prevTime) / (currTime - prevTime);
            float x = (ratio * (currX - prevX)) + prevX;
            float y = (ratio * (currY - prevY)) + prevY;
            float z = (ratio * (currZ - prevZ)) + prevZ;
            SampleData newData = new SampleData(x, y, z, time);
            // push adds at the head and pop takes from the tail, so samples come out oldest first.
            mInterpolatedEvents.push(newData);

            mCurrentTime = time;
            time += mInterval;
        }

        mLastData = data;
    }

    /**
     * Retrieves and removes the {@link SampleData} in the queue, or returns null if this queue is empty.
     * @return SampleData or null
     */
    public SampleData pop() {
        // Returns null when nothing is queued.
        return mInterpolatedEvents.pollLast();
    }

    /**
     * SampleData class contains 3-axis value of acceleration
     */
    public static final class SampleData {

        private float[] mValues;
        private long mTimestamp;

        /**
         * Creates SampleData object
         * @param x x-axis value
         * @param y y-axis value
         * @param z z-axis value
         * @param timestamp the timestamp of the sample
         */
        public SampleData(float x, float y, float z, long timestamp) {
            this(new float[] {x, y, z}, timestamp);
        }

        /**
         * Creates SampleData object
         * @param values 3-axis values in the order of x, y, z
         * @param timestamp the timestamp of the sample
         */
        public SampleData(float[] values, long timestamp) {
            // Copied, so later changes to the caller's array don't change the sample. Arrays with
            // fewer than 3 entries make the getters throw.
            mValues = values.clone();
            mTimestamp = timestamp;
        }

        /**
         * Gets accelerated x-axis value
         * @return accelerated x-axis value
         */
        public float getX() {
            return mValues[0];
        }

        /**
         * Gets accelerated y-axis value
         * @return accelerated y-axis value
         */
        public float getY() {
            return mValues[1];
        }

        /**
         * Gets accelerated z-axis value
         * @return accelerated z-axis value
         */
        public float getZ() {
            return mValues[2];
        }

        /**
         * Gets the timestamp
         * @return timestamp
         */
        public long getTimestamp() {
            return mTimestamp;
        }
    }
}
