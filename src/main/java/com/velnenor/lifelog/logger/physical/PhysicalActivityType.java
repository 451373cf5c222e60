/*
 * Maps each physical activity to the string sent to the server through getServerType; the string
 * can differ from the constant name, as TRANSPORTATION sends "Car".
 */
package com.velnenor.lifelog.logger.physical;

/**
 * An enumeration representing different physical activity types
 */
public enum PhysicalActivityType {

    STILL("Still"),
    WALK("Walk"),
    RUN("Run"),
    BICYCLE("Bicycle"),
    SLEEP("Sleep"),
    TRANSPORTATION("Car"),
    BOOKMARK("Bookmark"),
    IGNORED("Ignored");

    private final String mServerType;

    private PhysicalActivityType(String serverString) {
        mServerType = serverString;
    }

    public String getServerType() {
        return mServerType;
    }

}
