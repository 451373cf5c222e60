package com.velnenor.lifelog.logger.smartwear.bookmark;

import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;

import com.velnenor.lifelog.logger.AbstractLog;
import com.velnenor.lifelog.logger.service.content.UploadElement;
import com.velnenor.lifelog.logger.util.TimestampFormatter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Log object for a bookmark with an attachment.
 */
public class BookmarkAttachmentLog extends AbstractLog implements UploadElement {
    /** The content type for <tt>item</tt> that a log of bookmark file has */
    public static final String CONTENT_ITEM_TYPE =
            "vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.smartwear.life-bookmark_file";

    /**
     * Stays null until the first constructor sets it or extractExtendedValue sees a known column.
     * toContentValues and toJSONObject dereference it without a check.
     */
    private AttachableBookmark mBookmark;

    /**
     * Parameter keys for JSON.
     */
    private static final class Parameter {
        //@formatter:off
        public static final String TIME = "time";
        public static final String COMMENT = "comment";
        //@formatter:on
    }

    /**
     * Enumerates values for the type extension.
     */
    private enum Column {
        //@formatter:off
        TIMESTAMP     ("data1"),
        IDENTITY      ("data2"),
        PRODUCT_NAME  ("data3"),
        COMMENT       ("data4"),
        ATTACHMENT_URI("data5"),
        ATTACHMENT_TYPE("data6"),
        IS_ONLINE     ("data7");
        //@formatter:on

        private final String mColumnName;

        private Column(String columnName) {
            mColumnName = columnName;
        }

        public String getColumnName() {
            return mColumnName;
        }

        /**
         * Linear search over the seven constants. It returns null for any key that is not one of
         * data1 to data7.
         */
        public static Column get(String columnName) {
            Column[] values = Column.values();
            for (Column columnElement : values) {
                if (columnElement.getColumnName().equals(columnName)) {
                    return columnElement;
                }
            }
            return null;
        }
    }

    /**
     * Constructs an instance.
     *
     * @param id The ID.
     * @param userId The user ID.
     * @param bookmark The object of bookmark with an attachment.
     */
    public BookmarkAttachmentLog(String id, String userId,
            AttachableBookmark bookmark) {
        // The log's own time is the creation time. The bookmark's timestamp is stored separately
        // in data1 and is what gets sent as "time".
        super(id, userId, System.currentTimeMillis(), CONTENT_ITEM_TYPE, bookmark.getSourceInfo());

        mBookmark = bookmark;
    }

    /**
     * Constructs an instance from {@link ContentValues}.
     *
     * @param values {@link ContentValues}.
     */
    public BookmarkAttachmentLog(ContentValues values) {
        super(values);
    }

    /**
     * Extracts the extended value.
     *
     * @param values The values that include a extended value.
     * @param key The key for the value to be inflated.
     */
    @Override
    protected void extractExtendedValue(ContentValues values, String key) {
        // Keys that belong to other columns are ignored here.
        Column column = Column.get(key);
        if (column == null) {
            return;
        }

        String columnName = column.getColumnName();
        // A recognised column that is absent from the values leaves the bookmark as it was.
        if (!values.containsKey(columnName)) {
            return;
        }

        // The bookmark is created lazily. A row with none of the data1 to data7 columns leaves
        // mBookmark null.
        if (mBookmark == null) {
            mBookmark = new AttachableBookmark();
        }

        switch (column) {
        case TIMESTAMP: {
            Long timestamp = values.getAsLong(columnName);
            // A missing or non-numeric value keeps the previous timestamp instead of resetting it
            // to 0.
            if (timestamp != null) {
                mBookmark.setTimestamp(timestamp);
            }
            break;
        }
        case IDENTITY: {
            String identity = values.getAsString(columnName);
            mBookmark.setIdentity(identity);
            break;
        }
        case PRODUCT_NAME: {
            String productName = values.getAsString(columnName);
            mBookmark.setProductName(productName);
            break;
        }
        case COMMENT: {
            String comment = values.getAsString(columnName);
            mBookmark.setComment(comment);
            break;
        }
        case ATTACHMENT_URI: {
            String uri = values.getAsString(columnName);
            mBookmark.setAttachmentUri(uri);
            break;
        }
        case ATTACHMENT_TYPE: {
            String contentType = values.getAsString(columnName);
            mBookmark.setAttachmentType(contentType);
            break;
        }
        case IS_ONLINE: {
            Integer isOnline = values.getAsInteger(columnName);
            if (isOnline != null) {
                // Only 1 means online. Any other stored number reads as offline, which matches the
                // 1/0 written by toContentValues.
                mBookmark.setOnline(isOnline == 1);
            }
            break;
        }
        default:
            // Do nothing.
            break;
        }
    }

    /**
     * Generates {@link ContentValues} for the instance to be stored into the
     * database.
     *
     * @return Generated {@link ContentValues}.
     */
    @Override
    protected ContentValues toContentValues(ContentValues values) {
        // Timestamp
        long timestamp = mBookmark.getTimestamp();
        // Identity, product name and comment are written even when null, so the stored columns are
        // cleared rather than left stale.
        values.put(Column.TIMESTAMP.getColumnName(), timestamp);

        // Identity
        String identity = mBookmark.getIdentity();
        values.put(Column.IDENTITY.getColumnName(), identity);

        // Product name
        String productName = mBookmark.getProductName();
        values.put(Column.PRODUCT_NAME.getColumnName(), productName);

        // Comment
        String comment = mBookmark.getComment();
        values.put(Column.COMMENT.getColumnName(), comment);

        // Attachment
        if (mBookmark.hasAttachment()) {
            // URI
            Uri uri = mBookmark.getAttachmentUri();
            // The attachment columns are written only when a URI is set. The type may still be
            // null.
            values.put(Column.ATTACHMENT_URI.getColumnName(), uri.toString());
            // Content Type
            String contentType = mBookmark.getAttachmentType();
            values.put(Column.ATTACHMENT_TYPE.getColumnName(), contentType);
        }

        // Online
        int isOnline = mBookmark.isOnline() ? 1 : 0;
        // Stored as 1 or 0 because extractExtendedValue only treats 1 as online.
        values.put(Column.IS_ONLINE.getColumnName(), isOnline);

        return values;
    }

    /**
     * Generates {@link JSONObject} for the instance to be send to the
     * cloud storage.
     *
     * @return Generated {@link JSONObject}.
     * @throws JSONException
     */
    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject result = new JSONObject();

        // time
        long timestamp = mBookmark.getTimestamp();
        // Formatted with the log's time zone offset, not the device's current one.
        String timeString = TimestampFormatter.toIso8601(timestamp,
                getTimeZoneOffset());
        result.put(Parameter.TIME, timeString);

        // comment
        String comment = mBookmark.getComment();
        // JSONObject.put with a null value would drop the key, so a missing comment is sent as ""
        // and "comment" is always present. Attachment fields are never sent.
        if (TextUtils.isEmpty(comment)) {
            comment = "";
        }
        result.put(Parameter.COMMENT, comment);

        return result;
    }

    /**
     * Gets the bookmark object.
     *
     * @return the bookmark object
     */
    public AttachableBookmark getBookmark() {
        return mBookmark;
    }
}
