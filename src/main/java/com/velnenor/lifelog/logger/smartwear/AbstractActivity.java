/*
 * Holds an activity's integer type code, set at construction and changeable later through setType.
 */
package com.velnenor.lifelog.logger.smartwear;

/**
 * An activity a SmartWear band reported: its type code, which Swr10Activity and Swr30Activity
 * extend with their data fields. Written from those subclasses and their callers.
 */
public abstract class AbstractActivity {

    private int mType;

    public AbstractActivity(int type) {
        mType = type;
    }

    public void setType(int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }
}
