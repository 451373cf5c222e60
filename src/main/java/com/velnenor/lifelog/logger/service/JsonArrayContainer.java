/*
 * Wraps a JSON array as a message body, and decides once, at construction, whether that body
 * should be sent compressed.
 */
package com.velnenor.lifelog.logger.service;

import com.velnenor.lifelog.logger.http.BodyContainer;
import com.velnenor.lifelog.logger.http.JsonArrayBody;
import com.velnenor.lifelog.logger.http.MessageBody;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonArrayContainer  implements BodyContainer {
    private JsonArrayBody mJsonArrayContent;
    private boolean mUseCompression = false;


    public JsonArrayContainer(JSONArray JsonArray)
            throws JSONException {
        mJsonArrayContent = new JsonArrayBody(JsonArray);
        // Only a serialized array longer than 1024 characters is compressed, so 1025 characters
        // turns compression on and 1024 leaves it off.
        mUseCompression = JsonArray.toString().length() > 1024;
    }

    @Override
    public MessageBody getBody() {
        return mJsonArrayContent;
    }

    @Override
    public boolean useCompression() {
        return mUseCompression;
    }
}
