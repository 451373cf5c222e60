/*
 * Captures one application usage session as an immutable record and turns it into a JSON object
 * for the SessionContent contract. The end time comes from the clock when the object is built, so
 * it should be created once the session has finished. Both timestamps are formatted with one
 * time-zone offset.
 */
package com.velnenor.lifelog.logger.application;

import com.velnenor.lifelog.activityengine.engine.TimestampFormatter;
import com.velnenor.lifelog.activityengine.engine.model.SessionContent;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationContent implements SessionContent {

    private final String mPackageName;
    private final long mStartTime;
    private final long mEndTime;
    private final int mTimeZoneOffset;

    /**
     * startTime is in epoch milliseconds; the end time is not passed in but stamped with the
     * current time here.
     */
    public ApplicationContent(String packageName, long startTime) {
        mPackageName = packageName;
        mStartTime = startTime;
        mEndTime = System.currentTimeMillis();
        TimeZone timeZone = TimeZone.getDefault();
        // getOffset gives the zone's offset in milliseconds at that instant, daylight saving
        // included, e.g. 3600000 for a zone one hour ahead of UTC; it is reused for the end time
        // even if the session crossed a daylight-saving change.
        mTimeZoneOffset = timeZone.getOffset(startTime);
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObj = new JSONObject();

        String startTime = TimestampFormatter.toIso8601(mStartTime, mTimeZoneOffset);
        jsonObj.putOpt(Parameter.START_TIME, startTime);

        String endTime = TimestampFormatter.toIso8601(mEndTime, mTimeZoneOffset);
        jsonObj.putOpt(Parameter.END_TIME, endTime);

        // putOpt skips the entry when the package name is null, so the key can be absent from the
        // output.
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
        public static final String START_TIME = "startTime";
        public static final String END_TIME = "endTime";
        public static final String PACKAGE_NAME = "packageName";
    }
}
