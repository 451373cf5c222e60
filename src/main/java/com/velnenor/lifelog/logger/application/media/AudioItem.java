/*
 * Captures one track from a music-player broadcast intent. A non-empty Walkman track URI marks the
 * item as Walkman. Otherwise the intent is read with Spotify keys, which also supply a track id
 * and a length. Equality and hashing use only the URI and track id, so two broadcasts for the same
 * track compare equal even when their other fields differ.
 */
package com.velnenor.lifelog.logger.application.media;

import android.content.Intent;
import android.text.TextUtils;

import com.velnenor.lifelog.activityengine.engine.model.content.MusicContent;

class AudioItem {

    /**
     * Sentinel for an unknown length. Walkman items always carry it, and Spotify items carry it
     * when the length extra is absent.
     */
    private static final int NOT_SET = -1;

    private final MusicContent.AudioPlayer mAudioPlayer;
    private final String mTrackTitle;
    private final String mArtistName;
    private final String mAlbumName;
    private final String mUri;
    /**
     * Set only for Spotify items; it stays null for Walkman items.
     */
    private String mTrackId;
    private final int mTrackLength;

    public AudioItem(Intent intent) {
        mUri = intent.getStringExtra(MusicConstants.WALKMAN_EXTRA_TRACK_URI);
        // Any intent without a URI is read as Spotify, including one that carries no Spotify
        // extras, in which case the fields come back null.
        if (!TextUtils.isEmpty(mUri)) {
            mAudioPlayer = MusicContent.AudioPlayer.WALKMAN;
            mTrackTitle = intent.getStringExtra(MusicConstants.WALKMAN_EXTRA_TRACK_NAME);
            mAlbumName = intent.getStringExtra(MusicConstants.WALKMAN_EXTRA_ALBUM_NAME);
            mArtistName = intent.getStringExtra(MusicConstants.WALKMAN_EXTRA_ARTIST_NAME);
            mTrackLength = NOT_SET;
        } else {
            mAudioPlayer = MusicContent.AudioPlayer.SPOTIFY;
            mTrackTitle = intent.getStringExtra(MusicConstants.SPOTIFY_EXTRA_TRACK_NAME);
            mAlbumName = intent.getStringExtra(MusicConstants.SPOTIFY_EXTRA_ALBUM_NAME);
            mArtistName = intent.getStringExtra(MusicConstants.SPOTIFY_EXTRA_ARTIST_NAME);
            mTrackId = intent.getStringExtra(MusicConstants.SPOTIFY_EXTRA_ID_NAME);
            mTrackLength = intent.getIntExtra(MusicConstants.SPOTIFY_EXTRA_TRACK_LENGTH, NOT_SET);
        }

    }

    public MusicContent.AudioPlayer getAudioPlayer() {
        return mAudioPlayer;
    }

    public String getTrackTitle() {
        return mTrackTitle;
    }

    public String getArtistName() {
        return mArtistName;
    }

    public String getAlbumName() {
        return mAlbumName;
    }

    public String getUri() {
        return mUri;
    }

    public String getTrackId() {
        return mTrackId;
    }

    /**
     * Compared against elapsed milliseconds by the log manager; -1 when unknown.
     */
    public int getTrackLength() {
        return mTrackLength;
    }

    @Override
    public String toString() {
        return "AudioItem{" +
                "mAudioPlayer=" + mAudioPlayer +
                ", mTrackTitle='" + mTrackTitle + '\'' +
                ", mArtistName='" + mArtistName + '\'' +
                ", mAlbumName='" + mAlbumName + '\'' +
                ", mUri='" + mUri + '\'' +
                ", mTrackId='" + mTrackId + '\'' +
                ", mTrackLength=" + mTrackLength +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }

        AudioItem audioItem = (AudioItem) o;
        // A URI on this item decides the result alone. Otherwise the other URI must also be null,
        // and the track ids are compared, with two null ids counting as equal. For example, two
        // items with no URI and id "x" are equal.
        if (mUri != null) {
            return mUri.equals(audioItem.mUri);
        } else if (audioItem.mUri != null) {
            return false;
        }
        return mTrackId != null ? mTrackId.equals(audioItem.mTrackId) : audioItem.mTrackId == null;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal items hash alike.
        int result = mUri != null ? mUri.hashCode() : 0;
        result = 31 * result + (mTrackId != null ? mTrackId.hashCode() : 0);
        return result;
    }

    public interface AudioItemListener {
        void onAudioItemCreated(AudioItem audioItem);
    }
}
