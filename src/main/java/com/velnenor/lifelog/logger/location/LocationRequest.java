package com.velnenor.lifelog.logger.location;

/**
 * Location request priorities, with the values of
 * {@link com.google.android.gms.location.LocationRequest}.
 */
public class LocationRequest {
    /**
     * Location request priorities.
     */
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    /**
     * The values must stay equal to those in the play services LocationRequest, since priorities
     * are compared and passed across.
     */
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;


    /**
     * Holds constants only and is never instantiated.
     */
    private LocationRequest() {
        // no-op.
    }
}
