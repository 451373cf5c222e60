package com.velnenor.lifelog.logger.service;

/**
 * The response of the status-code and the message from the Lifelog web-service.
 */
public class LifelogResponse {

    /**
     * All fields are final, so a response never changes once it is built.
     */
    private final int mStatusCode;
    private final String mMessage;
    private final long mRetryAfter;

    /**
     * Values are stored as given with no range checks, and a null message is returned unchanged by
     * getMessage.
     */
    public LifelogResponse(final int aStatusCode, final String aMessage,
            final long retryAfter) {
        mStatusCode = aStatusCode;
        mMessage = aMessage;
        mRetryAfter = retryAfter;
    }

    /**
     * The status-code which could either be an error code or a sucess code.
     */
    public int getStatusCode() {
        return mStatusCode;
    }

    /**
     * The message of the status-code if there is an message.
     */
    public String getMessage() {
        return mMessage;
    }

    /**
     * The delay that should be used for when to retry after a server error.
     */
    public long getRetryAfter() {
        return mRetryAfter;
    }
}
