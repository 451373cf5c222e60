package com.velnenor.locationfilter;

/**
 * Stores predicted and updated locations.
 */
public class FilterPair{
    /**
     * Both fields hold the references as given, with no copy; the filters pass the same raw fix as
     * both members while they are seeding.
     */
    private final Location mPredictedLocation;
    private final Location mUpdatedLocation;

    /**
     * Constructs the instance.
     * @param predicted the predicted location.
     * @param updated the updated location.
     */
    public FilterPair(Location predicted, Location updated){
        mPredictedLocation = predicted;
        mUpdatedLocation = updated;
    }

    /**
     * Returns the predicted location.
     * @return the predicted location.
     */
    public Location getPredicted(){
        return mPredictedLocation;
    }

    /**
     * Returns the updated location.
     * @return the updated location.
     */
    public Location getUpdated(){
        return mUpdatedLocation;
    }
}
