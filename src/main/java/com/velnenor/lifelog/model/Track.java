package com.velnenor.lifelog.model;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.velnenor.lifelog.utils.TimeUtils;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.List;

/**
 * The Class representing one track.
 */
public class Track implements Serializable {

    /** serial version UID. */
    private static final long serialVersionUID = 1L;

    /** The start time. */
    @SerializedName("startTime")
    private String mStartTime;


    /** The start time in milliseconds. */
    private long mStartTimeLong;

    /** The end time. */
    @SerializedName("endTime")
    private String mEndTime;


    /** The end time in milliseconds. */
    private long mEndTimeLong;

    /** The artist. */
    @SerializedName("artist")
    private String mArtist;

    /** The album. */
    @SerializedName("album")
    private String mAlbum;

    /** The title. */
    @SerializedName("title")
    private String mTitle;

    /** URI of the track. */
    @SerializedName("uri")
    private String mUri;

    /** The track id. */
    @SerializedName("id")
    private String mTrackId;

    /** Player identification string */
    @SerializedName("player")
    private String mPlayer;

    /**
     * Instantiates a new track.
     *
     * @param startTime the start time
     * @param endTime the end time
     * @param artist the artist
     * @param album the album
     * @param title the title
     * @param uri URI of the track
     * @param trackId the track id
     * @param player the player
     */
    public Track(String startTime, String endTime, String artist, String album, String title,
            String uri, String trackId, String player) {
        // Times are kept as strings and parsed lazily by the getters.
        mStartTime = startTime;
        mEndTime = endTime;
        mArtist = artist;
        mAlbum = album;
        mTitle = title;
        mUri = uri;
        mTrackId = trackId;
        mPlayer = player;
    }

    /**
     * Gets the start time as a long, representing the time in milliseconds since
     * 01/01/1970, Coordinated Universal Time.
     *
     * @return the time in long
     */
    public Long getStartTime() {
        // 0 means "not yet parsed", which also covers Gson-built instances. A result of 0 is
        // stored as -1, so it is not re-parsed and callers see -1. A real time of exactly epoch 0
        // is therefore reported as -1.
        if (mStartTimeLong == 0) {
            mStartTimeLong = TimeUtils.parseTimestring(mStartTime);
            if (mStartTimeLong == 0) {
                mStartTimeLong = -1;
            }
        }

        return mStartTimeLong;
    }

    /**
     * Gets the end time as a long, representing the time in milliseconds since
     * 01/01/1970, Coordinated Universal Time.
     *
     * @return the time in long
     */
    public Long getEndTime() {
        // Same rule as getStartTime: 0 means unparsed, and a parsed 0 becomes -1.
        if (mEndTimeLong == 0) {
            mEndTimeLong = TimeUtils.parseTimestring(mEndTime);
            if (mEndTimeLong == 0) {
                mEndTimeLong = -1;
            }
        }

        return mEndTimeLong;
    }

    /**
     * Gets the artist.
     *
     * @return the artist
     */
    public String getArtist() {
        return mArtist;
    }

    /**
     * Changes the artist value.
     *
     * @param artist the artist
     */
    public void setArtist(String artist) {
        mArtist = artist;
    }

    /**
     * Gets the album.
     *
     * @return the album
     */
    public String getAlbum() {
        return mAlbum;
    }

    /**
     * Changes the album value.
     *
     * @param album the album
     */
    public void setAlbum(String album) {
        mAlbum = album;
    }

    /**
     * Gets the title.
     *
     * @return the title
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Changes the title value.
     *
     * @param title the title
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * Gets the uri.
     *
     * @return the uri
     */
    public String getUri() {
        // Stored as given and decoded on every read, so the result may differ from what setUri
        // received.
        return Uri.decode(mUri);
    }

    /**
     * Changes the URI value.
     *
     * @param uri URI of the track
     */
    public void setUri(String uri) {
        mUri = uri;
    }

    /**
     * Gets the track id.
     *
     * @return the track id
     */
    public String getTrackId() {
        return mTrackId;
    }

    /**
     * Gets the string identifying the player that played this track
     *
     * @return the player
     */
    public String getPlayer() {
        // A missing player is reported as a built-in default name, never null.
        return mPlayer == null ? "Walkman" : mPlayer;
    }

    /**
     * Converts a string represented list of tracks to an actual Track list.
     *
     * @param trackList the tracks as a string
     * @return the list
     */
    public static List<Track> getTrackStringAsList(String trackList) {
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic List<Track> type. Gson returns null
        // for null or empty input.
        Type type = new TypeToken<List<Track>>() {
        }.getType();
        return gson.fromJson(trackList, type);
    }

    /**
     * Converts a string represented array of Tracks to an actual Track array.
     *
     * @param tracks the tracks as a string
     * @return the array
     */
    public static Track[] getTrackStringAsArray(String tracks) {
        // Gson returns null for null or empty input.
        Gson gson = new Gson();
        Type type = new TypeToken<Track[]>() {
        }.getType();
        return gson.fromJson(tracks, type);
    }
}
