/*
 * Activity record for music listening that keeps an array of tracks, copying it on the way in and
 * out so callers cannot change the stored array.
 */
package com.velnenor.lifelog.logger.model;

import com.google.gson.annotations.SerializedName;

public class MusicData extends ActivityData {

    private static final long serialVersionUID = 1L;

    @SerializedName("tracks")
    private Track[] mTracks;

    public MusicData(int id, String serverId, String userId, long startTime, long endTime, Track[] tracks) {
        super(id, serverId, userId, startTime, endTime);
        if (tracks != null) {
            mTracks = tracks.clone();
        }
    }

    protected MusicData() {

    }

    public Track[] getTracks() {
        // Never returns null: a missing track array gives an empty one.
        return mTracks != null ? mTracks.clone() : new Track[0];
    }
}
