/*
 * Carries a SmartWearBookmark between three forms: the generic data columns of a log row, the
 * ContentValues used to store it, and the JSON object sent for upload. The three-argument
 * constructor takes the bookmark directly; the ContentValues constructor leaves mBookmark to
 * extractExtendedValue, which creates it the first time a known column is present. The Column enum
 * fixes which data column holds each bookmark field, and the read and write sides both rely on it.
 * toContentValues and toJSONObject read mBookmark without a null check, so a bookmark must exist
 * before either is called.
 */
package com.velnenor.lifelog.logger.smartwear.bookmark;

import android.content.ContentValues;
import android.text.TextUtils;

import com.velnenor.lifelog.logger.AbstractLog;
import com.velnenor.lifelog.logger.service.content.UploadElement;
import com.velnenor.lifelog.logger.util.TimestampFormatter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represent bookmark information retrieved from bookmark db
 * and convert to ContentValues for storage later.
 */
public class BookmarkLog extends AbstractLog implements UploadElement {

    /**
     * Item type passed to the superclass to mark rows of this log kind.
     */
    public static final String CONTENT_ITEM_TYPE =
            "vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.smartwear.life-bookmark";

    private SmartWearBookmark mBookmark;

    /**
     * Constructs the BookmarkLog.
     * @param uuid The log uuid.
     * @param userId The user id.
     * @param bookmark The {@link SmartWearBookmark}.
     */
    public BookmarkLog(String uuid, String userId, SmartWearBookmark bookmark) {
        // The log's source info is taken from the bookmark, so a null bookmark throws here.
        super(uuid, userId, CONTENT_ITEM_TYPE, bookmark.getSourceInfo());
        mBookmark = bookmark;
    }

    /**
     * Constructs the BookmarkLog.
     * @param values ContentValues with data to be set.
     */
    public BookmarkLog(ContentValues values) {
        super(values);
    }

    @Override
    protected void extractExtendedValue(ContentValues values, String columnName) {
        // Unrecognised column names give null and are skipped.
        Column column = Column.get(columnName);
        if (column != null) {
            columnName = column.getColumnName();
            if (values.containsKey(columnName)) {
                // Created lazily, so a row with none of the five columns leaves mBookmark null.
                if (mBookmark == null) {
                    mBookmark = new SmartWearBookmark();
                }
                String stringValue;
                Long longValue;
                Integer integerValue;

                switch (column) {
                    case TIMESTAMP:
                        longValue = values.getAsLong(columnName);
                        // A missing or unconvertible timestamp leaves the bookmark's current value
                        // unchanged, while the string fields below are set even when null.
                        if (longValue != null) {
                            mBookmark.setTimestamp(longValue);
                        }
                        break;
                    case IDENTITY:
                        stringValue = values.getAsString(columnName);
                        mBookmark.setIdentity(stringValue);
                        break;
                    case PRODUCT_NAME:
                        stringValue = values.getAsString(columnName);
                        mBookmark.setProductName(stringValue);
                        break;
                    case COMMENT:
                        stringValue = values.getAsString(columnName);
                        mBookmark.setComment(stringValue);
                        break;
                    case IS_ONLINE:
                        integerValue = values.getAsInteger(columnName);
                        if (integerValue != null) {
                            // Only 1 counts as online: a stored 0, or any other number such as 2,
                            // gives false, matching the 1 or 0 that toContentValues writes.
                            mBookmark.setOnline(integerValue == 1);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public SmartWearBookmark getBookmark() {
        return mBookmark;
    }

    @Override
    protected ContentValues toContentValues(ContentValues values) {
        // Writes all five columns into the caller's ContentValues and returns that same object.
        long timestamp = mBookmark.getTimestamp();
        values.put(Column.TIMESTAMP.getColumnName(), timestamp);

        String identity = mBookmark.getIdentity();
        values.put(Column.IDENTITY.getColumnName(), identity);

        String productName = mBookmark.getProductName();
        values.put(Column.PRODUCT_NAME.getColumnName(), productName);

        String comment = mBookmark.getComment();
        values.put(Column.COMMENT.getColumnName(), comment);

        int isOnline = mBookmark.isOnline() ? 1 : 0;
        values.put(Column.IS_ONLINE.getColumnName(), isOnline);

        return values;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObj = new JSONObject();

        long timestamp = mBookmark.getTimestamp();
        int timeZoneOffset = getTimeZoneOffset();
        // The timestamp is formatted as ISO 8601 using the log's time-zone offset; only time and
        // comment are uploaded, not identity, product name or online state.
        String timeStr = TimestampFormatter.toIso8601(timestamp, timeZoneOffset);
        jsonObj.put(Parameter.TIME, timeStr);

        String comment = mBookmark.getComment();
        // A null or empty comment is sent as an empty string rather than being left out.
        if (TextUtils.isEmpty(comment)) {
            comment = "";
        }
        jsonObj.put(Parameter.COMMENT, comment);

        return jsonObj;
    }

    /** Parameter definition. */
    private static final class Parameter {

        public static final String TIME = "time";
        public static final String COMMENT = "comment";
    }

    /**
     * Maps bookmark fields to generic data columns; comment is data3 and product name data5, and
     * renaming any column would stop rows already written with the old name from being read back.
     */
    private enum Column {

        TIMESTAMP("data1"),
        IDENTITY("data2"),
        COMMENT("data3"),
        IS_ONLINE("data4"),
        PRODUCT_NAME("data5");

        private final String mColumnName;

        private Column(String columnName) {
            mColumnName = columnName;
        }

        public String getColumnName() {
            return mColumnName;
        }

        /**
         * Linear search over the five constants; a null or unknown name matches none of them and
         * returns null.
         */
        public static Column get(String columnName) {
            Column[] allColumns = values();
            for (Column column : allColumns) {
                String columnName2 = column.getColumnName();
                if (columnName2.equals(columnName)) {
                    return column;
                }
            }
            return null;
        }
    }
}
