/*
 * Stores a photo's capture time and URI string and turns them into a JSON object with time and uri
 * keys.
 */
package com.velnenor.lifelog.activityengine.engine.model.content;

import android.net.Uri;

import com.velnenor.lifelog.activityengine.engine.TimestampFormatter;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Photo detected during an activity session.
 * The data is the photo's timestamp and URI.
 */
public class PhotoContent implements SessionContent {

    private static final String TIME = "time";
    private static final String URI = "uri";

    private final long mDateTaken;
    private final String mUri;
    private final int mTimeZoneOffset;

    public PhotoContent(long dateTaken, Uri uri) {
        mDateTaken = dateTaken;
        // Converted to a String right away, so a null Uri throws NullPointerException here rather
        // than while the JSON is built.
        mUri = uri.toString();

        TimeZone timeZone = TimeZone.getDefault();
        // Stores the offset in force at the capture time, not at serialization, so the timestamp
        // keeps the zone in effect when the photo was taken.
        mTimeZoneOffset = timeZone.getOffset(dateTaken);
    }

    public long getDateTaken() {
        return mDateTaken;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        String timestamp = TimestampFormatter.toIso8601(mDateTaken, mTimeZoneOffset);
        json.put(TIME, timestamp);
        json.put(URI, mUri);
        return json;
    }

    @Override
    public String toString() {
        return "PhotoContent{" +
                " mDateTaken=" + mDateTaken +
                ", mUri='" + mUri + '\'' +
                '}';
    }
}
