/*
 * Builds MediaContent instances through static methods, each backed by one of three private
 * immutable implementations, one per Type. Callers never see the concrete classes and read every
 * item through the MediaContent getters, where values that don't apply to a kind come back as null
 * or NOT_SET (-1). Photo and video items stamp their start and end times from the clock when
 * built, whereas music items take both times from the caller.
 */
package com.velnenor.lifelog.logger.application.media;

import android.net.Uri;
import android.support.annotation.Nullable;

public class MediaContentFactory {

    /**
     * Marker for an absent numeric value; -1 matches MediaContent.NOT_SET, so callers can compare
     * against either.
     */
    private static final int NOT_SET = -1;

    /**
     * Use this method
     * when the photo is taken with a phone with ExtendedImages
     * and the category is stored in the ExtendedImageColumns
     *
     * @param dateTaken    in milliseconds
     */
    public static MediaContent createSonyPhotoContent(long mediaId, long dateTaken, long somcCategory, Uri uri) {
        // uri must not be null, since the constructor calls toString on it.
        return new PhotoContent(mediaId, dateTaken, somcCategory, uri);
    }

    /**
     * Use this method
     * when the photo is taken with a phone without ExtendedImages
     * and therefore there is no category
     *
     * @param dateTaken in milliseconds
     * @return the media content
     */
    public static MediaContent createPhotoContent(long mediaId, long dateTaken, Uri uri) {
        // Delegates with NOT_SET as the category, so getSomcCategory on the result returns -1.
        return createSonyPhotoContent(mediaId, dateTaken, NOT_SET, uri);
    }

    public static MediaContent createVideoContent(long mediaId, Uri uri, long dateTaken, long duration) {
        // The argument order differs from the photo methods: uri comes before dateTaken here.
        // duration is stored as given and returned by getDuration.
        return new VideoContent(mediaId, uri, dateTaken, duration);
    }

    /**
     * The player is mapped by constant name, so the AudioItem player enum must use the same names
     * as MediaContent.AudioPlayer; an unmatched name makes valueOf throw IllegalArgumentException.
     * starTime and endTime are stored unchanged, unlike the photo and video items.
     */
    public static MediaContent createMusicContent(AudioItem audioItem, long starTime, long endTime) {
        return new MusicContent(MediaContent.AudioPlayer.valueOf(audioItem.getAudioPlayer().name()),
                audioItem.getTrackTitle(), audioItem.getArtistName(),
                audioItem.getAlbumName(), audioItem.getUri(), audioItem.getTrackId(), audioItem.getTrackLength(),
                starTime, endTime);
    }

    /**
     * Video item: id, URI string, date taken and length come from the caller; the music-only
     * getters return null and the category returns NOT_SET.
     */
    private static class VideoContent implements MediaContent {

        private final long mMediaId;
        private final String mUri;
        private final long mDuration;
        private final long mDateTaken;
        private final long mStartTime;
        private final long mEndTime;

        private VideoContent(long mediaId, Uri uri, long dateTaken, long duration) {
            mMediaId = mediaId;
            // The Uri is turned into its string form here, so a null uri throws
            // NullPointerException at construction.
            mUri = uri.toString();
            mDuration = duration;
            mDateTaken = dateTaken;
            // Start and end both record when this object was built, from two separate clock reads,
            // not when the video was shot; getDateTaken holds that.
            mStartTime = System.currentTimeMillis();
            mEndTime = System.currentTimeMillis();
        }

        @Nullable
        @Override
        public AudioPlayer getAudioPlayer() {
            return null;
        }

        @Nullable
        @Override
        public String getTitle() {
            return null;
        }

        @Nullable
        @Override
        public String getArtist() {
            return null;
        }

        @Nullable
        @Override
        public String getAlbum() {
            return null;
        }

        @Override
        public String getUri() {
            return mUri;
        }

        @Nullable
        @Override
        public String getTrackId() {
            return null;
        }

        @Override
        public long getDuration() {
            return mDuration;
        }

        @Override
        public long getDateTaken() {
            return mDateTaken;
        }

        @Override
        public long getSomcCategory() {
            return NOT_SET;
        }

        @Override
        public long getId() {
            return mMediaId;
        }

        @Override
        public long getStartTime() {
            return mStartTime;
        }

        @Override
        public long getEndTime() {
            return mEndTime;
        }

        @Override
        public Type getType() {
            return MediaContent.Type.VIDEO;
        }

        @Override
        public String toString() {
            return "VideoContent{" +
                    "mMediaId=" + mMediaId +
                    ", mDuration=" + mDuration +
                    ", mDateTaken=" + mDateTaken +
                    ", mUri='" + mUri + '\'' +
                    ", mStartTime=" + mStartTime +
                    ", mEndTime=" + mEndTime +
                    '}';
        }
    }

    /**
     * Music item: every value, including the two session times, comes from the constructor; the
     * photo and video values (date taken, category, id) return NOT_SET.
     */
    private static class MusicContent implements MediaContent {

        private final AudioPlayer mAudioPlayer;
        private final String mTrackTitle;
        private final String mArtistName;
        private final String mAlbum;
        private final String mUri;
        private final String mTrackId;
        private final long mDuration;
        private final long mStartTime;
        private final long mEndTime;

        /**
         * Any of the strings may be null; they are kept as given.
         */
        private MusicContent(AudioPlayer audioPlayer, String trackTitle, String artistName, String album, String uri,
                String trackId, long duration, long startTime, long endTime) {
            mAudioPlayer = audioPlayer;
            mTrackTitle = trackTitle;
            mArtistName = artistName;
            mAlbum = album;
            mUri = uri;
            mTrackId = trackId;
            mDuration = duration;
            mStartTime = startTime;
            mEndTime = endTime;
        }

        @Nullable
        @Override
        public AudioPlayer getAudioPlayer() {
            return mAudioPlayer;
        }

        @Nullable
        @Override
        public String getTitle() {
            return mTrackTitle;
        }

        @Nullable
        @Override
        public String getArtist() {
            return mArtistName;
        }

        @Nullable
        @Override
        public String getAlbum() {
            return mAlbum;
        }

        @Override
        public String getUri() {
            return mUri;
        }

        @Nullable
        @Override
        public String getTrackId() {
            return mTrackId;
        }

        @Override
        public long getDuration() {
            return mDuration;
        }

        @Override
        public long getDateTaken() {
            return NOT_SET;
        }

        @Override
        public long getSomcCategory() {
            return NOT_SET;
        }

        /**
         * Music has no media-store id, so -1 is returned and the id can't tell music items apart.
         */
        @Override
        public long getId() {
            return NOT_SET;
        }

        @Override
        public long getStartTime() {
            return mStartTime;
        }

        @Override
        public long getEndTime() {
            return mEndTime;
        }

        @Override
        public Type getType() {
            return MediaContent.Type.MUSIC;
        }

        @Override
        public String toString() {
            return "MusicContent{" +
                    "mAudioPlayer=" + mAudioPlayer +
                    ", mTrackTitle='" + mTrackTitle + '\'' +
                    ", mArtistName='" + mArtistName + '\'' +
                    ", mAlbum='" + mAlbum + '\'' +
                    ", mUri='" + mUri + '\'' +
                    ", mTrackId='" + mTrackId + '\'' +
                    ", mDuration=" + mDuration +
                    ", mStartTime=" + mStartTime +
                    ", mEndTime=" + mEndTime +
                    '}';
        }
    }

    /**
     * Photo item: carries the media id, date taken, optional category and URI; duration returns
     * NOT_SET since a photo has no length.
     */
    private static class PhotoContent implements MediaContent {

        private final long mMediaId;
        private final long mDateTaken;
        private final long mSomcCategory;
        private final String mUri;
        private final long mStartTime;
        private final long mEndTime;

        private PhotoContent(long mediaId, long dateTaken, long somcCategory, Uri uri) {
            mMediaId = mediaId;
            mDateTaken = dateTaken;
            mSomcCategory = somcCategory;
            mUri = uri.toString();
            // As with video, start and end mark when this object was made, so the photo time
            // MediaElement writes, which reads getEndTime, is that moment rather than dateTaken.
            mStartTime = System.currentTimeMillis();
            mEndTime = System.currentTimeMillis();
        }

        @Nullable
        @Override
        public AudioPlayer getAudioPlayer() {
            return null;
        }

        @Nullable
        @Override
        public String getTitle() {
            return null;
        }

        @Nullable
        @Override
        public String getArtist() {
            return null;
        }

        @Nullable
        @Override
        public String getAlbum() {
            return null;
        }

        @Override
        public String getUri() {
            return mUri;
        }

        @Nullable
        @Override
        public String getTrackId() {
            return null;
        }

        @Override
        public long getDuration() {
            return NOT_SET;
        }

        @Override
        public long getDateTaken() {
            return mDateTaken;
        }

        @Override
        public long getSomcCategory() {
            return mSomcCategory;
        }

        @Override
        public long getId() {
            return mMediaId;
        }

        @Override
        public long getStartTime() {
            return mStartTime;
        }

        @Override
        public long getEndTime() {
            return mEndTime;
        }

        @Override
        public Type getType() {
            return MediaContent.Type.PHOTO;
        }

        @Override
        public String toString() {
            return "PhotoContent{" +
                    "mMediaId=" + mMediaId +
                    ", mDateTaken=" + mDateTaken +
                    ", mSomcCategory=" + mSomcCategory +
                    ", mUri='" + mUri + '\'' +
                    ", mStartTime=" + mStartTime +
                    ", mEndTime=" + mEndTime +
                    '}';
        }
    }
}
