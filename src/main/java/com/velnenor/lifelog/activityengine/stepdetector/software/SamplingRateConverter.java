/*
 * Resamples three-axis samples with uneven timestamps onto a fixed time grid by linear
 * interpolation between each pair of consecutive inputs. push fills a queue of interpolated
 * samples and pop drains it oldest first, so callers follow each push with pops until isEmpty. A
 * first sample, a backwards timestamp or a gap over one second restarts the grid at the new sample
 * without emitting anything.
 */
package com.velnenor.lifelog.activityengine.stepdetector.software;

import java.util.LinkedList;

class SamplingRateConverter {

    private static final long NO_TIMESTAMP = -1;
    private static final long SECOND_IN_NANOS = 1_000_000_000L;
    private static final long MAX_DURATION_NANOS = SECOND_IN_NANOS;

    private long mInterval;
    private long mCurrentTime = NO_TIMESTAMP;
    private SampleData mLastData;

    /**
     * StepDetector algorithm needs to have a fixed sampling rate. This is why
     * we up or down sample for raw accelerometer data with varying sampling
     * rate to have a fixed sampling rate.
     */
    SamplingRateConverter(double targetFrequency) {
        if (targetFrequency <= 0) {
            throw new IllegalArgumentException("target rate should not be less than zero");
        }
        // At a target of 50 Hz this is 20,000,000 ns.
        mInterval = (long)((1D / targetFrequency) * SECOND_IN_NANOS);
        // A negative timestamp marks that no sample has been seen, which the first push treats as
        // a restart.
        mLastData = new SampleData(0, 0, 0, NO_TIMESTAMP);
    }

    private final LinkedList<SampleData> mInterpolatedEvents = new LinkedList<SampleData>();

    public boolean isEmpty() {
        return mInterpolatedEvents.isEmpty();
    }

    public void push(SampleData newData) {
        long lastTimestamp = mLastData.getTimestamp();
        long currentTimestamp = newData.getTimestamp();
        if (lastTimestamp < 0 || MAX_DURATION_NANOS < (currentTimestamp - lastTimestamp)
                || currentTimestamp < lastTimestamp) {
            // First time, a block of samples processed separately
            // or delayed events.
            mLastData = newData;
            mCurrentTime = currentTimestamp;
            return;
        }
        float currentX = newData.getX();
        float currentY = newData.getY();
        float currentZ = newData.getZ();
        float lastX = mLastData.getX();
        float lastY = mLastData.getY();
        float lastZ = mLastData.getZ();
        // Grid points must fall strictly before the new sample. Example: last sample and grid at
        // 100 ms, new sample at 150 ms, interval 20 ms: this emits 120 ms with ratio 0.4 and 140
        // ms with ratio 0.8, leaving the grid at 140 ms for the next push.
        long targetTimestamp = mCurrentTime + mInterval;
        while (targetTimestamp < currentTimestamp) {
            // Linear interpolation
            float timeRatio = (targetTimestamp - lastTimestamp) / (float) (currentTimestamp - lastTimestamp);
            float interpolatedX = timeRatio * (currentX - lastX) + lastX;
            float interpolatedY = timeRatio * (currentY - lastY) + lastY;
            float interpolatedZ = timeRatio * (currentZ - lastZ) + lastZ;
            SampleData interpolated = new SampleData(interpolatedX, interpolatedY, interpolatedZ, targetTimestamp);
            // push adds to the head of the list, so pop takes from the tail to return the oldest
            // point first.
            mInterpolatedEvents.push(interpolated);
            mCurrentTime = targetTimestamp;
            targetTimestamp += mInterval;
        }
        mLastData = newData;
    }

    SampleData pop() {
        return mInterpolatedEvents.pollLast();
    }

    static final class SampleData {
        private final float[] mValues;
        private final long mTimestamp;

        SampleData(float x, float y, float z, long timestamp) {
            this(new float[] { x, y, z }, timestamp);
        }

        private SampleData(float[] values, long timestamp) {
            mValues = values.clone();
            mTimestamp = timestamp;
        }

        float getX() {
            return mValues[0];
        }

        float getY() {
            return mValues[1];
        }

        float getZ() {
            return mValues[2];
        }

        long getTimestamp() {
            return mTimestamp;
        }
    }
}
