/*
 * Callbacks a logger fires: each location with its request priority, flush start and result, power
 * traces, and initialization outcome.
 */
package com.velnenor.lifelog.logger.location;

import android.location.Location;

public interface LocationLoggerListener {

    void onLocationChanged(Location location, int priority);

    void onFlushLocation();

    void onPowerTrace(String trace);

    void onInitFailed(LocationLogger client, int errorCode);

    void onInitSucceeded(LocationLogger client);

    void onLocationFlushed(Location location);
}
