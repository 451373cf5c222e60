package com.velnenor.lifelog.wear;

import android.content.ContentValues;
import android.location.Location;
import android.text.TextUtils;

import com.velnenor.lifelog.logger.util.TimestampFormatter;
import com.velnenor.lifelog.wear.LogContract.LogColumns;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data and logic for a location log row.
 */
public class LocationLog extends AbstractLog implements UploadElement {
    /**
     * Constant for denoting no provider in case the provider attribute is not
     * set.
     */
    private static final String NO_PROVIDER = "none";

    /** The mimetype sub-type for this log. */
    public static final String CONTENT_ITEM_TYPE = BASE_ITEM_TYPE
            + "/vnd.sonymobile.lifelog.logger.provider.log.location";

    /** The location data of this log. */
    private Location mLocation;

    /** The specification the latitude and longitude values are based on. */
    private String mDatum;

    /** Constant for specifying that the location datum is WGS84. */
    private static final String LOCATION_DATUM_WGS84 = "wgs84";

    /** Available columns for location table. */
    private enum Column {
        /**
         * The accuracy of the location in meters.
         * <p>
         * Type: REAL
         */
        ACCURACY(LogColumns.DATA1),
        /**
         * The altitude of the measured location in meters above the WGS84
         * reference ellipsoid. If the altitude is not available, it is zero.
         * Type: REAL
         */
        ALTITUDE(LogColumns.DATA2),
        /**
         * The direction of travel in degrees from true north, if this location
         * has a bearing. The range of possible values is 0 to 360 degrees. If
         * the direction is not available, it is 0.0 degrees. Type: REAL
         */
        BEARING(LogColumns.DATA3),
        /**
         * The latitude of the current location in degrees from the equator.
         * Type: REAL
         */
        LATITUDE(LogColumns.DATA4),
        /**
         * The longitude of the current location in degrees from Greenwich.
         * Type: REAL
         */
        LONGITUDE(LogColumns.DATA5),
        /**
         * The provider of the current location.
         * Type: TEXT
         */
        PROVIDER(LogColumns.DATA6),
        /**
         * The speed of the current location in meters per second. If the speed
         * is not available, it is 0.0 meters per second.
         * Type: REAL
         */
        SPEED(LogColumns.DATA7),
        /**
         * The reference datum used by this reading. The default is "wgs84".
         */
        DATUM(LogColumns.DATA9);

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
        public static LocationLog.Column get(final String columnName) {
            // Returns null for every base column name, because none of the DATA names below equals
            // one. extractExtendedValue ignores unknown keys.
            LocationLog.Column returnValue = null;
            for (LocationLog.Column column : LocationLog.Column.values()) {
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
     * Creates an instance using the specified values.
     *
     * @param uuid
     *            Unique identifier for this data.
     * @param userId
     *            User ID, or null.
     * @param location
     *            The raw location data.
     * @param sourceInfo
     *            Information about sensors that generated the data for this
     *            log row.
     * @throws IllegalArgumentException
     *             If UUID is empty or null.
     */
    public LocationLog(final String uuid, final String userId,
            final Location location, final SourceInfo sourceInfo) {
        this(uuid, userId, location, false, sourceInfo);
    }

    /**
     * Creates an instance using the specified values.
     *
     * @param uuid
     *            Unique identifier for this data.
     * @param userId
     *            User ID, or null.
     * @param location
     *            The raw location data.
     * @param isPending
     *            If this log is pending for upload.
     * @param sourceInfo
     *            Information about sensors that generated the data for this
     *            log row.
     * @throws IllegalArgumentException
     *             If UUID is empty or null.
     */
    public LocationLog(final String uuid, final String userId,
            final Location location, final boolean isPending, final SourceInfo sourceInfo) {
        super(uuid, userId, CONTENT_ITEM_TYPE, sourceInfo);
        // Overrides the NOT_PENDING set by the superclass constructor.
        mPending = isPending ? PENDING : NOT_PENDING;
        mLocation = location;
        // The log time is replaced by the location's own time, so location must not be null. The
        // time zone offset stays as computed for the construction time, not for this timestamp.
        mTime = mLocation.getTime();

        // mDatum has no initializer, and the superclass constructor used here does not read
        // values. So this branch always runs, and logs built this way are always WGS84.
        if (TextUtils.isEmpty(mDatum)) {
            mDatum = LOCATION_DATUM_WGS84;
        }
    }

    /**
     * Creates an instance using values provided by ContentValues.
     *
     * @param values
     *            Values provided by ContentValues.
     */
    public LocationLog(final ContentValues values) {
        super(values);

        // A row with no location columns still gets a Location, so getLocation and toContentValues
        // never see null.
        if (mLocation == null) {
            mLocation = new Location(NO_PROVIDER);
        }
        // No column stores the Location's own time, so it is restored from the base TIME column.
        // With no TIME it becomes 0.
        mLocation.setTime(mTime);
    }

    @Override
    protected void extractExtendedValue(final ContentValues values, final String key) {
        final Column column = LocationLog.Column.get(key);
        if (column != null) {
            final String columnName = column.getColumnName();
            if (values.containsKey(columnName)) {
                // Created lazily because this runs during the superclass constructor, before the
                // LocationLog constructor body.
                if (mLocation == null) {
                    mLocation = new Location(NO_PROVIDER);
                }
                Double doubleValue;
                Float floatValue;
                String stringValue;
                switch (column) {
                case ACCURACY:
                    floatValue = values.getAsFloat(columnName);
                    if (floatValue != null) {
                        mLocation.setAccuracy(floatValue);
                    }
                    break;
                case ALTITUDE:
                    doubleValue = values.getAsDouble(columnName);
                    if (doubleValue != null) {
                        mLocation.setAltitude(doubleValue);
                    }
                    break;
                case BEARING:
                    floatValue = values.getAsFloat(columnName);
                    if (floatValue != null) {
                        mLocation.setBearing(floatValue);
                    }
                    break;
                case LATITUDE:
                    doubleValue = values.getAsDouble(columnName);
                    if (doubleValue != null) {
                        mLocation.setLatitude(doubleValue);
                    }
                    break;
                case LONGITUDE:
                    doubleValue = values.getAsDouble(columnName);
                    if (doubleValue != null) {
                        mLocation.setLongitude(doubleValue);
                    }
                    break;
                case PROVIDER:
                    stringValue = values.getAsString(columnName);
                    // A null provider is kept here; toContentValues writes "none" in its place.
                    mLocation.setProvider(stringValue);
                    break;
                case SPEED:
                    floatValue = values.getAsFloat(columnName);
                    if (floatValue != null) {
                        mLocation.setSpeed(floatValue);
                    }
                    break;
                case DATUM:
                    stringValue = values.getAsString(columnName);
                    // Unlike the other constructor, no WGS84 default is applied. A row without
                    // DATA9 leaves mDatum null, which toContentValues stores as null and
                    // toJSONObject omits.
                    mDatum = stringValue;
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Returns the raw location data for this log.
     *
     * @return The location data.
     */
    public Location getLocation() {
        return mLocation;
    }

    @Override
    protected ContentValues toContentValues(final ContentValues values) {
        // Optional values are written only when the Location reports them. A row read back
        // therefore leaves the same has-flags unset.
        if (mLocation.hasAccuracy()) {
            final float accuracy = mLocation.getAccuracy();
            values.put(Column.ACCURACY.getColumnName(), accuracy);
        }

        if (mLocation.hasAltitude()) {
            final double altitude = mLocation.getAltitude();
            values.put(Column.ALTITUDE.getColumnName(), altitude);
        }

        if (mLocation.hasBearing()) {
            final float bearing = mLocation.getBearing();
            values.put(Column.BEARING.getColumnName(), bearing);
        }

        if (mLocation.hasSpeed()) {
            final float speed = mLocation.getSpeed();
            values.put(Column.SPEED.getColumnName(), speed);
        }

        // Latitude and longitude are always written, as 0.0 when never set.
        final double latitude = mLocation.getLatitude();
        values.put(Column.LATITUDE.getColumnName(), latitude);

        final double longitude = mLocation.getLongitude();
        values.put(Column.LONGITUDE.getColumnName(), longitude);

        String provider = mLocation.getProvider();
        if (provider == null) {
            provider = NO_PROVIDER;
        }
        values.put(Column.PROVIDER.getColumnName(), provider);

        values.put(Column.DATUM.getColumnName(), mDatum);

        return values;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObj = new JSONObject();

        // The timestamp pairs the location time with this log's stored offset.
        final String time = TimestampFormatter.toIso8601(mLocation.getTime(), mTimeZoneOffset);
        jsonObj.putOpt(Parameter.TIME, time);
        jsonObj.putOpt(Parameter.LATITUDE, mLocation.getLatitude());
        jsonObj.putOpt(Parameter.LONGITUDE, mLocation.getLongitude());
        // Altitude and accuracy are sent even when unavailable, in which case Location reports 0.
        jsonObj.putOpt(Parameter.ALTITUDE, mLocation.getAltitude());
        jsonObj.putOpt(Parameter.ACCURACY, mLocation.getAccuracy());
        jsonObj.putOpt(Parameter.DATUM, mDatum);

        return jsonObj;
    }

    /**
     * JSON keys of the upload payload. Renaming one changes what is sent.
     */
    private static final class Parameter {
        public static final String TIME = "time";

        public static final String LATITUDE = "latitude";

        public static final String LONGITUDE = "longitude";

        public static final String ALTITUDE = "altitude";

        public static final String ACCURACY = "accuracy";

        public static final String DATUM = "datum";
    }

}
