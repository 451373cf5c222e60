package com.velnenor.lifelog.logger.pedometer;

/**
 * StepCounter interface contains basic operations of step counter.
 */
public interface StepCounter {

    /**
     * Sets {@link com.velnenor.lifelog.logger.pedometer.PedometerParams} to the step counter
     * @param params the parameter to be set
     */
    void setParams(PedometerParams params);

    /**
     * Gets {@link com.velnenor.lifelog.logger.pedometer.PedometerParams} from the step counter
     * @return the PedometerParams of the step counter
     */
    PedometerParams getParams();

    /**
     * Gets the {@link PedometerType} of the counter; either {@code PedometerType.HARDWARE} or
     * {@code PedometerType.SOFTWARE} type
     * @return the PedometerType enum
     */
    PedometerType getPedometerType();

    /**
     * Registers a {@link CountListener} into the list
     * @param l the listener to be added
     */
    void registerListener(CountListener l);

    /**
     * Unregisters a {@link CountListener} from the list
     * @param l the listener to be removed
     */
    void unregisterListener(CountListener l);

    /**
     * Restarts step counter
     */
    void restart();

    /**
     * Suspends step counter
     */
    void suspend();

    /**
     * Destroys step counter
     */
    void destroy();

    /**
     * Flushes pending sensor events of the step counter
     */
    void flush();
}
