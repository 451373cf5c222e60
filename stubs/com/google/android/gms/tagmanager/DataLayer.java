/*
 * Stand-in for Google Tag Manager's com.google.android.gms.tagmanager.DataLayer. It keeps what it
 * is pushed: each pushed map is merged into the data layer's model, and the pushes are kept in
 * order. No tags are fired.
 */
package com.google.android.gms.tagmanager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataLayer {

    private final Map<String, Object> mModel = new HashMap<>();

    private final List<Map<String, Object>> mPushed = new ArrayList<>();

    DataLayer() {
    }

    /**
     * @param objects alternating keys and values
     * @return a map of the given pairs
     */
    public static Map<String, Object> mapOf(Object... objects) {
        if (objects.length % 2 != 0) {
            throw new IllegalArgumentException("expected an even number of arguments");
        }
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < objects.length; i += 2) {
            if (!(objects[i] instanceof String)) {
                throw new IllegalArgumentException("key is not a string: " + objects[i]);
            }
            map.put((String) objects[i], objects[i + 1]);
        }
        return map;
    }

    public synchronized void push(Map<String, Object> update) {
        mPushed.add(Collections.unmodifiableMap(new LinkedHashMap<>(update)));
        // The merge is shallow, so a nested map replaces the old one whole, unlike Tag Manager,
        // which merges nested maps.
        mModel.putAll(update);
    }

    /** @return the value of {@code key} in the data layer's model, or null */
    public synchronized Object get(String key) {
        // The key is matched as it stands, while Tag Manager reads a dotted key such as "a.b" as a
        // path into nested maps.
        return mModel.get(key);
    }
}
