/*
 * Extends the Play services LocationListener, so implementers receive onLocationChanged(Location)
 * and per-provider connection changes through one callback object.
 */
package com.velnenor.lifelog.logger.location.api;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationListener;

/**
 * Unified interface for all providers to report
 */
public interface LocationProviderListener extends LocationListener {

    void onProviderConnectionChanged(LocationProviderType type,
                                     ConnectionResult connectionResult);
}
