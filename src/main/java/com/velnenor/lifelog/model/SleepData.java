package com.velnenor.lifelog.model;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

/**
 * The ActivityData representing a sleep period.
 */
public class SleepData extends ActivityData {

    /** sleep states: awake, slept lightly, slept deeply. */
    public static final int AWAKE = 0;
    /**
     * Values stored per minute in mSleepState. Any other value is counted by none of the getters.
     */
    public static final int LIGHT = 1;
    public static final int DEEP = 2;

    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = 1L;

    /** The sleep state for minutes. */
    @SerializedName("sleepState")
    private int[] mSleepState;

    /** True if all sleep states are computed.
     *  used for caching to not recomputing the states in subsequent calls to getMinues... methods */
    private boolean mSleepStatesComputed;

    /** Minutes during which the deep phase of sleep was reached. */
    private int mMinutesDeepSleep;

    /** Number of minutes in a light phase of sleep was reached. */
    private int mMinutesLightSleep;

    /** Number of minutes the user was awake. */
    private int mMinutesAwake;

    /**
     * Instantiates a new sleep data.
     *
     * @param id the id
     * @param serverId the server id
     * @param userId the user id
     * @param startTime the start time
     * @param endTime the end time
     * @param sleepState sleep states
     */
    public SleepData(int id, String serverId, String userId, long startTime,
                     long endTime, int[] sleepState) {
        super(id, serverId, userId, startTime, endTime);
        // A null sleepState throws NullPointerException. The clone isolates this object from later
        // edits to the caller's array.
        mSleepState = sleepState.clone();
    }

    @Override
    public ActivityType getType() {
        return ActivityType.SLEEP;
    }

    /**{@inheritDoc}*/
    @Override
    public String getData(String column) {
        String data;
        if (column.equalsIgnoreCase("sleep_state")) {
            data = Arrays.toString(mSleepState);
        } else {
            data = super.getData(column);
        }
        return data;
    }

    public int[] getSleepState() {
        // A copy is returned, so callers cannot invalidate the cached counts.
        return mSleepState.clone();
    }

    /**
     * The number of minutes spent in light or deep sleep within this data.
     *
     * @return
     *       the total number of minutes slept within this data minute slot
     */
    public int getMinutesSlept() {
        computeSleepStates();
        return mMinutesDeepSleep + mMinutesLightSleep;
    }

    /**
     * Calculates the number of minutes slept before the given time.
     * @param when the time in milliseconds
     * @return
     *       the total number of minutes slept before the given time
     */
    public float getMinutesSlept(long when) {
        // Each array entry is one minute and division truncates. For example, when = start +
        // 150,000 ms gives 2, so entries 0 and 1 are checked. A time before the start gives a
        // negative count and a result of 0.
        int minutes = (int) ((when - getStartTimeLong()) / (60 * 1000));
        int count = 0;

        for (int i = 0; (i < mSleepState.length) && (i < minutes); i++) {
            // Any non-AWAKE value counts here, including unknown ones. getMinutesSlept() without a
            // time counts only LIGHT and DEEP.
            if (mSleepState[i] != SleepData.AWAKE) {
                count++;
            }
        }
        return count;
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

    /**
     * Fills in numbers of minutes in different sleep states: minutes deep, light, and awake sleep
     */
    private void computeSleepStates() {
        // Counts are computed once and cached. This relies on mSleepState not changing after
        // construction.
        if (!mSleepStatesComputed){
            int minutesLightSleep = 0;
            int minutesDeepSleep = 0;
            int minutesAwake = 0;
            for (int sleepState : mSleepState) {
                switch (sleepState) {
                    case DEEP: minutesDeepSleep++;
                        break;
                    case LIGHT: minutesLightSleep++;
                        break;
                    case AWAKE: minutesAwake++;
                        break;
                    // Unknown states are skipped, so the three totals may sum to less than the
                    // array length.
                    default:
                        break;
                }
            }
            mMinutesLightSleep = minutesLightSleep;
            mMinutesDeepSleep = minutesDeepSleep;
            mMinutesAwake = minutesAwake;
            // The flag is set only after all three counts are stored.
            mSleepStatesComputed = true;
        }
    }
}
