/*
 * Describes a named place of a given type. Its location is kept as a "lat,lng" string, from which
 * a map LatLng is derived, and the type is used to pick a drawable icon. The constructor resolves
 * the icon once from the Context's string resources and tries to parse the coordinates. The LatLng
 * field is transient, so after Java deserialization it is null until getLatLng parses it again.
 * The three strings are exposed to Gson as "location", "type" and "name", and only they decide
 * equality and the hash code.
 */
package com.velnenor.lifelog.model;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.logging.Logger;

import java.io.Serializable;

public class LocationType implements Serializable {

    /**
     * The UID.
     */
    private static final long serialVersionUID = 1L;

    @Expose
    @SerializedName("location")
    private String mLocation;

    @Expose
    @SerializedName("type")
    private String mType;

    @Expose
    @SerializedName("name")
    private String mName;

    private int mMapIcon;


    private transient LatLng mLatLng;

    /**
     * Constructor.
     *
     * @param context  The Context
     * @param location The location string.
     * @param type     The type of the location.
     * @param name     The name of the bookmark.
     */
    public LocationType(final Context context, final String location, final String type, final String name) {
        mLocation = location;
        mType = type;
        mName = name;
        // Only this step needs the Context; the resolved id is stored, so the getters need no
        // Context later.
        setIcons(context, type);
        if (mLocation != null) {
            // Only a string that splits into exactly two parts is parsed, e.g. "59.3,18.0" gives
            // LatLng(59.3, 18.0), while "59.3" or "1,2,3" leave mLatLng null. A part that is not a
            // number is logged and also leaves it null.
            String[] locationSplit = mLocation.split(",");
            if (locationSplit.length == 2) {
                try {
                    mLatLng = new LatLng(Double.parseDouble(locationSplit[0]),
                            Double.parseDouble(locationSplit[1]));
                } catch (NumberFormatException e) {
                    Logger.d("Failed to parse location to LatLng");
                }
            }
        }
    }

    /**
     * Gets the value of type.
     *
     * @return the valuse of type.
     */
    public String getType() {
        return mType;

    }

    /**
     * Gets the value of name.
     *
     * @return the value of name.
     */
    public String getName() {
        return mName;
    }

    /**
     * Gets the value of location.
     *
     * @return the value of the location.
     */
    public String getLocation() {
        return mLocation;
    }

    public int getMapIcon() {
        return mMapIcon;
    }

    /**
     * The resources hold one map icon per type, used for the focused and the plain marker alike.
     */
    public int getMapIcon(boolean active) {
        // The active flag is not read; this returns the same id as getMapIcon().
        return mMapIcon;
    }

    /**
     * The icon of the type (the building drawn at the place), 0 when the type is null.
     */
    public int getIcon() {
        return mMapIcon;
    }

    public LatLng getLatLng() {
        // The parse is retried while the result is still null, so a malformed location is parsed
        // again on each call and keeps returning null.
        if (mLatLng == null && mLocation != null) {
            String[] locationSplit = mLocation.split(",");
            if (locationSplit.length == 2) {
                try {
                    mLatLng = new LatLng(Double.parseDouble(locationSplit[0]),
                            Double.parseDouble(locationSplit[1]));
                } catch (NumberFormatException e) {
                    Logger.d("Failed to parse location to LatLng");
                }
            }
        }
        return mLatLng;
    }

    private void setIcons(final Context context, final String locationType) {
        // A null type leaves the id at 0, which is not a valid resource id.
        int mapIcon = 0;
        Resources res = context.getResources();

        if (locationType != null) {
            // Matching ignores letter case and compares against the localized resource strings, so
            // the type-to-icon mapping follows the current resources; e.g. a type equal to the
            // building_home string in any case gets the home icon.
            if (locationType.equalsIgnoreCase(res.getString(R.string.building_home))) {
                mapIcon = R.drawable.ic_place_map_home;
            } else if (locationType.equalsIgnoreCase(res.getString(R.string.building_office))) {
                mapIcon = R.drawable.ic_place_map_work;
            } else if (locationType.equalsIgnoreCase(res.getString(R.string.building_school))) {
                mapIcon = R.drawable.ic_place_map_school;
            } else if (locationType.equalsIgnoreCase(res.getString(R.string.building_suggested))) {
                mapIcon = R.drawable.ic_place_map_other_suggested;
            } else {
                // Any other non-null type, including an empty string, falls back to
                // ic_place_map_other.
                mapIcon = R.drawable.ic_place_map_other;
            }
        }

        mMapIcon = mapIcon;
    }

    @Override
    public int hashCode() {
        // Combines the three strings with the usual multiply-by-31 scheme, where a null field
        // contributes 0; mMapIcon and mLatLng are left out, matching equals.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mLocation == null) ? 0 : mLocation.hashCode());
        result = prime * result + ((mName == null) ? 0 : mName.hashCode());
        result = prime * result + ((mType == null) ? 0 : mType.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Compares classes rather than using instanceof, so an instance of a subclass never equals
        // a plain LocationType.
        if (getClass() != obj.getClass()) {
            return false;
        }
        LocationType other = (LocationType) obj;
        if (mLocation == null) {
            if (other.mLocation != null) {
                return false;
            }
        } else if (!mLocation.equals(other.mLocation)) {
            return false;
        }
        if (mName == null) {
            if (other.mName != null) {
                return false;
            }
        } else if (!mName.equals(other.mName)) {
            return false;
        }
        if (mType == null) {
            if (other.mType != null) {
                return false;
            }
        } else if (!mType.equals(other.mType)) {
            return false;
        }
        return true;
    }
}
