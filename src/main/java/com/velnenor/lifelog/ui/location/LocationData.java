/*
 * Groups the stays at one place: the place's first MoveLocation, one (start, end) pair per
 * separate stay there, and a location type that the loader sets later if it finds one.
 */
package com.velnenor.lifelog.ui.location;

import android.util.Pair;

import com.velnenor.lifelog.model.LocationType;
import com.velnenor.lifelog.model.MoveLocation;

import java.util.ArrayList;
import java.util.List;

public class LocationData {
    /**
     * Each pair holds start in first and end in second; getTimestamps returns this list itself, so
     * callers share it.
     */
    private final List<Pair<Long, Long>> mTimestamps = new ArrayList<>();
    private final MoveLocation mLocation;
    private LocationType mLocationType;

    public LocationData(MoveLocation location) {
        mLocation = location;
    }

    public List<Pair<Long, Long>> getTimestamps() {
        return mTimestamps;
    }

    public void addTimestamps(Pair<Long, Long> timestamps) {
        mTimestamps.add(timestamps);
    }

    public void setLocationType(LocationType locationType) {
        mLocationType = locationType;
    }

    public LocationType getLocationType() {
        return mLocationType;
    }

    public MoveLocation getLocation() {
        return mLocation;
    }

    /**
     * Sums end minus start over every pair, e.g. pairs (100,160) and (200,230) give 90; with no
     * pairs it returns 0.
     */
    public long getDuration() {
        long duration = 0;
        for (Pair<Long, Long> timestamp : mTimestamps) {
            duration += timestamp.second - timestamp.first;
        }
        return duration;
    }

}
