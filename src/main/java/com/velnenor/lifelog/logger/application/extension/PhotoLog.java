/*
 * Records a taken photo as a log entry that adds one category value to what the base camera log
 * keeps. The value comes from the media content passed at insertion, is written to and read back
 * from column data2 through PhotoColumn, and is left out of the upload JSON, which carries only
 * the time and the content uri.
 */
package com.velnenor.lifelog.logger.application.extension;

import android.content.ContentValues;

import com.velnenor.lifelog.logger.application.media.MediaContent;
import com.velnenor.lifelog.logger.service.content.UploadElement;
import com.velnenor.lifelog.logger.util.DebugLog;
import com.velnenor.lifelog.logger.util.TimestampFormatter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a photo that was taken.
 */
public class PhotoLog extends CameraLog implements UploadElement {

    /**
     * Type of this log.
     */
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.photo";

    /**
     * Keys of the upload JSON; the category has no key here, so it stays local to the database
     * row.
     */
    private static final class Parameter {

        public static final String TIME = "time";

        public static final String URI = "uri";

    }

    /**
     * The columns in the database specific to PhotoLog objects
     */
    protected long mSomcCategory;

    /**
     * Constructor for insertion into database.
     *
     * @param uuid
     *            Identifier of the log.
     * @param user
     *            The owner of the log.
     * @param photoUri
     *            Content uri of the photo.
     * @param content
     *            Photo content metadata.
     */
    public PhotoLog(String uuid, String user, String photoUri, MediaContent content) {
        super(uuid, user, CONTENT_ITEM_TYPE, photoUri);
        // When content is null only a debug message is written and the category keeps the field
        // default of 0.
        if (content != null) {
            mSomcCategory = content.getSomcCategory();
        } else {
            DebugLog.d("PhotoData is null.");
        }
    }

    /**
     * Creates a new instance from a cursor reading.
     *
     * @param values
     *            The values to create the PhotoLog from.
     */
    public PhotoLog(ContentValues values) {
        super(values);
    }

    @Override
    protected void extractData(ContentValues values, String columnNameInValues) {
        // Reads one column per call; any name other than data2 returns at once.
        PhotoColumn columnsEnum = PhotoColumn.get(columnNameInValues);
        if (columnsEnum == null) {
            return;
        }
        String columnName = columnsEnum.getColumnName();
        // A missing key leaves the category as it was.
        if (!values.containsKey(columnName)) {
            return;
        }
        switch (columnsEnum) {
            case SOMC_CATEGORY:
                // A null from getAsLong, meaning a missing or unreadable value, also leaves the
                // category unchanged.
                Long somcCategory = values.getAsLong(columnName);
                if (somcCategory != null) {
                    mSomcCategory = somcCategory;
                }
                break;
            default:
                break;
        }
    }

    public void setSomcCategory(long somcCategory) {
        mSomcCategory = somcCategory;
    }

    public long getSomcCategory() {
        return mSomcCategory;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObj = new JSONObject();
        // Time and offset come from the base class, so the timestamp matches the log time stored
        // there.
        long time = getTime();
        int timeZoneOffset = getTimeZoneOffset();
        String date = TimestampFormatter.toIso8601(time, timeZoneOffset);
        jsonObj.put(Parameter.TIME, date);
        jsonObj.put(Parameter.URI, mContentUri);
        return jsonObj;
    }

    @Override
    protected ContentValues appendDataTo(ContentValues contentValues) {
        // Appends only the category to the row; a null ContentValues is handed back as null.
        if (contentValues != null) {
            contentValues.put(PhotoColumn.SOMC_CATEGORY.getColumnName(), mSomcCategory);
        }
        return contentValues;
    }

    private enum PhotoColumn {
        /**
         * The single entry maps the category to data2, and get returns null for every other name.
         */
        SOMC_CATEGORY("data2");

        private final String mColumnName;

        PhotoColumn(String columnName) {
            mColumnName = columnName;
        }

        public String getColumnName() {
            return mColumnName;
        }

        public static PhotoColumn get(String columnName) {
            for (PhotoColumn column : PhotoColumn.values()) {
                String name = column.getColumnName();
                if (name.equals(columnName)) {
                    return column;
                }
            }
            return null;
        }
    }

}
