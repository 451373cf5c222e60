package com.velnenor.lifelog.mapcompatibility.api;

/**
 * Delegate for location providers.
 *
 * <p>
 * This provides a common/basic methods for derived providers to apply
 * operations in overall location workflow.
 * </p>
 */
public interface LocationProviderDelegate {
    /**
     * Enable location updates
     */
    void enable();

    /**
     * Disable location updates
     */
    void disable();

    /**
     * Start power saving mode to reduce request intervals or restart effective
     * providers.
     *
     * <p>
     * Derived providers may have different implementations. Please go to
     * providers for more details.
     * </p>
     */
    void startPowerSaving();

    /**
     * Stop power saving mode
     */
    void stopPowerSaving();

    /**
     * Flush location updates to force providers report location updates.
     *
     * <p>
     * Derived providers may have different implementations. Please go to
     * providers for more details.
     * </p>
     *
     * @return true if location providers support force update location updates.
     *         Otherwise, false.
     */
    boolean flush();

    /**
     * Destroy or release resources in location providers.
     */
    void destroy();

    /**
     * @return true if it was enabled. Otherwise false.
     */
    boolean isEnabled();
}
