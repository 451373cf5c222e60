package com.velnenor.lifelog.logger.pedometer;

/**
 * PedometerParams class contains {@link #mInterval} and {@link #mRate}, which is used to construct
 * a {@link com.velnenor.lifelog.logger.pedometer.PedometerConfig} for {@link com.velnenor.lifelog.logger.pedometer.StepCounter}.
 */
public class PedometerParams {

    /**
     * -1 marks a value never set. The getters return it until a setter is called.
     */
    private static final int NO_INTERVAL = -1;
    private static final int NO_RATE = -1;

    private int mInterval = NO_INTERVAL;
    private int mRate = NO_RATE;

    /**
     * Sets the interval units in millisecond for step logging
     * @param interval the time between two step-logs, in millisecond
     */
    public void setInterval(int interval) {
        // Stored as given; there is no range check.
        mInterval = interval;
    }

    /**
     * Gets the interval units in millisecond for step logging
     * @return the time between two step-logs, in millisecond
     */
    public int getInterval() {
        return mInterval;
    }

    /**
     * Sets the rate for pedometer operation
     * @param rate sensor's rate, available values are SensorManager.SENSOR_DELAY_{FASTEST, GAME, UI, NORMAL}
     */
    public void setRate(int rate) {
        // Stored as given; there is no check against the listed SensorManager values.
        mRate = rate;
    }

    /**
     * Gets the rate value of Pedometer
     * @return the sensor's rate
     */
    public int getRate() {
        return mRate;
    }

    @Override
    public String toString() {
        // The output starts with a space, for example " interval=60000 rate=2".
        return " interval=" + mInterval
                + " rate=" + mRate;
    }
}
