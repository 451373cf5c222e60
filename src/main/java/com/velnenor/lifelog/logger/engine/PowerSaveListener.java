package com.velnenor.lifelog.logger.engine;

/**
 * Interface definition of a callback to be invoked when power save mode changes.
 */
public interface PowerSaveListener {
    /**
     * Levels of power save mode.
     */
    enum PowerLevel {
        /**
         * PowerSaveManager picks HIGH only for running or cycling without Wi‑Fi.
         */
        LOW,
        MEDIUM,
        HIGH
    }

    /**
     * Called when the Power Save level changes.
     *
     * @param level The new Power Save level
     * @param engineName The correct engine to set the level
     */
    void onPowerSaveStateChanged(PowerLevel level, String engineName);
}
