package com.velnenor.lifelog.activityengine.stepdetector.software;

/**
 * FIR filter with 13 coefficients applied over a circular buffer of past samples.
 */
public class Filter {
    // Value of the filter coefficients
    private static final double[] sFileterParams = {
        -0.093697093084572,
        0.1237993065908,
        0.115863822158024,
        0.128566794157734,
        0.14583855101125,
        0.159109279639382,
        0.163989439830596,
        0.159109279639382,
        0.14583855101125,
        0.128566794157734,
        0.115863822158024,
        0.1237993065908,
        -0.093697093084572};

    /**
     * There are 13 taps. The coefficients are symmetric, so the filter has linear phase and a
     * delay of 6 samples.
     */
    private static final int FILTER_LENGHT = sFileterParams.length;
    private float[] mBuffer = null;
    private int mBufferIndex;

    public Filter() {
        mBuffer = new float[FILTER_LENGHT];
        for (int i = 0; i < FILTER_LENGHT; i++) {
            mBuffer[i] = 0;
        }
        mBufferIndex = 0;
    }

    /**
     * Filter state carries over between calls, so each call continues the same signal. Output
     * length equals input length. Use one instance per signal.
     */
    public float[] filterData(float[] inputData) {

        final int dataLength = inputData.length;
        float[] outputData = new float[dataLength];

        // Coefficients applied to buffered samples; the last one is applied
        // to the new input sample.
        final int N = FILTER_LENGHT - 1;

        int ti;
        float temp;
        // Convolution
        for (int i = 0; i < dataLength; i++) {
            temp = 0;

            for (int j = 0; j < N; j++) {
                // Example: after a write at slot 0 the index becomes 12, so j=0..11 read slots 11
                // down to 0. j=11 gets the newest stored sample. Slot 12 holds the oldest sample
                // and is overwritten next.
                ti = ((mBufferIndex - j + FILTER_LENGHT - 1) % FILTER_LENGHT);
                temp += mBuffer[ti] * sFileterParams[j];
            }
            temp += inputData[i] * sFileterParams[N];

            outputData[i] = temp;

            // Update mBuffer and mBufferIndex for each sample.
            mBuffer[mBufferIndex] = inputData[i];
            // Adding N (12) moves the index back one slot, modulo 13.
            mBufferIndex = (mBufferIndex + N) % FILTER_LENGHT;
        }

        return outputData;
    }
}
