package com.velnenor.lifelog.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.activityengine.logging.Logger;

/**
 * POJO to contain the errors from the LifeLog API
 */
public class ServerError {
    /**
     * Gson fills these fields by the JSON keys in the annotations. Keys absent from the response
     * leave ints at 0 and strings at null.
     */
    @SerializedName("status")
    private int mStatus;

    @SerializedName("messageCode")
    private String mMessageCode;

    @SerializedName("code")
    private int mCode;

    @SerializedName("message")
    private String mMessage;

    @SerializedName("developerMessage")
    private String mDeveloperMessage;

    @SerializedName("error")
    private String mError;

    /**
     * This key and "error" use snake case, unlike the other keys.
     */
    @SerializedName("error_description")
    private String mErrorDescription;

    @SerializedName("stackTrace")
    private String mStackTrace;

    /**
     *  Gets the status that has been set. Returns 0 if not set.
     */
    public int getStatus() {
        return mStatus;
    }

    /**
     * Gets the stack trace
     */
    public String getStackTrace() {
        return mStackTrace;
    }

    /**
     * Sets the status.
     */
    public void setStatus(int status) {
        mStatus = status;
    }

    /**
     * Gets the code that has been set. Returns 0 if not set.
     */
    public int getCode() {
        return mCode;
    }

    /**
     * Sets the code.
     */
    public void setCode(int code) {
        mCode = code;
    }

    /**
     * Gets the message that has been set. Returns null if not set.
     */
    public String getMessage() {
        return mMessage;
    }

    /**
     * Sets the message.
     */
    public void setMessage(String message) {
        mMessage = message;
    }

    /**
     * Gets the developer message that has been set. Returns null if not set.
     */
    public String getDeveloperMessage() {
        return mDeveloperMessage;
    }

    /**
     * Sets the developer message.
     */
    public void setDeveloperMessage(String developerMessage) {
        mDeveloperMessage = developerMessage;
    }

    /**
     * Copy the values from an error
     */
    public void copyValuesFrom(ServerError error) {
        // Every field except mStackTrace is copied, so this object keeps its own stack trace. A
        // null error throws NullPointerException.
        mCode = error.getCode();
        mStatus = error.getStatus();
        mMessage = error.getMessage();
        mDeveloperMessage = error.getDeveloperMessage();
        mError = error.getError();
        mErrorDescription = error.getErrorDescription();
        mMessageCode = error.getMessageCode();
    }

    /**
     * Get the error variable.
     * @return the error variable, null if not set
     */
    public String getError() {
        return mError;
    }

    /**
     * Set the error variable.
     */
    public void setError(String error) {
        mError = error;
    }

    /**
     * Get the error description.
     */
    public String getErrorDescription() {
        return mErrorDescription;
    }

    /**
     * Get the server error code.
     * @return the server error code if set, null if not set.
     */
    public String getMessageCode() {
        return mMessageCode;
    }

    /**
     * Set the error description.
     */
    public void setErrorDescription(String errorDescription) {
        mErrorDescription = errorDescription;
    }

    @Override
    public String toString() {
        // messageCode is left out of this text.
        String error =  " code: " + mCode + ", status: " + mStatus + ", message: " + mMessage + ", developerMessage: "
                + mDeveloperMessage + ", error: " + mError + ", error_description: " + mErrorDescription + ", stackTrace: "
                + mStackTrace;
        return error;
    }

    /**
     * Parse the error data into a {@link ServerError} object
     * @param errorDataString the data to be parsed
     * @return a converted {@link ServerError}. NULL if not able do convert the data.
     */
    public static ServerError parseServerErrorResponse(String errorDataString) {
        // Stays null for a null or empty string and for malformed JSON, so callers must check for
        // null.
        ServerError error = null;
        if (!TextUtils.isEmpty(errorDataString)) {
            try {
                Gson gson = new Gson();
                error = gson.fromJson(errorDataString, ServerError.class);
            } catch (JsonSyntaxException se) {
                // Malformed JSON is reported as an analytics exception event and the raw string is
                // logged. The method then returns null instead of throwing.
                Event exceptionEvent = EventFactory.createExceptionEvent(se);
                Analytics.createBuilder(AnalyticService.GOOGLE)
                        .setAccountType(AccountType.CLIENT)
                        .addUserEvent(exceptionEvent)
                        .reportEvents();
                Logger.d(errorDataString);
            }
        }
        return error;
    }
}
