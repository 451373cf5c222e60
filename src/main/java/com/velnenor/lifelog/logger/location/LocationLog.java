/*
 * Wraps an Android Location as a log entry that can be stored through a content provider and
 * uploaded as JSON. The Location-based constructors take the log time from the location and stamp
 * the WGS-84 datum. The ContentValues constructor ends with a location whose time equals the log
 * time, filled one dataN column at a time by extractExtendedValue. toContentValues writes the
 * location back to the columns named by Column, and toJSONObject emits a smaller set keyed by
 * Parameter.
 */
package com.velnenor.lifelog.logger.location;

import android.content.ContentValues;
import android.location.Location;

import com.velnenor.lifelog.logger.AbstractLog;
import com.velnenor.lifelog.logger.SourceInfo;
import com.velnenor.lifelog.logger.service.content.UploadElement;
import com.velnenor.lifelog.logger.util.TimestampFormatter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ADT representing location logs. Contains location info, such as
 * altitude, longitude, latitude, speed and bearing. The information is
 * collected from the android.location.Location class.
 *
 * <p>New logs use the WGS-84 datum.
 */
public class LocationLog extends AbstractLog implements UploadElement {

    /**
     * MIME item type passed to the base constructor by every constructor that takes a Location.
     */
    public static final String CONTENT_ITEM_TYPE =
            "vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.location";

    /**
     * Only logs built from a Location get this datum. Logs rebuilt from ContentValues keep what
     * the DATUM column held, or null when it was absent.
     */
    private static final String LOCATION_DATUM_WGS84 = "wgs84";

    /**
     * Provider name for placeholder locations, also written in place of a null provider.
     */
    private static final String NO_PROVIDER = "none";

    private Location mLocation;

    private String mDatum;

    /**
     * Creates an instance of {@link LocationLog}.
     *
     * @param id the id of the log
     * @param userId the local Lifelog user ID
     * @param location the location
     * @param sourceInfo the source info
     */
    public LocationLog(String id, String userId, Location location, SourceInfo sourceInfo) {
        this(id, userId, location, false, sourceInfo);
    }

    /**
     * Creates an instance of {@link LocationLog}.
     *
     * @param id the id of the log
     * @param userId the local Lifelog user ID
     * @param location the location
     * @param pending {@code true} if the log is pending
     * @param sourceInfo the source info
     */
    public LocationLog(String id, String userId, Location location, boolean pending,
            SourceInfo sourceInfo) {
        super(id, userId, CONTENT_ITEM_TYPE, sourceInfo);
        // Pending is kept as 1 or 0.
        mPending = pending ? 1 : 0;
        mLocation = location;
        // The log time comes from the location, so the two start out equal.
        mTime = mLocation.getTime();
        mDatum = LOCATION_DATUM_WGS84;
    }

    /**
     * Creates an instance of {@link LocationLog} from the content values.
     *
     * @param values the object fields as content values
     */
    public LocationLog(ContentValues values) {
        super(values);
        // mLocation has no field initializer, so a value assigned while super(values) runs is
        // kept; only when none was set is an empty placeholder made here.
        if (mLocation == null) {
            mLocation = new Location(NO_PROVIDER);
        }
        // Copies the log time into the location, so the time sent by toJSONObject matches the
        // stored log time.
        mLocation.setTime(mTime);
    }

    @Override
    protected void extractExtendedValue(ContentValues values, String key) {
        // Keys that are not location columns give null and are ignored here.
        Column column = Column.get(key);
        if (column == null) {
            return;
        }
        String columnName = column.getColumnName();
        // A location column missing from values is skipped, so the location keeps its current or
        // default field.
        if (!values.containsKey(columnName)) {
            return;
        }

        // Created on the first location column, so the setters below always have a target.
        if (mLocation == null) {
            mLocation = new Location(NO_PROVIDER);
        }

        switch (column) {
            case ACCURACY:
                // A null numeric value leaves the field unset; for example, a null ACCURACY keeps
                // hasAccuracy false, so toContentValues later skips it.
                Float accuracy = values.getAsFloat(columnName);
                if (accuracy != null) {
                    mLocation.setAccuracy(accuracy);
                }
                break;
            case ALTITUDE:
                Double altitude = values.getAsDouble(columnName);
                if (altitude != null) {
                    mLocation.setAltitude(altitude);
                }
                break;
            case BEARING:
                Float bearing = values.getAsFloat(columnName);
                if (bearing != null) {
                    mLocation.setBearing(bearing);
                }
                break;
            case LATITUDE:
                Double latitude = values.getAsDouble(columnName);
                if (latitude != null) {
                    mLocation.setLatitude(latitude);
                }
                break;
            case LONGITUDE:
                Double longitude = values.getAsDouble(columnName);
                if (longitude != null) {
                    mLocation.setLongitude(longitude);
                }
                break;
            case PROVIDER:
                // Unlike the numeric columns, provider is set even when null; toContentValues then
                // writes "none" for it.
                String provider = values.getAsString(columnName);
                mLocation.setProvider(provider);
                break;
            case SPEED:
                Float speed = values.getAsFloat(columnName);
                if (speed != null) {
                    mLocation.setSpeed(speed);
                }
                break;
            case DATUM:
                // Datum becomes null here if the column holds null.
                mDatum = values.getAsString(columnName);
                break;
            default:
                break;
        }
    }

    public Location getLocation() {
        return mLocation;
    }

    @Override
    protected ContentValues toContentValues(ContentValues contentValues) {
        // Accuracy, altitude, bearing and speed are written only when the location has them, so an
        // absent value stays absent after a round trip.
        if (mLocation.hasAccuracy()) {
            float accuracy = mLocation.getAccuracy();
            contentValues.put(Column.ACCURACY.getColumnName(), accuracy);
        }

        if (mLocation.hasAltitude()) {
            double altitude = mLocation.getAltitude();
            contentValues.put(Column.ALTITUDE.getColumnName(), altitude);
        }

        if (mLocation.hasBearing()) {
            float bearing = mLocation.getBearing();
            contentValues.put(Column.BEARING.getColumnName(), bearing);
        }

        if (mLocation.hasSpeed()) {
            float speed = mLocation.getSpeed();
            contentValues.put(Column.SPEED.getColumnName(), speed);
        }

        // Latitude and longitude are always written; a placeholder that never received them stores
        // 0.0 for both.
        double latitude = mLocation.getLatitude();
        contentValues.put(Column.LATITUDE.getColumnName(), latitude);

        double longitude = mLocation.getLongitude();
        contentValues.put(Column.LONGITUDE.getColumnName(), longitude);

        String provider = mLocation.getProvider();
        if (provider == null) {
            provider = NO_PROVIDER;
        }
        contentValues.put(Column.PROVIDER.getColumnName(), provider);

        // Written even when null.
        contentValues.put(Column.DATUM.getColumnName(), mDatum);

        return contentValues;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObj = new JSONObject();
        // Formats the location time with the time-zone offset held by the base class.
        String time = TimestampFormatter.toIso8601(mLocation.getTime(), mTimeZoneOffset);
        jsonObj.putOpt(Parameter.TIME, time);
        // Altitude and accuracy are sent even when the location lacks them, and then read as 0.0;
        // bearing, speed and provider are never sent.
        jsonObj.putOpt(Parameter.LATITUDE, mLocation.getLatitude());
        jsonObj.putOpt(Parameter.LONGITUDE, mLocation.getLongitude());
        jsonObj.putOpt(Parameter.ALTITUDE, mLocation.getAltitude());
        jsonObj.putOpt(Parameter.ACCURACY, mLocation.getAccuracy());
        // putOpt leaves the datum key out when mDatum is null.
        jsonObj.putOpt(Parameter.DATUM, mDatum);

        return jsonObj;
    }

    /**
     * Maps each location field to its generic column name; the same names are used for reading and
     * writing.
     */
    private enum Column {
        ACCURACY("data1"),
        ALTITUDE("data2"),
        BEARING("data3"),
        LATITUDE("data4"),
        LONGITUDE("data5"),
        PROVIDER("data6"),
        SPEED("data7"),
        DATUM("data9");

        private final String mColumnName;

        private Column(String columnName) {
            mColumnName = columnName;
        }

        /**
         * Linear search over all constants, returning null for any name not listed, including
         * null.
         */
        public static Column get(String columnName) {
            for (Column column : Column.values()) {
                String name = column.getColumnName();
                if (name.equals(columnName)) {
                    return column;
                }
            }
            return null;
        }

        public String getColumnName() {
            return mColumnName;
        }
    }

    /**
     * JSON keys used only by toJSONObject.
     */
    private static final class Parameter {

        public static final String ACCURACY = "accuracy";
        public static final String ALTITUDE = "altitude";
        public static final String TIME = "time";
        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";
        public static final String DATUM = "datum";
    }
}
