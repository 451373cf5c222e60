/*
 * Holds a step count with its start and end times and serializes it to a JSON object with ISO 8601
 * time strings. The time zone offset is sampled once, at construction, and both times use it when
 * toJSONObject runs.
 */
package com.velnenor.lifelog.logger.stepdetector;

import com.velnenor.lifelog.activityengine.stepdetector.Steps;
import com.velnenor.lifelog.logger.util.TimestampFormatter;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class StepContent {

    private final long mStartTime;
    private final long mEndTime;
    private final int mNumberOfSteps;
    private final int mTimeZoneOffset;


    public StepContent(long startTime, long endTime, int numberOfSteps) {
        mStartTime = startTime;
        mEndTime = endTime;
        mNumberOfSteps = numberOfSteps;
        TimeZone timeZone = TimeZone.getDefault();
        // The offset is taken for the current instant rather than for mStartTime. If a
        // daylight-saving change falls between the step interval and construction, both timestamps
        // get the construction-time offset.
        mTimeZoneOffset = timeZone.getOffset(System.currentTimeMillis());
    }

    public StepContent(Steps steps) {
        this(steps.getStartTime(), steps.getEndTime(), steps.getNumberOfSteps());
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObj = new JSONObject();

        String startTime = TimestampFormatter.toIso8601(mStartTime, mTimeZoneOffset);
        jsonObj.put(Parameter.START_TIME, startTime);

        String endTime = TimestampFormatter.toIso8601(mEndTime, mTimeZoneOffset);
        jsonObj.put(Parameter.END_TIME, endTime);

        jsonObj.put(Parameter.STEPS, mNumberOfSteps);

        return jsonObj;
    }

    private static final class Parameter {
        private static final String START_TIME = "startTime";
        private static final String END_TIME = "endTime";
        private static final String STEPS = "steps";
    }
}
