/*
 * Maps the meta-type, meta-data and meta-version JSON keys to fields, and converts tags to and
 * from JSON text with Gson.
 */
package com.velnenor.lifelog.model.cards;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

/**
 * Class to deserialize card tags from meta-data json.
 */
public class CardTag {

    @SerializedName("meta-type")
    private String mType;

    @SerializedName("meta-data")
    private String mData;

    @SerializedName("meta-version")
    private String mVersion;

    public String getType() {
        return mType;
    }

    public String getData() {
        return mData;
    }

    public String getVersion() {
        return mVersion;
    }

    /**
     * Returns null for null or empty text. Malformed JSON is not caught here, so Gson's
     * JsonSyntaxException reaches the caller.
     */
    public static CardTag parseTag(String tagAsString) {
        if (!TextUtils.isEmpty(tagAsString)) {
            Gson gson = new Gson();
            return gson.fromJson(tagAsString, CardTag.class);
        }
        return null;
    }

    /**
     * Returns null for a null tag. Null fields are left out of the output, because Gson skips
     * nulls by default.
     */
    public static String getAsString(CardTag tags) {
        if (tags != null) {
            final Gson gson = new GsonBuilder().create();
            return gson.toJson(tags);
        }
        return null;
    }

}
