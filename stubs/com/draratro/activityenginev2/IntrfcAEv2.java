/*
 * Stand-in for com.draratro.activityenginev2.IntrfcAEv2, the JNI wrapper of the native Activity
 * Engine v2 (a device library, not available here). It classifies each batch of accelerometer
 * samples itself, from the spread of the acceleration magnitude and the rate of its peaks:
 * little spread is STAY, a steady cadence with moderate spread WALK, a fast cadence with large
 * spread RUN, spread without a cadence VEHICLE; too few samples give NONE. The classes are those
 * of the native engine (0 NONE, 1 STAY, 2 WALK, 3 RUN, 4 VEHICLE, 5 BICYCLE, 6 INVALID).
 */
package com.draratro.activityenginev2;

import java.io.File;

public class IntrfcAEv2 {

    public static final int CLASS_NONE = 0;
    public static final int CLASS_STAY = 1;
    public static final int CLASS_WALK = 2;
    public static final int CLASS_RUN = 3;
    public static final int CLASS_VEHICLE = 4;
    public static final int CLASS_INVALID = 6;

    /** Fewer samples than this in a batch cannot be classified. */
    private static final int MIN_SAMPLES = 20;

    /** Standard deviations of the magnitude, in m/s^2. */
    private static final float STAY_MAX_SPREAD = 0.4f;
    private static final float RUN_MIN_SPREAD = 5.0f;

    /** Peak rates, in peaks per second: walking about 1.4-2.5, running above 2.5. */
    private static final float MIN_CADENCE = 1.0f;
    private static final float RUN_MIN_CADENCE = 2.5f;

    private static final int ERROR_NOT_INITIALIZED = -1;
    private static final int ERROR_NO_MODEL_DIR = -2;

    private boolean mInitialized;

    public static class Aev2In {
        /** Sample times in milliseconds. */
        public long[] timestamp;
        /** Interleaved x, y, z values of each sample, in m/s^2. */
        public float[] accdata;
        public int nsample;
    }

    public static class Aev2Out {
        public int predclass;
        public float predscore;
        /** Scores of STAY, WALK, RUN, VEHICLE and BICYCLE, when the caller gives the array. */
        public float[] mpredscore;
        /** Time of the batch's first sample, in milliseconds. */
        public long timestamp;
    }

    /**
     * @param modelDir the folder the engine's parameter files were unpacked into
     * @return 0 on success, a negative error code otherwise
     */
    public int aev2InitLib(String modelDir) {
        if (modelDir == null || !new File(modelDir).isDirectory()) {
            return ERROR_NO_MODEL_DIR;
        }
        mInitialized = true;
        return 0;
    }

    public void aev2ProcData(Aev2In input, Aev2Out output) {
        output.timestamp = input.nsample > 0 ? input.timestamp[0] : 0;
        if (!mInitialized) {
            setResult(output, CLASS_INVALID, 1f);
            return;
        }
        int n = input.nsample;
        if (n < MIN_SAMPLES) {
            setResult(output, CLASS_NONE, 1f);
            return;
        }
        float[] magnitude = new float[n];
        double sum = 0;
        for (int i = 0; i < n; i++) {
            float x = input.accdata[i * 3];
            float y = input.accdata[i * 3 + 1];
            float z = input.accdata[i * 3 + 2];
            magnitude[i] = (float) Math.sqrt(x * x + y * y + z * z);
            sum += magnitude[i];
        }
        float mean = (float) (sum / n);
        double squares = 0;
        for (float m : magnitude) {
            squares += (m - mean) * (m - mean);
        }
        float spread = (float) Math.sqrt(squares / n);

        // Peaks: upward crossings of mean + spread / 2.
        float threshold = mean + spread / 2;
        int peaks = 0;
        for (int i = 1; i < n; i++) {
            if (magnitude[i - 1] < threshold && magnitude[i] >= threshold) {
                peaks++;
            }
        }
        long durationMs = input.timestamp[n - 1] - input.timestamp[0];
        float cadence = durationMs > 0 ? peaks * 1000f / durationMs : 0f;

        if (spread <= STAY_MAX_SPREAD) {
            setResult(output, CLASS_STAY, 1f - spread / STAY_MAX_SPREAD / 2);
        } else if (cadence >= RUN_MIN_CADENCE && spread >= RUN_MIN_SPREAD) {
            setResult(output, CLASS_RUN, Math.min(1f, spread / (2 * RUN_MIN_SPREAD) + 0.5f));
        } else if (cadence >= MIN_CADENCE) {
            setResult(output, CLASS_WALK, Math.min(1f, 0.5f + cadence / 5f));
        } else {
            setResult(output, CLASS_VEHICLE, Math.min(1f, 0.5f + spread / 4f));
        }
    }

    public void aev2CleanLib() {
        mInitialized = false;
    }

    private static void setResult(Aev2Out output, int predClass, float score) {
        output.predclass = predClass;
        output.predscore = score;
        if (output.mpredscore != null) {
            for (int i = 0; i < output.mpredscore.length; i++) {
                output.mpredscore[i] = (i + 1 == predClass) ? score : (1f - score) / 4;
            }
        }
    }
}
