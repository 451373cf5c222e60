package com.velnenor.lifelog.model.cards;

import com.google.gson.annotations.SerializedName;

/**
 * Stores the information that is passed to the server as an action.
 */
public class Body {

    /**
     * The action the server should perform when receiving this body
     */
    @SerializedName("action")
    private String mAction;

    public static final String CHALLENGE_OPERATION = "op";

    /**
     * These are plain strings. Gson does not check mOperation against them, so any other value is
     * kept as received.
     */
    public static final String OPERATION_RETRY = "retry";

    public static final String OPERATION_ACCEPT = "accept";

    public static final String OPERATION_DISMISS = "dismiss";

    public static final String OPERATION_CLAIM = "claim";

    /**
     * The operation tag used in the body of the request. Available values are "accept", "claim",
     * "retry", and "dismiss".
     */
    @SerializedName("operation")
    private String mOperation;

    /**
     * Null when the body has no "operation" key.
     */
    public String getOperation() {
        return mOperation;
    }

    public String getAction() {
        return mAction;
    }

}
