/*
 * Lets an item turn itself into a JSON object for upload.
 */
package com.velnenor.lifelog.wear;

import org.json.JSONException;
import org.json.JSONObject;

public interface UploadElement {

    JSONObject toJSONObject() throws JSONException;
}
