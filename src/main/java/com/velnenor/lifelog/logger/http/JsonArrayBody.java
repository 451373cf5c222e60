package com.velnenor.lifelog.logger.http;

import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonArrayBody extends JSONArray implements MessageBody {
    /**
     * Constructs a new JsonArrayBody, which is a copy of the specified
     * jsonArray.
     *
     * @param jsonArray The array to be copied.
     * @throws JSONException
     */
    public JsonArrayBody(JSONArray jsonArray) throws JSONException {
        // Copies through a string round-trip, so later changes to the source array do not reach
        // this body.
        super(jsonArray.toString());
    }

    @Override
    public String toJson() {
        return toString();
    }

    @Override
    public String toEncodedParameter() {
        // Only toJson() is supported; the other conversions always throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public MessageStream toMessageStream(OutputStream stream) {
        throw new UnsupportedOperationException();
    }
}
