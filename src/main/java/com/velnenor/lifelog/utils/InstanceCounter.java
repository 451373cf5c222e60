package com.velnenor.lifelog.utils;

/**
 * Pairs an object with a float count that can be incremented.
 */
public class InstanceCounter {

    /**
     * The count is a float so fractional amounts can be added. There is no synchronisation, so
     * shared use across threads needs outside locking.
     */
    private float mCount;

    private final Object mObj;

    public InstanceCounter(Object obj, float count) {
        mObj = obj;
        mCount = count;
    }

    public void incrementCount() {
        mCount++;
    }

    public void incrementCount(float value) {
        mCount +=value;
    }

    public Object getObject() {
        return mObj;
    }

    public float getCount() {
        return mCount;
    }

}
