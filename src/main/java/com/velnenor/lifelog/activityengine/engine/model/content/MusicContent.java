package com.velnenor.lifelog.activityengine.engine.model.content;

import com.velnenor.lifelog.activityengine.engine.TimestampFormatter;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents music content during a session.
 * The following data is recorded:
 *   - endTime: the exact time when the track finished playing.
 *   - startTime: the exact time when the track started playing.
 *   - artist: the artist of the track.
 *   - album: the album the track belongs to.
 *   - track: the track title.
 *   - id: the id of the track.
 *   - uri: the uri referring to the track.
 *   - player: the player that played the track.
 */
public class MusicContent implements SessionContent {

    /**
     * The supported music players.
     */
    public enum AudioPlayer {
        /**
         * Spotify player.
         */
        SPOTIFY,
        /**
         * Walkman player.
         */
        WALKMAN;

        @Override
        public String toString() {
            // Display names used in the JSON output. SPOTIFY gives "Spotify", and every other
            // value gives "Walkman".
            return this == SPOTIFY ? MusicContent.SPOTIFY : MusicContent.WALKMAN;
        }

        /**
         * Gets the AudioPlayer defined by the player string.
         * @param player as String.
         * @return the audio player
         */
        public static AudioPlayer fromString(String player) {
            // Matches the enum constant name ignoring case, so "spotify" and "SPOTIFY" both work.
            // The display string from toString matches too. Null or unknown input returns null.
            for (AudioPlayer audioPlayer : AudioPlayer.values()) {
                if (audioPlayer.name().equalsIgnoreCase(player)) {
                    return audioPlayer;
                }
            }
            return null;
        }
    }

    private static final String END_TIME = "endTime";
    private static final String START_TIME = "startTime";
    private static final String ARTIST = "artist";
    private static final String ALBUM = "album";
    private static final String TRACK = "track";
    private static final String TRACK_ID = "id";
    private static final String PLAYER = "player";
    private static final String SPOTIFY = "Spotify";
    private static final String WALKMAN = "Walkman";
    private static final String URI = "uri";

    private final AudioPlayer mAudioPlayer;
    private final String mTrackTitle;
    private final String mArtistName;
    private final String mAlbum;
    private final String mUri;
    private final String mTrackId;
    private final long mStartTime;
    private final long mEndTime;
    private final int mTimeZoneOffset;

    public MusicContent(
            AudioPlayer player,
            String track,
            String artist,
            String album,
            String uri,
            String trackId,
            long startTime,
            long endTime
    ) {
        mAudioPlayer = player;
        mTrackTitle = track;
        mArtistName = artist;
        mAlbum = album;
        mUri = uri;
        mTrackId = trackId;
        mStartTime = startTime;
        mEndTime = endTime;
        TimeZone timeZone = TimeZone.getDefault();
        // The offset is taken at endTime, not startTime, and applied to both timestamps.
        mTimeZoneOffset = timeZone.getOffset(endTime);
    }

    public AudioPlayer getAudioPlayer() {
        return mAudioPlayer;
    }

    public String getTitle() {
        return mTrackTitle;
    }

    public String getArtist() {
        return mArtistName;
    }

    public String getAlbum() {
        return mAlbum;
    }

    public String getTrackId() {
        return mTrackId;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObj = new JSONObject();
        jsonObj.putOpt(START_TIME, TimestampFormatter.toIso8601(mStartTime, mTimeZoneOffset));
        jsonObj.putOpt(END_TIME, TimestampFormatter.toIso8601(mEndTime, mTimeZoneOffset));
        // putOpt drops null fields, so missing metadata simply leaves its key out.
        jsonObj.putOpt(ARTIST, mArtistName);
        jsonObj.putOpt(ALBUM, mAlbum);
        jsonObj.putOpt(TRACK, mTrackTitle);
        jsonObj.putOpt(URI, mUri);
        jsonObj.putOpt(TRACK_ID, mTrackId);
        // The enum is stored as an object. When the JSON is written it is converted with toString,
        // producing "Spotify" or "Walkman".
        jsonObj.putOpt(PLAYER, mAudioPlayer);
        return jsonObj;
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
                ", mStartTime=" + mStartTime +
                ", mEndTime=" + mEndTime +
                '}';
    }
}
