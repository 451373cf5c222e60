/*
 * Wraps one Android Location fix as a SessionContent and turns it into a JSON object. The local
 * timezone offset is captured when the object is built and stored beside the fix. toJSONObject
 * combines that offset with the fix's UTC time into one ISO 8601 string. It then adds latitude,
 * longitude, altitude, accuracy and a fixed datum tag, under the key names held in the nested
 * Parameter class.
 */
package com.velnenor.lifelog.logger.location;

import android.location.Location;

import com.velnenor.lifelog.activityengine.engine.model.SessionContent;
import com.velnenor.lifelog.logger.util.TimestampFormatter;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description of a location.
 */
public class LocationContent implements SessionContent {

    /**
     * Held by reference as passed in, so toJSONObject and getLocation both see the same object,
     * including any later changes made to it.
     */
    private final Location mLocation;

    /* All times use UTC, but keep the timezone offset for
     * additional information.
     */
    private final int mTimeZoneOffset;

    /**
     * Coordinate datum. Since we do not get this info through the
     * LocationListener interface we make an assumption
     * that the datum is wgs84.
     */
    private static final String LOCATION_DATUM_WGS84 = "wgs84";

    public LocationContent(Location location) {
        mLocation = location;
        TimeZone tz = TimeZone.getDefault();
        // Offset of the default zone at construction time, with any daylight-saving shift then in
        // effect; for example 7200000 for a zone at UTC+2. It is taken once here and is not
        // recomputed from mLocation.getTime().
        mTimeZoneOffset = tz.getOffset(System.currentTimeMillis());
    }

    public Location getLocation() {
        return mLocation;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObj = new JSONObject();

        /* Time is stored as UTC milliseconds from the epoch, so we save it as
         * an ISO formatted string with the timezone offset to keep both UTC and the local
         * time in one value.
                UTC                         Local
         2013-06-22T10:16:44.000Z        2013-06-22T12:16:44.000+02:00
         */
        String timeString = TimestampFormatter.toIso8601(mLocation.getTime(), mTimeZoneOffset);

        jsonObj.putOpt(Parameter.TIME, timeString);
        jsonObj.putOpt(Parameter.LATITUDE, mLocation.getLatitude());
        jsonObj.putOpt(Parameter.LONGITUDE, mLocation.getLongitude());
        jsonObj.putOpt(Parameter.ALTITUDE, mLocation.getAltitude());
        jsonObj.putOpt(Parameter.ACCURACY, mLocation.getAccuracy());
        // The datum is always this constant, since no datum value is read from the Location.
        jsonObj.putOpt(Parameter.DATUM, LOCATION_DATUM_WGS84);
        return jsonObj;
    }
    /**
     * Key names of the emitted JSON; renaming any of them changes the output format of every
     * LocationContent.
     */
    private static final class Parameter {
        private static final String TIME = "time";
        private static final String LATITUDE = "latitude";
        private static final String LONGITUDE = "longitude";
        private static final String ALTITUDE = "altitude";
        private static final String ACCURACY = "accuracy";
        private static final String DATUM = "datum";
    }
}
