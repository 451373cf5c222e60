package com.velnenor.lifelog.activityengine.engine.location;

import android.location.Location;

/**
 * Interface for any class that provides locations.
 */
public interface LocationEngine {

    /**
     * Available frequencies of when to receive location updates
     */
    enum Frequency {

        /**
         * Location update will be one time. Once a <code>single</code>location update is sent to the application layer,
         * the location updates will be stopped.
         */
        ONE,

        /**
         * High precision, low amount of updates, will get updates each hour or so.
         */
        LOW,

        /**
         * High precision, normal amount of updates, will get updates each 30 seconds or so.
         */
        NORMAL,

        /**
         * High precision, high update, will get updates each 10 seconds or so.
         */
        HIGH,

        /**
         * Don't actively request locations
         */
        NONE
    }

    /**
     * Get the current location that the client has, note that it might be <code>null</code> if there
     * is none, but that does not mean that the engine is dysfunctional. This is because the engine
     * might not be activated yet, or to preserve energy of the GPS there might be no
     * {@link android.location.Location} objects at the moment.
     * <p>
     * If there is a <code>null</code> value returned, the caller can register a receiver to be
     * called when it will be set or start/stop the engine to make sure that there might be a
     * {@link android.location.Location} object returned by this method.
     *
     * @return a location object that has been called, or null if there is none.
     */
    Location getCurrentLocation();

    /**
     * Start the location engine and set the frequency of location updates.
     *
     * @param frequency
     *         the frequency to receive location updates with.
     */
    void start(final Frequency frequency);

    /**
     * Stop the location engine, note that in doing so the engine also set the frequency of the
     * location to a default value and not the previous.
     */
    void stop();

    /**
     * Set a listener to trigger when the connection state changes or when the location change
     *
     * @param clientListener
     *         the listener to trigger
     */
    void setLocationClientListener(final LocationClientListener clientListener);

}
