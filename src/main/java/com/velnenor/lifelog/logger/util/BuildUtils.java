package com.velnenor.lifelog.logger.util;

import android.os.Build;

/**
 * Utility for handling build information.
 *
 */
public class BuildUtils {

    private BuildUtils() {
        // Hide constructor
    }

    /**
     * Thin wrappers over android.os.Build fields, which are fixed for the running device.
     */
    public static String getBuildBrand() {
        final String ret = Build.BRAND;
        return ret;
    }

    public static String getModel() {
        final String ret = Build.MODEL;
        return ret;
    }

    public static String getManufacturer() {
        final String ret = Build.MANUFACTURER;
        return ret;
    }

}
