package com.velnenor.lifelog.logger.stepdetector.software;

import android.os.SystemClock;

import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

/**
 * This step detector is called by the step counter for every chunk of filtered data. This class is
 * responsible to find the actual step samples in the filtered data.
 */
public final class StepDetector {
    /**
     * Compared with the twice-filtered difference of the scaled norm, on both the positive and the
     * negative side.
     */
    private static final float THRESHOLD = 60.0f;
    /**
     * Buffered steps must exceed this, so at least five, before counting switches to active mode.
     */
    private static final int MIN_STEPS = 4;
    /**
     * Age limit in samples for buffered steps. At the 50 Hz input this is 1.2 s.
     */
    private static final int BUFFER_SIZE = 60;

    private static final int UNKNOWN = -1;
    private static final int NO_STEP = 0;
    private static final int STEP = 1;

    private static final int MODE_ACTIVE = 0;
    private static final int MODE_WAITING = 1;

    private int mNumberOfSteps = 0;
    private float mLastDiffValue = 0.0f;
    private int mLastStepStatus = UNKNOWN;

    private long mStartTime = 0;

    private int mWaitingMode = MODE_WAITING;
    private Filter mFirstLvlFilter;
    private Filter mSecondLvlFilter;
    private Vector<Integer> mSamples;

    /**
     * Constructor.
     */
    public StepDetector() {
        mFirstLvlFilter = new Filter();
        mSecondLvlFilter = new Filter();
        mSamples = new Vector<Integer>();
        // Calls whose timestamp is less than 1000 ms past this value return null without
        // filtering.
        mStartTime = SystemClock.uptimeMillis();
    }

    /**
     * Add a detected step sampled to the buffer. The buffer will decide if the number of steps are
     * relevant.
     *
     * @param buffer
     *            the input data chunk
     */
    private void addToBuffer(int[] buffer) {
        // Existing entries age by the chunk length. A step at index i enters with age length - i,
        // so with one-sample chunks it enters at 1.
        int timeshift = buffer.length;
        int sampleSinceStepCount = mSamples.size();
        for (int i = 0; i < sampleSinceStepCount; ++i) {
            int temp = mSamples.elementAt(i);
            temp += timeshift;
            mSamples.setElementAt(temp, i);
        }

        for (int i = 0, n = buffer.length; i < n; ++i) {
            if (buffer[i] == 1) {
                Integer temp = timeshift - i;
                mSamples.addElement(temp);
            }
        }

        for (Enumeration<Integer> e = new Vector<Integer>(mSamples).elements(); e.hasMoreElements();) {
            Integer temp = e.nextElement();
            // Steps aged 60 samples or more no longer count as buffered.
            if (temp >= BUFFER_SIZE) {
                mSamples.removeElement(temp);
            }
        }
    }

    /**
     * Get means steps currently detected by this step detector, but not yet popped.
     *
     * @return the number of inrementable steps
     */
    public int getNumberOfBufferedSteps() {
        return mSamples.size();
    }

    /**
     * Returns the number of steps and resets the step counter. Sets the step counter to 0 and
     * return the number of steps before the last zeroing. An idea behind this functionality is to
     * replace calling getNumberOfSteps() followed by setNumberOfSteps(0) with a single call.
     *
     * @return the number of steps before reset
     */
    public int popNumberOfSteps() {
        int newSteps = mNumberOfSteps;
        mNumberOfSteps = 0;
        return newSteps;
    }

    public int getNumberOfSteps() {
        return mNumberOfSteps;
    }

    public void setNumberOfSteps(int numOfSteps) {
        mNumberOfSteps = numOfSteps;
    }

    /**
     * Executes the step detection.
     *
     * @param inputX
     *            X axis raw input data
     * @param inputY
     *            Y axis raw input data
     * @param inputZ
     *            Z axis raw input data
     * @param timestampNanos
     *            timestamp of the input data in nanoseconds
     * @return an array with step samples
     */
    public int[] detectSteps(float[] inputX, float[] inputY, float[] inputZ, final long timestampNanos) {

        final long timeInMillis = TimeUnit.MILLISECONDS.convert(timestampNanos, TimeUnit.NANOSECONDS);
        if ((timeInMillis - mStartTime) < 1000) {
            return null;
        }

        int[] stepDetectedBufferSamples;
        int tmpSteps = 0;

        // logic to detect steps in the 3D filtered signal
        int inputLength = inputX.length;
        stepDetectedBufferSamples = new int[inputLength];
        float[] filteredData = threeDFilter(inputX, inputY, inputZ);
        for (int i = 0; i < inputLength; i++) {
            stepDetectedBufferSamples[i] = NO_STEP;

            // Hysteresis: a step counts on rising above +60 only if the signal fell below -60
            // since the last step. The initial UNKNOWN lets the first crossing count.
            if (filteredData[i] - THRESHOLD > 0) {
                if (mLastStepStatus == UNKNOWN) {
                    // for every step detected in the buffer, mark it down in an array
                    // and this buffer is the return of this function.
                    // The step is also counted in the inner stepcounter of this
                    // component
                    stepDetectedBufferSamples[i] = STEP;
                    tmpSteps++;
                }
                mLastStepStatus = NO_STEP;
            } else if ((filteredData[i] + THRESHOLD) < 0) {
                mLastStepStatus = UNKNOWN;
            }
        }

        // steps are detected in the signal, increment the inner stepcounter with the amount
        // detected in this pass of the function
        mNumberOfSteps += tmpSteps;
        addToBuffer(stepDetectedBufferSamples);

        int bufferedSteps = getNumberOfBufferedSteps();

        // The buffered steps were counted above as they were detected, so more than MIN_STEPS
        // buffered steps only switch the mode and add none.
        if (bufferedSteps > MIN_STEPS) {
            mWaitingMode = MODE_ACTIVE;
        }

        // no buffered steps left: go back to waiting mode
        if (bufferedSteps == 0) {
            // After a full buffer age with no step, the next group must again exceed MIN_STEPS.
            mWaitingMode = MODE_WAITING;
        }

        // Marks each sample with STEP or NO_STEP, one entry per input sample.
        return stepDetectedBufferSamples;
    }

    /**
     * This method computes the vector norm of the input data, filters it with the 1st lvl filter,
     * takes the differences between consecutive values and filters those with the 2nd lvl filter.
     *
     * @param inputX
     *            X axis input data
     * @param inputY
     *            Y axis input data
     * @param inputZ
     *            Z axis input data
     * @return the filtered data
     */
    private float[] threeDFilter(float[] inputX, float[] inputY, float[] inputZ) {
        float[] norm = vectorNorm(inputX, inputY, inputZ);
        norm = mFirstLvlFilter.filterData(norm);

        float[] vectorDiffs = new float[norm.length];

        // handle the first element
        vectorDiffs[0] = norm[0] - mLastDiffValue;

        for (int i = 1, n = vectorDiffs.length; i < n; i++) {
            vectorDiffs[i] = norm[i] - norm[i - 1];
        }

        mLastDiffValue = norm[norm.length - 1];

        float[] filteredData = mSecondLvlFilter.filterData(vectorDiffs);

        return filteredData;
    }

    /**
     * Calculates vector norm of a three-dimensional vector, one norm calculated for each position
     * in the input vectors.
     *
     * @param inputX
     *            X axis input data
     * @param inputY
     *            Y axis input data
     * @param inputZ
     *            Z axis input data
     * @return the array of vector norms
     */
    private float[] vectorNorm(float[] inputX, float[] inputY, float[] inputZ) {
        int xLen = inputX.length;
        int yLen = inputY.length;
        int zLen = inputZ.length;

        if (xLen == yLen && yLen == zLen) {
            float[] out = new float[xLen];

            for (int i = 0; i < out.length; ++i) {
                // For example, (300, 400, 0) gives 500.
                out[i] = (float) Math.sqrt(inputX[i] * inputX[i] + inputY[i] * inputY[i] + inputZ[i]
                        * inputZ[i]);
            }
            return out;
        }

        // Arrays of differing lengths yield an empty result.
        return new float[0];
    }
}
