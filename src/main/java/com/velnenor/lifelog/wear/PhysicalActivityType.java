package com.velnenor.lifelog.wear;

/**
 * Enumeration of supported physical activity types. Provides the server values.
 */
public enum PhysicalActivityType {
    /** Stationary state while not sleeping. */
    STILL("Still"),
    /** User is walking. */
    WALK("Walk"),
    /** User is running. */
    RUN("Run"),
    /** User is riding a bicycle. */
    BICYCLE("Bicycle"),
    /** Sleep state of the user. */
    SLEEP("Sleep"),
    /** Being transported in car, bus, tram or train. */
    TRANSPORTATION("Car"),
    /** Bookmarked activity. */
    BOOKMARK("Bookmark"),
    /** User wants to ignore the detected activity. */
    IGNORED("Ignored");

    /** The activity string representation used in the Lifelog server. */
    private final String mServerType;

    /**
     * Creates an instance with the specified attributes.
     *
     * @param serverString
     *            The corresponding value for the Lifelog Server.
     */
    PhysicalActivityType(final String serverString) {
        // The server string need not match the constant name: TRANSPORTATION is sent as "Car".
        mServerType = serverString;
    }

    /**
     * Returns the corresponding string representation for the Lifelog Server.
     *
     * @return The server value.
     */
    public String getServerType() {
        // PhysicalLog stores and uploads this string, not the enum name. Changing a server string
        // therefore changes both new rows and uploads.
        return mServerType;
    }
}
