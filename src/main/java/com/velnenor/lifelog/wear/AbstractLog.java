package com.velnenor.lifelog.wear;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.velnenor.lifelog.wear.LogContract.LogColumns;

import java.util.TimeZone;

/**
 * Abstract data representation and logic for a Lifelog log row.
 */
public abstract class AbstractLog {

    /** Constant indicating that no ID has been assigned yet. */
    protected static final long NO_ID = -1;

    /** Unique identifier for data. */
    private String mUuid;

    /** User ID, or null. */
    private String mUser;

    /** Subtype identifier for this log row. */
    private String mMimetype;

    /** UTC timestamp in milliseconds. */
    protected long mTime;

    /** Time zone offset from UTC in milliseconds. */
    protected int mTimeZoneOffset;

    /** Flags indicating uploads status for this log row. */
    protected int mPending;

    /** Local database ID. */
    private long mId;

    /** Base type group for this log row. */
    protected static final String BASE_ITEM_TYPE = "vnd.android.cursor.item";

    /** Value indicating that this log is not pending upload. */
    public static final int NOT_PENDING = 0;

    /** Value indicating that this log is pending upload. */
    public static final int PENDING = 1;

    /** Information about sensors that generated the data for this log row. */
    protected final SourceInfo mSourceInfo;

    /** Available columns for Log table. */
    private enum Column {

        /** Database row ID. */
        _ID(BaseColumns._ID),
        /** Unique identifier for this row. */
        UUID(LogColumns.UUID),
        /** Database user ID. */
        USER(LogContract.Log.USER),
        /** Subtype identifier for this log row. */
        MIMETYPE(LogColumns.MIMETYPE),
        /** Database time. */
        TIME(LogColumns.TIME),
        /** Database time zone. */
        TIMEZONE_OFFSET(LogColumns.TIMEZONE_OFFSET),
        /** Flag to indicate if a log is pending to be uploaded to the web. */
        IS_PENDING(LogColumns.IS_PENDING);

        /** The name of a database column, e.g. "time". */
        private final String mColumnName;

        /**
         * Creates an instance of this enum with the specified database column
         * name.
         *
         * @param columnName
         *            The name of the database column.
         */
        Column(final String columnName) {
            mColumnName = columnName;
        }

        /**
         * Returns the name of the database column.
         *
         * @return The column name, e.g. "time".
         */
        public String getColumnName() {
            return mColumnName;
        }

        /**
         * Returns the column corresponding to the specified column name, or
         * null if it does not exist.
         *
         * @param columnName
         *            The column name to search for.
         * @return The found column, or null.
         */
        public static Column get(final String columnName) {
            // Linear scan over the few base columns. A name that matches none, including null,
            // yields null, which extractValue treats as a subclass column.
            Column returnValue = null;
            for (Column column : Column.values()) {
                final String name = column.getColumnName();
                if (name.equals(columnName)) {
                    returnValue = column;
                    break;
                }
            }
            return returnValue;
        }
    }

    /**
     * Creates an instance with the specified data.
     *
     * @param uuid
     *            Unique identifier for data.
     * @param userId
     *            User ID, or null.
     * @param logTime
     *            UTC timestamp in milliseconds.
     * @param mimetype
     *            Subtype identifier for this log row.
     * @param sourceInfo
     *            Information about sensors that generated the data for this
     *            log row.
     * @throws IllegalArgumentException
     *             If UUID is empty or null.
     */
    public AbstractLog(final String uuid, final String userId, final long logTime,
            final String mimetype, final SourceInfo sourceInfo) {
        // Only these constructors enforce a UUID; the ContentValues constructor accepts rows
        // without one, so mUuid can still be null there.
        if (uuid == null || uuid.isEmpty()) {
            throw new IllegalArgumentException("UUID is required");
        }
        mId = NO_ID;
        mUuid = uuid;
        mUser = userId;
        mMimetype = mimetype;
        mTime = logTime;
        // The offset comes from the device's default zone at logTime, so it includes any daylight
        // saving in effect then; a zone at UTC+1 observing summer time gives 3600000 + 3600000 =
        // 7200000. Later changes to mTime do not recompute it.
        final TimeZone zone = TimeZone.getDefault();
        mTimeZoneOffset = zone.getOffset(logTime);
        mPending = NOT_PENDING;
        mSourceInfo = sourceInfo;
    }

    /**
     * Creates an instance with the specified data. Time will default to the
     * current system time.
     *
     * @param uuid
     *            Unique identifier for data.
     * @param userId
     *            User ID, or null.
     * @param mimetype
     *            Subtype identifier for this log row.
     * @param sourceInfo
     *            Information about sensors that generated the data for this
     *            log row.
     * @throws IllegalArgumentException
     *             If UUID is empty or null.
     */
    public AbstractLog(final String uuid, final String userId, final String mimetype,
            final SourceInfo sourceInfo) {
        // The current time is read once, and the delegated constructor derives the offset for this
        // same instant.
        this(uuid, userId, System.currentTimeMillis(), mimetype, sourceInfo);
    }

    /**
     * Creates an instance from values provided by ContentValues.
     *
     * @param values
     *            Values provided by ContentValues.
     */
    public AbstractLog(final ContentValues values) {
        // Columns absent from values keep their defaults: time 0, offset 0, NOT_PENDING and NO_ID.
        // The source info is always the unknown smartband one, since the row does not store it.
        mId = NO_ID;
        mSourceInfo = SourceInfo.createUnknownSmartbandSourceInfo();

        // This runs inside the superclass constructor, so extractExtendedValue executes before the
        // subclass constructor body and before subclass field initializers. A field set there must
        // have no initializer, or it is overwritten afterwards. Keys are handled in keySet order.
        for (String key : values.keySet()) {
            extractValue(values, key);
        }
    }

    /**
     * Extract a single value and put it into the corresponding field.
     * @param values The values collection with values.
     * @param key The specific key that should be extracted.
     */
    protected void extractValue(final ContentValues values, final String key) {
        final Column column = Column.get(key);
        if (column != null) {
            final String columnName = column.getColumnName();
            if (values.containsKey(columnName)) {
                Long longValue;
                Integer intValue;
                String stringValue;
                switch (column) {
                case _ID:
                    // getAsLong returns null for a null or unconvertible value, and the field then
                    // keeps its previous value. The string cases below instead overwrite with
                    // null.
                    longValue = values.getAsLong(columnName);
                    if (longValue != null) {
                        mId = longValue;
                    }
                    break;
                case UUID:
                    stringValue = values.getAsString(columnName);
                    mUuid = stringValue;
                    break;
                case USER:
                    stringValue = values.getAsString(columnName);
                    mUser = stringValue;
                    break;
                case MIMETYPE:
                    stringValue = values.getAsString(columnName);
                    mMimetype = stringValue;
                    break;
                case TIME:
                    longValue = values.getAsLong(columnName);
                    if (longValue != null) {
                        mTime = longValue;
                    }
                    break;
                case TIMEZONE_OFFSET:
                    intValue = values.getAsInteger(columnName);
                    if (intValue != null) {
                        mTimeZoneOffset = intValue;
                    }
                    break;
                case IS_PENDING:
                    intValue = values.getAsInteger(columnName);
                    if (intValue != null) {
                        // Any integer is kept as stored. isPending reports true only for exactly
                        // PENDING, while toContentValues writes the raw value back unchanged.
                        mPending = intValue;
                    }
                    break;
                default:
                    break;
                }
            }
        } else {
            extractExtendedValue(values, key);
        }
    }

    /**
     * Called when a value that is non-generic is encountered that needs to be added
     * to the log.
     * @param values The values collection with values.
     * @param key The specific key that should be extracted.
     */
    protected abstract void extractExtendedValue(final ContentValues values, final String key);

    /**
     * Returns the local database ID of this log row.
     *
     * @return The database ID, or -1 if not saved in local database.
     */
    public long getId() {
        return mId;
    }

    /**
     * Returns the UUID of this log row.
     *
     * @return The UUID.
     */
    public String getUuid() {
        return mUuid;
    }

    /**
     * Returns the user ID for this log row.
     *
     * @return The user ID, or null.
     */
    public String getUser() {
        return mUser;
    }

    /**
     * Returns the subtype string for this log row.
     *
     * @return The mimetype of this row.
     */
    public String getMimetype() {
        return mMimetype;
    }

    /**
     * Sets the log time in UTC.
     *
     * @param time The timestamp to set.
     */
    public void setTime(final long time) {
        mTime = time;
    }

    /**
     * Returns the UTC timestamp in milliseconds when this log was created.
     *
     * @return The timestamp.
     */
    public long getTime() {
        return mTime;
    }

    /**
     * Sets the time zone offset of this log.
     *
     * @param timeZoneOffset The time zone as milliseconds offset from UTC.
     */
    public void setTimeZoneOffset(final int timeZoneOffset) {
        mTimeZoneOffset = timeZoneOffset;
    }

    /**
     * Returns the time zone offset of this log.
     *
     * @return The time zone as milliseconds offset from UTC.
     */
    public int getTimeZoneOffset() {
        return mTimeZoneOffset;
    }

    /**
     * Sets the pending state for upload.
     *
     * @param isPending Whether this log is pending or not.
     */
    public void setPending(final boolean isPending) {
        mPending = isPending ? PENDING : NOT_PENDING;
    }

    /**
     * Checks if this log is pending upload.
     *
     * @return Whether this log is pending or not.
     */
    public boolean isPending() {
        return mPending == PENDING;
    }

    /**
     * Returns the contents of this log as a ContentValues object. This is
     * useful when storing or updating the log in the local database.
     *
     * @return A ContentValues object representing this log.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        // The ID is left out for an unsaved row so the database can assign one on insert.
        if (mId != NO_ID) {
            values.put(Column._ID.getColumnName(), mId);
        }
        values.put(Column.UUID.getColumnName(), mUuid);
        values.put(Column.USER.getColumnName(), mUser);
        values.put(Column.MIMETYPE.getColumnName(), mMimetype);
        values.put(Column.TIME.getColumnName(), mTime);
        values.put(Column.TIMEZONE_OFFSET.getColumnName(), mTimeZoneOffset);
        values.put(Column.IS_PENDING.getColumnName(), mPending);

        // Base columns are put first. The subclass then adds its own and may overwrite any key
        // already present.
        return toContentValues(values);
    }

    /**
     * Optionally adds additional fields from its subclass.
     * @param values
     *            Contains the values collected in this superclass.
     * @return A ContentValues object representing the log.
     */
    protected abstract ContentValues toContentValues(final ContentValues values);

    /**
     * Rebuilds a URI string from its scheme, authority and path only, dropping
     * query and fragment.
     * @param strUri The URI string to modify.
     * @return The rebuilt URI string, or null if the input is empty.
     */
    protected String encodeUri(final String strUri) {
        String returnValue = null;

        if (!TextUtils.isEmpty(strUri)) {
            final Uri uri = Uri.parse(strUri);
            returnValue = new Uri.Builder()
                    .scheme(uri.getScheme())
                    .authority(uri.getAuthority())
                    .path(uri.getEncodedPath())
                    .build()
                    .toString();
        }

        return returnValue;
    }
}
