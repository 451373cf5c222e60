/*
 * Records one activity session: a span of time with a physical activity type and the step,
 * location, app, music and body metric samples gathered during it. Content is added through the
 * synchronized add methods while the session is open. close() filters the raw locations into a
 * cached SessionLocationResult, may turn a short motion activity into STILL, and then locks the
 * session; after that, adds and end time changes throw IllegalStateException. toJSON() only works
 * on a closed session, and its JSON shape is read back by fromJsonWithSourceInfo through Gson
 * holder classes into a session that is already closed. mergeWith appends another session's
 * content while this one is still open.
 */
package com.velnenor.lifelog.activityengine.engine.model;

import android.text.format.DateUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.activityengine.engine.SourceInfo;
import com.velnenor.lifelog.activityengine.engine.TimestampFormatter;
import com.velnenor.lifelog.activityengine.engine.location.LocationContent;
import com.velnenor.lifelog.activityengine.engine.location.LocationFiltering;
import com.velnenor.lifelog.activityengine.engine.location.LocationUtils;
import com.velnenor.lifelog.activityengine.engine.model.content.ApplicationContent;
import com.velnenor.lifelog.activityengine.engine.model.content.BodyMetricsContent;
import com.velnenor.lifelog.activityengine.engine.model.content.MusicContent;
import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.activityengine.stepdetector.StepContent;
import com.velnenor.locationfilter.FilterResult;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Session {

    public static final String SERVER_PARAM_START_TIME = "startTime";
    public static final String SERVER_PARAM_END_TIME = "endTime";
    public static final String SERVER_PARAM_MOTION_TYPE = "motionType";
    public static final String SERVER_PARAM_RAW_LOCATIONS = "rawLocations";
    public static final String SERVER_PARAM_LOCATIONS = "locations";
    private static final String SERVER_PARAM_MUSIC = "music";
    private static final String SERVER_PARAM_APPLICATIONS = "applications";
    private static final String SERVER_PARAM_FOOTSTEPS = "footsteps";
    public static final String SERVER_PARAM_SOFTWARE_FOOTSTEPS = "softwareFootsteps";
    public static final String SERVER_PARAM_PHYSICAL_ACTIVITIES = "physicalActivities";
    public static final String SERVER_PARAM_POSTURE = "posture";
    public static final String SERVER_PARAM_CARRYING = "carrying";
    public static final String SERVER_PARAM_SLEEP_STATE = "sleepState";
    private static final String SERVER_PARAM_BODY_METRICS = "bodyMetrics";
    /**
     * Key of the timestamp inside a body metrics entry's own JSON, read by addBodyMetricContent.
     */
    private static final String BODY_METRICS_TIME = "time";
    /**
     * Written for posture and carrying by toJSON.
     */
    public static final String SERVER_PARAM_UNKNOWN = "Unknown";

    public static final String PARAM_DISTANCE = "distance";
    public static final String PARAM_SPEED = "speed";

    private static final String TAG = Session.class.getSimpleName();
    /**
     * Slack used by the step splitting: a span must exceed one minute plus this before it is
     * split, and a leftover shorter than this is folded into the previous chunk.
     */
    private static final long STEP_SESSION_MIN_SPLIT_TIME = TimeUnit.SECONDS.toMillis(5);

    private static final int SLEEP_STATE_UNKNOWN = -1;
    /**
     * In seconds (60), because it is compared with mDuration, which is also in seconds.
     */
    private static final long RULE_MIN_DURATION_FOR_MOTION_ACTIVITY =
            TimeUnit.MINUTES.toSeconds(1);

    /**
     * The pattern letter Z expects a numeric offset, so parseTimestring rewrites a trailing Z
     * first. The instance is static and shared, so it is only used inside a lock.
     */
    private static final SimpleDateFormat SIMPLE_DATE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

    /**
     * Can change after construction through setPhysicalActivity, or when close() turns a short
     * motion session into STILL.
     */
    private ActivityType mPhysicalActivity;
    /**
     * Random for each new session; the copy constructor carries the source's UUID over, so a copy
     * and its source share an identity.
     */
    private UUID mUUID = UUID.randomUUID();
    private final long mStartTime;
    /**
     * Once true, every add method, setEndTime and extendSession throw. It is set by close() and at
     * the end of fromJsonWithSourceInfo.
     */
    private boolean mClosed;
    private long mEndTime = 0;
    /**
     * Whole seconds, recomputed from start and end on every setEndTime.
     */
    private int mDuration;
    /**
     * Built lazily by getSessionLocationResult and cleared when the activity changes or close()
     * runs, so it reflects content as of its first request after that.
     */
    private SessionLocationResult mSessionLocationResult;
    private String mSourceInfoString;
    /**
     * Hardware step chunks; whenever any exist they take priority over the software list for
     * counts, totals and the footsteps key.
     */
    private List<StepContent> mStepContentList = new ArrayList<>(0);
    private List<StepContent> mSoftwareStepContentList = new ArrayList<>(0);
    /**
     * Raw locations as added; only the filtering in getSessionLocationResult turns them into the
     * filtered list.
     */
    private List<LocationContent> mLocationContentList = new ArrayList<>(0);
    /**
     * Rebuilt from the raw list by getSessionLocationResult and filled directly by
     * fromJsonWithSourceInfo. getDistance and getLocationContentList read only this list.
     */
    private List<LocationContent> mFilteredLocationContentList = new ArrayList<>(0);
    private List<ApplicationContent> mApplicationContentList = new ArrayList<>(0);
    private List<MusicContent> mMusicContentList = new ArrayList<>(0);
    private List<BodyMetricsContent> mBodyMetricContentList = new ArrayList<>(0);
    /**
     * -1 means no sleep state, and toJSON then leaves the sleepState key out.
     */
    private int mSleepState = SLEEP_STATE_UNKNOWN;

    /**
     * sourceInfo must be non-null. The end time goes through setEndTime so that mDuration is
     * derived from it; mClosed is still false here, so that call cannot throw.
     */
    public Session(ActivityType physicalActivity, String sourceInfo, long startTime, long endTime,
            int sleepState) {
        super();
        mPhysicalActivity = physicalActivity;
        mStartTime = startTime;
        setEndTime(endTime);
        if (sourceInfo == null) {
            throw new IllegalArgumentException("SourceInfo can not be null");
        }
        mSourceInfoString = sourceInfo;
        mSleepState = sleepState;
    }

    /**
     * Content is copied through the getters, each of which returns a fresh list, so later adds to
     * one session do not show in the other. The location list is seeded from
     * getLocationContentList, which returns the source's filtered locations.
     * mFilteredLocationContentList, mSessionLocationResult and mClosed start fresh, so the copy is
     * open.
     */
    public Session(Session session) {
        super();
        this.mLocationContentList = session.getLocationContentList();
        this.mStepContentList = session.getStepContentList();
        this.mSoftwareStepContentList = session.getSoftwareStepContentList();
        this.mApplicationContentList = session.getApplicationContentList();
        this.mMusicContentList = session.getMusicContentList();
        this.mPhysicalActivity = session.getPhysicalActivity();
        this.mBodyMetricContentList = session.getBodyMetricContentList();
        this.mStartTime = session.getStartTime();
        setEndTime(session.getEndTime());
        this.mDuration = session.getDuration();
        this.mUUID = session.getUUID();
        this.mSourceInfoString = session.getSourceInfoString();
        this.mSleepState = session.getSleepState();
    }

    /**
     * The end is start plus 1 ms, which rounds to a duration of 0 seconds; the sleep state is
     * unknown.
     */
    public Session(ActivityType physicalActivity, String sourceInfo, long startTime) {
        this(physicalActivity, sourceInfo, startTime, startTime + 1, SLEEP_STATE_UNKNOWN);
    }

    public void setPhysicalActivity(ActivityType activity) {
        this.mPhysicalActivity = activity;
        // Reset result as it is invalid if the physical activity has been changed.
        mSessionLocationResult = null;
    }

    /**
     * Gson target for stored JSON. Arrays absent from the input stay null, which is why
     * fromJsonWithSourceInfo checks each one; raw locations and body metrics have no field here
     * and are not read back.
     */
    private static class SessionHolder {
        @SerializedName(SERVER_PARAM_PHYSICAL_ACTIVITIES)
        PhysicalActivity[] physicalActivities;

        @SerializedName(SERVER_PARAM_FOOTSTEPS)
        FootSteps[] footsteps;

        @SerializedName(SERVER_PARAM_SOFTWARE_FOOTSTEPS)
        FootSteps[] softwareFootsteps;

        @SerializedName(SERVER_PARAM_LOCATIONS)
        Location[] locations;

        @SerializedName(SERVER_PARAM_APPLICATIONS)
        Application[] applications;

        @SerializedName(SERVER_PARAM_MUSIC)
        Music[] musics;

    }

    /**
     * Times stay strings here and are turned into epoch milliseconds by parseTimestring.
     */
    private static class PhysicalActivity {
        @SerializedName(SERVER_PARAM_START_TIME)
        String startTime;

        @SerializedName(SERVER_PARAM_END_TIME)
        String endTime;

        @SerializedName(PARAM_DISTANCE)
        float distance;

        @SerializedName(SERVER_PARAM_MOTION_TYPE)
        String motionType;
    }

    private static class FootSteps {
        @SerializedName(SERVER_PARAM_START_TIME)
        String startTime;

        @SerializedName(SERVER_PARAM_END_TIME)
        String endTime;

        @SerializedName("steps")
        int steps;

    }

    /**
     * Its fields are copied onto an android.location.Location by fromJsonWithSourceInfo.
     */
    private static class Location {
        @SerializedName("time")
        String time;

        @SerializedName("latitude")
        double latitude;

        @SerializedName("longitude")
        double longitude;

        @SerializedName("altitude")
        double altitude;

        @SerializedName("accuracy")
        float accuracy;

        @SerializedName("datum")
        String datum;

        @SerializedName("elapsedRealtimeNanos")
        long elapsedRealtimeNanos;
    }

    private static class Application {
        @SerializedName(SERVER_PARAM_START_TIME)
        String startTime;

        @SerializedName(SERVER_PARAM_END_TIME)
        String endTime;

        @SerializedName("packageName")
        String packageName;
    }

    /**
     * player is mapped to an AudioPlayer by MusicContent.AudioPlayer.fromString.
     */
    private static class Music {
        @SerializedName("id")
        String id;

        @SerializedName(SERVER_PARAM_START_TIME)
        String startTime;

        @SerializedName(SERVER_PARAM_END_TIME)
        String endTime;

        @SerializedName("player")
        String player;

        @SerializedName("track")
        String track;

        @SerializedName("artist")
        String artist;

        @SerializedName("album")
        String album;

        @SerializedName("uri")
        String uri;
    }

    /**
     * The step entries ("footsteps") of a stored session's JSON, or null when it has none or the
     * JSON can't be read. Written from its caller, logger.provider.LogHandler.
     */
    public static JSONArray getStepContentFromSessionJson(String jsonSession) {
        // optJSONArray gives null for a missing key rather than throwing, so only JSON that fails
        // to parse reaches the catch.
        try {
            return new JSONObject(jsonSession).optJSONArray(SERVER_PARAM_FOOTSTEPS);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Same as fromJsonWithSourceInfo with no override, so the session keeps the phone source info
     * set while rebuilding.
     */
    public static Session fromJson(String jsonSession) {
        return fromJsonWithSourceInfo(jsonSession, null);
    }

    /**
     * Rebuilds a closed session from toJSON output. JSON with a syntax error is reported to the
     * Google analytics service as an exception event for a client account, and the method returns
     * null.
     */
    public static Session fromJsonWithSourceInfo(String jsonSession, String sourceInfo) {

        SessionHolder sessionHolder;
        try {
            sessionHolder = new Gson().fromJson(jsonSession, SessionHolder.class);
        } catch (JsonSyntaxException jse) {
            Event event = EventFactory.createExceptionEvent(jse);
            Analytics.createBuilder(AnalyticService.GOOGLE)
                    .addUserEvent(event)
                    .setAccountType(AccountType.CLIENT)
                    .reportEvents();
            return null;
        }

        // Only the first physical activity entry is used; it supplies the activity type and the
        // start and end times.
        PhysicalActivity actualAct = sessionHolder.physicalActivities[0];

        // The phone source info satisfies the constructor's non-null rule and is kept unless a
        // sourceInfo argument is given.
        Session session = new Session(ActivityType.getFromMotionType(actualAct.motionType),
                SourceInfo.newPhoneSourceInfo().toJSON(),
                parseTimestring(actualAct.startTime));

        // This must happen before mClosed becomes true, since setEndTime throws on a closed
        // session.
        session.setEndTime(parseTimestring(actualAct.endTime));

        // Entries go through addStepContent, so any span over 65 seconds is split again into
        // minute chunks, and an entry with zero steps is dropped.
        if (sessionHolder.footsteps != null) {
            for (FootSteps footStep : sessionHolder.footsteps) {
                StepContent stepContent = new StepContent(parseTimestring(footStep.startTime),
                        parseTimestring(footStep.endTime), footStep.steps);
                session.addStepContent(stepContent);
            }
        }

        if (sessionHolder.softwareFootsteps != null) {
            for (FootSteps footStep : sessionHolder.softwareFootsteps) {
                StepContent stepContent = new StepContent(parseTimestring(footStep.startTime),
                        parseTimestring(footStep.endTime), footStep.steps);
                session.addSoftwareStepContent(stepContent);
            }
        }

        // Stored locations go straight into the filtered list without addLocationContent or
        // filtering, so the raw list stays empty.
        if (sessionHolder.locations != null) {
            for (Location location : sessionHolder.locations) {
                android.location.Location androidLocation =
                        new android.location.Location(TAG);

                androidLocation.setLatitude(location.latitude);
                androidLocation.setLongitude(location.longitude);
                androidLocation.setAccuracy(location.accuracy);
                androidLocation.setAltitude(location.altitude);
                // A time that cannot be parsed becomes 0 here, as parseTimestring returns.
                androidLocation.setTime(parseTimestring(location.time));
                androidLocation.setElapsedRealtimeNanos(location.elapsedRealtimeNanos);

                LocationContent locationContent = new LocationContent(androidLocation);
                session.mFilteredLocationContentList.add(locationContent);
            }
        }

        if (sessionHolder.applications != null) {
            for (Application app : sessionHolder.applications) {
                ApplicationContent applicationContent =
                        new ApplicationContent(app.packageName,
                                parseTimestring(app.startTime),
                                parseTimestring(app.endTime));
                session.addApplicationContent(applicationContent);
            }
        }

        if (sessionHolder.musics != null) {
            for (Music music : sessionHolder.musics) {
                MusicContent musicTrack =
                        new MusicContent(MusicContent.AudioPlayer.fromString(music.player),
                                music.track,
                                music.artist,
                                music.album,
                                music.uri,
                                music.id,
                                parseTimestring(music.startTime),
                                parseTimestring(music.endTime));
                session.addMusicContent(musicTrack);
            }
        }

        // Applied after the content is added, since nothing above reads the source info.
        if (sourceInfo != null) {
            session.mSourceInfoString = sourceInfo;
        }

        // This comes last because every add method above throws once mClosed is true. close() is
        // not called, so no filtering or STILL conversion runs on the rebuilt session.
        session.mClosed = true;

        return session;
    }

    /**
     * Adds a sample and returns getItemCount. For a STILL session it also pushes the end time out
     * to the sample's own time field, so readings taken after the current end keep lengthening the
     * session; a missing time field is only logged.
     */
    public synchronized int addBodyMetricContent(BodyMetricsContent bodyMetricsContent) {
        if (mClosed) {
            throw new IllegalStateException("Session closed");
        }

        mBodyMetricContentList.add(bodyMetricsContent);

        if (mPhysicalActivity == ActivityType.STILL) {
            try {
                long bodyMetricsContentTime =
                        parseTimestring(
                                bodyMetricsContent.toJSONObject()
                                        .getString(BODY_METRICS_TIME));
                // A time that fails to parse comes back as 0, which does not exceed any positive
                // end time, so extendSession then leaves the session unchanged.
                extendSession(bodyMetricsContentTime);
            } catch (JSONException e) {
                Log.d(TAG, "Failed to parse timestamp from body metrics");
            }
        }

        return getItemCount();
    }

    /**
     * Converts a timestamp with millisecond precision and a numeric or Z offset into epoch
     * milliseconds, returning 0 when it cannot be parsed.
     */
    private static long parseTimestring(String timeString) {
        long timemillis = 0;
        try {

            timeString = timeString.replace("Z", "+0000");

            Date date;
            // SimpleDateFormat keeps parse state in the instance and is not thread-safe, and this
            // one is shared across threads, hence the lock.
            synchronized (SIMPLE_DATE_FORMAT) {
                date = SIMPLE_DATE_FORMAT.parse(timeString);
            }
            timemillis = date.getTime();

        } catch (ParseException e) {
            Log.d(TAG, "Session#parseTimestring, Failed to parse timeString");
        }
        return timemillis;
    }

    public synchronized int addMusicContent(MusicContent music) {
        if (mClosed) {
            throw new IllegalStateException("Session closed");
        }

        mMusicContentList.add(music);

        return getItemCount();
    }

    /**
     * The location goes to the raw list; it only reaches the filtered list when
     * getSessionLocationResult or close() runs the filters.
     */
    public synchronized int addLocationContent(LocationContent location) {
        if (mClosed) {
            throw new IllegalStateException("Session closed");
        }

        mLocationContentList.add(location);

        return getItemCount();
    }

    public synchronized int addApplicationContent(ApplicationContent application) {
        if (mClosed) {
            throw new IllegalStateException("Session closed");
        }

        mApplicationContentList.add(application);

        return getItemCount();
    }

    /**
     * Return number of items in session
     *
     * @return number of items in session
     */
    public int getItemCount() {
        // When hardware steps exist, only they are counted; otherwise software steps and all other
        // content are summed. For example, 3 hardware chunks and 10 locations give 3, while 2
        // software chunks and 10 locations with no hardware steps give 12.
        return !mStepContentList.isEmpty() ? mStepContentList.size()
                : (mSoftwareStepContentList.size()
                        + mLocationContentList.size()
                        + mApplicationContentList.size()
                        + mMusicContentList.size()
                        + mBodyMetricContentList.size());
    }

    public synchronized int addStepContent(StepContent stepContent) {
        return addStepContentInternal(stepContent, false);
    }

    public synchronized int addSoftwareStepContent(StepContent stepContent) {
        return addStepContentInternal(stepContent, true);
    }

    /**
     * Step counts of zero or less are ignored. A span longer than 65 s is cut into one-minute
     * chunks from its start, each given a share of the steps in proportion to elapsed time;
     * shorter spans are stored as given.
     */
    private synchronized int addStepContentInternal(StepContent stepContent,
            boolean isSoftwareSteps) {
        if (mClosed) {
            throw new IllegalStateException("Session closed");
        }

        if (stepContent.getNumberOfSteps() > 0) {
            long stepTimeStart = stepContent.getStartTime();
            long stepTimeEnd = stepContent.getEndTime();
            long stepTimeTotal = stepTimeEnd - stepTimeStart;

            // One minute plus the 5 s slack, so a span must exceed 65000 ms before it is split.
            long minTimePeriod = TimeUnit.MINUTES.toMillis(1) + STEP_SESSION_MIN_SPLIT_TIME;

            if (stepTimeTotal > minTimePeriod) {
                long startTime = stepTimeStart;
                int splitPeriod = (int) TimeUnit.MINUTES.toMillis(1);
                int addedSteps = 0;
                while (startTime < stepTimeEnd) {
                    long endTime = startTime + splitPeriod;
                    // A leftover shorter than 5 s is folded into this chunk. For example, a 124 s
                    // span would leave 4 s after a chunk ending at 120 s, so that chunk runs to
                    // 124 s instead.
                    if (endTime + STEP_SESSION_MIN_SPLIT_TIME > stepTimeEnd) {
                        endTime = stepTimeEnd;
                    }

                    // Shares are cumulative from the span start, with the steps already handed out
                    // subtracted, so the last chunk, whose time equals the whole span, always
                    // brings the total up to the full count. The product and division are on
                    // longs, so each cumulative share is truncated. For example, 100 steps over
                    // 150 s give 40, 40 and 20 for chunks of 60, 60 and 30 s.
                    long time = endTime - stepTimeStart;
                    int steps =
                            Math.round(stepContent.getNumberOfSteps() * time / stepTimeTotal);
                    steps = steps - addedSteps;
                    // A chunk whose cumulative share has not grown gets no entry, and its steps
                    // fall into a later chunk.
                    if (steps > 0) {
                        if (isSoftwareSteps) {
                            mSoftwareStepContentList.add(new StepContent(startTime, endTime, steps));
                        } else {
                            mStepContentList.add(new StepContent(startTime, endTime, steps));
                        }
                        addedSteps += steps;
                    }
                    startTime = endTime;
                }
            } else {
                if (isSoftwareSteps) {
                    mSoftwareStepContentList.add(stepContent);
                } else {
                    mStepContentList.add(stepContent);
                }
            }
        }

        return getItemCount();
    }

    /**
     * mDuration is in seconds, rounded to the nearest, so 1500 ms gives 2; an end before the start
     * gives a negative duration. The cached location result is not cleared, so it keeps the
     * duration it was built with.
     */
    public synchronized void setEndTime(long endTime) {
        if (mClosed) {
            throw new IllegalStateException("Session closed");
        }

        mEndTime = endTime;
        mDuration = Math.round((mEndTime - mStartTime) / 1000f);
    }

    /**
     * Only moves the end time later; an earlier or equal time is ignored, but a closed session
     * throws even then.
     */
    public synchronized void extendSession(long endTime) {
        if (mClosed) {
            throw new IllegalStateException("Session closed");
        }
        if (endTime > mEndTime) {
            setEndTime(endTime);
        }
    }

    /**
     * Return total distance of the filtered locations.
     *
     * @return distance
     */
    @Deprecated
    public float getDistance() {
        // Reads the filtered list, which stays empty until getSessionLocationResult, close() or
        // fromJsonWithSourceInfo fills it.
        return LocationUtils.getTotalDistance(mFilteredLocationContentList);
    }

    /**
     * Return total number of steps.
     *
     * @return total number of steps
     */
    public int getTotalNumberOfSteps() {
        // Hardware steps win whenever any exist, the same rule that getItemCount and toJSON use.
        List<StepContent> stepContentList;
        if (!mStepContentList.isEmpty()) {
            stepContentList = new ArrayList<>(mStepContentList);
        } else {
            stepContentList = new ArrayList<>(mSoftwareStepContentList);
        }

        int totalNbrOfSteps = 0;
        for (StepContent step : stepContentList) {
            totalNbrOfSteps += step.getNumberOfSteps();
        }
        return totalNbrOfSteps;
    }

    /**
     * Get session speed.
     *
     * @return speed
     */
    @Deprecated
    public float getSpeed() {
        // Filtered distance divided by the whole-second duration; a duration of 0 seconds or less
        // gives 0 instead of dividing. toString labels the value m/s.
        return mDuration > 0
                ? getDistance() / mDuration : 0;
    }

    /**
     * Get session duration in seconds
     */
    public int getDuration() {
        return mDuration;
    }

    /**
     * Filters the raw locations through LocationFiltering, stores the filtered set, measures its
     * distance, then bundles the filter result, distance, steps and duration. The result is
     * cached, so later adds are not reflected until setPhysicalActivity or close() clears it.
     */
    public synchronized SessionLocationResult getSessionLocationResult() {
        if (mSessionLocationResult == null) {
            // Filter the raw locations and measure the distance on the filtered ones
            FilterResult fr = LocationFiltering.applyLocationFilters(mLocationContentList);
            mFilteredLocationContentList =
                    LocationFiltering.getSessionContentFromLocations(
                            fr.getLocations());
            float distance = LocationUtils.getTotalDistance(mFilteredLocationContentList);
            int steps = getTotalNumberOfSteps();
            int duration = getDuration();

            mSessionLocationResult = new SessionLocationResult(fr, distance, steps, duration);
        }
        return mSessionLocationResult;
    }

    public synchronized void close() {
        if (mClosed) {
            throw new IllegalStateException("Session already closed");
        }

        // Dropping the cache forces a fresh filter over every location and step, with the duration
        // as it is at closing.
        mSessionLocationResult = null;
        SessionLocationResult sessionLocationResult = getSessionLocationResult();
        mFilteredLocationContentList =
                LocationFiltering.getSessionContentFromLocations(
                        sessionLocationResult.getLocations());

        // Taken from the result computed above, so this is the duration as it is at closing.
        int duration = sessionLocationResult.getDuration();

        ActivityType foundActivity = getPhysicalActivity();

        // For example, a WALK lasting 45 s becomes STILL, and one lasting 61 s stays WALK; the 60
        // second limit is compared with the whole-second duration.
        switch (foundActivity) {
            // Any motion activity lasting at most 1 min is considered to be
            // an accidental activity and is converted to still.
            case TRANSPORTATION:
            case BICYCLE:
            case WALK:
            case RUN:
                if (duration <= RULE_MIN_DURATION_FOR_MOTION_ACTIVITY) {
                    mPhysicalActivity = ActivityType.STILL;
                }
                break;
            case STILL:
            default:
                break;
        }

        Logger.d(LogcatCategory.SESSION,
                "Original activity was " + foundActivity +
                        " and is now " + mPhysicalActivity);

        // From here on, content can't be added and toJSON is allowed.
        mClosed = true;
    }

    /**
     * Get session start time in milliseconds.
     */
    public long getStartTime() {
        return mStartTime;
    }

    /**
     * Get session end time in milliseconds.
     */
    public long getEndTime() {
        return mEndTime;
    }

    public UUID getUUID() {
        return mUUID;
    }

    public String getSourceInfoString() {
        return mSourceInfoString;
    }

    public int getSleepState() {
        return mSleepState;
    }

    public ActivityType getPhysicalActivity() {
        return mPhysicalActivity;
    }

    /**
     * Builds the stored form: one physical activity object with times, motion type, distance and
     * speed, plus an array for each kind of content that is non-empty. Returns null if any content
     * fails to serialize.
     */
    public synchronized String toJSON() {
        if (!mClosed) {
            throw new IllegalStateException("Session must be closed before it is stored");
        }

        JSONObject jsonSession = null;

        Map<String, Object> sessionMap = new HashMap<>();
        try {
            if (!mApplicationContentList.isEmpty()) {
                JSONArray applicationArray = new JSONArray();
                for (ApplicationContent application : mApplicationContentList) {
                    applicationArray.put(application.toJSONObject());
                }
                sessionMap.put(SERVER_PARAM_APPLICATIONS, applicationArray);
            }

            // Raw and filtered locations go under separate keys; only the filtered ones, under
            // locations, are read back by fromJsonWithSourceInfo.
            if (!mLocationContentList.isEmpty()) {
                JSONArray locationArray = new JSONArray();
                for (LocationContent location : mLocationContentList) {
                    locationArray.put(location.toJSONObject());
                }

                sessionMap.put(SERVER_PARAM_RAW_LOCATIONS, locationArray);
            }

            if (!mFilteredLocationContentList.isEmpty()) {
                JSONArray filteredLocationArray = new JSONArray();
                for (LocationContent location : mFilteredLocationContentList) {
                    filteredLocationArray.put(location.toJSONObject());
                }

                sessionMap.put(SERVER_PARAM_LOCATIONS, filteredLocationArray);
            }

            if (!mMusicContentList.isEmpty()) {
                JSONArray musicArray = new JSONArray();
                for (MusicContent music : mMusicContentList) {
                    musicArray.put(music.toJSONObject());
                }

                sessionMap.put(SERVER_PARAM_MUSIC, musicArray);
            }

            // Use hardware STEPS count if possible
            // otherwise use the detected software steps.
            if (!mStepContentList.isEmpty()) {
                JSONArray stepsArray = new JSONArray();
                for (StepContent step : mStepContentList) {
                    stepsArray.put(step.toJSONObject());
                }
                sessionMap.put(SERVER_PARAM_FOOTSTEPS, stepsArray);
            } else if (!mSoftwareStepContentList.isEmpty()) {
                Logger.d(LogcatCategory.SESSION,
                        "softwareFootsteps for type: " + mPhysicalActivity.getMotionType()
                                + " from " + mSourceInfoString);

                JSONArray softwareStepsArray = new JSONArray();
                for (StepContent step : mSoftwareStepContentList) {
                    softwareStepsArray.put(step.toJSONObject());
                }
                sessionMap.put(SERVER_PARAM_FOOTSTEPS, softwareStepsArray);
            }

            // The software detected steps are always stored under their own key as well
            if (!mSoftwareStepContentList.isEmpty()) {
                JSONArray softwareStepsArray = new JSONArray();
                for (StepContent step : mSoftwareStepContentList) {
                    softwareStepsArray.put(step.toJSONObject());
                }
                sessionMap.put(SERVER_PARAM_SOFTWARE_FOOTSTEPS, softwareStepsArray);
            }

            if (!mBodyMetricContentList.isEmpty()) {
                JSONArray bodyMetricsArray = new JSONArray();
                for (BodyMetricsContent bodyContent : mBodyMetricContentList) {
                    bodyMetricsArray.put(bodyContent.toJSONObject());
                }
                sessionMap.put(SERVER_PARAM_BODY_METRICS, bodyMetricsArray);
            }

            JSONObject jsonObject = new JSONObject();

            String startTimestring = TimestampFormatter.toIso8601(mStartTime);
            jsonObject.putOpt(SERVER_PARAM_START_TIME, startTimestring);
            String endTimestring = TimestampFormatter.toIso8601(mEndTime);
            jsonObject.putOpt(SERVER_PARAM_END_TIME, endTimestring);
            jsonObject.putOpt(SERVER_PARAM_MOTION_TYPE, mPhysicalActivity.getMotionType());
            // Posture and carrying are always written as the Unknown value.
            jsonObject.putOpt(SERVER_PARAM_POSTURE, SERVER_PARAM_UNKNOWN);
            jsonObject.putOpt(SERVER_PARAM_CARRYING, SERVER_PARAM_UNKNOWN);
            jsonObject.putOpt(PARAM_DISTANCE, getDistance());
            jsonObject.putOpt(PARAM_SPEED, getSpeed());
            if (mSleepState != SLEEP_STATE_UNKNOWN) {
                jsonObject.putOpt(SERVER_PARAM_SLEEP_STATE, mSleepState);
            }

            JSONArray physicalActivities = new JSONArray();
            // The activity is wrapped in a one-element array, and fromJsonWithSourceInfo reads
            // index 0 of that array.
            physicalActivities.put(jsonObject);

            sessionMap.put(SERVER_PARAM_PHYSICAL_ACTIVITIES, physicalActivities);

            jsonSession = new JSONObject(sessionMap);

        } catch (JSONException je) {
            return null;
        }
        return jsonSession != null ? jsonSession.toString() : null;
    }

    @Override
    public String toString() {
        // Text for logging. The locations printed are the filtered ones from
        // getLocationContentList, and a content line that fails to serialize is skipped without a
        // message.
        StringBuilder sb = new StringBuilder();
        sb.append("PhysicalActivity : ").append(mPhysicalActivity);
        sb.append("  Duration : ").append(DateUtils.formatElapsedTime(getDuration()));
        sb.append(" Distance : ").append(getDistance());
        // Multiplying m/s by 3.6 gives km/h.
        sb.append(" Speed : ").append(getSpeed()).append(" m/s , ")
                .append(getSpeed() * 3.6)
                .append(" km/h ");
        sb.append("  SleepState : ").append(mSleepState);
        sb.append("  UUID : ").append(mUUID);
        for (LocationContent location : getLocationContentList()) {
            sb.append("\n");
            try {
                sb.append(location.toJSONObject().toString());
            } catch (Throwable e) {
                //Ignored
            }
        }
        for (StepContent step : getStepContentList()) {
            sb.append("\n");
            try {
                sb.append(step.toJSONObject().toString());
            } catch (Throwable e) {
                //Ignored
            }
        }
        for (StepContent step : getSoftwareStepContentList()) {
            sb.append("\n");
            try {
                sb.append(step.toJSONObject().toString());
            } catch (Throwable e) {
                //Ignored
            }
        }
        for (BodyMetricsContent bodyMetrics : getBodyMetricContentList()) {
            sb.append("\n");
            try {
                sb.append(bodyMetrics.toJSONObject().toString());
            } catch (Throwable e) {
                //Ignored
            }
        }
        sb.append("\n");
        sb.append("  SourceInfo : ").append(mSourceInfoString);
        return sb.toString();
    }

    /**
     * Each getter returns a new list, so callers can't change the session's lists through it,
     * though the elements are shared.
     */
    public synchronized List<StepContent> getStepContentList() {
        return new ArrayList<>(mStepContentList);
    }

    public synchronized List<StepContent> getSoftwareStepContentList() {
        return new ArrayList<>(mSoftwareStepContentList);
    }

    public synchronized List<ApplicationContent> getApplicationContentList() {
        return new ArrayList<>(mApplicationContentList);
    }

    public synchronized List<MusicContent> getMusicContentList() {
        return new ArrayList<>(mMusicContentList);
    }

    /**
     * Returns the filtered locations, not the raw ones added through addLocationContent.
     */
    public synchronized List<LocationContent> getLocationContentList() {
        return new ArrayList<>(mFilteredLocationContentList);
    }

    public synchronized List<BodyMetricsContent> getBodyMetricContentList() {
        return new ArrayList<>(mBodyMetricContentList);
    }

    public boolean isClosed() {
        return mClosed;
    }

    /**
     * True only for a non-empty source info string whose parsed type is SMART_BAND.
     */
    public boolean isSmartBandSession() {
        return mSourceInfoString != null
                && !mSourceInfoString.isEmpty()
                && SourceInfo.Type.SMART_BAND ==
                SourceInfo.fromString(mSourceInfoString).getSourceType();
    }

    /**
     * Merge a session with this session.
     *
     * @param session The session to merge with.
     */
    public synchronized void mergeWith(Session session) {
        // Appends the other session's content and moves the end time to the other's end if that is
        // later. Because extendSession throws on a closed session, this session must still be
        // open; nothing is removed as a duplicate or re-sorted.
        Logger.d(LogcatCategory.SESSION,
                "Merging session "
                        + getUUID().toString()
                        + " with "
                        + session.getUUID().toString());

        // Runs only when the other session ends after this one starts. For example, if this one
        // starts at 10000 ms and the other ends at 8000 ms, the method only logs.
        if (getStartTime() < session.getEndTime()) {
            extendSession(session.getEndTime());
            mApplicationContentList.addAll(session.getApplicationContentList());
            mBodyMetricContentList.addAll(session.getBodyMetricContentList());
            // The other session's filtered locations feed both lists here, since
            // getLocationContentList returns only filtered locations.
            mFilteredLocationContentList.addAll(session.getLocationContentList());
            mLocationContentList.addAll(session.getLocationContentList());
            mMusicContentList.addAll(session.getMusicContentList());
            mSoftwareStepContentList.addAll(session.getSoftwareStepContentList());
            // Step lists are appended as they are, without the minute splitting of
            // addStepContentInternal.
            mStepContentList.addAll(session.getStepContentList());
        } else {
            Logger.d(LogcatCategory.SESSION,
                    "Failed to merge sessions. Start time of this session must be before end time "
                            + "of the other session.");
        }
    }
}
