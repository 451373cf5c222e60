package com.velnenor.lifelog.logger.smartwear.locations;

import android.content.ContentValues;
import android.location.Location;

import com.velnenor.lifelog.logger.service.content.UploadElement;
import com.velnenor.lifelog.logger.smartwear.AbstractSwr30Log;
import com.velnenor.lifelog.logger.smartwear.DeviceInfo;
import com.velnenor.lifelog.logger.connecteddevices.Timestamp;
import com.velnenor.lifelog.logger.util.TimestampFormatter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Log object for a location.
 */
public class SwrLocationLog extends AbstractSwr30Log implements UploadElement {
    /** The content type for <tt>item</tt> that a location log has */
    public static final String CONTENT_ITEM_TYPE =
            "vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.smartwear.location";

    /**
     * Null until the first constructor sets it or extractData sees a known column. appendDataTo
     * and toJSONObject dereference it without a check.
     */
    private Location mLocation;
    /**
     * Stored rows keep no provider, so a rebuilt Location gets this placeholder name.
     */
    private static final String NO_PROVIDER = "none";

    /**
     * Parameter keys for JSON.
     */
    private static final class Parameter {
        //@formatter:off
        public static final String TIME      = "time";
        public static final String LATITUDE  = "latitude";
        public static final String LONGITUDE = "longitude";
        public static final String ALTITUDE  = "altitude";
        public static final String ACCURACY  = "accuracy";
        //@formatter:on
    }

    /**
     * Enumerates values for the type extension.
     */
    private enum Column {
        //@formatter:off
        ACCURACY  ("data5"),
        ALTITUDE  ("data6"),
        LATITUDE  ("data7"),
        LONGITUDE ("data8"),
        TIME      ("data9");
        //@formatter:on

        private final String mColumnName;

        private Column(String columnName) {
            mColumnName = columnName;
        }

        public String getColumnName() {
            return mColumnName;
        }

        /**
         * Linear search. It returns null for keys outside data5 to data9, which extractData then
         * skips.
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
     * @param deviceInfo The info of a device to log.
     * @param timestamp The timestamp.
     * @param location The location.
     */
    public SwrLocationLog(String id, String userId, DeviceInfo deviceInfo,
            Timestamp timestamp, Location location) {
        super(id, userId, CONTENT_ITEM_TYPE, deviceInfo, timestamp);

        mLocation = location;

        // New logs start pending. The ContentValues constructor does not set this here.
        mPending = 1;
    }

    /**
     * Constructs an instance from {@link ContentValues}.
     *
     * @param values {@link ContentValues}.
     */
    public SwrLocationLog(ContentValues values) {
        super(values);
    }

    /**
     * Extracts the extended data.
     *
     * @param values The values that include a extended data.
     * @param key The key for the data to be inflated.
     */
    @Override
    protected void extractData(ContentValues values, String key) {
        Column column = Column.get(key);
        if (column == null) {
            return;
        }

        String columnName = column.getColumnName();
        // A recognised column that is absent from the values leaves the location unchanged.
        if (!values.containsKey(columnName)) {
            return;
        }

        // The Location is created on the first recognised column, so a row with none of them
        // leaves mLocation null.
        if (mLocation == null) {
            mLocation = new Location(NO_PROVIDER);
        }

        switch (column) {
        case TIME: {
            Long time = values.getAsLong(columnName);
            // Null values are skipped, so the Location keeps its previous or default value instead
            // of being overwritten.
            if (time != null) {
                mLocation.setTime(time);
            }
            break;
        }
        case LATITUDE: {
            Double latitude = values.getAsDouble(columnName);
            if (latitude != null) {
                mLocation.setLatitude(latitude);
            }
            break;
        }
        case LONGITUDE: {
            Double longitude = values.getAsDouble(columnName);
            if (longitude != null) {
                mLocation.setLongitude(longitude);
            }
            break;
        }
        case ALTITUDE: {
            Double altitude = values.getAsDouble(columnName);
            if (altitude != null) {
                mLocation.setAltitude(altitude);
            }
            break;
        }
        case ACCURACY: {
            Float accuracy = values.getAsFloat(columnName);
            if (accuracy != null) {
                mLocation.setAccuracy(accuracy);
            }
            break;
        }
        default:
            // Do nothing.
            break;
        }
    }


    public Location getLocation(){
        return mLocation;
    }

    /**
     * Adds the extended data into the specified object.
     *
     * @param values The object into which the data is put.
     */
    @Override
    protected ContentValues appendDataTo(ContentValues values) {
        // Accuracy
        if (mLocation.hasAccuracy()) {
            // Accuracy and altitude are written only when set. A missing value stays absent
            // instead of being stored as 0 and later read back as a real value.
            float accuracy = mLocation.getAccuracy();
            values.put(Column.ACCURACY.getColumnName(), accuracy);
        }

        // Altitude
        if (mLocation.hasAltitude()) {
            double altitude = mLocation.getAltitude();
            values.put(Column.ALTITUDE.getColumnName(), altitude);
        }

        // Latitude
        double latitude = mLocation.getLatitude();
        // Latitude, longitude and time are always written, as 0 when never set.
        values.put(Column.LATITUDE.getColumnName(), latitude);

        // Longitude
        double longitude = mLocation.getLongitude();
        values.put(Column.LONGITUDE.getColumnName(), longitude);

        // Time
        long time = mLocation.getTime();
        values.put(Column.TIME.getColumnName(), time);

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
        String timeString = TimestampFormatter.toIso8601(
                mLocation.getTime(),
                mTimeZoneOffset);
        // Unlike appendDataTo, altitude and accuracy below are sent even when the Location has
        // none, using its default value.
        result.putOpt(Parameter.TIME, timeString);
        // latitude
        result.putOpt(Parameter.LATITUDE, mLocation.getLatitude());
        // longitude
        result.putOpt(Parameter.LONGITUDE, mLocation.getLongitude());
        // altitude
        result.putOpt(Parameter.ALTITUDE, mLocation.getAltitude());
        // accuracy
        result.putOpt(Parameter.ACCURACY, mLocation.getAccuracy());
        return result;
    }
}
