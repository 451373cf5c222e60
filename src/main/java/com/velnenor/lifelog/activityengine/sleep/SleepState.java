package com.velnenor.lifelog.activityengine.sleep;

/**
 * All possible sleep states
 */
public enum SleepState {

    /**
     * Awake state
     */
    AWAKE(0),

    /**
     * Deep sleep
     */
    DEEP(2),

    /**
     * Light sleep
     */
    LIGHT(1),

    /**
     * Manual sleep
     */
    MANUAL(3),

    /**
     * Automatic sleep (detected by machine)
     */
    AUTO(4),

    /**
     * Undefined sleep
     */
    UNDEFINED(-1);

    /**
     * Server value, not the ordinal: DEEP is 2 though declared before LIGHT.
     */
    private final int mValue;

    SleepState(final int serverValue) {
        mValue = serverValue;
    }

    public int toServerValue() {
        return mValue;
    }

    /**
     * Any value that matches no constant maps to UNDEFINED, and nothing is thrown.
     */
    public static SleepState valueOf(final int sleepData) {
        for (SleepState e : SleepState.values()) {
            if (e.mValue == sleepData) {
                return e;
            }
        }
        return UNDEFINED;
    }
}
