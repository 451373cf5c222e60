/*
 * Common read-only view of a captured video, photo or music item, plus a listener for newly built
 * items; getters that don't apply to a kind return null or NOT_SET.
 */
package com.velnenor.lifelog.logger.application.media;

import android.support.annotation.Nullable;

public interface MediaContent {

    int NOT_SET = -1;

    Type getType();

    String getUri();

    @Nullable
    AudioPlayer getAudioPlayer();

    @Nullable
    String getTitle();

    @Nullable
    String getArtist();

    @Nullable
    String getAlbum();

    @Nullable
    String getTrackId();

    long getDuration();

    long getDateTaken();

    long getSomcCategory();

    long getId();

    long getStartTime();

    long getEndTime();

    interface MediaContentListener {
        void onMediaContentCreated(MediaContent mediaContent);
    }

    enum Type {
        VIDEO,
        PHOTO,
        MUSIC
    }

    enum AudioPlayer {
        SPOTIFY,
        WALKMAN;

        /**
         * Gives a display name for each of the two players rather than the constant name.
         */
        @Override
        public String toString() {
            return this == SPOTIFY ? "Spotify" : "Walkman";
        }
    }
}
