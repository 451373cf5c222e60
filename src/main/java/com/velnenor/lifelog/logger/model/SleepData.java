/*
 * Activity record for sleep that keeps one state code per entry and works out per-state counts.
 * The count getters call computeSleepStates, which makes one pass over the array and caches the
 * counts, so later calls return the cached values.
 */
package com.velnenor.lifelog.logger.model;

import com.google.gson.annotations.SerializedName;
import com.velnenor.lifelog.activityengine.sleep.SleepState;

public class SleepData extends ActivityData {

    private static final long serialVersionUID = 1L;
    @SerializedName("sleepState")
    private int[] mSleepState;
    private int mMinutesLightSleep;
    private int mMinutesDeepSleep;
    private int mMinutesAwake;
    private int mMinutesAutoSleep;
    private int mMinutesManualSleep;
    /**
     * Set once the counts are cached; the state array is never changed after construction, so the
     * cache stays valid.
     */
    private boolean mSleepStatesComputed;


    public SleepData(int id, String serverId, String userId, long startTime, long endTime,
                     int[] state) {
        super(id, serverId, userId, startTime, endTime);
        mSleepState = state.clone();
    }

    protected SleepData() {

    }

    public int[] getSleepState() {
        return mSleepState != null ? mSleepState.clone() : new int[0];
    }

    public int getMinutesSlept() {
        computeSleepStates();
        // Awake entries are left out; for DEEP, DEEP, AWAKE, LIGHT this gives 3.
        return mMinutesDeepSleep + mMinutesLightSleep + mMinutesManualSleep + mMinutesAutoSleep;
    }

    public int getMinutesLightSlept() {
        computeSleepStates();
        return mMinutesLightSleep;
    }

    public int getMinutesDeepSlept() {
        computeSleepStates();
        return mMinutesDeepSleep;
    }

    public int getMinutesAwake() {
        computeSleepStates();
        return mMinutesAwake;
    }

    public int getMinutesAutoSleep() {
        computeSleepStates();
        return mMinutesAutoSleep;
    }

    private void computeSleepStates() {
        if (mSleepStatesComputed) {
            return;
        }
        int light = 0;
        int deep = 0;
        int awake = 0;
        int manual = 0;
        int auto = 0;
        // Each entry adds one to its state's count, so a count is the number of entries in that
        // state; codes that map to no handled state are skipped.
        for (int serverState : mSleepState) {
            SleepState state = SleepState.valueOf(serverState);
            switch (state) {
                case DEEP:
                    deep++;
                    break;
                case LIGHT:
                    light++;
                    break;
                case AWAKE:
                    awake++;
                    break;
                case MANUAL:
                    manual++;
                    break;
                case AUTO:
                    auto++;
                    break;
                default:
                    /* skip states we don't understand */
                    break;
            }
        }
        mMinutesLightSleep = light;
        mMinutesDeepSleep = deep;
        mMinutesAwake = awake;
        mMinutesManualSleep = manual;
        mMinutesAutoSleep = auto;
        mSleepStatesComputed = true;
    }
}
