/*
 * Mutable holder for an int version, which GetVersion fills as an output argument.
 */
package com.velnenor.lifelog.logger.physical.core;

public class LCVersion
{
    private int mVersion;

    public int getVersion() {
        return mVersion;
    }

    public void setVersion(int version) {
        mVersion = version;
    }
}
