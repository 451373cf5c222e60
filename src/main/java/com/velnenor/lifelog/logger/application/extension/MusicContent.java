package com.velnenor.lifelog.logger.application.extension;

import android.content.Intent;
import android.text.TextUtils;

/**
 * Contains personal information related to the music.
 */
public class MusicContent {

    /**
     * All values come from the intent once; any of them is null when the intent lacks that extra.
     */
    private final String mTrack;
    private final String mArtist;
    private final String mAlbum;
    private final String mUri;
    private String mTrackId;
    private int mTrackLength;
    private final String mPlayer;

    /**
     * Converts an Intent to MusicContent object.
     * @param intent The Intent with data about the music track.
     */
    public MusicContent(Intent intent) {
        // A track uri is only sent by Walkman; everything else is treated as Spotify.
        mUri = intent.getStringExtra(MusicConstants.WALKMAN_EXTRA_TRACK_URI);
        // A non-empty uri selects the WALKMAN extras. On that path getTrackId stays null and
        // getTrackLength stays 0, so ad detection and id-based matching never apply to it.
        if (!TextUtils.isEmpty(mUri)) {
            mPlayer = MusicConstants.WALKMAN;
            mTrack = intent.getStringExtra(MusicConstants.WALKMAN_EXTRA_TRACK_NAME);
            mAlbum = intent.getStringExtra(MusicConstants.WALKMAN_EXTRA_ALBUM_NAME);
            mArtist = intent.getStringExtra(MusicConstants.WALKMAN_EXTRA_ARTIST_NAME);
        } else {
            mPlayer = MusicConstants.SPOTIFY;
            mTrack = intent.getStringExtra(MusicConstants.SPOTIFY_EXTRA_TRACK_NAME);
            mAlbum = intent.getStringExtra(MusicConstants.SPOTIFY_EXTRA_ALBUM_NAME);
            mArtist = intent.getStringExtra(MusicConstants.SPOTIFY_EXTRA_ARTIST_NAME);
            mTrackId = intent.getStringExtra(MusicConstants.SPOTIFY_EXTRA_ID_NAME);
            // -1 means the length extra was absent. It differs from the 0 left on the WALKMAN
            // path.
            mTrackLength = intent.getIntExtra(MusicConstants.SPOTIFY_EXTRA_TRACK_LENGTH, -1);
        }
    }

    /**
     * @return The player name.
     */
    public String getPlayer() {
        return mPlayer;
    }

    /**
     * @return The track name.
     */
    public String getTrack() {
        return mTrack;
    }

    /**
     * @return The artist name.
     */
    public String getArtist() {
        return mArtist;
    }

    /**
     * @return The album name.
     */
    public String getAlbum() {
        return mAlbum;
    }

    /**
     * @return The uri which identifies the track.
     */
    public String getUri() {
        return mUri;
    }

    /**
     * @return The track id.
     */
    public String getTrackId() {
        return mTrackId;
    }

    /**
     * @return The track length.
     */
    public int getTrackLength() {
        return mTrackLength;
    }
}
