package com.velnenor.lifelog.logger.physical;

/**
 * Listens events that are related to the physical activity status.
 */
public interface PhysicalActivityLogger {

    /**
     * The hardware logger ignores this; its getRate always returns the fixed sensor delay.
     */
    void setRate(int rate);
    
    int getRate();

    void registerListener(ActivityStatusListener listener);
    
    void unregisterListener(ActivityStatusListener listener);
    
    void suspend();
    
    void restart();
    
    void destroy();

    PhysicalLoggerType getPhysicalLoggerType();
}
