/*
 * Collects an integer score per ActivityType and picks the highest-scoring type; the single-type
 * constructor gives that type a score of 100. The map is the only state. Reads return a copy of
 * it, and it crosses an Android Parcel as one serialized HashMap, so writeToParcel and the Parcel
 * constructor must stay in step.
 */
package com.velnenor.lifelog.activityengine.engine.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Holds a score for each added ActivityType.
 * The scores can be compared to each other.
 */
@SuppressWarnings("javadoc")
public class ActivityResult implements Parcelable {

    /**
     * Keyed by type, so adding the same type again replaces its earlier score.
     */
    private final HashMap<ActivityType, Integer> mTypes;

    public ActivityResult() {
        mTypes = new HashMap(ActivityType.values().length);
    }

    public ActivityResult(ActivityType type) {
        this(type, 100);
    }

    public ActivityResult(ActivityType type, int score) {
        mTypes = new HashMap(ActivityType.values().length);
        mTypes.put(type, score);
    }

    public void addType(ActivityType type, int score) {
        mTypes.put(type, score);
    }

    /**
     * Keeps only a strictly greater score, starting from IGNORED at 0. For example, {WALK=40,
     * RUN=70} gives (RUN, 70). An empty map, or one whose scores are all 0 or less, gives
     * (IGNORED, 0). On a tie, the entry that HashMap iteration reaches first wins.
     */
    public Pair<ActivityType, Integer> getMostProbableTypeAndScore() {
        ActivityType retType = ActivityType.IGNORED;
        int retScore = 0;

        Iterator<Entry<ActivityType, Integer>> iterator = mTypes.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<ActivityType, Integer> next = iterator.next();
            if (next.getValue() > retScore) {
                retType = next.getKey();
                retScore = next.getValue();
            }
        }
        return new Pair<>(retType, retScore);
    }

    public Map<ActivityType, Integer> getAllTypesAndScores() {
        return new HashMap<>(mTypes);
    }

    public static final Creator<ActivityResult> CREATOR = new Creator<ActivityResult>() {
        public ActivityResult createFromParcel(Parcel in) {
            return new ActivityResult(in);
        }

        public ActivityResult[] newArray(int size) {
            return new ActivityResult[size];
        }
    };

    private ActivityResult(Parcel in) {
        mTypes = (HashMap<ActivityType, Integer>) in.readSerializable();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(mTypes);
    }
}
