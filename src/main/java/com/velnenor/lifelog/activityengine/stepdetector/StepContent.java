/*
 * Immutable record of a step count over a span that converts to and from JSON. It holds start and
 * end times in milliseconds, a step count and a time-zone offset. toJSONObject writes the two
 * times as ISO-8601 strings through TimestampFormatter, plus the count. fromJSONObject parses them
 * back and passes the offset from the parsed start time to the private constructor. The public
 * constructors compute the offset from the device's default zone instead.
 */
package com.velnenor.lifelog.activityengine.stepdetector;

import android.util.Pair;

import com.velnenor.lifelog.activityengine.engine.TimestampFormatter;
import com.velnenor.lifelog.activityengine.engine.model.content.SessionContent;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class StepContent implements SessionContent {

    /**
     * Key names for the JSON form; only STEPS is visible outside this class.
     */
    public static final class Parameter {
        public static final String STEPS = "steps";
        private static final String START_TIME = "startTime";
        private static final String END_TIME = "endTime";

        private Parameter() {

        }
    }

    private final long mStartTime;

    private final long mEndTime;

    private final int mNumberOfSteps;

    private final int mTimeZoneOffset;

    public StepContent(long startTime, long endTime, int nbrOfSteps) {
        // TimeZone.getOffset(long) gives the offset in milliseconds at that instant, daylight
        // saving included, so a start inside summer time in a UTC+1 zone yields 7200000.
        this(startTime, endTime, TimeZone.getDefault().getOffset(startTime), nbrOfSteps);
    }

    public StepContent(Steps steps) {
        this(steps.getStartTime(), steps.getEndTime(), steps.getNumberOfSteps());
    }

    private StepContent(long startTime, long endTime, int timeZoneOffset, int nbrOfSteps) {
        mStartTime = startTime;
        mEndTime = endTime;
        mNumberOfSteps = nbrOfSteps;
        mTimeZoneOffset = timeZoneOffset;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObj = new JSONObject();
        // Only three keys are written; no separate key holds mTimeZoneOffset.
        String startTime = TimestampFormatter.toIso8601(mStartTime);
        jsonObj.put(Parameter.START_TIME, startTime);
        String endTime = TimestampFormatter.toIso8601(mEndTime);
        jsonObj.put(Parameter.END_TIME, endTime);
        jsonObj.put(Parameter.STEPS, mNumberOfSteps);
        return jsonObj;
    }

    /**
     * Reads back an entry written by {@link #toJSONObject()}; the offset is the one its start
     * time was written with. Written from its caller, logger.provider.LogHandler.
     */
    public static StepContent fromJSONObject(JSONObject jsonObj) throws JSONException {
        Pair<Long, Integer> start = TimestampFormatter.fromIso8601(
                jsonObj.getString(Parameter.START_TIME));
        Pair<Long, Integer> end = TimestampFormatter.fromIso8601(
                jsonObj.getString(Parameter.END_TIME));
        // fromIso8601 yields the instant first and an offset second; the offset parsed from the
        // end string is not used.
        return new StepContent(start.first, end.first, start.second,
                jsonObj.getInt(Parameter.STEPS));
    }

    public long getStartTime() {
        return mStartTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public int getNumberOfSteps() {
        return mNumberOfSteps;
    }

    public int getTimeZoneOffset() {
        return mTimeZoneOffset;
    }
}
