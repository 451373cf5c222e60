package com.velnenor.lifelog.logger.build;

import com.velnenor.lifelog.logger.BuildConfig;

import java.lang.reflect.Field;

/**
 * Enum with all BuildConfig fields.
 */
public enum LoggerBuildProperty {

    /** Gradle build type */
    BUILD_TYPE("BUILD_TYPE"),

    /** Runtime configuration if debug mode is active or not */
    DEBUG("DEBUG"),

    /** Lifelog FLAVOR property */
    FLAVOR("FLAVOR"),

    /** Install package name */
    PACKAGE_NAME("PACKAGE_NAME"),

    /** Build version code */
    VERSION_CODE("VERSION_CODE"),

    /** Source control revision (SHA1) */
    SCM_VERSION("SHA1"),

    /** Build version name */
    VERSION_NAME("VERSION_NAME");

    /** Default value for failing to read property */
    public static final String UNKNOWN_PROPERTY_VALUE =
            "Unknown";

    private final Object mPropertyValue;

    /**
     * Constructor
     *
     * @param buildConfigPropertyName The BuildConfig field name
     */
    LoggerBuildProperty(final String buildConfigPropertyName) {
        // Each constant reads its field once, while the enum class initialises; valueOf then
        // returns that stored value.
        mPropertyValue = readValue(buildConfigPropertyName);
    }

    /**
     * Get property value as an Object.
     *
     * @param buildProperty The enum property value
     * @return value mapped to enum
     */
    public static Object valueOf(final LoggerBuildProperty buildProperty) {
        // The value is boxed in the field's own type, so callers must cast. A missing field gives
        // the String UNKNOWN_PROPERTY_VALUE.
        return buildProperty.mPropertyValue;
    }

    private static Object readValue(final String buildConfigPropertyName) {
        Object value = UNKNOWN_PROPERTY_VALUE;
        try {
            // Looked up by name at runtime, so an absent field falls back to the default instead
            // of failing the build. SCM_VERSION reads the field SHA1.
            final Field buildConfigField =
                    BuildConfig.class.getDeclaredField(buildConfigPropertyName);
            buildConfigField.setAccessible(true);
            // The null receiver works only because BuildConfig fields are static.
            value = buildConfigField.get(null);
        } catch (NoSuchFieldException ignored) {
          //ignored
        } catch (IllegalArgumentException ignored) {
          //ignored
        } catch (IllegalAccessException ignored) {
          //ignored
        }
        return value;
    }
}
