/*
 * Receives PowerManager's power level changes, tagged with the engine name last passed to
 * setCurrentActivityType.
 */
package com.velnenor.lifelog.logger.engine;

public interface PowerManagerListener {
    enum PowerLevel {LOW, MEDIUM, HIGH, }

    /**
     * PowerManager calls this only while started, and only when the level differs from the last
     * one.
     */
    void onPowerLevelChanged(PowerLevel p, String engine);
}
