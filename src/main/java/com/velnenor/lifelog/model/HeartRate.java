/*
 * Holds one heart-rate reading in beats per minute.
 */
package com.velnenor.lifelog.model;

import com.google.gson.annotations.SerializedName;

/**
 * Model representing the {@link HeartRate} class
 */
public class HeartRate {

    public static final int NO_HRBPM = -1;

    /**
     * Defaults to NO_HRBPM, so a default-constructed instance whose JSON lacks "bpm" reports -1.
     */
    @SerializedName("bpm")
    private int mBPM = NO_HRBPM;

    public HeartRate() {
    }

    public HeartRate(int heartRateBPM) {
        mBPM = heartRateBPM;
    }

    public int getBPM() {
        return mBPM;
    }
}
