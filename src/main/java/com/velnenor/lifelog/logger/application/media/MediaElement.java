/*
 * Wraps one MediaContent as a SessionContent and renders it to JSON, choosing the field set by the
 * item's Type. Music produces start and end times plus track metadata, while video and photo
 * produce a single time taken from getEndTime and the URI, with video adding its length. The
 * time-zone offset is fixed when the wrapper is built, from the item's end time.
 */
package com.velnenor.lifelog.logger.application.media;

import com.velnenor.lifelog.activityengine.engine.TimestampFormatter;
import com.velnenor.lifelog.activityengine.engine.model.SessionContent;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaElement implements SessionContent {

    private final MediaContent mMediaContent;
    private final int mTimeZoneOffset;

    public MediaElement(MediaContent mediaContent) {
        mMediaContent = mediaContent;
        // Offset in milliseconds at the end time, reused for every timestamp this wrapper formats,
        // including the music start time.
        mTimeZoneOffset = TimeZone.getDefault().getOffset(mMediaContent.getEndTime());
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        // Stays null if the switch matches no case, so callers must handle a null result.
        JSONObject jsonObj = null;
        switch (mMediaContent.getType()) {
            case MUSIC:
                jsonObj = new JSONObject();

                String startTime = TimestampFormatter.toIso8601(
                        mMediaContent.getStartTime(),
                        mTimeZoneOffset);
                jsonObj.putOpt(MusicParameter.START_TIME, startTime);

                String endTime = TimestampFormatter.toIso8601(
                        mMediaContent.getEndTime(),
                        mTimeZoneOffset);
                jsonObj.putOpt(MusicParameter.END_TIME, endTime);

                // putOpt omits any entry whose value is null, so a missing artist, album, title or
                // track id simply leaves its key out.
                jsonObj.putOpt(MusicParameter.ARTIST, mMediaContent.getArtist());
                jsonObj.putOpt(MusicParameter.ALBUM, mMediaContent.getAlbum());
                jsonObj.putOpt(MusicParameter.TRACK, mMediaContent.getTitle());
                jsonObj.putOpt(MusicParameter.URI, mMediaContent.getUri());
                jsonObj.putOpt(MusicParameter.TRACK_ID, mMediaContent.getTrackId());
                jsonObj.putOpt(MusicParameter.PLAYER, mMediaContent.getAudioPlayer());
                break;
            case VIDEO:
                jsonObj = new JSONObject();
                String timestamp = TimestampFormatter.toIso8601(
                        mMediaContent.getEndTime(),
                        mTimeZoneOffset);
                // Video reuses the photo key names for time and uri, so both kinds share those
                // keys; only length is added.
                jsonObj.put(PhotoParameter.TIME, timestamp);
                jsonObj.put(PhotoParameter.URI, mMediaContent.getUri());
                jsonObj.put(VideoParameter.LENGTH, mMediaContent.getDuration());
                break;
            case PHOTO:
                jsonObj = new JSONObject();
                // timestamp was declared in the VIDEO case; switch cases share one scope, so it is
                // reassigned here rather than redeclared.
                timestamp = TimestampFormatter.toIso8601(
                        mMediaContent.getEndTime(),
                        mTimeZoneOffset);
                jsonObj.put(PhotoParameter.TIME, timestamp);
                jsonObj.put(PhotoParameter.URI, mMediaContent.getUri());
                break;
            default:
                break;
        }
        return jsonObj;
    }

    private static final class MusicParameter {
        private static final String START_TIME = "startTime";
        private static final String END_TIME = "endTime";
        private static final String ARTIST = "artist";
        private static final String ALBUM = "album";
        private static final String TRACK = "track";
        private static final String URI = "uri";
        private static final String TRACK_ID = "id";
        private static final String PLAYER = "player";
    }

    private static class PhotoParameter {
        public static final String TIME = "time";
        public static final String URI = "uri";
    }

    /**
     * Extends PhotoParameter so the video key set is the photo keys plus length.
     */
    private static final class VideoParameter extends PhotoParameter {
        public static final String LENGTH = "length";
    }
}
