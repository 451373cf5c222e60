/*
 * Four power levels, and the callback receiving a new level together with the engine name.
 */
package com.velnenor.lifelog.activityengine.engine;

public interface PowerManagerListener {
    public enum PowerLevel {
        NONE,
        LOW,
        MEDIUM,
        HIGH
    }

    public void onPowerLevelChanged(PowerLevel powerLevel, String engineName);
}
