/*
 * Lists the activity kinds a result can score. Each is paired with the string that getServerType
 * returns; TRANSPORTATION returns "Car".
 */
package com.velnenor.lifelog.logger.engine.model;

public enum ActivityType {
    STILL("Still"),
    WALK("Walk"),
    RUN("Run"),
    BICYCLE("Bicycle"),
    SLEEP("Sleep"),
    TRANSPORTATION("Car"),
    BOOKMARK("Bookmark"),
    IGNORED("Ignored"),
    STOPPED("Stopped");

    private final String mServerType;

    ActivityType(String serverType){
        this.mServerType = serverType;
    }

    public String getServerType() {
        return this.mServerType;
    }
}
