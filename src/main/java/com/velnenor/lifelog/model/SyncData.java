package com.velnenor.lifelog.model;

import com.google.gson.annotations.SerializedName;

/**
 * POJO (plain old java object) with methods for obtaining server
 * sync data.
 */
public class SyncData {

    /**
     * Both are kept as the raw strings from the response and stay null when the key is absent.
     */
    @SerializedName("nextPage")
    private String mNextPage;

    @SerializedName("nextSync")
    private String mNextSync;

    @SerializedName("activities")
    private ActivityDataResponse mActivities;

    /**
     * Array fields stay null when their key is missing from the response.
     */
    @SerializedName("removedActivities")
    private ActivityData[] mRemovedActivities;

    @SerializedName("locations")
    private MoveLocation[] mLocations;

    @SerializedName("removedLocations")
    private MoveLocation[] mRemovedLocations;

    @SerializedName("lifeBookmarks")
    private LifeBookmark[] mBookmarks;

    @SerializedName("removedLifeBookmarks")
    private LifeBookmark[] mRemovedBookmarks;

    @SerializedName("goals")
    private Goal[] mGoals;

    @SerializedName("removedGoals")
    private Goal[] mRemovedGoals;

    @SerializedName("locationNames")
    private LocationType[] mLocationNames;

    @SerializedName("removedLocationNames")
    private LocationType[] mRemovedLocationNames;

    /**
     * Get the {@link LocationType} that have been removed on the server. This may
     * contain duplicates! This is just an array with the removed items.
     */
    public LocationType[] getRemovedLocationNames() {
        // Every array getter returns a shallow copy, so the caller can reorder it without
        // affecting this object, but the elements are shared. If the field is null, clone() throws
        // NullPointerException.
        return mRemovedLocationNames.clone();
    }

    /**
     * Get the {@link LocationType} that have been updated on the
     * server. This may contain duplicates! This is just an array with all items from
     * the server.
     */
    public LocationType[] getLocationNames() {
        return mLocationNames.clone();
    }

    /**
     * Get the {@link ActivityDataResponse} updated on the remote server.
     */
    public ActivityDataResponse getActivities() {
        // Returned as is, not copied, and null when "activities" is absent.
        return mActivities;
    }

    /**
     * Get the {@link ActivityData} removed on the server. This contains
     * just the removed {@link ActivityData} objects.
     */
    public ActivityData[] getRemovedActivities() {
        return mRemovedActivities.clone();
    }

    /**
     * Get the {@link MoveLocation} updated on the server. This may contain
     * duplicates! This is just an array with all items from the server.
     * @see #getRemovedLocations()
     */
    public MoveLocation[] getLocations() {
        return mLocations.clone();
    }

    /**
     * Get the {@link MoveLocation} that has been removed on the server.
     * This may contain duplicates! This is just an array with the removed
     * items. Not more, not less.
     * @see #getLocations()
     */
    public MoveLocation[] getRemovedLocations() {
        return mRemovedLocations.clone();
    }

    /**
     * Get the updated {@link LifeBookmark}.
     * This is just an array with the updated items.
     * @return any updated LifeBookMark objects
     */
    public LifeBookmark[] getBookmarks() {
        return mBookmarks.clone();
    }

    /**
     * Get the {@link LifeBookmark} that have been removed on the server
     * This is just an array with the removed items.
     */
    public LifeBookmark[] getRemovedBookmarks() {
        return mRemovedBookmarks.clone();
    }

    /**
     * Get the {@link Goal}.
     * This is just an array with the updated items.
     */
    public Goal[] getGoals() {
        return mGoals.clone();
    }

    /**
     * Get the {@link Goal} that have been removed on the server.
     * This is just an array with the removed items.
     */
    public Goal[] getRemovedGoals() {
        return mRemovedGoals.clone();
    }

    /**
     * Get the next page url for more data.
     */
    public String getNextPage() {
        return mNextPage;
    }

    /**
     * Get the url for the next sync.
     */
    public String getNextSync() {
        return mNextSync;
    }

}
