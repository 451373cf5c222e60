package com.velnenor.lifelog.logger.application.extension;

/**
 * Constants for the MusicLog.
 */
public class MusicConstants {
    /** Walkman application key. */
    public static final String WALKMAN = "Walkman";

    /** Spotify application key. */
    public static final String SPOTIFY = "Spotify";

    /** Walkman track started intent. */
    public static final String WALKMAN_TRACK_STARTED_INTENT = "com.sonyericsson.music.playbackcontrol.ACTION_TRACK_STARTED";

    /** Walkman track paused intent. */
    public static final String WALKMAN_TRACK_PAUSED_INTENT = "com.sonyericsson.music.playbackcontrol.ACTION_PAUSED";

    /** Walkman playback error intent. */
    public static final String WALKMAN_PLAYBACK_ERROR_INTENT = "com.sonyericsson.music.PLAYBACK_ERROR";

    /** Spotify play state changed intent. */
    public static final String SPOTIFY_PLAY_STATE_CHANGED_INTENT = "com.spotify.music.playbackstatechanged";

    /** Spotify track changed intent. */
    public static final String SPOTIFY_METADATA_CHANGED = "com.spotify.music.metadatachanged";

    /** Spotify track name intent extra value. */
    public static final String SPOTIFY_EXTRA_TRACK_NAME = "track";

    /** Spotify artist name intent extra value. */
    public static final String SPOTIFY_EXTRA_ARTIST_NAME = "artist";

    /** Spotify album name intent extra value. */
    public static final String SPOTIFY_EXTRA_ALBUM_NAME = "album";

    /** Spotify track id intent extra value. */
    public static final String SPOTIFY_EXTRA_ID_NAME = "id";

    /** Spotify track length intent extra value. */
    public static final String SPOTIFY_EXTRA_TRACK_LENGTH = "length";

    /** Spotify play state intent extra value. */
    public static final String SPOTIFY_PLAYING_EXTRA = "playing";

    /** Walkman track uri intent extra value. */
    public static final String WALKMAN_EXTRA_TRACK_URI = "TRACK_URI";

    /** Walkman track name intent extra value. */
    public static final String WALKMAN_EXTRA_TRACK_NAME = "TRACK_NAME";

    /** Walkman artist name intent extra value. */
    public static final String WALKMAN_EXTRA_ARTIST_NAME = "ARTIST_NAME";

    /** Walkman album name intent extra value. */
    public static final String WALKMAN_EXTRA_ALBUM_NAME = "ALBUM_NAME";

    /** Spotify package name. */
    public static final String SPOTIFY_PACKAGE_NAME = "com.spotify.music";

    /** Walkman package name. */
    public static final String WALKMAN_PACKAGE_NAME = "com.sonyericsson.music";

    /**
     * Never instantiated; this class only holds keys. The action strings must match the broadcasts
     * the players send, and the extra keys must match what MusicContent reads. WALKMAN and SPOTIFY
     * are also the player names passed to MusicLogManager, which switches on them, and they are
     * stored in MusicLog.
     */
    private MusicConstants() {
    }
}
