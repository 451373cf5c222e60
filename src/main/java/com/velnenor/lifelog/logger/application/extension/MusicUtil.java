package com.velnenor.lifelog.logger.application.extension;

/**
 * Holds the intent keys and actions broadcast by the music player. It cannot be instantiated.
 */
public class MusicUtil {

    // Make sure this class cannot be instantiated
    private MusicUtil() {
    }

    /**
     * Keys used to get track data from a music intent.
     */
    public static final class MusicContentKey {

        /**
         * String extra containing the current track URI.
         */
        public static final String EXTRA_TRACK_URI = "TRACK_URI";

        /**
         * String extra containing the current track name.
         */
        public static final String EXTRA_TRACK_NAME = "TRACK_NAME";

        /**
         * String extra containing the current artist name.
         */
        public static final String EXTRA_ARTIST_NAME = "ARTIST_NAME";

        /**
         * String extra containing the current album name.
         */
        public static final String EXTRA_ALBUM_NAME = "ALBUM_NAME";

        /**
         * Lists only the descriptive text extras, in artist, album, track order. EXTRA_TRACK_URI
         * is not included.
         */
        static final String[] Keys = {
                EXTRA_ARTIST_NAME, EXTRA_ALBUM_NAME, EXTRA_TRACK_NAME
        };

        private MusicContentKey() {
        }
    }


    /**
     * These actions use the com.sonyericsson prefix, not this package's, so receivers must filter
     * on these exact strings.
     */
    public static final class MusicActionKey {

        /** Intent action indicating that track started, action: {@value}
         *  extra data: none
         */
        public static final java.lang.String TRACK_STARTED_INTENT =
                "com.sonyericsson.music.playbackcontrol.ACTION_TRACK_STARTED";

        /** Intent action indicating that track paused, action: {@value}
         *  extra data: none
         */
        public static final java.lang.String TRACK_PAUSED_INTENT =
                "com.sonyericsson.music.playbackcontrol.ACTION_PAUSED";

        private MusicActionKey() {
        }
    }

    /**
     * The playback error broadcast carries no extras, so it cannot identify which track failed.
     */
    public static final class MusicErrorKey {

        /**
         * Intent action indicating that track was unable to play, action: {@value}
         * extra data: none
         */
        public static final java.lang.String PLAYBACK_ERROR_INTENT =
                "com.sonyericsson.music.PLAYBACK_ERROR";

        private MusicErrorKey() {
        }
    }

}
