package com.velnenor.lifelog.mapcompability;

/**
 * Data container class containing a location id, a name for the location type and the icons
 * shown on the map (active and inactive icons).
 */
public class MapLocationType {

    private final String mType;
    private final String mName;
    private final String mLocation;
    private final int mActiveIcon;
    private final int mIcon;

    /**
     * Argument order differs from field order: location comes first, then type and name.
     */
    public MapLocationType(String location, String type, String name, int activeIcon, int icon) {
        mLocation = location;
        mType = type;
        mName = name;
        mActiveIcon = activeIcon;
        mIcon = icon;
    }

    public String getType() {
        return mType;
    }

    public String getLocation() {
        return mLocation;
    }

    public String getName() {
        return mName;
    }

    /**
     * True selects the active icon, false the normal one; both are returned exactly as given to
     * the constructor.
     */
    public int getMapIcon(boolean isActiveIcon) {
        return isActiveIcon ? mActiveIcon : mIcon;
    }
}
