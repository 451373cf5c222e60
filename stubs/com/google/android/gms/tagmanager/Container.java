/*
 * Stand-in for Google Tag Manager's com.google.android.gms.tagmanager.Container: the values of one
 * container, here read from the container's default JSON resource (a flat JSON object of keys and
 * values). Missing keys give the defaults Tag Manager gives (false, "", 0).
 */
package com.google.android.gms.tagmanager;

import java.util.Collections;
import java.util.Map;

public class Container {

    private final String mContainerId;

    private final Map<String, Object> mValues;

    private final long mLastRefreshTime;

    Container(String containerId, Map<String, Object> values, long lastRefreshTime) {
        mContainerId = containerId;
        mValues = Collections.unmodifiableMap(values);
        mLastRefreshTime = lastRefreshTime;
    }

    public String getContainerId() {
        return mContainerId;
    }

    public long getLastRefreshTime() {
        return mLastRefreshTime;
    }

    public boolean getBoolean(String key) {
        Object value = mValues.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value instanceof String && Boolean.parseBoolean((String) value);
    }

    public String getString(String key) {
        Object value = mValues.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    public long getLong(String key) {
        Object value = mValues.get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return value == null ? 0 : Long.parseLong(String.valueOf(value));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public double getDouble(String key) {
        Object value = mValues.get(key);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            return value == null ? 0 : Double.parseDouble(String.valueOf(value));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
