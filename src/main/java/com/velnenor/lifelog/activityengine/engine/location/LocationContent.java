package com.velnenor.lifelog.activityengine.engine.location;

import android.location.Location;

import com.velnenor.lifelog.activityengine.engine.TimestampFormatter;
import com.velnenor.lifelog.activityengine.engine.model.content.SessionContent;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class representing the location content of a session. It is merely a wrapper for the Location class that
 * takes care of the conversion to JSON.
 */
public class LocationContent implements SessionContent {

    /**
     * Every fix is labelled with the WGS84 datum used by Android Location coordinates.
     */
    private static final String LOCATION_DATUM_WGS84 = "wgs84";

    /**
     * Captured when this object is built, not at the fix time. Content rebuilt from older fixes
     * gets the current offset.
     */
    private final int mTimeZoneOffset;

    /**
     * The best location to represent the location data.
     */
    private final Location mLocation;

    /**
     * Create a Location Content object.
     *
     * @param location
     *         the best known location to get the data from.
     */
    public LocationContent(final Location location) {
        mLocation = location;
        TimeZone timeZone = TimeZone.getDefault();
        // The offset includes daylight saving at this instant; UTC+1 gives 3600000 ms.
        mTimeZoneOffset = timeZone.getOffset(System.currentTimeMillis());
    }

    /**
     * Get the best known location of this set of location data
     *
     * @return the location
     */
    public Location getLocation() {
        return mLocation;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObj = new JSONObject();
        // The fix time is formatted with the construction-time offset above.
        String time = TimestampFormatter.toIso8601(mLocation.getTime(), mTimeZoneOffset);
        jsonObj.putOpt(Parameter.TIME, time);
        jsonObj.putOpt(Parameter.LATITUDE, mLocation.getLatitude());
        jsonObj.putOpt(Parameter.LONGITUDE, mLocation.getLongitude());
        jsonObj.putOpt(Parameter.ALTITUDE, mLocation.getAltitude());
        jsonObj.putOpt(Parameter.ACCURACY, mLocation.getAccuracy());
        jsonObj.putOpt(Parameter.DATUM, LOCATION_DATUM_WGS84);
        // Time since boot in nanoseconds; it orders fixes independently of wall-clock changes.
        jsonObj.putOpt(LocationContent.Parameter.ELAPSED_REALTIME_NANOS, mLocation.getElapsedRealtimeNanos());
        return jsonObj;
    }

    /**
     * JSON keys of the location content
     */
    public static final class Parameter {

        /**
         * Time
         */
        private final static String TIME = "time";

        /**
         * Longitude
         */
        private final static String LONGITUDE = "longitude";

        /**
         * Latitude
         */
        private final static String LATITUDE = "latitude";

        /**
         * Altitude
         */
        private final static String ALTITUDE = "altitude";

        /**
         * Accuracy
         */
        private final static String ACCURACY = "accuracy";

        /**
         * Datum
         */
        private final static String DATUM = "datum";

        /**
         * Nanos
         */
        public final static String ELAPSED_REALTIME_NANOS = "elapsedRealtimeNanos";

        private Parameter() {
            // nothing to do
        }
    }
}
