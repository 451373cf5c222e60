/*
 * Distinguishes two analytics account kinds, CLIENT and LOGGER.
 */
package com.velnenor.lifelog.logger.analytics;

public enum AnalyticsAccountType {
    CLIENT,
    LOGGER
}
