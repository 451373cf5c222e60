/*
 * Two accuracy levels a delegate can be switched between through setMode.
 */
package com.velnenor.lifelog.logger.location;

public enum LocationMode {

    HIGH_ACCURACY, BALANCED_POWER_ACCURACY;

}
