/*
 * Maps sleep states to the integer codes sent to the server, and maps those codes back to states.
 */
package com.velnenor.lifelog.logger;

/**
 * Sleep state enumeration.
 */
public enum SleepState {
    /**
     * Awake.
     */
    AWAKE(0),
    /**
     * Deep sleep.
     */
    DEEP(2),
    /**
     * Light sleep.
     */
    LIGHT(1),
    /**
     * Undefined sleep value.
     */
    UNDEFINED(-1);

    private final int mValue;

    SleepState(int value) {
        mValue = value;
    }

    public int toServerValue() {
        return mValue;
    }

    /**
     * Looks a state up by its code rather than by ordinal, because declaration order differs from
     * code order: DEEP has ordinal 1 but code 2. Unknown codes such as 5 return UNDEFINED. This
     * int overload sits beside the enum's built-in valueOf(String).
     */
    public static SleepState valueOf(int sleepData) {
        for (SleepState states : values()) {
             if (states.mValue == sleepData) {
                 return states;
            }
        }
        return UNDEFINED;
    }
}
