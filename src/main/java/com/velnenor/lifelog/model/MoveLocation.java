package com.velnenor.lifelog.model;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;
import com.velnenor.lifelog.activityengine.logging.Logger;

import java.io.Serializable;

public class MoveLocation implements Serializable {

    /**
     * The UID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Local position only. The JSON "id" maps to mServerId instead.
     */
    private int mId;

    @SerializedName("id")
    private String mServerId;

    /**
     * The long and string times are independent. The constructor sets only the longs and
     * setServerTime only the strings; nothing converts one into the other.
     */
    private long mStartTime = -1;

    @SerializedName("time")
    private String mStartTimeString;

    private long mEndTime = -1;

    @SerializedName("endTime")
    private String mEndTimeString;

    @SerializedName("location")
    private String mLocation;

    /**
     * The JSON key "customName" holds a whole LocationType object.
     */
    @SerializedName("customName")
    private LocationType mLocationType;

    private transient LatLng mLatLng;

    /**
     * The place name, where the source gives one.
     */
    @SerializedName("name")
    private String mName;

    /**
     * Constructor.
     *
     * @param id            The id of the bookmark, which is its position.
     * @param serverId      The server id of the move location.
     * @param startTime     The start time as a long
     * @param endTime       The end time as a long
     * @param location      The placename (formatted address)
     * @param typeName      The type of the bookmark.
     * @param name          The name of the bookmark.
     * @param typeLocation  The location of the bookmark.
     */
    public MoveLocation(final Context context, final int id, final String serverId, final long startTime, final long endTime, final String location, final String typeName, final String name, final String typeLocation) {
        mId = id;
        mServerId = serverId;
        mStartTime = startTime;
        mEndTime = endTime;
        mLocation = location;
        // Without a type name no LocationType is created, so getLocationType() returns null.
        if (typeName != null) {
            // typeLocation becomes the location string and typeName the type.
            mLocationType = new LocationType(context, typeLocation, typeName, name);
        }
        if (mLocation != null) {
            // Same "lat,lng" parsing as in LocationType: exactly two parts, otherwise mLatLng
            // stays null.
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
     * As the constructor above, with the place name before the type values.
     */
    public MoveLocation(final Context context, final int id, final String serverId, final long startTime,
            final long endTime, final String location, final String name, final String typeName,
            final String typeLocationName, final String typeLocation) {
        this(context, id, serverId, startTime, endTime, location, typeName, typeLocationName, typeLocation);
        mName = name;
    }

    /**
     * The place name; without one, the name of the location type, if any.
     */
    public String getName() {
        if (mName == null && mLocationType != null) {
            return mLocationType.getName();
        }
        return mName;
    }

    /**
     * Gets the value of id.
     *
     * @return The value of the id.
     */
    public int getId() {
        return mId;
    }

    /**
     * Sets the value of id.
     *
     * @param id The new id value to set.
     */
    public void setId(int id) {
        mId = id;
    }

    /**
     * mLatLng is not cleared here, so once a LatLng has been parsed, getLatLng() keeps returning
     * it.
     */
    public void setLocation(String location) {
        mLocation = location;
    }

    public String getStartTime() {
        return mStartTimeString;
    }

    public String getEndTime() {

        return mEndTimeString;
    }

    public long getStartTimeLong() {
        return mStartTime;
    }

    public long getEndTimeLong() {
        return mEndTime;
    }

    /**
     * Gets the value of the location.
     *
     * @return The value of the location of the bookmark.
     */
    public String getLocation() {
        return mLocation;
    }

    /**
     * Parses lazily when the constructor left mLatLng null; the parse is retried on each call
     * while it fails.
     */
    public LatLng getLatLng() {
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

    public String getServerId() {
        return mServerId;
    }

    public void setServerId(String mId) {
        mServerId = mId;
    }

    /**
     * Get the locationType
     * @return locationType
     */
    public LocationType getLocationType() {
        return mLocationType;
    }

    /**
     * Set the serverTime.
     *
     * @param startTime the time of the place visited
     * @param endTime	the time you leave the place
     */
    public void setServerTime(final String startTime, final String endTime) {
        // Both strings are stored as given; the long times are not touched.
        mStartTimeString = startTime;
        mEndTimeString = endTime;
    }

}
