/*
 * Wraps an android.location.Location as session content and serialises one fix to a JSON object.
 * The constructor keeps the Location reference itself, so later changes to that object show up in
 * the next toJSONObject call. A null Location makes toJSONObject throw on its first getter. Each
 * call builds a fresh JSONObject holding time, coordinates, altitude, accuracy and a fixed datum.
 */
package com.velnenor.lifelog.wear;

import android.location.Location;

import com.velnenor.lifelog.activityengine.engine.model.SessionContent;
import com.velnenor.lifelog.logger.util.TimestampFormatter;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationContent implements SessionContent {

    private final Location mLocation;

    /**
     * Written into every JSON object as the datum value; it is not read from the Location.
     */
    private static final String LOCATION_DATUM_WGS84 = "wgs84";

    private static final class Parameter {
        private static final String TIME = "time";
        private static final String LATITUDE = "latitude";
        private static final String LONGITUDE = "longitude";
        private static final String ALTITUDE = "altitude";
        private static final String ACCURACY = "accuracy";
        private static final String DATUM = "datum";
    }

    public LocationContent(Location location) {
        mLocation = location;
    }

    public Location getLocation() {
        return mLocation;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObj = new JSONObject();
        String time = TimestampFormatter.toIso8601(mLocation.getTime());
        jsonObj.putOpt(Parameter.TIME, time);
        jsonObj.putOpt(Parameter.LATITUDE, mLocation.getLatitude());
        jsonObj.putOpt(Parameter.LONGITUDE, mLocation.getLongitude());
        jsonObj.putOpt(Parameter.ALTITUDE, mLocation.getAltitude());
        jsonObj.putOpt(Parameter.ACCURACY, mLocation.getAccuracy());
        jsonObj.putOpt(Parameter.DATUM, LOCATION_DATUM_WGS84);
        return jsonObj;
    }

}
