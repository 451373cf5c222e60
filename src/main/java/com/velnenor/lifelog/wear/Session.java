package com.velnenor.lifelog.wear;

import android.location.Location;
import android.support.annotation.NonNull;
import android.text.format.DateUtils;
import android.util.Log;

import com.velnenor.lifelog.wear.stepdetector.StepLog;
import com.velnenor.lifelog.wear.stepdetector.Steps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one session recorded data.
 */
public class Session {

    private final String mUserId;
    private final PhysicalActivityType mPhysicalActivity;
    private final SleepState mSleepState;
    private long mStartTime;
    private long mEndTime;
    private int mSteps;
    private int mDuration;
    /**
     * Each session gets a random UUID, and its step and location logs carry it as their session
     * guid. The copy constructor keeps the same UUID.
     */
    private UUID mUUID = UUID.randomUUID();
    /**
     * Both lists start empty and are only changed under the object lock. The getters hand out
     * copies.
     */
    private List<StepLog> mStepLogList = new ArrayList<>(0);
    private List<LocationLog> mLocationLogList = new ArrayList<>(0);
    private SourceInfo mSourceInfo;

    private static final String SERVER_PARAM_LOCATIONS = "locations";
    private static final String SERVER_PARAM_FOOTSTEPS = "footsteps";
    private static final String SERVER_PARAM_PHYSICAL_ACTIVITIES = "physicalActivities";

    /**
     * Constructs a session.
     * @param physicalActivity A PhysicalActivityType
     * @param userId The user id. Can be null if not logged in.
     * @param sourceInfo Information about the origin device. Must not be null.
     * @param startTime Timestamp in millis when the session started.
     */
    public Session(PhysicalActivityType physicalActivity, String userId,
            SourceInfo sourceInfo, long startTime) {
        mPhysicalActivity = physicalActivity;
        mStartTime = startTime;
        mUserId = userId;
        // A missing source info is rejected here, so sessions built this way never return null
        // from getSourceInfo.
        if (sourceInfo == null) {
            throw new IllegalArgumentException("SourceInfo can not be null");
        }
        mSourceInfo = sourceInfo;
        // Sessions built from an activity type always start with sleep state UNDEFINED.
        mSleepState = SleepState.UNDEFINED;
    }

    /**
     * Constructing a copy of a session, with copies of its log lists
     */
    public Session(Session sessionInput) {
        // The getters return new lists, so later adds to either session do not show in the other.
        // The log objects themselves are shared.
        mLocationLogList = sessionInput.getLocationLogList();
        mStepLogList = sessionInput.getStepLogList();
        mSteps = sessionInput.getSteps();
        mPhysicalActivity = sessionInput.getPhysicalActivity();
        mDuration = sessionInput.getDuration();
        mUserId = sessionInput.getUserId();
        // The copy keeps the same UUID, so logs from both sessions point to the same session guid.
        mUUID = sessionInput.getUUID();
        mEndTime = sessionInput.getEndTime();
        mStartTime = sessionInput.getStartTime();
        mSourceInfo = sessionInput.getSourceInfo();
        // The copy's sleep state is UNDEFINED whatever the input's state is.
        mSleepState = SleepState.UNDEFINED;
    }

    /**
     * This gets a fresh UUID, empty log lists, and zero steps and duration. Source info is not
     * null-checked here.
     */
    public Session(SmartWearDataItem smartWearDataItem) {
        mPhysicalActivity = smartWearDataItem.getPhysicalActivityType();
        mUserId = smartWearDataItem.getUserId();
        mEndTime = smartWearDataItem.getEndTime();
        mStartTime = smartWearDataItem.getStartTime();
        mSourceInfo = smartWearDataItem.getSourceInfo();
        mSleepState = smartWearDataItem.getSleepState();
    }

    /**
     * Constructing a session with the current time as a start time
     */
    public Session(PhysicalActivityType physicalActivity, String userId, SourceInfo sourceInfo) {
        this(physicalActivity, userId, sourceInfo, System.currentTimeMillis());
    }

    /**
     * Add new location to this session.
     * @param location
     * @return Number of location nodes + step nodes
     */
    public synchronized int addLocation(Location location) {
        LocationLog locationLog = new LocationLog(
                mUUID.toString(), mUserId, location, true, getSourceInfo());
        mLocationLogList.add(locationLog);
        // The count covers both lists, e.g. 3 step logs plus 2 location logs returns 5.
        return mStepLogList.size() + mLocationLogList.size();
    }

    /**
     * Add new step nodes to this session.
     * @param steps
     * @return Number of location nodes + step nodes
     */
    public synchronized int addStep(Steps steps) {
        // Zero or negative counts are dropped, so no empty step log is stored and mSteps never
        // decreases here.
        if (steps.getNumberOfSteps() > 0) {
            mSteps += steps.getNumberOfSteps();
            StepLog stepLog = new StepLog(
                    mUUID.toString(), mUserId, steps.getStartTime(), steps.getEndTime(),
                    steps.getNumberOfSteps(), getSourceInfo());
            mStepLogList.add(stepLog);
        }
        return mStepLogList.size() + mLocationLogList.size();
    }

    /**
     * Set the session end time
     * @param endTime date in millis
     */
    public synchronized void setEndTime(long endTime) {
        mEndTime = endTime;
        // Duration is rounded to whole seconds, e.g. 1500 ms gives 1.5 and rounds to 2, while 1499
        // ms gives 1. An end before the start gives a negative value.
        mDuration = Math.round((mEndTime - mStartTime) / 1000f);
    }

    /**
     * Get session start time
     * @return date in millis
     */
    public long getStartTime() {
        return mStartTime;
    }

    /**
     * Get session end time
     * @return date in millis
     */
    public long getEndTime() {
        return mEndTime;
    }

    /**
     * Get session duration time
     * @return time in seconds
     */
    public int getDuration() {
        return mDuration;
    }

    /**
     * Get accumulated steps for this session.
     */
    public int getSteps() {
        return mSteps;
    }

    public UUID getUUID() {
        return mUUID;
    }

    public String getUserId() {
        return mUserId;
    }

    @NonNull
    public SourceInfo getSourceInfo() {
        return mSourceInfo;
    }

    public SleepState getSleepState() {
        return mSleepState;
    }

    public PhysicalActivityType getPhysicalActivity() {
        return mPhysicalActivity;
    }

    /**
     * Returns a copy of this sessions stepLog list. Does not contain the location logs.
     * @return copy of stepLog list.
     */
    public synchronized List<StepLog> getStepLogList() {
        return new ArrayList<>(mStepLogList);
    }

    /**
     * Returns a copy of this sessions locationLog list. Does not contain the step logs.
     * @return copy of locationLog list.
     */
    public synchronized List<LocationLog> getLocationLogList() {
        return new ArrayList<>(mLocationLogList);
    }

    /**
     * Builds the upload body. "locations" and "footsteps" are present only when their lists are
     * non-empty. "physicalActivities" always holds exactly one entry built from this session.
     */
    public synchronized String toJSON() {
        JSONObject json = null;
        Map<String, Object> params = new HashMap<>();

        try {
            JSONArray footsteps = new JSONArray();
            JSONArray locations = new JSONArray();
            JSONArray physicalActivites = new JSONArray();

            for (LocationLog logitem : mLocationLogList) {
                locations.put(logitem.toJSONObject());
            }
            if (locations.length() > 0) {
                params.put(SERVER_PARAM_LOCATIONS, locations);
            }
            for (StepLog logitem : mStepLogList) {
                footsteps.put(logitem.toJSONObject());
            }
            if (footsteps.length() > 0) {
                params.put(SERVER_PARAM_FOOTSTEPS, footsteps);
            }
            PhysicalLog physicalActivity = new PhysicalLog(this);
            physicalActivites.put(physicalActivity.toJSONObject());
            params.put(SERVER_PARAM_PHYSICAL_ACTIVITIES, physicalActivites);
            json = new JSONObject(params);
        } catch (JSONException e) {
            Log.e(Session.class.getSimpleName(), "Exception when trying to create json object");
        }

        // Returns null if any log fails to serialize.
        return json != null ? json.toString() : null;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("PhysicalActivity : ").append(mPhysicalActivity);
        builder.append("  Duration : ");
        // Zero means setEndTime has not been called, or the session lasted under half a second.
        if (getDuration() == 0) {
            builder.append("<ongoing>");
        } else {
            builder.append(DateUtils.formatElapsedTime(getDuration()));
        }
        builder.append("  Steps : ").append(getSteps() + " " + mSteps);
        builder.append("  SleepState : ").append(mSleepState);
        builder.append("  UUID : ").append(mUUID + " " + mUUID.hashCode());

        // Loops over copies, so the lock is held only while copying. A log that fails to serialize
        // is skipped, but its newline is still written.
        for (LocationLog locationLog : getLocationLogList()) {
            builder.append("\n");
            try {
                builder.append(locationLog.toJSONObject().toString());
            } catch (Throwable e) {
                //do nothing
            }
        }
        for (StepLog stepLog : getStepLogList()) {
            builder.append("\n");
            try {
                builder.append(stepLog.toJSONObject().toString());
            } catch (Throwable e) {
                //do nothing
            }
        }
        builder.append("  SourceInfo : ").append(mSourceInfo);
        return builder.toString();
    }
}
