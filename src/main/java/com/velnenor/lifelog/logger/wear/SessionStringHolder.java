/*
 * Holds one session string and its source-info string, as unpacked from a Wear data map, printable
 * through toString.
 */
package com.velnenor.lifelog.logger.wear;

public class SessionStringHolder {

    final String mSession;
    final String mSourceInfo;

    public SessionStringHolder(String session, String sourceInfo) {
        mSession = session;
        mSourceInfo = sourceInfo;
    }

    @Override
    public String toString() {
        return " Session was  : " + mSession + " from source : " + mSourceInfo;
    }
}
