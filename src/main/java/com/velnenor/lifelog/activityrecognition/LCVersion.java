package com.velnenor.lifelog.activityrecognition;

/**
 * This class contains the version of activity analysis library.
 */
public class LCVersion {
    //! Version information.
    private int mVersion;

    public int getVersion() {
        return mVersion;
    }

    /**
     * GetVersion fills this through an LCVersion object supplied by the caller.
     */
    public void setVersion(int Version) {
        this.mVersion = Version;
    }

}
