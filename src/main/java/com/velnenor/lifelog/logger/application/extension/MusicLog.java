/*
 * Holds one listening session of a track as a log entry and converts it between three forms:
 * fields set from a media content object plus start and end times, the numbered data columns of a
 * ContentValues row, and a JSON object for upload. MusicColumn maps each field to a generic column
 * name, used both when reading a row back through extractExtendedValue and when writing with
 * toContentValues, while Parameter holds the separate JSON keys. The duration is derived only in
 * the insertion constructor, and it is written to rows but not to JSON.
 */
package com.velnenor.lifelog.logger.application.extension;

import android.content.ContentValues;

import com.velnenor.lifelog.logger.AbstractLog;
import com.velnenor.lifelog.logger.SourceInfo;
import com.velnenor.lifelog.logger.application.media.MediaContent;
import com.velnenor.lifelog.logger.service.content.UploadElement;
import com.velnenor.lifelog.logger.util.TimestampFormatter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents music listened to.
 */
public class MusicLog extends AbstractLog implements UploadElement {

    /**
     * Type of this log.
     */
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/"
            + "vnd.sonymobile.lifelog.logger.provider.log.application.extension.music";

    /**
     * JSON keys used only by toJSONObject; they are independent of the database column names in
     * MusicColumn, so renaming one set does not affect the other.
     */
    private static final class Parameter {

        private static final String START_TIME = "startTime";

        private static final String END_TIME = "endTime";

        private static final String ARTIST = "artist";

        private static final String ALBUM = "album";

        private static final String TRACK = "track";

        private static final String URI = "uri";

        private static final String PLAYER = "player";

        /**
         * The track id is sent under the key id.
         */
        private static final String TRACK_ID = "id";

    }

    /**
     * Columns in the database specific to MusicLog objects.
     */
    protected long mStartTime;
    protected long mEndTime;
    private String mTrackName;
    private String mArtistName;
    private String mAlbumName;
    /**
     * Kept in its own column rather than recomputed on read; setStartTime and setEndTime leave it
     * as it is, so it matches start and end only as set by the insertion constructor or a later
     * setDuration.
     */
    private long mDuration;
    private String mTrackId;
    private String mTrackUri;
    private String mPlayer;

    /**
     * Constructor for insertion into database.
     *
     * @param uuid identifier of the log
     * @param user the owner of the log
     * @param content the music listened to
     * @param startTime point in time when playback started
     * @param endTime point in time when playback ended, also used as the log time
     */
    public MusicLog(String uuid, String user, MediaContent content, long startTime, long endTime) {
        // endTime is passed as the log time, so the entry is dated by when playback ended.
        // Example: start 1000 and end 31000 give a log time of 31000 and a duration of 30000.
        super(uuid, user, endTime, CONTENT_ITEM_TYPE, SourceInfo.newPhoneSourceInfo());
        mStartTime = startTime;
        mEndTime = endTime;
        mDuration = endTime - startTime;
        mTrackName = content.getTitle();
        mArtistName = content.getArtist();
        mAlbumName = content.getAlbum();
        // Both outside write paths, this constructor and setTrackUri, store the encoded form; a
        // uri read back from a row is taken as stored.
        mTrackUri = encodeUri(content.getUri());
        mTrackId = content.getTrackId();
        mPlayer = content.getAudioPlayer().toString();
    }

    /**
     * Creates a new instance from a cursor reading.
     *
     * @param values the values to create the MusicLog from
     */
    public MusicLog(ContentValues values) {
        // Fields that are not filled from the row keep Java defaults, 0 or null.
        super(values);
    }

    @Override
    protected void extractExtendedValue(ContentValues values, String columnNameInValues) {
        // Handles one column name per call; a name that is not one of data1 to data9 is ignored.
        MusicColumn columnsEnum = MusicColumn.get(columnNameInValues);
        if (columnsEnum == null) {
            return;
        }
        String columnName = columnsEnum.getColumnName();
        // A known column that is absent from values is skipped, so the field keeps its current
        // value.
        if (!values.containsKey(columnName)) {
            return;
        }
        switch (columnsEnum) {
            case START_TIME:
                // getAsLong gives null when the value is missing or cannot be read as a long, and
                // the numeric fields then keep their previous value; the string cases below
                // overwrite with whatever getAsString returns, null included.
                Long startTime = values.getAsLong(columnName);
                if (startTime != null) {
                    mStartTime = startTime;
                }
                break;
            case END_TIME:
                Long endTime = values.getAsLong(columnName);
                if (endTime != null) {
                    mEndTime = endTime;
                }
                break;
            case TRACK_NAME:
                mTrackName = values.getAsString(columnName);
                break;
            case ARTIST_NAME:
                mArtistName = values.getAsString(columnName);
                break;
            case ALBUM_NAME:
                mAlbumName = values.getAsString(columnName);
                break;
            case DURATION:
                Long duration = values.getAsLong(columnName);
                if (duration != null) {
                    mDuration = duration;
                }
                break;
            case TRACK_URI:
                mTrackUri = values.getAsString(columnName);
                break;
            case TRACK_ID:
                mTrackId = values.getAsString(columnName);
                break;
            case PLAYER:
                mPlayer = values.getAsString(columnName);
                break;
            default:
                break;
        }
    }

    public void setStartTime(long startTime) {
        mStartTime = startTime;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public void setEndTime(long endTime) {
        mEndTime = endTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public void setTrackName(String trackName) {
        mTrackName = trackName;
    }

    public String getTrackName() {
        return mTrackName;
    }

    public void setArtistName(String artistName) {
        mArtistName = artistName;
    }

    public String getArtistName() {
        return mArtistName;
    }

    public void setAlbumName(String albumName) {
        mAlbumName = albumName;
    }

    public String getAlbumName() {
        return mAlbumName;
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    public long getDuration() {
        return mDuration;
    }

    /**
     * The argument passes through encodeUri.
     */
    public void setTrackUri(String trackUri) {
        mTrackUri = encodeUri(trackUri);
    }

    public String getTrackUri() {
        return mTrackUri;
    }

    @Override
    public ContentValues toContentValues(ContentValues contentValues) {
        // A null argument comes back as null with nothing written; otherwise all nine columns are
        // put, null strings included.
        if (contentValues != null) {
            contentValues.put(MusicColumn.START_TIME.getColumnName(), mStartTime);
            contentValues.put(MusicColumn.END_TIME.getColumnName(), mEndTime);
            contentValues.put(MusicColumn.TRACK_NAME.getColumnName(), mTrackName);
            contentValues.put(MusicColumn.ARTIST_NAME.getColumnName(), mArtistName);
            contentValues.put(MusicColumn.ALBUM_NAME.getColumnName(), mAlbumName);
            contentValues.put(MusicColumn.DURATION.getColumnName(), mDuration);
            contentValues.put(MusicColumn.TRACK_URI.getColumnName(), mTrackUri);
            contentValues.put(MusicColumn.TRACK_ID.getColumnName(), mTrackId);
            contentValues.put(MusicColumn.PLAYER.getColumnName(), mPlayer);
        }
        return contentValues;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObj = new JSONObject();

        // Start and end are both formatted as ISO 8601 with the same inherited time zone offset.
        String startTimeStamp = TimestampFormatter.toIso8601(mStartTime, mTimeZoneOffset);
        jsonObj.putOpt(Parameter.START_TIME, startTimeStamp);
        String endTimeStamp = TimestampFormatter.toIso8601(mEndTime, mTimeZoneOffset);
        jsonObj.putOpt(Parameter.END_TIME, endTimeStamp);

        // putOpt skips null values, so a missing artist, album, track, uri, id or player is left
        // out of the JSON instead of being sent as null.
        jsonObj.putOpt(Parameter.ARTIST, mArtistName);
        jsonObj.putOpt(Parameter.ALBUM, mAlbumName);
        jsonObj.putOpt(Parameter.TRACK, mTrackName);
        jsonObj.putOpt(Parameter.URI, mTrackUri);
        jsonObj.putOpt(Parameter.TRACK_ID, mTrackId);

        jsonObj.putOpt(Parameter.PLAYER, mPlayer);

        return jsonObj;
    }

    /**
     * Maps each field to a generic provider column; both reading and writing go through these
     * names, so swapping two of them would read stored values into the wrong fields.
     */
    private enum MusicColumn {
        START_TIME("data1"),
        END_TIME("data2"),
        TRACK_NAME("data3"),
        ARTIST_NAME("data4"),
        ALBUM_NAME("data5"),
        DURATION("data6"),
        TRACK_URI("data7"),
        TRACK_ID("data8"),
        PLAYER("data9");

        private final String mColumnName;

        MusicColumn(String columnName) {
            mColumnName = columnName;
        }

        public String getColumnName() {
            return mColumnName;
        }

        /**
         * Linear search over the nine entries that returns null for any unmatched name, null
         * included; for example data1 gives START_TIME and data10 gives null.
         */
        public static MusicColumn get(String columnName) {
            for (MusicColumn column : MusicColumn.values()) {
                String name = column.getColumnName();
                if (name.equals(columnName)) {
                    return column;
                }
            }
            return null;
        }
    }
}
