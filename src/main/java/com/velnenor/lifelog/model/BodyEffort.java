/*
 * Gson model of one stress reading: stress balance, relax stress intensity and display stress
 * intensity, each -1 when absent.
 */
package com.velnenor.lifelog.model;

import com.google.gson.annotations.SerializedName;

public class BodyEffort {
    public static final int NO_STRESS_BALANCE_VALUE = -1;
    public static final int NO_STRESS_INTENSITY_VALUE = -1;
    public static final int MAX_DISPLAY_STRESS_INTENSITY = 100;
    @SerializedName("stressBalance")
    private int mStressBalance = NO_STRESS_BALANCE_VALUE;
    @SerializedName("relaxStressIntensity")
    private int mRelaxStressIntensity = NO_STRESS_INTENSITY_VALUE;
    private int mDisplayStressIntensity = NO_STRESS_INTENSITY_VALUE;

    public BodyEffort() {
    }

    /**
     * Leaves relax stress intensity at NO_STRESS_INTENSITY_VALUE.
     */
    public BodyEffort(int stressBalance, int displayStressIntensity) {
        mStressBalance = stressBalance;
        mDisplayStressIntensity = displayStressIntensity;
    }

    public int getStressBalance() {
        return mStressBalance;
    }

    public int getRelaxStressIntensity() {
        return mRelaxStressIntensity;
    }

    public int getDisplayStressIntensity() {
        return mDisplayStressIntensity;
    }
}
