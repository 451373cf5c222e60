package com.velnenor.lifelog.ui.map;

/**
 * MapLocationType class which contains information of location type
 *
 */
public final class MapLocationType {
    /**
     * This holds a "lat,lng" string that GoogleMapDelegate.getLatLngByLocation parses. The class
     * does not override equals, so the marker cache matches instances by identity.
     */
    private final String mLocation;
    private final String mName;
    private final String mType;
    private final int mActiveIcon;
    private final int mIcon;

    /**
     * MapLocationType constructor
     * @param location Location of point
     * @param type Type of location
     * @param name Name of the location
     * @param activeIcon Active icon id
     * @param icon Icon id for default icon
     */
    public MapLocationType(final String location,
                           final String type,
                           final String name,
                           final int activeIcon,
                           final int icon) {
        mLocation = location;
        mType = type;
        mName = name;
        mActiveIcon = activeIcon;
        mIcon = icon;
    }

    /**
     * Get location type
     * @return Location type
     */
    public String getType() {
        return mType;
    }

    /**
     * Get location
     * @return Location points
     */
    public String getLocation() {
        return mLocation;
    }

    /**
     * Get location name
     * @return Location name
     */
    public String getName() {
        return mName;
    }

    /**
     * Get icon id
     * @param active true for the active icon, false for the default icon
     * @return Icon Id
     */
    public int getMapIcon(boolean active) {
        // GoogleMapDelegate passes its isDefault flag here, so isDefault true selects the active
        // icon.
        return active ? mActiveIcon : mIcon;
    }
}
