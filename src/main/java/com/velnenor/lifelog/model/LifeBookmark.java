package com.velnenor.lifelog.model;

import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

/**
 * Model representing the {@link LifeBookmark} class
 */
public class LifeBookmark implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String LOG_TAG = LifeBookmark.class.getName();

    /**
     * -1 means not parsed yet; getTimestampLong() fills it from the string.
     */
    private long mTimeStamp = -1;

    @Expose
    @SerializedName("time")
    private String mTimeStampString;

    @Expose
    @SerializedName("comment")
    private String mComment;

    public LifeBookmark(long timestamp, String comment) {
        mTimeStamp = timestamp;
        // The string is the decimal form of the long, e.g. 1500 becomes "1500".
        mTimeStampString = String.valueOf(mTimeStamp);
        mComment = comment;
    }

    public LifeBookmark(String timestamp, String comment) {
        mTimeStampString = timestamp;
        mComment = comment;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LifeBookmark bookmark = (LifeBookmark) o;
        // Equality and hashCode use only the timestamp string. Bookmarks with the same time but
        // different comments are equal, while the same instant written as different strings is
        // not.
        return Objects.equals(mTimeStampString, bookmark.mTimeStampString);
    }

    @Override public int hashCode() {
        return Objects.hash(mTimeStampString);
    }

    /**
     * @return the timestamp as a string
     */
    public String getTimestamp() {
        return mTimeStampString;
    }

    /**
     * Parsed lazily. On a NumberFormatException the error is logged, -1 is returned, and parsing
     * is tried again on the next call.
     */
    public long getTimestampLong() {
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

}
