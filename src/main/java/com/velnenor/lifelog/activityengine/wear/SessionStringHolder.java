package com.velnenor.lifelog.activityengine.wear;

/**
 * Holds a session and the source info it came from.
 */
public class SessionStringHolder {

    public final String mSession;
    public final String mSourceInfo;

    /**
     * Built by getSessionHolders. Either value is null when the received DataMap lacks its key.
     */
    SessionStringHolder(String session, String sourceInfo) {
        mSession = session;
        mSourceInfo = sourceInfo;
    }

    @Override
    public String toString() {
        return " Session was  : "
                + mSession
                + " from source : " + mSourceInfo;
    }
}
