package com.velnenor.lifelog.logger;

import android.location.Location;
import android.support.annotation.NonNull;
import android.text.format.DateUtils;

import com.velnenor.lifelog.logger.application.ApplicationContent;
import com.velnenor.lifelog.logger.application.media.MediaContent;
import com.velnenor.lifelog.logger.application.media.MediaElement;
import com.velnenor.lifelog.logger.debug.logging.LogcatCategory;
import com.velnenor.lifelog.logger.debug.logging.Logger;
import com.velnenor.lifelog.logger.engine.model.ActivityType;
import com.velnenor.lifelog.logger.location.LocationContent;
import com.velnenor.lifelog.logger.physical.PhysicalContent;
import com.velnenor.lifelog.logger.smartwear.SmartWearDataItem;
import com.velnenor.lifelog.logger.smartwear.swr12.BodyMetricsContent;
import com.velnenor.lifelog.logger.stepdetector.StepContent;
import com.velnenor.lifelog.logger.stepdetector.Steps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class used to capture a Session in lifelog
 */
public class Session {
    private static final String SERVER_PARAM_PHYSICAL_ACTIVITIES = "physicalActivities";
    private static final String SERVER_PARAM_APPLICATIONS = "applications";
    private static final String SERVER_PARAM_LOCATIONS = "locations";
    private static final String SERVER_PARAM_PHOTOS = "photos";
    private static final String SERVER_PARAM_VIDEOS = "videos";
    public static final String SERVER_PARAM_MUSIC = "music";
    private static final String SERVER_PARAM_FOOTSTEPS = "footsteps";
    private static final String SERVER_PARAM_BODY_METRICS = "bodyMetrics";

    /**
     * Each new session gets a random UUID; the copy constructor replaces it with the source's
     * UUID.
     */
    private UUID mUUID = UUID.randomUUID();
    private final String mUserId;
    private final SleepState mSleepState;
    private long mStartTime;
    private long mEndTime = 0;
    private int mDuration;
    private SourceInfo mSourceInfo;
    private int mSteps;
    private final ActivityType mPhysicalActivity;
    // -1 means no heart rate has been saved yet
    private int mHighestHRValue = -1;
    /**
     * Uses the same -1 "none yet" marker as the highest value.
     */
    private int mLowestHRValue = -1;

    private List<StepContent> mStepContentList = new ArrayList<StepContent>(0);
    private List<LocationContent> mLocationContentList = new ArrayList<LocationContent>(0);
    private List<ApplicationContent> mApplicationContentList = new ArrayList<ApplicationContent>(0);
    private List<MediaContent> mMediaContentList = new ArrayList<MediaContent>(0);
    private List<BodyMetricsContent> mBodyMetricContentList = new ArrayList<BodyMetricsContent>(0);

    /**
     * Create a session with a given physical activity, user id, source info and start time.
     *
     * @param physicalActivity the physical activity for current session
     * @param userId the current users id
     * @param sourceInfo a {@link com.velnenor.lifelog.logger.SourceInfo} object
     * @param time when the session was started
     */
    public Session(ActivityType physicalActivity, String userId, SourceInfo sourceInfo, long time) {
        mPhysicalActivity = physicalActivity;
        mStartTime = time;
        mUserId = userId;

        // Runs after the other fields are set, but a thrown exception means no instance is created
        // anyway.
        if (sourceInfo == null) {
            throw new IllegalArgumentException("SourceInfo can not be null");
        }

        mSourceInfo = sourceInfo;

        mSleepState = SleepState.UNDEFINED;
    }

    /**
     * Create a session from a {@link SmartWearDataItem}
     *
     * @param dataItem the data item to extract data from
     */
    public Session(SmartWearDataItem dataItem) {
        // Duration is not derived here and stays 0 until setEndTime or extendSession is called,
        // even though both start and end are set.
        mPhysicalActivity = dataItem.getActivityType();
        mUserId = dataItem.getUserId();
        mEndTime = dataItem.getEndTime();
        mStartTime = dataItem.getStartTime();
        mSourceInfo = dataItem.getSourceInfo();

        mSleepState = dataItem.getSleepState();
    }

    /**
     * Create a session from another session.
     *
     * @param session the session to extract data from.
     */
    public Session(Session session) {
        // The getters return new lists, so later adds to either session do not show in the other.
        // The content objects inside the lists are still shared.
        mLocationContentList = session.getLocationContentList();
        mStepContentList = session.getStepContentList();
        mApplicationContentList = session.getApplicationContentList();
        mSteps = session.getSteps();
        mMediaContentList = session.getMediaContentList();
        mPhysicalActivity = session.getPhysicalActivity();
        mBodyMetricContentList = session.getBodyMetricContentList();
        mDuration = session.getDuration();
        mUserId = session.getUserId();
        // The UUID is copied rather than regenerated, so the copy keeps the source session's
        // identity.
        mUUID = session.getUUID();
        mEndTime = session.getEndTime();
        mStartTime = session.getStartTime();
        mSourceInfo = session.getSourceInfo();
        // Sleep state is not copied; the copy is always UNDEFINED.
        mSleepState = SleepState.UNDEFINED;
        mLowestHRValue = session.getLowestHRValue();
        mHighestHRValue = session.getHighestHRValue();
    }

    /**
     * Add a media content to the session.
     *
     * @param mediaContent to add
     * @return current item count
     */
    public synchronized int addMediaContent(MediaContent mediaContent) {
        // No filtering is done here, so every media item counts, including types that toJSON
        // leaves out.
        mMediaContentList.add(mediaContent);
        return getItemCount();
    }

    /**
     * Add a location to the session.
     *
     * @param location to add
     * @return current item count
     */
    public synchronized int addLocation(Location location) {
        // Each add wraps the raw Location at call time. The returned count covers all content
        // kinds, not just locations.
        LocationContent locationContent = new LocationContent(location);
        mLocationContentList.add(locationContent);

        return getItemCount();
    }

    /**
     * Adds steps to the session
     *
     * @param steps steps to add
     * @return Item count
     */
    public synchronized int addStep(Steps steps) {

        // Step batches of zero or fewer are ignored. mSteps is the sum of the accepted batches,
        // while the item count grows by one per batch, not per step.
        if (steps.getNumberOfSteps() > 0) {
            StepContent stepContent = new StepContent(steps);
            mStepContentList.add(stepContent);
            mSteps += steps.getNumberOfSteps();
        }

        return getItemCount();
    }

    /**
     * Adds an application content to the session
     *
     * @param applicationContent to add
     * @return current item count
     */
    public synchronized int addApplicationContent(ApplicationContent applicationContent) {
        mApplicationContentList.add(applicationContent);
        return getItemCount();
    }

    /**
     * Adds body metrics for this session.
     *
     * @param bodyMetricsContent the body metrics to add
     * @return current item count
     */
    public synchronized int addBodyMetricContent(BodyMetricsContent bodyMetricsContent) {
        // The value is read before the check, so bodyMetricsContent must not be null.
        int value = bodyMetricsContent.getValue();

        // Readings of zero or below are dropped entirely. They are not stored, not counted, and
        // cannot extend the session.
        if (value > 0) {
            mBodyMetricContentList.add(bodyMetricsContent);

            if (bodyMetricsContent.getType() == BodyMetricsContent.BodyMetricDataType.HEART_RATE) {
                // Because only positive values reach this point, -1 can never be a real reading,
                // so it works safely as the "none yet" marker. The first heart rate sets both
                // lowest and highest.
                if (mLowestHRValue == -1) {
                    // first time we save a hr
                    mLowestHRValue = value;
                } else if (value < mLowestHRValue) {
                    mLowestHRValue = value;
                }
                if (mHighestHRValue == -1) {
                    // first time we save a hr
                    mHighestHRValue = value;
                } else if (value > mHighestHRValue) {
                    mHighestHRValue = value;
                }
            }

            // Only STILL sessions grow with body metric timestamps; for other activities the end
            // time is left unchanged here.
            if (mPhysicalActivity == ActivityType.STILL) {
                extendSession(bodyMetricsContent.getTime());
            }
        }

        return getItemCount();
    }

    /**
     * Extends the session time if the endTime is longer than the current session end time
     *
     * @param endTime the end time to extend session too
     */
    public synchronized void extendSession(long endTime) {
        // The end time only ever moves forward, and an equal or earlier time is ignored. In a
        // session made with the first constructor the end starts at 0, so the first positive time
        // always applies.
        if (endTime > mEndTime) {
            // Update end time and how long the session is
            setEndTime(endTime);
        }
    }

    /**
     * Set Session end time and calculate the duration of the session
     *
     * @param endTime the end time to set
     */
    public synchronized void setEndTime(long endTime) {
        // Sets the end even when it is earlier than the current one, unlike extendSession.
        mEndTime = endTime;

        // Update duration
        mDuration = Math.round((mEndTime - mStartTime) / 1000f);
    }

    /**
     * Get session start time
     * @return session start time
     */
    public long getStartTime() {
        return mStartTime;
    }

    /**
     * Get session end time
     * @return session end time
     */
    public long getEndTime() {
        return mEndTime;
    }


    /**
     * Get duration for the session in seconds
     * @return duration for the session in seconds
     */
    public int getDuration() {
        return mDuration;
    }

    /**
     * Get number of steps for the session
     * @return number of steps for the session
     */
    public int getSteps() {
        return mSteps;
    }

    /**
     * Get session UUID
     * @return session UUID
     */
    public UUID getUUID() {
        return mUUID;
    }

    /**
     * Get session user id
     * @return session user id
     */
    public String getUserId() {
        return mUserId;
    }

    /**
     * Get Session source info
     * @return source info
     */
    @NonNull
    public SourceInfo getSourceInfo() { return mSourceInfo; }

    /**
     * Get session sleep state
     * @return session sleep state
     */
    public SleepState getSleepState() {
        return mSleepState;
    }


    /**
     * Get session physical activity
     * @return session physical activity
     */
    public ActivityType getPhysicalActivity() {
        return mPhysicalActivity;
    }

    /**
     * Get session average heart rate
     * @return session average heart rate
     */
    public long getAverageHRValue() {
        List<BodyMetricsContent> metricsContent = getBodyMetricContentList();
        long tempSum = 0;
        int count = 0;

        for (BodyMetricsContent content : metricsContent) {
            if (content.getType() == BodyMetricsContent.BodyMetricDataType.HEART_RATE) {
                tempSum += content.getValue();
                count++;
            }
        }
        if (count > 0) {
            // Integer division truncates; for example, readings of 70 and 71 give 70. With no
            // heart rate entries this returns 0, whereas the highest and lowest values stay -1.
            return tempSum / count;
        }

        return 0;
    }

    /**
     * Get session highest heart rate
     * @return session highest heart rate
     */
    public int getHighestHRValue() {
        return mHighestHRValue;
    }

    /**
     * Get session lowest heart rate
     * @return session lowest heart rate
     */
    public int getLowestHRValue() {
        return mLowestHRValue;
    }

    /**
     * Get step content list
     * @return step content list
     */
    public synchronized List<StepContent> getStepContentList() {
        return new ArrayList<StepContent>(mStepContentList);
    }

    /**
     * Get application content list
     * @return application content list
     */
    public synchronized List<ApplicationContent> getApplicationContentList() {
        return new ArrayList<ApplicationContent>(mApplicationContentList);
    }

    /**
     * Get media content list
     * @return media content list
     */
    public synchronized List<MediaContent> getMediaContentList() {
        return new ArrayList<MediaContent>(mMediaContentList);
    }

    /**
     * Get location content list
     * @return location content list
     */
    public synchronized List<LocationContent> getLocationContentList() {
        return new ArrayList<LocationContent>(mLocationContentList);
    }

    /**
     * Get body metrics content list
     * @return body metrics content list
     */
    public synchronized List<BodyMetricsContent> getBodyMetricContentList() {
        return new ArrayList<BodyMetricsContent>(mBodyMetricContentList);
    }

    /**
     * Get number of items for this session
     * @return number of items for this session
     */
    public int getItemCount() {
        // Counts stored entries, not steps. Body metrics or step batches rejected by their add
        // methods are not included.
        return mStepContentList.size() + mLocationContentList.size() + mApplicationContentList.size()
                + mMediaContentList.size() + mBodyMetricContentList.size();
    }


    /**
     * Get JSON representation of the session.
     *
     * @return the JSON representation as a String
     */
    public synchronized String toJSON() {
        // Stays null if serialisation fails, which makes this method return null instead of a
        // string.
        JSONObject jObject = null;

        Map<String, Object> content = new HashMap<String, Object>();

        try {
            JSONArray activityJsonArray = new JSONArray();

            // Applications
            if (!mApplicationContentList.isEmpty()) {
                JSONArray applicationsJsonArray = new JSONArray();

                for (ApplicationContent appContent : mApplicationContentList) {
                    applicationsJsonArray.put(appContent.toJSONObject());
                }

                content.put(SERVER_PARAM_APPLICATIONS, applicationsJsonArray);
            }

            // Locations
            if (!mLocationContentList.isEmpty()) {
                JSONArray locationsJsonArray = new JSONArray();

                for (LocationContent locationContent : mLocationContentList) {
                    locationsJsonArray.put(locationContent.toJSONObject());
                }

                content.put(SERVER_PARAM_LOCATIONS, locationsJsonArray);
            }

            // Media
            if (!mMediaContentList.isEmpty()) {
                JSONArray photoJSONArray = new JSONArray();
                JSONArray videoJSONArray = new JSONArray();
                JSONArray musicJSONArray = new JSONArray();
                for (MediaContent mediaContent : mMediaContentList) {
                    switch (mediaContent.getType()) {
                        case PHOTO:
                            photoJSONArray.put(
                                    new MediaElement(mediaContent).toJSONObject()
                            );
                            break;
                        case VIDEO:
                            videoJSONArray.put(
                                    new MediaElement(mediaContent).toJSONObject()
                            );
                            break;
                        case MUSIC:
                            musicJSONArray.put(
                                    new MediaElement(mediaContent).toJSONObject()
                            );
                            break;
                        // Media of any other type is left out of the JSON but still counts in
                        // getItemCount.
                        default:
                            break;
                    }
                }

                // Empty arrays are omitted, so a session with only music produces no photos or
                // videos key.
                if (photoJSONArray.length() > 0) {
                    content.put(SERVER_PARAM_PHOTOS, photoJSONArray);
                }

                if (videoJSONArray.length() > 0) {
                    content.put(SERVER_PARAM_VIDEOS, videoJSONArray);
                }

                if (musicJSONArray.length() > 0) {
                    content.put(SERVER_PARAM_MUSIC, musicJSONArray);
                }
            }

            // Steps
            if (!mStepContentList.isEmpty()) {
                JSONArray stepsJsonArray = new JSONArray();
                for (StepContent stepContent : mStepContentList) {
                    stepsJsonArray.put(stepContent.toJSONObject());
                }

                content.put(SERVER_PARAM_FOOTSTEPS, stepsJsonArray);
            }

            // Body metrics
            if (!mBodyMetricContentList.isEmpty()) {
                JSONArray bodyMetricJsonArray = new JSONArray();
                for (BodyMetricsContent bodyMetricsContent : mBodyMetricContentList) {
                    bodyMetricJsonArray.put(bodyMetricsContent.toJSONObject());
                }

                content.put(SERVER_PARAM_BODY_METRICS, bodyMetricJsonArray);
            }


            // Physical Activity
            activityJsonArray.put(new PhysicalContent(this).toJSONObject());
            // The physical activity entry is always written, as a single-element array built from
            // this session. Every other key appears only when it has content.
            content.put(SERVER_PARAM_PHYSICAL_ACTIVITIES, activityJsonArray);

            jObject = new JSONObject(content);
        } catch (JSONException e) {
            Logger.d(LogcatCategory.DEFAULT, "Failed to create JSON from session", e);
        }
        return jObject != null ? jObject.toString() : null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("PhysicalActivity : ");
        sb.append(mPhysicalActivity);
        sb.append("  Duration : ");
        // Duration is in seconds, which is the unit formatElapsedTime expects.
        sb.append(DateUtils.formatElapsedTime(getDuration()));
        sb.append("  Steps : ");
        sb.append(getSteps());
        sb.append("  SleepState : ");
        sb.append(mSleepState);
        sb.append("  UUID : ");
        sb.append(mUUID);
        // Iterates copies from the synchronized getters, so adds made meanwhile do not disturb the
        // loop.
        for (LocationContent locationContent : getLocationContentList()) {
            sb.append("\n");
            // A failing entry is skipped silently, but its newline has already been written.
            try {
                sb.append(locationContent.toJSONObject().toString());
            } catch (Throwable e) {
                //Do nothing
            }
        }

        for (StepContent stepContent : getStepContentList()) {
            sb.append("\n");
            try {
                sb.append(stepContent.toJSONObject().toString());
            } catch (Throwable e) {
                //Do nothing
            }
        }

        for (BodyMetricsContent bodyMetricsContent : getBodyMetricContentList()) {
            sb.append("\n");
            try {
                sb.append(bodyMetricsContent.toJSONObject().toString());
            } catch (Throwable e) {
                //Do nothing
            }
        }
        sb.append("\n");
        sb.append("  SourceInfo : ");
        sb.append(mSourceInfo);
        return sb.toString();
    }
}
