/*
 * Stores a video's capture time, URI string and duration and emits them as a JSON object with
 * time, uri and length keys. The time-zone offset is fixed at construction from the capture time.
 */
package com.velnenor.lifelog.activityengine.engine.model.content;

import android.net.Uri;

import com.velnenor.lifelog.activityengine.engine.TimestampFormatter;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for keeping information about video recorded during a session.
 */
public class VideoContent implements SessionContent {

    private static final String TIME = "time";
    private static final String URI = "uri";
    private static final String LENGTH = "length";

    private final long mDateTaken;
    private final long mDuration;
    private final String mUri;
    private final int mTimeZoneOffset;

    public VideoContent(long dateTaken, Uri uri, long duration) {
        // Dereferences uri first, so a null Uri throws NullPointerException before any field is
        // set.
        mUri = uri.toString();
        mDuration = duration;
        mDateTaken = dateTaken;
        TimeZone timeZone = TimeZone.getDefault();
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
        // The duration is written unchanged as the length, with no unit conversion, so its unit is
        // whatever the caller passed in.
        json.put(LENGTH, mDuration);
        return json;
    }

    @Override
    public String toString() {
        return "VideoContent{" +
                "mDuration=" + mDuration +
                ", mDateTaken=" + mDateTaken +
                ", mUri='" + mUri + '\'' +
                '}';
    }
}
