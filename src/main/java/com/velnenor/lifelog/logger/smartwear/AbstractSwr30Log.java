package com.velnenor.lifelog.logger.smartwear;

import android.content.ContentValues;

import com.velnenor.lifelog.logger.AbstractLog;
import com.velnenor.lifelog.logger.SourceInfo;
import com.velnenor.lifelog.logger.connecteddevices.Timestamp;

/**
 * Base class for all SWR30 logs.
 */
public abstract class AbstractSwr30Log extends AbstractLog {

    /**
     * This enum holds all columns that are used in the DATA fields in the log table.
     */
    private enum Column {
        /** Holds the start time. */
        START_TIME("data1"),
        /** Holds the end time. */
        END_TIME("data2"),
        /** Holds the identity. */
        IDENTITY("data3"),
        /** Holds the product name. */
        PRODUCT_NAME("data4");

        private final String mColumnName;

        private Column(String columnName) {
            mColumnName = columnName;
        }

        /**
         * Gets the name of the column.
         *
         * @return the column name
         */
        public String getColumnName() {
            return mColumnName;
        }

        /**
         * Gets the column for the name.
         *
         * @param columnName the column name
         * @return the matching enum
         */
        public static Column get(String columnName) {
            // Linear lookup; returns null for any key that is not data1 to data4.
            for (Column col : values()) {
                if (col.getColumnName().equals(columnName)) {
                    return col;
                }
            }
            return null;
        }
    }

    protected Timestamp mTimestamp;

    /**
     * Creates the log and initializes values.
     *
     * @param uuid generated unique id
     * @param user unique user id
     * @param type content type
     * @param sourceInfo source information of execution
     * @param timestamp timestamp information
     */
    public AbstractSwr30Log(String uuid, String user, String type, SourceInfo sourceInfo,
            Timestamp timestamp) {
        super(uuid, user, type, sourceInfo);
        mTimestamp = timestamp;
        // A newly built log starts pending. The ContentValues constructor leaves that to the
        // stored values.
        mPending = 1;
    }

    /**
     * Creates the log and initializes values from {@link ContentValues}.
     *
     * @param values the values from database.
     */
    /**
     * A log of the band named by deviceInfo (its identity and product name).
     */
    public AbstractSwr30Log(String uuid, String user, String type, DeviceInfo deviceInfo,
            Timestamp timestamp) {
        this(uuid, user, type, SourceInfo.createSmartbandSourceInfo(deviceInfo.getProductName(),
                deviceInfo.getIdentity()), timestamp);
    }

    public AbstractSwr30Log(ContentValues values) {
        // mTimestamp stays null unless the values contain at least one of data1 to data4.
        super(values);
    }

    @Override
    protected void extractExtendedValue(ContentValues values, String key) {
        // Base columns are matched first, so a subclass key equal to data1 to data4 never reaches
        // extractData.
        Column column = Column.get(key);
        if (column == null) {
            // Extract extended value defined by subclass
            extractData(values, key);

        } else {
            String columnName = column.getColumnName();
            if (values.containsKey(columnName)) {
                // Any base column present, even identity or product name, creates the Timestamp.
                // Fields without a value keep the Timestamp defaults.
                if (mTimestamp == null) {
                    mTimestamp = new Timestamp();
                }
                switch (column) {
                case START_TIME:
                    Long startTime = values.getAsLong(columnName);
                    // A null stored value leaves the current start time unchanged. The same
                    // applies to the end time below.
                    if (startTime != null) {
                        mTimestamp.setStartTime(startTime);
                    }
                    break;
                case END_TIME:
                    Long endTime = values.getAsLong(columnName);
                    if (endTime != null) {
                        mTimestamp.setEndTime(endTime);
                    }
                    break;
                case IDENTITY:
                    String identity = values.getAsString(columnName);
                    // Stored as the smartband device id and read back through getDeviceId when
                    // writing.
                    mSourceInfo.setSmartbandDeviceId(identity);
                    break;
                case PRODUCT_NAME:
                    String productName = values.getAsString(columnName);
                    mSourceInfo.setDeviceName(productName);
                    break;
                default:
                    // Ignore
                }
            }
        }
    }

    /**
     * Extracts any specific values the subclass requires.
     *
     * @param values the ContentValues which has the values
     * @param key the key to get the value for
     */
    protected abstract void extractData(ContentValues values, String key);

    /**
     * Gets the source information.
     *
     * @return the sourceInfo
     */
    public SourceInfo getSourceInfo() {
        return mSourceInfo;
    }

    /**
     * Gets the timestamp.
     *
     * @return the timestamp
     */
    public Timestamp getTimestamp() {
        return mTimestamp;
    }

    @Override
    protected ContentValues toContentValues(ContentValues values) {
        // Requires mTimestamp, set either by the full constructor or by extracting a base column.
        long startTime = mTimestamp.getStartTime();
        values.put(Column.START_TIME.getColumnName(), startTime);

        long endTime = mTimestamp.getEndTime();
        values.put(Column.END_TIME.getColumnName(), endTime);

        String identity = mSourceInfo.getDeviceId();
        values.put(Column.IDENTITY.getColumnName(), identity);

        String productName = mSourceInfo.getDeviceName();
        values.put(Column.PRODUCT_NAME.getColumnName(), productName);

        // Subclass columns go into the same object after data1 to data4.
        return appendDataTo(values);
    }

    /**
     * Append any specific values the subclass requires to the provided values object.
     *
     * @param values the ContentValues to append values to
     */
    protected abstract ContentValues appendDataTo(ContentValues values);
}
