/*
 * Defines integer codes for three location-provider errors; each call hands out a fresh copy of
 * their list, so callers cannot change the shared array.
 */
package com.velnenor.lifelog.logger.notification;

public class ErrorMessageType {
    public static final int LOCATION_ERR_ALLPROVIDER = 4;
    public static final int LOCATION_ERR_GPSPROVIDER = 5;
    public static final int LOCATION_ERR_NWPROVIDER = 6;

    private static final int[] LOCATION_ERROR_TYPES = {
            LOCATION_ERR_ALLPROVIDER,
            LOCATION_ERR_GPSPROVIDER,
            LOCATION_ERR_NWPROVIDER,
    };

    public static int[] getLocationErrTypes() {
        return LOCATION_ERROR_TYPES.clone();
    }
}
