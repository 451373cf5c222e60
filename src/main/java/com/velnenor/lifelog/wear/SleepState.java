/*
 * Maps sleep states to the integer codes sent to the server; valueOf(int) scans every constant and
 * returns UNDEFINED for any unmatched code.
 */
package com.velnenor.lifelog.wear;

public enum SleepState {
    AWAKE(0),
    DEEP(2),
    LIGHT(1),
    UNDEFINED(-1);

    private final int mValue;

    SleepState(int value) {
       mValue = value;
    }

    public int toServerValue() {
        return mValue;
    }

    public static SleepState valueOf(int sleepData) {
        for (SleepState sleepState : SleepState.values()) {
            if (sleepState.mValue == sleepData) {
                return sleepState;
            }
        }

        return UNDEFINED;
    }
}
