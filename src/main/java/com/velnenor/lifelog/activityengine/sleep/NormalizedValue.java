package com.velnenor.lifelog.activityengine.sleep;

/**
 * The values that can possible come from the {@link com.velnenor.lifelog.activityengine.sleep.sampler.Sampler Sampler}.
 * These values are normalized values.
 *
 * See the {@link SonySleepEngine} for more details.
 */
public enum NormalizedValue {

    /**
     * TRIGGERED is 0, so a float sample counts as triggered only when exactly 0.
     */
    TRIGGERED(0),
    NOT_TRIGGERED(1);

    private final int mValue;

    NormalizedValue(final int value) {
        mValue = value;
    }

    public int value() {
        return mValue;
    }

}
