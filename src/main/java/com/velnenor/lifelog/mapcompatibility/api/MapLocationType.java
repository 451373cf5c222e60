package com.velnenor.lifelog.mapcompatibility.api;

/**
 * Location type of a location that can be shown on the map.
 */
public final class MapLocationType {

    private final String mLocation;
    private final String mType;
    private final String mName;
    private final int mActiveIcon;
    /**
     * All fields are final and set only here, so an instance never changes after construction.
     */
    private final int mIcon;

    /**
     * Constructs a MapLocationType object.
     *
     * @param location The location that has this type.
     * @param type The name of the location type.
     * @param name The name of the location.
     * @param activeIcon The id of the active icon to use.
     * @param icon The id of the default icon to use.
     */
    public MapLocationType(String location, String type, String name, int activeIcon, int icon) {
        // Null values are not checked and are returned as given by the getters.
        mLocation = location;
        mType = type;
        mName = name;
        mActiveIcon = activeIcon;
        mIcon = icon;
    }

    /**
     * Returns the name of the location type.
     *
     * @return The name of the location type as a string.
     */
    public String getType() {
        return mType;
    }

    /**
     * Returns the location that has this location type.
     *
     * @return The location as a string.
     */
    public String getLocation() {
        return mLocation;
    }

    /**
     * Returns the name of the location.
     *
     * @return The name of the location as a string.
     */
    public String getName() {
        return mName;
    }

    /**
     * Returns the id of the MapIcon of this location type.
     *
     * @param active If this type of location is currently focused by the user.
     * @return The id of the MapIcon.
     */
    public int getMapIcon(boolean active) {
        // active selects the focused icon; both are the ids given to the constructor.
        return active ? mActiveIcon : mIcon;
    }

}
