package com.velnenor.lifelog.model;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

/**
 * Data about music tracks played.
 */
public class MusicData extends ActivityData {

    private static final long serialVersionUID = 1L;

    /**The default minimum width in the timeline for music data (20 minutes)*/
    private static final int MIN_WIDTH = 1200000;

    /**The default maximum width in the timeline for music data (1 day)*/
    private static final int MAX_WIDTH = 86400000;

    @SerializedName("tracks")
    private Track[] mTracks;
    private String mTracksString;

    /**
     * Creates a new MusicData activity with the data provided.
     *
     * @param startTime is when the activity started.
     * @param endTime is when the activity ended.
     * @param tracks are all the tracks associated with this activity.
     */
    public MusicData(int id, String serverId, String userId, long startTime, long endTime,
            Track[] tracks) {
        super(id, serverId, userId, startTime, endTime);
        // A null tracks array leaves mTracks null. Otherwise the array is cloned shallowly: later
        // changes to the caller's array do not reach here, but the Track objects are shared.
        if (tracks != null) {
            mTracks = tracks.clone();
        }
    }

    @Override
    public String getData(String key) {
        // Matched ignoring case before the base keys. This and getTrackString share the same
        // cached JSON.
        if (key.equalsIgnoreCase("tracks")) {
            // The JSON is built once and then reused; mTracks never changes after construction, so
            // the cache stays valid. With no tracks it returns null.
            if (mTracksString == null && mTracks != null) {
                mTracksString = new GsonBuilder().create().toJson(mTracks);
            }
            return mTracksString;
        } else {
            return super.getData(key);
        }
    }

    /**
     * Returns the track data as a json encoded string.
     *
     * @return a string containing the json encoded track data.
     */
    public String getTrackString() {
        if (mTracksString == null && mTracks != null) {
            mTracksString = new GsonBuilder().create().toJson(mTracks);
        }
        return mTracksString;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.velnenor.lifelog.model.ActivityData#getMinWidth()
     */
    @Override
    public int getMinWidth() {
        // 20 minutes = 1200000 ms; 1 day = 86400000 ms. The overrides are needed because the
        // static constants only hide the base ones.
        return MIN_WIDTH;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.velnenor.lifelog.model.ActivityData#getMaxWidth()
     */
    @Override
    public int getMaxWidth() {
        return MAX_WIDTH;
    }

    @Override
    public ActivityType getType() {
        return ActivityType.MUSIC;
    }
}
