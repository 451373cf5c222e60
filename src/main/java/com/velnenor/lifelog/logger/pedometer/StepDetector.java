package com.velnenor.lifelog.logger.pedometer;

import android.os.SystemClock;

import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

/**
 * StepDetector listens to sensor data and counts user
 * steps from it.
 *
 * The class uses a threshold value filter to pass only
 * valid step peaks as counted steps.
 */
public final class StepDetector {

    private static final int STEP = 1;

    private static final int NO_STEP = 0;

    private static final int UNKNOWN = -1;

    private static final int BUFFER_SIZE = 60;

    private static final int MODE_ACTIVE = 0;

    private static final int MODE_WAITING = 1;

    private static final int MIN_STEPS = 4;

    private static final float THRESHOLD = 60.0f;

    private int mNumberOfSteps = 0;

    private float mLastDiffValue = 0.0f;

    private int mLastStepStatus = UNKNOWN;

    private long mStartTime = 0;

    private int mWaitingMode = MODE_WAITING;

    private Filter mFirstLvlFilter = new Filter();

    private Filter mSecondLvlFilter = new Filter();

    private Vector<Integer> mSamples = new Vector<Integer>();

    public StepDetector() {
        mStartTime = SystemClock.uptimeMillis();
    }

    /**
     * Each buffered entry is the age, in samples, of a detected step. Existing ages grow by the
     * batch length s. A step at index i gets age s - i, so with s = 10 the first sample gets 10
     * and the last gets 1. Entries aged BUFFER_SIZE (60) or more are dropped.
     */
    private void addToBuffer(int[] steps) {
        int i, temp;
        int s = steps.length; // number of samples to be added

        // update old entries
        int n = mSamples.size();
        for (i = 0; i < n; i++) {
            temp = mSamples.elementAt(i).intValue();
            temp += s;
            mSamples.setElementAt(temp, i);
        }

        // add new entries
        n = steps.length;
        for (i = 0; i < n; i++) {
            if (steps[i] == STEP) {
                mSamples.addElement(s - i);
            }
        }

        // check if any old entries have fallen off
        Enumeration<Integer> e = new Vector<Integer>(mSamples).elements();
        while(e.hasMoreElements()) {
            temp = e.nextElement().intValue();
            if (temp >= BUFFER_SIZE) {
                mSamples.removeElement(temp);
            }
        }
    }

    /**
     * Number of steps detected within the last BUFFER_SIZE samples.
     */
    public int getNumberOfBufferedSteps() {
        return mSamples.size();
    }

    /**
     * Returns the accumulated count and resets it to zero, so each step is handed out once.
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
     * x, y and z hold one batch of per-axis samples. Returns one STEP or NO_STEP marker per
     * sample, or null while the event time is less than 1000 ms past mStartTime.
     */
    public int[] detectSteps(float[] x, float[] y, float[] z, long eventTimeNs) {
        long currentTime = TimeUnit.MILLISECONDS.convert(eventTimeNs, TimeUnit.NANOSECONDS);

        // Make sure not to use sensor samples inserted
        // at startup and while the sensor is settling
        // Use samples after 1s
        if (currentTime - mStartTime < 1000) {
            return null;
        }

        // run the 3d filter
        int size = x.length;
        int[] steps = new int[size];
        int tmpSteps = NO_STEP;
        float[] fadSamples = threeDFilter(x, y, z);
        for (int i = 0; i < size; i++) {

            // reset step marker
            steps[i] = NO_STEP;

            // Hysteresis: a rise above +THRESHOLD counts only after the filtered signal has fallen
            // below -THRESHOLD. One peak therefore counts once. The initial UNKNOWN state lets the
            // very first rise count.
            if (fadSamples[i] - THRESHOLD > 0) {
                if (mLastStepStatus == UNKNOWN) {
                    steps[i] = STEP;
                    tmpSteps++;
                }
                mLastStepStatus = NO_STEP;
            } else if (fadSamples[i] + THRESHOLD < 0) {
                mLastStepStatus = UNKNOWN;
            }
        }

        // Each step is counted once, when it is detected. The buffer only sets the mode: its steps
        // are counted already, and more than MIN_STEPS of them in 60 samples is rare at a walk.
        mNumberOfSteps += tmpSteps;

        addToBuffer(steps);

        int n = getNumberOfBufferedSteps();
        if (n > MIN_STEPS) {
            // change back mode
            mWaitingMode = MODE_ACTIVE;
        }

        // NO_STEP is 0, so this means the buffer is empty.
        if (n == NO_STEP) {
            // if we haven't detected new steps in a longer period of time
            mWaitingMode = MODE_WAITING;
        }

        return steps;
    }

    /**
     * Computes magnitude, then a low-pass filter, then the first difference, then a second filter.
     * mLastDiffValue carries the last filtered value across batches, so a batch's first difference
     * continues from the previous batch.
     */
    private float[] threeDFilter(float[] valuesX, float[] valuesY, float[] valuesZ) {

        float[] fltData = vectorNorm(valuesX, valuesY, valuesZ); // calc the norm of the x, y, z vector
        float[] prev = mFirstLvlFilter.filterData(fltData); // run a low-pass filter
        float[] samples = new float[prev.length];

        // build sample series, i.e. x[k]-x[k-1]
        samples[0] = prev[0] - mLastDiffValue;
        int n = samples.length;
        for (int i = 1; i < n; i++) {
            samples[i] = prev[i] - prev[i - 1];
        }
        mLastDiffValue = prev[prev.length - 1];

        fltData = mSecondLvlFilter.filterData(samples); // run the next stage again

        return fltData;
    }

    /**
     * Returns an empty array when the axis lengths differ. Example: (3, 4, 0) gives 5.
     */
    private float[] vectorNorm(float[] x, float[] y, float[] z) {
        float[] result = null;
        // sanity check, all arrays must have the same length
        int nx = x.length;
        int ny = y.length;
        int nz = z.length;
        if (nx != ny || ny != nz) {
            return new float[0];
        }

        // ok, calc the vector norm
        result = new float[nx];
        for (int i = 0; i < nx; i++) {
            result[i] = (float) Math.sqrt(x[i] * x[i] + y[i] * y[i] + z[i] * z[i]);
        }

        return result;
    }
}
