/*
 * Records which package ran between two epoch-millisecond times and serializes that as JSON
 * through the SessionContent interface. The local time-zone offset is captured once, at
 * construction, for the start time, and is reused when formatting both timestamps.
 */
package com.velnenor.lifelog.activityengine.engine.model.content;

import com.velnenor.lifelog.activityengine.engine.TimestampFormatter;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represent a application content activity.
 */
@SuppressWarnings("javadoc")
public class ApplicationContent implements SessionContent {

    private final String mPackageName;
    private final long mStartTime;
    private final long mEndTime;
    private final int mTimeZoneOffset;

    public ApplicationContent(
            String packageName,
            long startTime,
            long endTime
    ) {
        mPackageName = packageName;
        mStartTime = startTime;
        mEndTime = endTime;
        TimeZone timeZone = TimeZone.getDefault();
        // The end time is formatted with this same offset, so a zone change between start and end
        // does not alter it.
        mTimeZoneOffset = timeZone.getOffset(startTime);
    }

    public ApplicationContent(String packageName, long startTime) {
        // Uses the current wall-clock time as the end, so the interval closes when the object is
        // built.
        this(packageName, startTime, System.currentTimeMillis());
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObj = new JSONObject();
        // putOpt skips a null value, so a null package name leaves its key out of the JSON.
        jsonObj.putOpt(Parameter.START_TIME,
                TimestampFormatter.toIso8601(mStartTime, mTimeZoneOffset));
        jsonObj.putOpt(Parameter.END_TIME,
                TimestampFormatter.toIso8601(mEndTime, mTimeZoneOffset));
        jsonObj.putOpt(Parameter.PACKAGE_NAME, mPackageName);
        return jsonObj;
    }

    @Override
    public String toString() {
        return "ApplicationContent{" +
                "mPackageName='" + mPackageName + '\'' +
                ", mStartTime=" + mStartTime +
                ", mEndTime=" + mEndTime +
                '}';
    }

    private static final class Parameter {
        public static final String END_TIME = "endTime";
        public static final String PACKAGE_NAME = "packageName";
        public static final String START_TIME = "startTime";
    }
}
