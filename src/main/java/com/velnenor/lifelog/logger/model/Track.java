/*
 * Serializable record of one played track, filled by Gson from the JSON keys shown or from the
 * public constructor. Start and end times arrive as strings and are parsed on demand into cached
 * long fields, marked NO_TIME until a parse succeeds.
 */
package com.velnenor.lifelog.logger.model;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;
import com.velnenor.lifelog.logger.util.Time;

import java.io.Serializable;

public class Track implements Serializable {

    public static final long NO_TIME = -1;
    private static final long serialVersionUID = 1L;

    @SerializedName("startTime")
    private String mStartTime;
    @SerializedName("endTime")
    private String mEndTime;
    @SerializedName("artist")
    private String mArtist;
    @SerializedName("album")
    private String mAlbum;
    @SerializedName("title")
    private String mTitle;
    @SerializedName("uri")
    private String mUri;
    @SerializedName("id")
    private String mTrackId;
    @SerializedName("player")
    private String mPlayer;
    private long mStartTimeLong;
    private long mEndTimeLong;

    public Track(String startTime, String endTime,
                 String artist, String album, String title, String uri, String trackId, String player) {
        mStartTime = startTime;
        mEndTime = endTime;
        mArtist = artist;
        mAlbum = album;
        mTitle = title;
        mUri = uri;
        mTrackId = trackId;
        mPlayer = player;
        mStartTimeLong = NO_TIME;
        mEndTimeLong = NO_TIME;
    }

    /**
     * Both constructors set NO_TIME, so the getters parse the strings on first read.
     */
    protected Track() {
        mStartTimeLong = NO_TIME;
        mEndTimeLong = NO_TIME;
    }

    public long getStartTime() {
        if (mStartTimeLong == NO_TIME) {
            // Runs while nothing is cached; a result of 0 is not stored, so NO_TIME is returned
            // and the string is parsed again on the next call.
            long parsed = Time.parseTimestring(mStartTime);
            if (parsed != 0) {
                mStartTimeLong = parsed;
            }
        }
        return mStartTimeLong;
    }

    public long getEndTime() {
        if (mEndTimeLong == NO_TIME) {
            long parsed = Time.parseTimestring(mEndTime);
            if (parsed != 0) {
                mEndTimeLong = parsed;
            }
        }
        return mEndTimeLong;
    }

    public String getArtist() {
        return mArtist;
    }

    public String getAlbum() {
        return mAlbum;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getUri() {
        // Returns the stored URI with its percent-escapes decoded.
        return Uri.decode(mUri);
    }

    public String getTrackId() {
        return mTrackId;
    }

    public String getPlayer() {
        // Falls back to a fixed player name when none was given.
        return mPlayer == null ? "Walkman" : mPlayer;
    }
}
