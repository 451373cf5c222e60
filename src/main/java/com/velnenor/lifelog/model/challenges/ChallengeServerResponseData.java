/*
 * Holds the challenge data of a server reply: ids, state, title, type, duration and timestamps,
 * mapped by Gson from short keys such as cid and pid.
 */
package com.velnenor.lifelog.model.challenges;

import com.google.gson.annotations.SerializedName;

public class ChallengeServerResponseData {
    @SerializedName("cid")
    private String mChallengeId;

    @SerializedName("pid")
    private String mPlayerId;

    @SerializedName("defId")
    private String mDefId;

    @SerializedName("duration")
    private String mDuration;

    @SerializedName("state")
    private String mState;

    @SerializedName("title")
    private String mTitle;

    @SerializedName("type")
    private String mType;

    /**
     * Both timestamps stay as the server's strings and are not parsed into times.
     */
    @SerializedName("updatedAt")
    private String mUpdatedAt;

    @SerializedName("createdAt")
    private String mCreatedAt;

    /**
     * Sets only the definition id, challenge id and title, so every other field stays null.
     * Duration and type have no getter here.
     */
    public ChallengeServerResponseData(String defId, String challengeId, String title) {
        mDefId = defId;
        mChallengeId = challengeId;
        mTitle = title;
    }

    public String getPlayerId() {
        return mPlayerId;
    }

    public String getChallengeId() {
        return mChallengeId;
    }

    public String getState() {
        return mState;
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }

    public String getCreatedAt() {
        return mCreatedAt;
    }

    public String getChallengeTitle() {
        return mTitle;
    }

    public String getChallengeDefinitionId() {
        return mDefId;
    }
}
