/*
 * Keeps a list of upload elements for concrete collections, which name the element type and choose
 * in add which values become elements; size, emptiness, clearing and JSON array output are shared.
 */
package com.velnenor.lifelog.logger.service.content;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractElements implements UploadElements {

    protected List<UploadElement> mLogs = new ArrayList<>();

    @Override
    public int size() {
        return mLogs.size();
    }

    @Override
    public boolean isEmpty() {
        return mLogs.isEmpty();
    }

    @Override
    public void clear() {
        mLogs.clear();
    }

    @Override
    public JSONArray toJSONArray() throws JSONException {
        JSONArray array = new JSONArray();
        // Array entries follow insertion order, and an empty list gives an empty array.
        for (UploadElement log : mLogs) {
            JSONObject jsonObj = log.toJSONObject();
            array.put(jsonObj);
        }
        return array;
    }
}
