/*
 * Applies a 13-tap weighted-sum filter to float sample arrays, giving one output per input sample.
 * A circular buffer holds earlier inputs, so consecutive filterData calls continue one stream
 * rather than starting over, and a new Filter starts with all-zero history.
 */
package com.velnenor.lifelog.logger.pedometer;

/**
 * Low-pass filter used in order to reduce the noise of the accelerometer.
 */
public class Filter {
    private static final int FILTER_LENGHT = 13;
    /**
     * The table is symmetric (entry j equals entry 12 - j), so the order in which the history is
     * walked does not change the result.
     */
    private static double[] sFileterParams = { -0.093697093084572,
                                                0.123799306590800,
                                                0.115863822158024,
                                                0.128566794157734,
                                                0.145838551011250,
                                                0.159109279639382,
                                                0.163989439830596,
                                                0.159109279639382,
                                                0.145838551011250,
                                                0.128566794157734,
                                                0.115863822158024,
                                                0.123799306590800,
                                                -0.093697093084572 };

    private float[] mBuffer = null;
    private int mBufferIndex;

    /**
     * Constructor.
     * Reset filter.
     */
    public Filter() {
        mBuffer = new float[FILTER_LENGHT];
        for (int i = 0; i < mBuffer.length; i++) {
            mBuffer[i] = 0;
        }

        mBufferIndex = 0;
    }

    /**
     * Filters the given samples, keeping state between calls.
     *
     * @param input  input vector.
     *
     * @return output vector.
     */
    public float[] filterData(float[] input) {
        final int size = input.length;
        float[] output = new float[size];

        for (int i = 0; i < size; i++) {
            float tmp = 0.0f;
            for (int j = 0; j < FILTER_LENGHT - 1; j++) {
                // Reads every slot except mBufferIndex, from oldest to newest: with mBufferIndex
                // 5, j = 0 reads slot 4 and j = 11 reads slot 6, the previous input.
                final int index = (mBufferIndex - j + FILTER_LENGHT - 1) % FILTER_LENGHT;
                tmp += mBuffer[index] * sFileterParams[j];
            }
            tmp += input[i] * sFileterParams[FILTER_LENGHT - 1];

            output[i] = tmp;
            mBuffer[mBufferIndex] = input[i];
            // Adding 12 modulo 13 moves the write slot back by one (0 becomes 12), so each sample
            // overwrites the oldest entry, the one slot the loop above skipped.
            mBufferIndex += FILTER_LENGHT - 1;
            mBufferIndex %= FILTER_LENGHT;
        }

        return output;
    }
}
