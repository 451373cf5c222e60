package com.velnenor.lifelog.logger.build;

import com.velnenor.lifelog.activityengine.analytics.ReleaseType;

import java.lang.reflect.Field;

/**
 * Reflection based Build config.
 */
public final class Config {

    /**
     * Computed once when the class loads and never recomputed. Keep CLASS_NAME a compile-time
     * constant: it is declared below this field, and only constant inlining makes it ready here.
     */
    public static final ReleaseType RELEASE_TYPE = getReleaseType();

    public static final String CLASS_NAME = "com.velnenor.lifelog.logger.BuildConfig";

    /**
     * Reads the static boolean field named flavorName from BuildConfig. Gives false if the class
     * or field is missing or cannot be read.
     */
    private static boolean isFlavor(String flavorName) {
        boolean returnValue = false;
        Class<?> config = null;
        try {
            config = Class.forName(CLASS_NAME);
            Field declaredField = config.getDeclaredField(flavorName);
            // Lets a non-public field be read as well.
            declaredField.setAccessible(true);
            returnValue = (Boolean) declaredField.get(null);
        } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException
                | ClassNotFoundException e) {
            //Do nothing
        }
        return returnValue;
    }

    /**
     * Used to see if this is the desired flavor.
     *
     * @param flavor to check against current.
     * @return true if this current flavor is desired, false otherwise.
     */
    public static boolean isCurrentFlavor(LoggerFlavor flavor) {
        return isFlavor(flavor.getBuildName());
    }

    private static ReleaseType getReleaseType() {
        ReleaseType releaseType;

        // LIVE is checked before BETA. Any other build, including one with none of these fields,
        // counts as INTERNAL.
        if (isCurrentFlavor(LoggerFlavor.GOOGLE_LIVE) || isCurrentFlavor(LoggerFlavor.PRELOAD_LIVE)) {
            releaseType = ReleaseType.LIVE;
        } else if (isCurrentFlavor(LoggerFlavor.BETA_LIVE)) {
            releaseType = ReleaseType.BETA;
        } else {
            releaseType = ReleaseType.INTERNAL;
        }

        return releaseType;
    }
}
