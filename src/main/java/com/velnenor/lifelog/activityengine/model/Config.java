package com.velnenor.lifelog.activityengine.model;

import com.velnenor.lifelog.activityengine.analytics.google.ReleaseType;

import java.lang.reflect.Field;

public final class Config {
    /**
     * The BuildConfig class is loaded dynamically through reflection.
     */
    public static final String CLASS_NAME = "com.velnenor.lifelog.logger.BuildConfig";
    /**
     * Computed once when Config is first loaded, so the reflective BuildConfig lookups run only
     * once per process.
     */
    public static final ReleaseType RELEASE_TYPE = getReleaseType();

    /**
     * Checks if the provided flavor is the current build flavor.
     *
     * @param flavor The flavor to check.
     * @return true if the flavor is the current android flavor.
     */
    public static boolean isCurrentFlavor(LoggerFlavor flavor) {
        return isFlavor(flavor.getBuildName());
    }

    /**
     * Checks if the current android build type has a flavor that matches the provided string.
     *
     * @param string Name of the BuildConfig field to read.
     * @return true if the field was found and set, else false.
     */
    private static boolean isFlavor(String string) {
        boolean isFlavor = false;
        try {
            Class<?> clazz = Class.forName(CLASS_NAME);
            Field field = clazz.getDeclaredField(string);
            field.setAccessible(true);
            // The field is read as static. A missing BuildConfig class or field, or an access
            // failure, leaves the result false.
            isFlavor = (boolean) field.get(null);
        } catch (NoSuchFieldException | IllegalAccessException |
                IllegalArgumentException | ClassNotFoundException ignored) {
            /* Muted */
        }
        return isFlavor;
    }

    private static ReleaseType getReleaseType() {
        // LIVE is checked before BETA. A build matching no checked flavor, DEVELOPMENT included,
        // falls through to INTERNAL.
        if (isCurrentFlavor(LoggerFlavor.GOOGLE_LIVE) || isCurrentFlavor(LoggerFlavor.PRELOAD)) {
            return ReleaseType.LIVE;
        }
        if (isCurrentFlavor(LoggerFlavor.BETA_LIVE)) {
            return ReleaseType.BETA;
        }
        return ReleaseType.INTERNAL;
    }
}
