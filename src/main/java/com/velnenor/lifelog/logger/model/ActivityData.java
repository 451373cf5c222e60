/*
 * Base record for one logged activity, built either from explicit values or by Gson from JSON.
 * Gson fills the string start and end times, and the numeric getters parse them on first read and
 * cache the result.
 */
package com.velnenor.lifelog.logger.model;

import com.google.gson.annotations.SerializedName;
import com.velnenor.lifelog.logger.util.Time;

import java.io.Serializable;

public class ActivityData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Sentinels for records built by Gson, which goes through the no-argument constructor.
     */
    private static final int NO_ID = -1;
    private static final long NO_TIME = -1;
    @SerializedName("startTime")
    private String mStartTimeString;
    @SerializedName("endTime")
    private String mEndTimeString;
    @SerializedName("userId")
    private String mUserId;
    @SerializedName("id")
    private String mServerId;
    /**
     * Local id; the Gson constructor leaves it at NO_ID because no JSON key maps to it.
     */
    private final int mId;
    private long mStartTime;
    private long mEndTime;

    public ActivityData(int id, String serverId, String userId, long startTime, long endTime) {
        mId = id;
        mServerId = serverId;
        mUserId = userId;
        mStartTime = startTime;
        mEndTime = endTime;
    }

    ActivityData() {
        mId = NO_ID;
        mStartTime = NO_TIME;
        mEndTime = NO_TIME;
    }

    public int getId() {
        return mId;
    }

    public String getServerId() {
        return mServerId;
    }

    public String getUserId() {
        return mUserId;
    }

    public long getStartTime() {
        // Parses only when no numeric time is set and a string is present; a parse result of 0 is
        // not cached, so NO_TIME (-1) is returned and the string is parsed again on the next call.
        if (mStartTime == NO_TIME && mStartTimeString != null) {
            long parsed = Time.parseTimestring(mStartTimeString);
            if (parsed != 0) {
                mStartTime = parsed;
            }
        }
        return mStartTime;
    }

    public long getEndTime() {
        if (mEndTime == NO_TIME && mEndTimeString != null) {
            long parsed = Time.parseTimestring(mEndTimeString);
            if (parsed != 0) {
                mEndTime = parsed;
            }
        }
        return mEndTime;
    }
}
