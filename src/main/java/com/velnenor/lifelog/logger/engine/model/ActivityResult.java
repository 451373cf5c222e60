/*
 * Holds at most one score per ActivityType and picks the highest-scoring type as the most probable
 * one. Results can be built empty, from one type, or filled through addType. Readers get either
 * the single best pair or a copy of the whole map. To cross process boundaries, the map is written
 * to a Parcel as a serialized HashMap and read back in the same form.
 */
package com.velnenor.lifelog.logger.engine.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import java.util.HashMap;
import java.util.Map;

/**
 * A class for holding all detected activity types and their respective scores.
 * The scores are used to indicate which one of the activity types is more probable.
 */
public class ActivityResult implements Parcelable {

    /**
     * The initial capacity is the number of enum constants, since no more keys than that can
     * exist.
     */
    private final HashMap<ActivityType, Integer> mTypes;

    public ActivityResult() {
        this.mTypes = new HashMap<>(ActivityType.values().length);
    }

    /**
     * Constructor with a single added type which is awarded a score of 100.
     * @param activityType the type to add
     */
    public ActivityResult(ActivityType activityType) {
        this(activityType, 100);
    }

    /**
     * Constructor with a single added type.
     * @param activityType the type to add
     * @param score Higher the score; more probable the type is.
     */
    public ActivityResult(ActivityType activityType, int score) {
        this.mTypes = new HashMap<>(ActivityType.values().length);
        mTypes.put(activityType, score);
    }

    /**
     * Add a type and its score to the ActivityResult.
     * If the type is already present, it will be replaced with the new score.
     * @param activityType the type to be added/replaced.
     * @param score the corresponding score. Higher the score; more probable the type is.
     */
    public void addType(ActivityType activityType, int score) {
        mTypes.put(activityType, score);
    }

    /**
     * Return the most probable type and its score.
     * @return Most probable type and its score.
     */
    public Pair<ActivityType, Integer> getMostProbableTypeAndScore() {
        // Starts from IGNORED with 0, so an empty map, or one where every score is 0 or below,
        // yields (IGNORED, 0).
        ActivityType mostProbableType = ActivityType.IGNORED; //TODO: why ignored
        int highestScore = 0;

        for (Map.Entry<ActivityType, Integer> entry : mTypes.entrySet()) {
            // Strictly greater, so on a tie the entry met first in HashMap order wins. For
            // example, {WALK=40, RUN=60} yields (RUN, 60).
            if (entry.getValue() > highestScore) {
                mostProbableType = entry.getKey();
                highestScore = entry.getValue();
            }
        }

        return new Pair<>(mostProbableType, highestScore);
    }

    /**
     * Return all separately classified activity types and their scores.
     * @return Map of all classified activity types (mapped to its score).
     */
    public Map<ActivityType, Integer> getAllTypesAndScores() {
        // A copy, so callers cannot change this result's scores through the returned map.
        return new HashMap<>(mTypes);
    }

    //----- Parcelable-related -----//

    @SuppressWarnings("unchecked")
    private ActivityResult(Parcel parcel) {
        // Must read exactly what writeToParcel wrote, a single serialized HashMap.
        mTypes = (HashMap<ActivityType, Integer>)parcel.readSerializable();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeSerializable(mTypes);
    }

    public static final Parcelable.Creator<ActivityResult> CREATOR
            = new Parcelable.Creator<ActivityResult>() {

        @Override
        public ActivityResult createFromParcel(Parcel parcel) {
            return new ActivityResult(parcel);
        }

        @Override
        public ActivityResult[] newArray(int i) {
            return new ActivityResult[i];
        }
    };
}
