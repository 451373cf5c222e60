/*
 * Serializable value object for one media item; Gson maps its three string fields to the JSON keys
 * time, uri and length.
 */
package com.velnenor.lifelog.logger.model;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Photo implements Serializable {
    private static final long serialVersionUID = 1L;

    @SerializedName("time")
    private String mTime;

    @SerializedName("uri")
    private String mUri;

    @SerializedName("length")
    private String mLength;

    public Photo(String time, String uri, String length) {
        mTime = time;
        mUri = uri;
        mLength = length;
    }

    public String getTime() {
        return mTime;
    }

    public String getUri() {
        // The URI is stored as given and percent-decoded on every read, so the serialized form
        // keeps the encoded text.
        return Uri.decode(mUri);
    }

    public String getLength() {
        return mLength;
    }
}
