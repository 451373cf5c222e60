package com.velnenor.lifelog.logger.stepdetector.software;

/**
 * This class is the first and second level filter classes used to detect peak and valley patterns
 * in the accelerometer raw data.
 */
public class Filter {
    /**
     * Number of taps; the coefficient table and the ring buffer both have exactly this many
     * entries.
     */
    private static final int FILTER_LENGHT = 13;

    /**
     * The coefficients are symmetric around the middle one, so the output is the same whichever
     * end of the table is taken as the oldest sample.
     */
    private static double[] sFileterParams = {
        -0.093697093084572d,
        0.123799306590800d,
        0.115863822158024d,
        0.128566794157734d,
        0.145838551011250d,
        0.159109279639382d,
        0.163989439830596d,
        0.159109279639382d,
        0.145838551011250d,
        0.128566794157734d,
        0.115863822158024d,
        0.123799306590800d,
        -0.093697093084572d
    };

    private float[] mBuffer = null;
    private int mBufferIndex;

    /**
     * Constructor.
     */
    public Filter() {
        // History starts at zero, so the first 12 outputs are computed as if silence preceded the
        // input.
        mBuffer = new float[FILTER_LENGHT];
        for (int i = 0; i < FILTER_LENGHT; i++) {
            mBuffer[i] = 0.0f;
        }
        mBufferIndex = 0;
    }

    /**
     * Method wrapping the filtering procedure.
     *
     * @param input
     *            input data
     * @return filtered data
     */
    public float[] filterData(float[] input) {
        int inputLenght = input.length;
        float[] out = new float[inputLenght];

        for (int i = 0; i < inputLenght; i++) {
            float temp = 0.0f;

            // j = 0 reads the oldest of the 12 stored samples and j = 11 the newest. For example,
            // with mBufferIndex 5, j = 0 reads slot 4 and j = 11 reads slot 6. Slot 5 is never
            // read because it is overwritten next.
            for (int j = 0; j < FILTER_LENGHT - 1; j++) {
                int index = (mBufferIndex - j + FILTER_LENGHT - 1) % FILTER_LENGHT;
                temp += mBuffer[index] * sFileterParams[j];
            }
            temp += (input[i] * sFileterParams[FILTER_LENGHT - 1]);
            out[i] = temp;

            mBuffer[mBufferIndex] = input[i];
            // Move the ring buffer index one position back
            mBufferIndex += FILTER_LENGHT - 1;
            mBufferIndex %= FILTER_LENGHT;
        }

        return out;
    }
}
