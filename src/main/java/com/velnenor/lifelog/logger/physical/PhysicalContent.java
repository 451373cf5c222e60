/*
 * Captures one recorded Session's start and end times, motion type and sleep state when it is
 * constructed, and serializes them into the JSON object sent to the server. Times are kept as
 * epoch milliseconds and formatted as ISO 8601 using the device time zone offset taken at
 * construction. Posture and carrying are always sent as "Unknown".
 */
package com.velnenor.lifelog.logger.physical;

import com.velnenor.lifelog.activityengine.engine.model.Session;
import com.velnenor.lifelog.activityengine.sleep.SleepState;
import com.velnenor.lifelog.logger.util.TimestampFormatter;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Physical activity data of a recorded {@link Session}.
 */
public class PhysicalContent {

    private final long mStartTime;
    private final long mEndTime;
    private final String mMotion;
    private final String mPosture;
    private final String mCarrying;
    private final SleepState mSleepState;
    private final int mTimeZoneOffset;

    private static final String UNKNOWN = "Unknown";

    public PhysicalContent(Session session) {
        mStartTime = session.getStartTime();
        mEndTime = session.getEndTime();
        mMotion = session.getPhysicalActivity().getMotionType();
        mPosture = UNKNOWN;
        mCarrying = UNKNOWN;
        mSleepState = SleepState.valueOf(session.getSleepState());
        TimeZone tz = TimeZone.getDefault();
        // The time zone offset is taken based on "now" instead of actual content start and end.
        mTimeZoneOffset = tz.getOffset(System.currentTimeMillis());
    }

    /**
     * Serialize the content for sending to server.
     * @return JSONObject containing the {@link PhysicalContent} data.
     * @throws JSONException
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObj = new JSONObject();

        String startTime = TimestampFormatter.toIso8601(mStartTime, mTimeZoneOffset);
        // putOpt skips null values, so for example a null motion type leaves its key out rather
        // than writing null.
        jsonObj.putOpt(Parameter.START_TIME, startTime);
        String endTime = TimestampFormatter.toIso8601(mEndTime, mTimeZoneOffset);
        jsonObj.putOpt(Parameter.END_TIME, endTime);
        jsonObj.putOpt(Parameter.MOTION_TYPE, mMotion);
        jsonObj.putOpt(Parameter.POSTURE, mPosture);
        jsonObj.putOpt(Parameter.CARRYING, mCarrying);
        // An undefined sleep state is left out entirely, so the server gets no sleepState key
        // instead of a placeholder.
        if (mSleepState != SleepState.UNDEFINED) {
            jsonObj.putOpt(Parameter.SLEEP_STATE, mSleepState.toServerValue());
        }

        return jsonObj;
    }

    /**
     * JSON key names of the server format; renaming any of them changes what the server receives.
     */
    private static final class Parameter {
        private static final String START_TIME = "startTime";
        private static final String END_TIME = "endTime";
        private static final String MOTION_TYPE = "motionType";
        private static final String POSTURE = "posture";
        private static final String CARRYING = "carrying";
        private static final String SLEEP_STATE = "sleepState";
    }
}
