package com.velnenor.lifelog.debug.strictmode;

/**
 * Penalty enum.
 */
public enum Penalty {
    /**
     * Off.
     */
    OFF,
    /**
     * Log.
     */
    LOG,
    /**
     * Flash.
     */
    FLASH,
    /**
     * Death.
     */
    DEATH
}
