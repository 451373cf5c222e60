/*
 * Static accessors that return the brand, model and manufacturer strings from android.os.Build;
 * the private constructor keeps the class from being instantiated.
 */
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

    public static String getBuildBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

}
