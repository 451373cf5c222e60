package com.velnenor.lifelog.logger.application.extension;

import android.content.ContentValues;

import com.velnenor.lifelog.logger.AbstractLog;
import com.velnenor.lifelog.logger.SourceInfo;

/**
 * Represents Camera log.
 *
 * <p>
 * Extended camera log is supported only by SEMC device, other cases only MediaStore version is
 * available.
 */
public abstract class CameraLog extends AbstractLog {

    /**
     * Only the content URI is kept in a column here; every other data column is handed to the
     * subclass through extractData.
     */
    private enum CameraColumn {
        CONTENT_URI("data1");

        private final String mColumnName;

        CameraColumn(String columnName) {
            mColumnName = columnName;
        }

        public String getColumnName() {
            return mColumnName;
        }

        public static CameraColumn get(String columnName) {
            for (CameraColumn value : values()) {
                String ownColumnName = value.getColumnName();
                if (ownColumnName.equals(columnName)) {
                    return value;
                }
            }
            return null;
        }
    }

    /**
     * Content uri of photo/video file.
     */
    protected String mContentUri;

    public CameraLog(String uuid, String uuidDevice, String type, String contentUri) {
        super(uuid, uuidDevice, type, SourceInfo.newPhoneSourceInfo());
        // The constructor stores the result of encodeUri, while setContentUri and values read from
        // storage are kept unchanged.
        mContentUri = encodeUri(contentUri);
    }

    public CameraLog(ContentValues values) {
        super(values);
    }

    @Override
    protected void extractExtendedValue(ContentValues values, String columnName) {
        CameraColumn column = CameraColumn.get(columnName);

        // Columns unknown here are forwarded to the subclass.
        if (column == null) {
            extractData(values, columnName);
        } else {
            String ownColumnName = column.getColumnName();
            if (values.containsKey(ownColumnName)) {
                switch (column) {
                    case CONTENT_URI:
                        mContentUri = values.getAsString(ownColumnName);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Extract data from ContentValues.
     *
     * @param values Content values representing camera log entry.
     * @param columnName column name to be extracted.
     */
    protected abstract void extractData(ContentValues values, String columnName);

    /**
     * Sets content uri.
     *
     * @param contentUri content uri.
     */
    public void setContentUri(String contentUri) {
        mContentUri = contentUri;
    }

    /**
     * Gets content uri.
     *
     * @return content uri.
     */
    public String getContentUri() {
        return mContentUri;
    }

    /**
     * Appends extended data to the given ContentValues.
     *
     * @param values Destination values representing the stored data.
     *
     * @return This object as a content values instance.
     */
    protected abstract ContentValues appendDataTo(ContentValues values);

    @Override
    public ContentValues toContentValues(ContentValues values) {
        // appendDataTo is called even when values is null, so subclasses must accept a null
        // argument.
        if (values != null) {
            values.put(CameraColumn.CONTENT_URI.getColumnName(), mContentUri);
        }
        return appendDataTo(values);
    }

}
