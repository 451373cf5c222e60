/*
 * Bridges to a native classifier that sorts timestamped acceleration samples into movement classes
 * such as stay, walk or vehicle. Callers pass an AEv2Input with an AEv2Output to aev2ProcData and
 * read the predicted class, score and timestamp from the output.
 */
package com.velnenor.lifelog.tram;

public class AE2NativeLibrary {
    static {
        // If the library cannot be found, System.loadLibrary throws UnsatisfiedLinkError, so the
        // class fails to initialize.
        System.loadLibrary("aev2jni");
    }

    public static class AEv2Input {
        public long[] timestamp;
        public float[] accdata;
        public int nsample;
    }

    public enum AEV2_CLASS {
        AEV2_CLASS_NONE,
        AEV2_CLASS_STAY,
        AEV2_CLASS_WALK,
        AEV2_CLASS_RUN,
        AEV2_CLASS_VEHICLE,
        AEV2_CLASS_BICYCLE,
        AEV2_CLASS_INVALID
    }

    public static class AEv2Output {
        public AEV2_CLASS predclass;
        public float predscore;
        public long timestamp;
    }

    public enum AEV2_ERROR {
        AEV2_ERROR_OK,
        AEV2_ERROR_ALLOCMEM,
        AEV2_ERROR_OPENFILE,
        AEV2_ERROR_READMODEL
    }

    /**
     * These natives are instance methods, so an AE2NativeLibrary object must be created before any
     * of them can be called.
     */
    public native int aev2InitLib(String modelPath);

    public native void aev2ProcData(AEv2Input input, AEv2Output output);

    public native void aev2ResetLib();

    public native void aev2CleanLib();

    public native int aev2GetVer();
}
