package com.velnenor.lifelog.logger.location;

import com.google.android.gms.location.LocationRequest;

/**
 * Constants for {@link HybridLocationLogger}.
 */
public class LocationConfig {

    // ------ Configuration for Fused Location ------ //
    /**
     * Constant for the priority of location request for Fused Location API.
     * @see com.google.android.gms.location.LocationRequest#PRIORITY_BALANCED_POWER_ACCURACY
     */
    public static final int FUSED_PRIORITY = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;

    /**
     * Constant for the interval of location request for Fused Location API.
     * The unit is millis
     */
    public static final long FUSED_INTERVAL_MILLIS = 2 * 60 * 1000;

    /**
     * Constant for fastest interval of location request
     * for Fused Location API, which application is able to handle.
     * The unit is millis.
     */
    public static final long FUSED_FASTEST_INTERVAL_MILLIS = 1 * 60 * 1000;


    // ------ Configuration for GPS Location ------ //
    /**
     * Constant for the interval of location request for GPS Location.
     * The unit is millis
     */
    public static final long GPS_INTERVAL_MILLIS = 30 * 1000;

    /**
     * The timeout to be considered as GPS has been unable to retrieve the location.
     * The unit is millis.
     */
    public static final int GPS_TIMEOUT_MILLIS = 60 * 1000;

    /**
     * The timeout to retry checking the GPS is returning the location.
     * The unit is millis.
     */
    public static final int GPS_RESTART_MILLIS = 120 * 1000;

    /**
     * Holds constants only. Fused interval is 2 * 60 * 1000 = 120000 ms and fastest is 60000 ms.
     * GPS interval is 30000 ms, GPS counts as lost after 60000 ms, and it is rechecked after
     * 120000 ms.
     */
    private LocationConfig() {
        // never create instance of me.
    }

}
