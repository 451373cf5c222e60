package com.velnenor.lifelog.debug;

import com.velnenor.lifelog.BuildConfig;

import java.lang.reflect.Field;

/**
 * Helper class to read configured BuildConfig properties.
 */
public enum LifelogBuildProperty {

    /**
     * Buildtype, ex: debug or release
     */
    BUILD_TYPE("BUILD_TYPE"),

    /**
     * Debug
     */
    DEBUG("DEBUG"),

    /**
     * Flavor
     */
    FLAVOR("FLAVOR"),

    /**
     * Package
     */
    PACKAGE_NAME("APPLICATION_ID"),

    /**
     * Integer value of version
     */
    VERSION_CODE("VERSION_CODE"),

    /**
     * Source control revision
     */
    SCM_VERSION("SHA1"),

    /**
     * Version name
     */
    VERSION_NAME("VERSION_NAME"),

    /**
     * Version of flavor
     */
    FLAVOR_VERSION("FLAVOR_VERSION");



    /**
     * If a property can't be read the value "Unknown" will be returned
     */
    public static final String UNKNOWN_PROPERTY_VALUE = "Unknown";

    /**
     * Read once by the constructor while the enum class initialises, then cached. The type follows
     * the BuildConfig field, such as a String, Boolean or Integer.
     */
    private final Object mPropertyValue;

    LifelogBuildProperty(String propertyName) {
        mPropertyValue = readValue(propertyName);
    }

    /**
     * Takes a constant and returns its property value. The implicit valueOf(String) still exists
     * and returns the enum constant by name, not a value.
     */
    public static Object valueOf(LifelogBuildProperty buildProperty) {
        return buildProperty.mPropertyValue;
    }

    /**
     * Reflection lets a build lack any of these fields without a compile error. A missing field
     * yields UNKNOWN_PROPERTY_VALUE.
     */
    private static Object readValue(String propertyName) {

        Object propertyValue = UNKNOWN_PROPERTY_VALUE;

        try {
            Field buildConfigField = BuildConfig.class.getDeclaredField(propertyName);
            buildConfigField.setAccessible(true);
            // The null receiver works because BuildConfig fields are static.
            propertyValue = buildConfigField.get(null);
        } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
            //nothing to do
        }

        return propertyValue;
    }

}
