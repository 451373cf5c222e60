package com.velnenor.lifelog.model;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;

/**
 *  The Class representing one photo.
 */
public class Photo implements Serializable{
    /**
     * serial version UID.
     */
    private static final long serialVersionUID = 1L;

    /**
     *  The time at which the photo was taken.
     */
    @SerializedName("time")
    private String mTime;

    /**
     *  URI of the photo.
     */
    @SerializedName("uri")
    private String mUri;

    /**
     * Converts a string represented array of Photo to an actual Photo array.
     *
     * @param photos the photos as a string
     * @return the array
     */
    public static Photo[] getPhotoStringAsArray(String photos) {
        // Gson returns null for null or empty input, so callers must handle a null array.
        Gson gson = new Gson();
        // The anonymous TypeToken subclass captures the Photo[] type for Gson at runtime.
        Type type = new TypeToken<Photo[]>() {
        }.getType();
        return gson.fromJson(photos, type);
    }

    /**
     * Gets the time at which the photo was taken.
     *
     * @return the photo time
     */
    public String getTime() {
        return mTime;
    }

    /**
     * Sets the time at which the photo was taken.
     *
     * @param time
     */
    public void setTime(String time) {
        mTime = time;
    }

    /**
     * Gets the URI of the photo.
     *
     * @return URI
     */
    public String getUri() {
        // The stored string is kept as given and percent-escapes are decoded on every read, so
        // this may differ from what setUri received.
        return Uri.decode(mUri);
    }

    /**
     * Sets the URI of the photo.
     *
     * @param uri
     */
    public void setUri(String uri) {
        mUri = uri;
    }

    /**
     * The photo length.
     */
    @SerializedName("length")
    private String mLength;

    /**
     * Length is kept as the raw JSON string, with no unit or parsing applied.
     */
    public void setLength(String mLength) {
        this.mLength = mLength;
    }

    public String getLength() {
        return mLength;
    }

}
