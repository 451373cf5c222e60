/*
 * Models one challenge and turns server JSON into challenges with their state-specific UI
 * components. parseChallenges reads the root object's "challenges" array.
 * parseJsonArrayToChallengesList then lets Gson fill the annotated fields of each element and
 * keeps the raw "listItem" and "detailView" objects as strings. Those strings become component
 * objects only when prepareComponents switches on the state, and the two getPrepared accessors
 * throw until that call has run. The long constructor builds a challenge from values already split
 * out rather than from JSON, and it parses only the click action right away.
 */
package com.velnenor.lifelog.model.challenges;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.activityengine.analytics.google.ReleaseType;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.activityengine.model.Config;
import com.velnenor.lifelog.model.challenges.Components.AbstractChallengeComponent;
import com.velnenor.lifelog.model.challenges.Components.AbstractDetailWithProgressComponent;
import com.velnenor.lifelog.model.challenges.Components.ActionComponent;
import com.velnenor.lifelog.model.challenges.Components.AvailableDetailComponent;
import com.velnenor.lifelog.model.challenges.Components.AvailableListComponent;
import com.velnenor.lifelog.model.challenges.Components.CompletedInProgressFailedListComponent;
import com.velnenor.lifelog.model.challenges.Components.DoneAndCompletedDetailComponent;
import com.velnenor.lifelog.model.challenges.Components.DoneListComponent;
import com.velnenor.lifelog.model.challenges.Components.FailedDetailComponent;
import com.velnenor.lifelog.model.challenges.Components.InProgressDetailComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Challenge {
    /**
     * Root key of the server response; its array holds the challenges.
     */
    private static final String CHALLENGES = "challenges";
    /**
     * Keys of the nested list and detail objects, which are kept as raw JSON strings until
     * prepareComponents parses them.
     */
    private static final String CHALLENGE_LIST_COMPONENT = "listItem";
    private static final String CHALLENGE_DETAIL_COMPONENT = "detailView";

    @SerializedName("id")
    private String mChallengeId;

    @SerializedName("defId")
    private String mDefId;

    @SerializedName("progress")
    private int mProgress;

    @SerializedName("state")
    private String mState;

    @SerializedName("requirements")
    private ChallengeRequirement mRequirements;

    @SerializedName("startAt")
    private long mStartAt;

    @SerializedName("endAt")
    private long mEndAt;

    @SerializedName("finishedAt")
    private long mFinishedAt;

    @SerializedName("title")
    private String mTitle;

    @SerializedName("theme")
    private ChallengeTheme mTheme;

    /**
     * These are not bound to the listItem and detailView keys, so the parser or the constructor
     * copies those objects in as strings.
     */
    private String mListComponentJSONString;
    private String mDetailComponentJSONString;
    /**
     * prepareComponents sets this true once both components are built, and nothing sets it back,
     * so later state changes keep the old components until prepareComponents runs again.
     */
    private boolean mIsComponentsReady = false;

    @SerializedName("onClickAction")
    private ActionComponent mOnClickAction;

    private boolean mIsMiniCardDismissed;

    // The states a challenge can be in.
    public static final String STATE_AVAILABLE = "available";
    public static final String STATE_DONE = "done";
    public static final String STATE_COMPLETED = "completed";
    /**
     * These strings must match the server's state values exactly, because both component switches
     * compare against them.
     */
    public static final String STATE_IN_PROGRESS = "inprogress";
    public static final String STATE_FAILED = "failed";

    /**
     * Built from the raw strings by prepareComponents and null before that; the list component
     * stays unchanged when the state matches no case.
     */
    private AbstractChallengeComponent mListComponent;
    private AbstractDetailWithProgressComponent mDetailComponent;

    /**
     * Builds a challenge from separate values instead of JSON. Type, steps and duration become a
     * ChallengeRequirement, theme becomes the background colour of a ChallengeTheme, and the list
     * and detail JSON are stored unparsed.
     */
    public Challenge(String id, String defId, int progress, String state, String type, int steps,
            String duration, long startAt, long endAt, long finishedAt, String title, String theme,
            String listJSONString, String detailsJSONString, String actionString,
            boolean isDismissed) {

        mChallengeId = id;
        mDefId = defId;
        mProgress = progress;
        mState = state;
        mRequirements = new ChallengeRequirement(type, steps, duration);
        mStartAt = startAt;
        mEndAt = endAt;
        mFinishedAt = finishedAt;
        mTitle = title;
        mTheme = new ChallengeTheme(theme);
        mListComponentJSONString = listJSONString;
        mDetailComponentJSONString = detailsJSONString;
        // A null action string leaves mOnClickAction null. Otherwise Gson parses it here, so
        // malformed JSON makes the constructor throw.
        if (actionString != null) {
            mOnClickAction = new Gson().fromJson(actionString, ActionComponent.class);
        }
        mIsMiniCardDismissed = isDismissed;
    }

    /**
     * Identity is the challenge id together with the state, so the same challenge in two states is
     * unequal; hashCode hashes the same two fields to stay consistent.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        Challenge that = (Challenge) obj;
        return Objects.equals(mChallengeId, that.mChallengeId) &&
                Objects.equals(mState, that.mState);
    }

    /**
     * setState changes mState, so changing the state of a challenge held in a hash set or used as
     * a map key changes its hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(mChallengeId, mState);
    }

    public String getChallengeId() {
        return mChallengeId;
    }

    public String getDefId() {
        return mDefId;
    }

    public int getProgress() {
        return mProgress;
    }

    public String getState() {
        return mState;
    }

    /**
     * This does not rebuild the prepared components; call prepareComponents again so they match
     * the new state.
     */
    public void setState(String state) {
        mState = state;
    }

    public ChallengeRequirement getRequirements() {
        return mRequirements;
    }

    /**
     * Returns the raw listItem JSON string; the parsed object comes from getPreparedListComponent.
     */
    public String getListComponent() {
        return mListComponentJSONString;
    }

    public String getDetailComponent() {
        return mDetailComponentJSONString;
    }

    /**
     * Method for parsing a Challenge JsonArray into a list of Challenge objects.
     *
     * @param challengesArray the JsonArray of all challenges
     * @return a list of Challenges from the JsonArray
     */
    public static List<Challenge> parseJsonArrayToChallengesList(JsonArray challengesArray) {
        Gson gson = new Gson();
        List<Challenge> challenges = new ArrayList<>();

        for (JsonElement challengesElement : challengesArray) {
            // Gson fills the annotated fields first. Each element must be a JSON object, or
            // getAsJsonObject throws.
            Challenge challenge = gson.fromJson(challengesElement, Challenge.class);
            JsonObject challengeObj = challengesElement.getAsJsonObject();
            // The nested objects are turned back into strings with toString so they can be parsed
            // by state later; a missing key returns null and leaves the string null.
            JsonObject listItemObj = challengeObj.getAsJsonObject(CHALLENGE_LIST_COMPONENT);

            if (listItemObj != null) {
                challenge.mListComponentJSONString = listItemObj.toString();
            }

            JsonObject detailsObj = challengeObj.getAsJsonObject(CHALLENGE_DETAIL_COMPONENT);
            if (detailsObj != null) {
                challenge.mDetailComponentJSONString = detailsObj.toString();
            }

            challenges.add(challenge);
        }

        return challenges;
    }

    /**
     * Method for parsing all Challenges from a raw JSON string response from the server.
     *
     * @param context the context
     * @param data    data in string format containing all challenges
     * @return a list of Challenge objects, or null if the data could not be parsed
     */
    public static List<Challenge> parseChallenges(Context context, String data) {
        // Stays null when parsing fails, so callers get null rather than an empty list.
        List<Challenge> challenges = null;
        try {
            JsonParser parser = new JsonParser();
            // Only JsonSyntaxException is caught below. A root that is not an object, or a missing
            // "challenges" array, raises other runtime exceptions that reach the caller.
            JsonObject rootObj = parser.parse(data).getAsJsonObject();
            JsonArray challengesArray = rootObj.getAsJsonArray(CHALLENGES);

            challenges = parseJsonArrayToChallengesList(challengesArray);
        } catch (JsonSyntaxException e) {
            // Outside live builds the raw payload also goes to analytics logging. In every build
            // the exception is reported through the GOOGLE analytics service and the data is
            // logged as an error.
            if (Config.RELEASE_TYPE != ReleaseType.LIVE) {
                Logger.toAnalytics(data);
            }

            Analytics.createBuilder(AnalyticService.GOOGLE)
                    .setAccountType(AccountType.CLIENT)
                    .addUserEvent(EventFactory.createExceptionEvent(e))
                    .reportEvents();
            Logger.e(data);
        }

        return challenges;
    }

    public ChallengeTheme getTheme() {
        return mTheme;
    }

    public long getStartTime() {
        return mStartAt;
    }

    public long getEndTime() {
        return mEndAt;
    }

    public long getFinishedAt() {
        return mFinishedAt;
    }

    public String getTitle() {
        return mTitle;
    }

    public ActionComponent getActionComponent() {
        return mOnClickAction;
    }

    public boolean isMiniCardDismissed() {
        return mIsMiniCardDismissed;
    }

    public void setMiniCardDismissed(boolean state) {
        mIsMiniCardDismissed = state;
    }

    /**
     * Synchronized with prepareComponents, so a reader sees the flag and the component fields
     * together.
     */
    public synchronized AbstractChallengeComponent getPreparedListComponent() {
        if (!mIsComponentsReady) {
            throw new IllegalStateException("Must call Challenge#prepareComponents before getting them");
        }
        return mListComponent;
    }

    public synchronized AbstractDetailWithProgressComponent getPreparedDetailsComponent() {
        if (!mIsComponentsReady) {
            throw new IllegalStateException("Must call Challenge#prepareComponents before getting them");
        }
        return mDetailComponent;
    }

    public synchronized void prepareComponents() {
        // The stored listItem string must hold a JSON object. A null state makes the switch throw,
        // and a state outside the five constants matches no case.
        String jsonString = getListComponent();
        JsonParser p = new JsonParser();
        JsonObject challengeObj = p.parse(jsonString).getAsJsonObject();
        Gson gson = new Gson();

        switch (getState()) {
            case Challenge.STATE_AVAILABLE: {
                AvailableListComponent availableComponent = gson.fromJson(challengeObj, AvailableListComponent.class);
                mListComponent = availableComponent;
                break;
            }
            case Challenge.STATE_IN_PROGRESS: {
                // In-progress, failed and completed share one list component class; only available
                // and done have their own.
                CompletedInProgressFailedListComponent inProgressComponent = gson.fromJson(challengeObj, CompletedInProgressFailedListComponent.class);
                mListComponent = inProgressComponent;
                break;
            }
            case Challenge.STATE_FAILED: {
                CompletedInProgressFailedListComponent failedComponent = gson.fromJson(challengeObj, CompletedInProgressFailedListComponent.class);
                mListComponent = failedComponent;
                break;
            }
            case Challenge.STATE_COMPLETED: {
                CompletedInProgressFailedListComponent completedComponent = gson.fromJson(challengeObj, CompletedInProgressFailedListComponent.class);
                mListComponent = completedComponent;
                break;
            }
            case Challenge.STATE_DONE: {
                DoneListComponent doneComponent = gson.fromJson(challengeObj, DoneListComponent.class);
                mListComponent = doneComponent;
                break;
            }
        }

        // Delegates to the static parser, which can also be called on a raw detail string without
        // a Challenge instance.
        mDetailComponent = parseDetailsComponent(mState, mDetailComponentJSONString);
        // Set last, so the getters report ready only after both components are assigned.
        mIsComponentsReady = true;
    }

    /**
     * Maps a state to its detail class. Available, in progress and failed each have their own
     * class, completed and done share DoneAndCompletedDetailComponent, and any other state returns
     * null. The string must hold a JSON object.
     */
    public static AbstractDetailWithProgressComponent parseDetailsComponent(String state,
            String detailJSONString) {
        JsonParser p = new JsonParser();
        JsonObject challengeObj = p.parse(detailJSONString).getAsJsonObject();
        Gson gson = new Gson();
        AbstractDetailWithProgressComponent detailComponent = null;

        switch (state) {
            case Challenge.STATE_AVAILABLE: {
                AvailableDetailComponent availableComponent = gson.fromJson(challengeObj, AvailableDetailComponent.class);
                detailComponent = availableComponent;
                break;
            }
            case Challenge.STATE_IN_PROGRESS: {
                InProgressDetailComponent inProgressComponent = gson.fromJson(challengeObj, InProgressDetailComponent.class);
                detailComponent = inProgressComponent;
                break;
            }
            case Challenge.STATE_FAILED: {
                FailedDetailComponent failedComponent = gson.fromJson(challengeObj, FailedDetailComponent.class);
                detailComponent = failedComponent;
                break;
            }
            case Challenge.STATE_COMPLETED: {
                DoneAndCompletedDetailComponent completedComponent = gson.fromJson(challengeObj, DoneAndCompletedDetailComponent.class);
                detailComponent = completedComponent;
                break;
            }
            case Challenge.STATE_DONE: {
                DoneAndCompletedDetailComponent doneComponent = gson.fromJson(challengeObj, DoneAndCompletedDetailComponent.class);
                detailComponent = doneComponent;
                break;
            }
        }

        return detailComponent;
    }
}
