/*
 * Loads android.os.SystemProperties through the caller's class loader and invokes its static
 * get(String) by reflection. It returns the property's value, or an empty string when the class,
 * the method or the call cannot be reached.
 */
package com.velnenor.lifelog.activityengine.analytics;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reads System properties, which the standard Android API does not expose, via reflection.
 */
class SystemPropertiesProxy {

    private SystemPropertiesProxy() {
    }

    /**
     * @return the value of the system property, or an empty string if reflection fails
     */
    static String get(Context context, String name) {
        String ret = "";
        try {
            Class<?> systemProperties = context.getClassLoader()
                    .loadClass("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class);
            // The receiver is null because get is a static method.
            ret = (String) get.invoke(null, name);
        } catch (NoSuchMethodException |
                IllegalAccessException |
                InvocationTargetException |
                ClassNotFoundException e) {
            /* Keep the empty value */
        }
        return ret;
    }
}
