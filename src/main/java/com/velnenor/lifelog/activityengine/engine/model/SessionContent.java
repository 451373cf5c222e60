package com.velnenor.lifelog.activityengine.engine.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implemented by session data that can serialize itself to JSON.
 */
public interface SessionContent {

    /**
     * Returning JSON data representing the object
     */
    public JSONObject toJSONObject() throws JSONException;

}
