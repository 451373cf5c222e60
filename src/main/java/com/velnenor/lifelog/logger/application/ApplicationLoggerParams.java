package com.velnenor.lifelog.logger.application;

/**
 * Holds the configuration parameters for the Application logger. These
 * parameters may be adjusted between sessions.
 */
public class ApplicationLoggerParams {
    // Check if exist new package each interval milli sec.
    private int mIntervalTime;

    /**
     * Sets interval time to check for new package.
     *
     * @param interval interval time
     */
    public void setInterval(int interval) {
        // Milliseconds between checks. No range check is applied; the value is 0 if never set.
        mIntervalTime = interval;
    }

    /**
     * Gets the interval time to check for new package.
     *
     * @return interval time
     */
    public int getInterval() {
        return mIntervalTime;
    }

    @Override
    public String toString() {
        // Used by ApplicationLoggerConfig.toString.
        return "interval=" + mIntervalTime;
    }
}
