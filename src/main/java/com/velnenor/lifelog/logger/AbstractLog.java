package com.velnenor.lifelog.logger;

import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;

import java.util.TimeZone;

/**
 * Base class for different log types.
 * Provides generic object reprentation of what will be contained in a row in the database.
 */
public abstract class AbstractLog {

    /**
     * Represents if the log is ready to be synced, what state the log is in
     */
    public static final int PENDING = 1;
    /**
     * Represents if the log is ready to be synced, what state the log is in
     */
    public static final int NOT_PENDING = 0;

    /**
     * Sentinel for a log not yet stored. toContentValues leaves _id out while mId equals it, so an
     * insert gets a new id.
     */
    protected static final long NO_ID = -1;

    protected static final String BASE_ITEM_TYPE = "vnd.android.cursor.item";

    /**
     * Columns shared by every log row, named as in the database. Any other column name belongs to
     * the subclass.
     */
    private enum Column {
        _ID("_id"),
        UUID("uuid"),
        USER("user"),
        MIMETYPE("mimetype"),
        TIME("time"),
        TIMEZONE_OFFSET("timezone_offset"),
        IS_PENDING("is_pending");

        private final String mColumnName;

        private Column(String colName) {
            mColumnName = colName;
        }

        public String getColumnName() {
            return mColumnName;
        }

        /**
         * Linear scan over seven entries. It returns null for an unknown or null name, which
         * routes the key to extractExtendedValue.
         */
        public static Column get(String name) {
            Column ret = null;
            for (Column c : Column.values()) {
                final String colName = c.getColumnName();
                if (colName.equals(name)) {
                    ret = c;
                    break;
                }
            }

            return ret;
        }
    }

    private long mId;
    private String mUuid;
    private String mUser;
    private String mMimetype;
    protected long mTime;
    protected int mTimeZoneOffset;
    protected int mPending;
    protected final SourceInfo mSourceInfo;

    /**
     * Constructor.
     *
     * @param uuid the uuid
     * @param user the user
     * @param logTime the log time
     * @param mimetype the mimetype
     * @param sourceInfo the device for the log instance.
     */
    public AbstractLog(final String uuid, final String user, final long logTime,
                       final String mimetype, final SourceInfo sourceInfo) {
        // Only the uuid is validated. User, mimetype and sourceInfo may be null.
        if (uuid == null || uuid.isEmpty()) {
            throw new IllegalArgumentException("UUID is required");
        }
        mId = NO_ID;
        mUuid = uuid;
        mUser = user;
        mMimetype = mimetype;
        mTime = logTime;
        // The offset is taken at logTime itself, so daylight saving at that instant counts. A zone
        // at UTC+1 in winter gives 3600000, and 7200000 in summer.
        final TimeZone tz = TimeZone.getDefault();
        mTimeZoneOffset = tz.getOffset(logTime);
        mPending = NOT_PENDING;
        mSourceInfo = sourceInfo;
    }

    /**
     * Constructor.
     *
     * @param uuid the uuid
     * @param user the user
     * @param mimetype the mimetype
     * @param sourceInfo the device for the log instance.
     */
    public AbstractLog(final String uuid, final String user,
                       final String mimetype, final SourceInfo sourceInfo) {
        this(uuid, user, System.currentTimeMillis(), mimetype, sourceInfo);
    }

    /**
     * Constructor.
     *
     * @param contentValues content values containing needed data
     */
    public AbstractLog(final ContentValues contentValues) {
        // Fields whose keys are missing keep their defaults: id NO_ID, time 0, offset 0, not
        // pending, and a null uuid. The uuid check of the other constructors does not apply here.
        mId = NO_ID;

        // This needs setPhoneSourceInfo to have run, or the lookup of the phone template fails.
        mSourceInfo = SourceInfo.createUnknownSmartbandSourceInfo();
        for (String key : contentValues.keySet()) {
            // extractValue is overridable and runs inside the superclass constructor. Subclass
            // field initializers have not run yet at this point.
            extractValue(contentValues, key);
        }
    }

    /**
     * Converts contents of the ContentValues resource using the specified column.
     *
     * @param contentValues the resource with all the data
     * @param columnName the name of the column to check
     */
    protected void extractValue(final ContentValues contentValues, final String columnName) {
        Column col = Column.get(columnName);
        if (col == null) {
            // not a base column, let the subclass handle it
            extractExtendedValue(contentValues, columnName);

        } else {
            final String colName = col.getColumnName();
            // extractValue is protected and may be called with keys that are not present, so
            // absence is checked again.
            if (contentValues.containsKey(colName)) {
                switch (col) {
                    case _ID: {
                        // A null value leaves the current id unchanged. Numeric columns below
                        // behave the same way.
                        final Long id = contentValues.getAsLong(colName);
                        if (id != null) {
                            mId = id;
                        }
                        break;
                    }
                    case UUID:
                        // String columns are assigned even when the stored value is null.
                        mUuid = contentValues.getAsString(colName);
                        break;
                    case USER:
                        mUser = contentValues.getAsString(colName);
                        break;
                    case MIMETYPE:
                        mMimetype = contentValues.getAsString(colName);
                        break;
                    case TIME: {
                        final Long time = contentValues.getAsLong(colName);
                        if (time != null) {
                            mTime = time;
                        }
                        break;
                    }
                    case TIMEZONE_OFFSET: {
                        final Integer offset = contentValues.getAsInteger(colName);
                        if (offset != null) {
                            mTimeZoneOffset = offset;
                        }
                        break;
                    }
                    case IS_PENDING: {
                        final Integer pending = contentValues.getAsInteger(colName);
                        if (pending != null) {
                            mPending = pending;
                        }
                        break;
                    }
                    default: // nothing
                }
            }
        }

    }

    /**
     * Converts contents of the ContentValues resource using the specified column.
     * Only columns not part of the base class are handled.
     *
     * @param contentValues the resource with all the data
     * @param columnName the name of the column to check
     */
    protected abstract void extractExtendedValue(ContentValues contentValues, String columnName);

    /**
     * Get id of the database row.
     *
     * @return the id
     */
    public long getId() {
        return mId;
    }

    /**
     * Get the uuid.
     *
     * @return the uuid
     */
    public String getUuid() {
        return mUuid;
    }

    /**
     * Get the user.
     *
     * @return the user
     */
    public String getUser() {
        return mUser;
    }

    /**
     * Get the mimetype.
     *
     * @return the mimetype
     */
    public String getMimetype() {
        return mMimetype;
    }

    /**
     * Set the time in the row.
     *
     * @param time time in milliseconds since January 1, 1970 00:00
     */
    public void setTime(final long time) {
        mTime = time;
    }

    /**
     * Get the time in the row.
     *
     * @return time the time in millis since January 1, 1970 00:00
     */
    public long getTime() {
        return mTime;
    }

    /**
     * Set the offset for the time zone in the row.
     *
     * @param offset the offset in milliseconds
     */
    public void setTimeZoneOffset(final int offset) {
        mTimeZoneOffset = offset;
    }

    /**
     * Get the offset for the time zone in the row.
     *
     * @return the offset for the timezone
     */
    public int getTimeZoneOffset() {
        return mTimeZoneOffset;
    }

    /**
     * Set if the row is ready to be synced or not.
     *
     * @param pending if true then it is ready to be synced
     */
    public void setPending(final boolean pending) {
        mPending = pending ? PENDING : NOT_PENDING;
    }

    /**
     * Get if the log instance is ready to be synced or not.
     *
     * @return true if it is ready to be synced
     */
    public boolean isPending() {
        // Any stored value other than 1, for example 2, reads as not pending.
        return mPending == PENDING ? true : false;
    }

    /**
     * Create a content values representation of this Log object.
     *
     * @return an instance of the object represented as a content values object.
     */
    public ContentValues toContentValues() {

        ContentValues contentValues = new ContentValues();
        // add id only if it exists
        if (mId != NO_ID) {
            contentValues.put(Column._ID.getColumnName(), mId);
        }
        contentValues.put(Column.UUID.getColumnName(), mUuid);
        contentValues.put(Column.USER.getColumnName(), mUser);
        contentValues.put(Column.MIMETYPE.getColumnName(), mMimetype);
        contentValues.put(Column.TIME.getColumnName(), mTime);
        contentValues.put(Column.TIMEZONE_OFFSET.getColumnName(), mTimeZoneOffset);
        contentValues.put(Column.IS_PENDING.getColumnName(), mPending);

        // The subclass adds its columns to the same instance. Base columns are put first, so the
        // subclass can overwrite them.
        return toContentValues(contentValues);
    }

    /**
     * Create a content values representation of the extended data of this Log object.
     *
     * @param contentValues content values that will be extended
     * @return an instance of the object represented as a content values object
     */
    protected abstract ContentValues toContentValues(ContentValues contentValues);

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
                    .encodedPath(uri.getEncodedPath())
                    .build()
                    .toString();
        }

        return returnValue;
    }
}
