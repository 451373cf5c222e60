/*
 * Wraps a server reply to a challenge operation: a message, a message code and optional challenge
 * data, mapped by Gson or built directly.
 */
package com.velnenor.lifelog.model.challenges;

import com.google.gson.annotations.SerializedName;

public class ChallengeServerResponse {
    /**
     * Known operation names, message values and error codes, kept as plain strings for comparing
     * against the reply fields; nothing in this class checks them.
     */
    public static final String OP_ACCEPT = "operation-accept";
    public static final String OP_DISMISS = "operation-dismiss";
    public static final String MESSAGE_OK = "OK";
    public static final String MESSAGE_FAILED = "FAILED";
    public static final String ERROR_CLAIM_WRONG_STATE = "operation-claim-wrong-state";
    public static final String ERROR_TYPE_ALREADY_ACTIVE = "currentChallenge-type-already-active";
    public static final String ERROR_DISMISS_CANNOT_REMOVE = "operation-dismiss-cannot-remove";
    @SerializedName("message")
    private String mMessage;
    @SerializedName("messageCode")
    private String mMessageCode;
    @SerializedName("messageData")
    private ChallengeServerResponseData mData;

    /**
     * Leaves mData null; attach the data later with setData when the reply has it.
     */
    public ChallengeServerResponse(String message, String messageCode) {
        mMessage = message;
        mMessageCode = messageCode;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getMessageCode() {
        return mMessageCode;
    }

    public ChallengeServerResponseData getData() {
        return mData;
    }

    public void setData(ChallengeServerResponseData data) {
        mData = data;
    }
}
