package com.velnenor.lifelog.activityengine.engine.model.content;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents content data for a motion session.
 */
public interface SessionContent {

    /**
     * Converts content data to a JSON object.
     *
     * @return JSonObject with the content data
     * @throws JSONException if the content data cannot be converted
     **/
    JSONObject toJSONObject() throws JSONException;
}
