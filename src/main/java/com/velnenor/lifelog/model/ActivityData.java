package com.velnenor.lifelog.model;

import com.google.gson.annotations.SerializedName;
import com.velnenor.lifelog.utils.TimeUtils;

import java.io.Serializable;

/**
 * General metadata for an activity.
 */
public class ActivityData implements Serializable {

    /**
     * Every subclass declares its own serialVersionUID, so changing the fields of one class breaks
     * only that class's stored forms.
     */
    private static final long serialVersionUID = 1L;

    /**The default minimum width in the timeline for most activity types (5 minutes)*/
    private static final int MIN_WIDTH = 300000;

    /**The default maximum width in the timeline for most activity types (4 hours)*/
    private static final int MAX_WIDTH = 14400000;

    /**
     * -1 marks an unset time. The server-id-only constructor leaves both times at -1.
     */
    private long mStartTime = -1;
    private long mEndTime = -1;

    @SerializedName("id")
    private String mServerId;

    @SerializedName("userId")
    private String mUserId;

    /**
     * These are the "startTime"/"endTime" values Gson reads and writes.
     * setStartTime/setEndTime, the five-argument constructor or deserialization fill them.
     */
    @SerializedName("startTime")
    private String mStartTimeString;

    @SerializedName("endTime")
    private String mEndTimeString;

    private int mId;

    /**
     * Creates a new ActivityData object.
     *
     * @param startTime is when the activity started.
     * @param endTime is when the activity ended.
     */
    public ActivityData(int id, String serverId, String userId, long startTime, long endTime) {
        mId = id;
        mServerId = serverId;
        mUserId = userId;
        mStartTime = startTime;
        mEndTime = endTime;
        mStartTimeString = TimeUtils.parseToServerTime(startTime);
        mEndTimeString = TimeUtils.parseToServerTime(endTime);
    }

    /**
     * Creates a new ActivityData object initialized with provided server id.
     *
     * @param serverId is the identifier used to identify the activity on the server
     */
    public ActivityData(String serverId) {
        mServerId = serverId;
    }

    /**
     * Gets identifier for this activity that lifelog uses to store the data.
     *
     * @return the internal identifier of the activity. If the value is not set, 0 will be returned
     */
    public int getId() {
        return mId;
    }

    /**
     * Gets server identifier that is used to identify an activity from the server side.
     *
     * @return the server identifier of the activity from the server side. If the value is not set,
     * null will be returned
     */
    public String getServerId() {
        return mServerId;
    }

    /**
     * Gets user identifier associated with this activity. This identifier is used by the server
     * side
     *
     * @return the user identifier
     */
    public String getUserId() {
        return mUserId;
    }

    /**
     * Is a getter for starting time.
     *
     * @return a long value depicting starting time. This value is in milliseconds format.
     */
    public long getStartTimeLong() {
        return mStartTime;
    }

    /**
     * Sets starting time to a given value.
     *
     * @param startTime value to be set as starting time. The value has to be in milliseconds
     * format
     */
    public void setStartTime(long startTime) {
        mStartTime = startTime;
        // Set both forms together so the millisecond value and the server string describe the same
        // instant.
        mStartTimeString = TimeUtils.parseToServerTime(startTime);
    }

    /**
     * Is a getter for End Time.
     *
     * @return the end time of this activity in milliseconds.
     */
    public long getEndTimeLong() {
        return mEndTime;
    }

    /**
     * Sets ending time to a given value.
     *
     * @param endTime value to be set as ending time. The value has to be in milliseconds
     * format
     */
    public void setEndTime(long endTime) {
        mEndTime = endTime;
        mEndTimeString = TimeUtils.parseToServerTime(endTime);
    }

    /**
     * Get the value for a key belonging to this Activity type. Cast the String returned to whatever
     * value you need.
     *
     * @param key defined for this class or a child class.
     * @return The data on a String format, or null if the key is unknown.
     */
    public String getData(String key) {
        // The key must not be null, since equalsIgnoreCase is called on it. Matching ignores case,
        // so "START_TIME" works too. Times come from the server strings, not from
        // mStartTime/mEndTime.
        if (key.equalsIgnoreCase("start_time")) {
            return String.valueOf(TimeUtils.parseTimestring(mStartTimeString));
        } else if (key.equalsIgnoreCase("end_time")) {
            return String.valueOf(TimeUtils.parseTimestring(mEndTimeString));
        } else if (key.equalsIgnoreCase("server_id")) {
            return mServerId;
        } else if (key.equalsIgnoreCase("user_id")) {
            return mUserId;
        } else {
            return null;
        }
    }

    /**
     * Override this method to provide a specific minimum width for an activity type.
     *
     * @return the minimum time in the timeline for this activity in milliseconds.
     */
    public int getMinWidth() {
        // 5 minutes = 5 * 60 * 1000 = 300000 ms; 4 hours = 14400000 ms. Both fit in an int.
        return MIN_WIDTH;
    }

    /**
     * Override this method to provide a specific maximum width for an activity type.
     *
     * @return the maximum time in the timeline for this activity in milliseconds.
     */
    public int getMaxWidth() {
        return MAX_WIDTH;
    }

    /**
     * Returns the ActivityType for this ActivityData.
     *
     * @return the ActivityType corresponding to this ActivityData.
     */
    public ActivityType getType() {
        // Subclasses with a real category override this; a plain ActivityData is always OTHER.
        return ActivityType.OTHER;
    }
}
