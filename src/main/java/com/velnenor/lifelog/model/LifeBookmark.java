/*
 * Holds a bookmark: a timestamp kept both as the string Gson maps to "time" and as a lazily parsed
 * long, a comment, an audio flag, and context objects that are set afterwards through setters.
 * Identity rests on the timestamp string alone, so equals and hashCode treat two bookmarks with
 * the same time as one bookmark, whatever their comments or ids.
 */
package com.velnenor.lifelog.model;

import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/**
 * Model representing the {@link LifeBookmark} class
 */
public class LifeBookmark implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String LOG_TAG = LifeBookmark.class.getName();

    /**
     * -1 means not yet parsed; getTimestampLong fills it in from the string on its first call.
     */
    private long mTimeStamp = -1;

    @Expose
    @SerializedName("time")
    private String mTimeStampString;

    @Expose
    @SerializedName("comment")
    private String mComment;

    /**
     * The local row id; 0 for a bookmark not read from the local storage.
     */
    private int mId;

    @Expose
    @SerializedName("hasSound")
    private boolean mHasAudio;

    /**
     * What was going on at the bookmark's time, filled in by ContentHandler.populateBookmark.
     */
    private MoveLocation mLocation;
    private Weather mWeather;
    private Track mTrack;
    private PhysicalData mPhysicalData;
    private SleepData mSleepData;
    private List<MusicData> mMusicData;
    private List<ApplicationData> mApplicationData;

    /**
     * Delegates to the long constructor, so the string form is derived from the timestamp and the
     * id stays 0.
     */
    public LifeBookmark(long timestamp, String comment, boolean hasAudio) {
        this(timestamp, comment);
        mHasAudio = hasAudio;
    }

    public LifeBookmark(int id, String timestamp, String comment, boolean hasAudio) {
        this(timestamp, comment);
        // Among the constructors, only this one sets the id.
        mId = id;
        mHasAudio = hasAudio;
    }

    public LifeBookmark(long timestamp, String comment) {
        mTimeStamp = timestamp;
        // The string is the decimal form of the long, e.g. 1500 becomes "1500", so
        // getTimestampLong can parse it back.
        mTimeStampString = String.valueOf(mTimeStamp);
        mComment = comment;
    }

    /**
     * Leaves mTimeStamp at -1; the long is parsed only on demand.
     */
    public LifeBookmark(String timestamp, String comment) {
        mTimeStampString = timestamp;
        mComment = comment;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LifeBookmark bookmark = (LifeBookmark) o;
        return Objects.equals(mTimeStampString, bookmark.mTimeStampString);
    }

    @Override public int hashCode() {
        // Hashes the same single field that equals compares, so bookmarks that are equal by
        // timestamp get equal hash codes.
        return Objects.hash(mTimeStampString);
    }

    /**
     * @return the timestamp as a string
     */
    public String getTimestamp() {
        return mTimeStampString;
    }

    public long getTimestampLong() {
        // If the string is null or not a whole number, Long.parseLong throws, the error is logged
        // and -1 is returned; since the field stays -1, the parse is tried again on every later
        // call.
        if (mTimeStamp == -1) {
            try {
                mTimeStamp = Long.parseLong(mTimeStampString);
            } catch (NumberFormatException e) {
                Log.e(LOG_TAG, "Failed to parse date : " + e.getMessage());
            }
        }
        return mTimeStamp;
    }


    /**
     * @return the mComment
     */
    public String getComment() {
        return mComment;
    }

    public void setComment(String comment) {
        mComment = comment;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public boolean hasAudio() {
        return mHasAudio;
    }

    public MoveLocation getLocation() {
        return mLocation;
    }

    public void setLocation(MoveLocation location) {
        mLocation = location;
    }

    public Weather getWeather() {
        return mWeather;
    }

    public void setWeather(Weather weather) {
        mWeather = weather;
    }

    /**
     * The track that was playing at the bookmark's time, or null.
     */
    public Track getTrack() {
        return mTrack;
    }

    public void setTrack(Track track) {
        mTrack = track;
    }

    public PhysicalData getPhysicalData() {
        return mPhysicalData;
    }

    public void setPhysicalData(PhysicalData physicalData) {
        mPhysicalData = physicalData;
    }

    public SleepData getSleepData() {
        return mSleepData;
    }

    public void setSleepData(SleepData sleepData) {
        mSleepData = sleepData;
    }

    /**
     * Never null once populated; null before.
     */
    public List<MusicData> getMusicData() {
        return mMusicData;
    }

    public void setMusicData(List<MusicData> musicData) {
        mMusicData = musicData;
    }

    public List<ApplicationData> getApplicationData() {
        return mApplicationData;
    }

    public void setApplicationData(List<ApplicationData> applicationData) {
        mApplicationData = applicationData;
    }
}
