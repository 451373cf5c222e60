/*
 * Describes one recorded video: the video length plus whatever CameraLog holds. The length moves
 * three ways. extractData reads it from a ContentValues row, appendDataTo writes it back under the
 * column "data2", and toJSONObject puts it in an upload object next to the formatted time and the
 * content URI. The private VideoColumn enum maps raw column names to roles, and Parameter holds
 * the JSON keys.
 */
package com.velnenor.lifelog.logger.application.extension;

import android.content.ContentValues;

import com.velnenor.lifelog.logger.service.content.UploadElement;
import com.velnenor.lifelog.logger.util.TimestampFormatter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Information about a recorded video.
 */
public class VideoLog extends CameraLog implements UploadElement {

    /** Type of video logs. */
    public static final String CONTENT_ITEM_TYPE =
            "vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.video";

    private long mLength;

    /**
     * Creates a <code>VideoLog</code>
     * @param uuid UUID of this log
     * @param clientUuid UUID of the sender
     * @param contentUri URI of the video file stored in lifelog provider
     * @param length the length of the video
     */
    public VideoLog(String uuid, String clientUuid, String contentUri, long length) {
        // Passes CONTENT_ITEM_TYPE so that every log built through this constructor carries the
        // video item type.
        super(uuid, clientUuid, CONTENT_ITEM_TYPE, contentUri);
        mLength = length;
    }

    public VideoLog(ContentValues row) {
        super(row);
    }

    @Override
    protected void extractData(ContentValues row, String column) {
        // Column names that VideoColumn does not know map to null and are skipped here, so columns
        // that belong to other types are left alone.
        final VideoColumn videoColumn = VideoColumn.get(column);
        if (videoColumn != null) {
            final String columnName = videoColumn.getColumnName();
            if (row.containsKey(columnName)) {
                switch (videoColumn) {
                    case LENGTH:
                        Long length = row.getAsLong(columnName);
                        // ContentValues.getAsLong returns null when the value is absent or cannot
                        // be converted; in that case the previous length is kept instead of
                        // failing on unboxing.
                        if (length != null) {
                            mLength = length.longValue();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected ContentValues appendDataTo(ContentValues row) {
        // A null row is handed back unchanged rather than raising an error.
        if (row != null) {
            row.put(VideoColumn.LENGTH.getColumnName(), mLength);
        }
        return row;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObj = new JSONObject();

        final long time = getTime();
        final int timeZoneOffset = getTimeZoneOffset();
        // Combines the epoch time and the zone offset into one ISO 8601 string, so the JSON
        // carries local time with its offset.
        final String timestamp = TimestampFormatter.toIso8601(time, timeZoneOffset);

        jsonObj.put(Parameter.TIME, timestamp);
        jsonObj.put(Parameter.LENGTH, mLength);
        jsonObj.put(Parameter.URI, mContentUri);

        return jsonObj;
    }

    private static final class Parameter {
        public static final String TIME = "time";
        public static final String LENGTH = "length";
        public static final String URI = "uri";
    }

    /**
     * Links each video field to its provider column. get scans values() in order and returns null
     * when no name matches, including when the argument is null, because name.equals(null) is
     * false.
     */
    private enum VideoColumn {

        LENGTH("data2");

        private final String mColumnName;
        private VideoColumn(String columnName) {
            mColumnName = columnName;
        }
        public String getColumnName() {
            return mColumnName;
        }
        public static VideoColumn get(String columnName) {
            for (VideoColumn column : VideoColumn.values()) {
                final String name = column.getColumnName();
                if (name.equals(columnName)) {
                    return column;
                }
            }
            return null;
        }
    }
}
