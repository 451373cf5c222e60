/*
 * Holds one visited place for the map: its location string, a display title, the start and end
 * time of the stay and its LocationType. Only the title can change after construction, so the map
 * can relabel an item.
 */
package com.velnenor.lifelog.model;

public class MapItem {
    final private long mStartTime, mEndTime;
    private String mLocation, mTitle;
    private LocationType mLocationType;

    public MapItem(String location, String title, long startTime, long endTime, LocationType locationType) {
        mLocation = location;
        mTitle = title;
        mStartTime = startTime;
        mEndTime = endTime;
        mLocationType = locationType;
    }

    public String getLocation() {
        return mLocation;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public LocationType getLocationType() {
        return mLocationType;
    }
}
