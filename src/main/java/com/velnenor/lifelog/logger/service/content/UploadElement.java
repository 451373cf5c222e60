package com.velnenor.lifelog.logger.service.content;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An JSON serializable item that may be added to one of the upload element categories.
 */
public interface UploadElement {

    /**
     * Create JSON representation of the element.
     *
     * @return JSON object representing this element.
     * @throws JSONException if JSON conversion fails.
     */
    JSONObject toJSONObject() throws JSONException;

}
