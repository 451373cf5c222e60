package com.velnenor.lifelog.logger.debug;

import java.lang.reflect.Field;

/**
 * Helper class for determine debugging.
 */
public final class Config {

    /**
     * The flavor is read at runtime from this class by name. A flavor is detected only if the
     * class exists and declares a static boolean field named after that flavor's build name.
     */
    public static final String CLASS_NAME = "com.velnenor.lifelog.logger.BuildConfig";

    /**
     * Returns whether the current flavor is {@link LoggerFlavor#BETA_LIVE}.
     */
    public static final boolean IS_BETA_FLAVOR = isCurrentFlavor(LoggerFlavor.BETA_LIVE);

    /**
     * Returns whether the current flavor is a live flavor.
     * It's an aggregation of {@link LoggerFlavor#GOOGLE_LIVE},
     * {@link LoggerFlavor#BETA_LIVE} and {@link LoggerFlavor#PRELOAD_LIVE}.
     */
    public static final boolean IS_LIVE_FLAVOR = isCurrentFlavor(LoggerFlavor.GOOGLE_LIVE) ||
                    isCurrentFlavor(LoggerFlavor.BETA_LIVE) ||
                    isCurrentFlavor(LoggerFlavor.PRELOAD_LIVE);

    /**
     * Returns whether the current flavor is not a live flavor.
     * It's an aggregation of {@link LoggerFlavor#DEVELOPMENT} and {@link LoggerFlavor#LUT}.
     */
    public static final boolean IS_NOT_LIVE_FLAVOR = isCurrentFlavor(LoggerFlavor.DEVELOPMENT) ||
            isCurrentFlavor(LoggerFlavor.LUT);

    /**
     * Returns whether the current flavor is {@link LoggerFlavor#DEVELOPMENT} or
     * {@link LoggerFlavor#LUT}.
     */
    public static final boolean IS_DEBUG_FLAVOR = isCurrentFlavor(LoggerFlavor.DEVELOPMENT) ||
            isCurrentFlavor(LoggerFlavor.LUT);

    /**
     * Returns whether the current flavor is {@link LoggerFlavor#DEVELOPMENT}
     */
    public static final boolean IS_DEVELOPMENT_FLAVOR_OR_DEBUG =
                    isCurrentFlavor(LoggerFlavor.DEVELOPMENT);

    /**
     * Check if the given loggerFlavor is the current flavor.
     *
     * @param loggerFlavor the loggerFlavor to check against
     * @return true if the flavors are the same, otherwise false
     */
    public static boolean isCurrentFlavor(LoggerFlavor loggerFlavor) {
        // The lookup uses the build name, not the enum constant name. For example, DEVELOPMENT
        // checks a field named "DEV".
        return isFlavor(loggerFlavor.getBuildName());
    }

    /**
     * Checks if the current flavor is the specified flavor.
     * @param s flavor to compare
     * @return true if the flavor is the same, otherwise false
     */
    private static boolean isFlavor(String s) {
        // A missing class or field, or a failed access, leaves this false. Such a failure reads as
        // "not this flavor" rather than as an error.
        boolean result = false;
        try {
            Class<?> clazz = Class.forName(CLASS_NAME);
            Field field = clazz.getDeclaredField(s);
            field.setAccessible(true);
            // The field is static, so get is called with a null receiver.
            result = (Boolean) field.get(null);
        } catch (NoSuchFieldException e) {

        } catch (IllegalAccessException e) {

        } catch (IllegalArgumentException e) {

        } catch (ClassNotFoundException e) {

        }
        return result;
    }
}
