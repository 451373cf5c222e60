package com.velnenor.lifelog.activityengine.stepdetector.software;

import android.os.SystemClock;

import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

/**
 * Step counter algorithm.
 */
public final class StepDetector {

    /**
     * Steps stay buffered until they are 60 samples old, which is 1.2 s at the 50 Hz fed by
     * SoftwareStepCounter.
     */
    private static final int BUFFER_SIZE = 60;
    private static final int UNKNOWN = -1;
    private static final int NO_STEP = 0;
    private static final int STEP = 1;

    private int mNumberOfSteps = 0;

    private float mLastDiffValue = 0;
    private int mLastStepStatus = UNKNOWN;

    private long mStartTime = 0L;

    // Variables for pedestrian behaviour filter
    private int mWaitingMode = 1;
    private static final int MODE_ACTIVE = 0;
    private static final int MODE_WAITING = 1;
    /**
     * Leaving waiting mode needs more than MIN_STEPS buffered steps, that is at least 5.
     */
    private static final int MIN_STEPS = 4;

    private static final float THRESHOLD = 60;

    private final Filter mFirstLvlFilter = new Filter();
    private final Filter mSecondLvlFilter = new Filter();
    private final Vector<Integer> mSamples = new Vector<Integer>();

    public StepDetector() {
        // detectSteps compares this uptime value with the caller's timestamp. The one-second
        // warm-up depends on both using the same clock.
        mStartTime = SystemClock.uptimeMillis();
    }

    /**
     * mSamples holds the age in samples of each recent step. Each call ages every entry by the
     * event length, adds the new steps, and drops entries of age BUFFER_SIZE or more. Example: a
     * one-sample event with a step adds age 1.
     */
    private void addToBuffer(int[] event) {
        int timeshift = event.length;

        // Timeshift all elements.
        int numOfSteps = mSamples.size();
        for (int i = 0; i < numOfSteps; i++) {
            int temp = mSamples.elementAt(i);
            temp += timeshift;
            mSamples.setElementAt(temp, i);
        }

        // Handle steps that are in this event.
        int length = event.length;

        for (int i = 0; i < length; i++) {
            if (event[i] == STEP) {
                Integer temp = timeshift - i;
                mSamples.addElement(temp);
            }
        }

        // Testing buffer length.
        Enumeration<Integer> e = new Vector<Integer>(mSamples).elements();
        while (e.hasMoreElements()) {
            Integer temp = e.nextElement();
            if (temp >= BUFFER_SIZE) {
                mSamples.removeElement(temp);
            }
        }
    }

    /**
     * Returns the number of steps in the buffer.
     *
     * @return number of buffered steps
     */
    private int getNumberOfBufferedSteps() {
        return mSamples.size();
    }

    /**
     * Gets the number of steps detected since the previous invocation.
     *
     * @return the number of steps
     */
    public int popNumberOfSteps() {
        int newSteps = mNumberOfSteps;
        mNumberOfSteps = 0;
        return newSteps;
    }

    public int getNumberOfSteps() {
        return mNumberOfSteps;
    }

    public void setNumberOfSteps(int stepCount) {
        mNumberOfSteps = stepCount;
    }

    /**
     * x, y and z must have the same non-zero length; otherwise threeDFilter fails on data[0].
     * Returns null, with no state change, during the first second; otherwise returns one STEP or
     * NO_STEP flag per sample.
     */
    public int[] detectSteps(float[] xDataArray, float[] yDataArray, float[] zDataArray,
        long timeNano) {
        long time = TimeUnit.MILLISECONDS.convert(timeNano, TimeUnit.NANOSECONDS);
        if (time - mStartTime < 1000) {
            // Ignore samples within the first second to avoid false positives
            return null;
        }
        int tempNumOfSteps = 0;
        float[] filterData;
        int timeShift = xDataArray.length;
        int[] events = new int[timeShift];

        filterData = threeDFilter(xDataArray, yDataArray, zDataArray);

        // Hysteresis: a step counts on the first sample above +60 after a dip below -60, or after
        // start. Values in between leave the state unchanged.
        for (int i = 0; i < timeShift; i++) {
            events[i] = NO_STEP;

            // Activate up peak
            if (filterData[i] - THRESHOLD > 0) {
                // If status is unknown we have not counted a step
                if (mLastStepStatus == UNKNOWN) {
                    events[i] = STEP;
                    tempNumOfSteps++;
                }
                mLastStepStatus = NO_STEP;
            } else if (filterData[i] + THRESHOLD < 0) {
                // Down peak, the next up peak counts as a step again
                mLastStepStatus = UNKNOWN;
            }
        }
        // Each step is counted once, when it is detected. The buffer only sets the mode: its steps
        // are counted already, and more than MIN_STEPS of them in 60 samples is rare at a walk.
        mNumberOfSteps += tempNumOfSteps;
        addToBuffer(events);
        int numOfSteps = getNumberOfBufferedSteps();

        if (numOfSteps > MIN_STEPS) {
            mWaitingMode = MODE_ACTIVE;
        }

        // No values means we should go to waiting mode.
        if (numOfSteps == 0) {
            mWaitingMode = MODE_WAITING;
        }
        return events;
    }

    /**
     * Norm, FIR filter, first difference, FIR filter. The difference removes any constant offset
     * in the norm.
     */
    private float[] threeDFilter(float[] x, float[] y, float[] z) {
        float[] data = vectorNorm(x, y, z);                                             // Compute vector norm.
        data = mFirstLvlFilter.filterData(data);                                      // Filter data first time.

        float[] firctiveDeviation = new float[data.length];                             // Calculate finite difference of the data.
        int lengthOfDiff = firctiveDeviation.length;

        // The saved value keeps the difference continuous across calls. It starts at 0, so the
        // very first difference equals the first filtered value.
        firctiveDeviation[0] = data[0] - mLastDiffValue;
        for (int i = 1; i < lengthOfDiff; i++) {
            firctiveDeviation[i] = data[i] - data[i - 1];
        }
        mLastDiffValue = data[data.length - 1];                                       // Save the last value for the finite difference.

        data = mSecondLvlFilter.filterData(firctiveDeviation);                        // Filter data second time.
        return data;
    }

    /**
     * This function calculates the resultant norm of acceleration. This norm
     * is calculated by using the formula: norm = sqrt(x*x + y*y + z*z)
     *
     * @param x accelerometer data in x-axis
     * @param y accelerometer data in y-axis
     * @param z accelerometer data in z-axis
     * @return the vector of resultant norm
     */
    private float[] vectorNorm(float[] x, float[] y, float[] z) {
        int xLength = x.length;
        int yLength = y.length;
        int zLength = z.length;
        float[] normVector;

        if ((xLength == yLength) && (yLength == zLength)) { // All data has to have same length
            normVector = new float[xLength];
            for (int i = 0; i < xLength; i++) {
                normVector[i] = (float) Math.sqrt(x[i] * x[i] + y[i] * y[i] + z[i] * z[i]);
            }
        } else {
            // Lengths that differ give an empty result.
            normVector = new float[0];
        }

        return normVector;
    }
}
