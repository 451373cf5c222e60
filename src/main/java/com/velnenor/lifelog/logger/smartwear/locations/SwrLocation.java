/*
 * Turns one row of a location provider into a location sample, read from the keys "_id", "time",
 * "identity", "product_name", "accuracy", "altitude", "latitude" and "longitude". The constructor
 * is the only code that reads the row; it splits the row into a DeviceInfo, a Timestamp and an
 * android Location that share the same time value. The getters and setters then expose or replace
 * those parts.
 */
package com.velnenor.lifelog.logger.smartwear.locations;

import android.content.ContentValues;
import android.location.Location;

import com.velnenor.lifelog.logger.smartwear.DeviceInfo;
import com.velnenor.lifelog.logger.connecteddevices.Timestamp;

public class SwrLocation {
    private long mId;
    private DeviceInfo mDeviceInfo;
    private Timestamp mTimestamp;
    private Location mLocation;

    /**
     * Keys that are missing are skipped, so a row without "_id" leaves the id at 0.
     */
    public SwrLocation(ContentValues values) {
        Long id = values.getAsLong("_id");
        if (id != null) {
            mId = id;
        }

        // A missing time becomes 0. The same value feeds both the Timestamp and the Location time,
        // so the two always start equal.
        Long timestamp = values.getAsLong("time");
        if (timestamp == null) {
            timestamp = 0L;
        }

        String identity = values.getAsString("identity");
        String productName = values
                .getAsString("product_name");
        mDeviceInfo = new DeviceInfo(identity, productName);
        mTimestamp = new Timestamp(timestamp, 0);

        // The device identity is used as the Location provider name.
        mLocation = new Location(identity);
        Float accuracy = values.getAsFloat("accuracy");
        if (accuracy != null) {
            mLocation.setAccuracy(accuracy);
        }
        Double altitude = values.getAsDouble("altitude");
        if (altitude != null) {
            mLocation.setAltitude(altitude);
        }
        // The time is set even when it fell back to 0, so a row without "time" yields a location
        // time of 0.
        mLocation.setTime(timestamp);
        Double latitude = values.getAsDouble("latitude");
        if (latitude != null) {
            mLocation.setLatitude(latitude);
        }
        Double longitude = values.getAsDouble("longitude");
        if (longitude != null) {
            mLocation.setLongitude(longitude);
        }
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getIdentity() {
        return mDeviceInfo.getIdentity();
    }

    /**
     * This changes the shared DeviceInfo in place, so the object returned by getDeviceInfo sees
     * the new identity too.
     */
    public void setIdentity(String identity) {
        mDeviceInfo.setIdentity(identity);
    }

    public DeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        mDeviceInfo = deviceInfo;
    }

    public Timestamp getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(Timestamp timestamp) {
        mTimestamp = timestamp;
    }

    public Location getLocation() {
        return mLocation;
    }

    @Override
    public String toString() {
        // Prints id, time, latitude, longitude, altitude and accuracy, for example
        // "[5:1000,35.0,139.0,0.0,0.0]" when altitude and accuracy were absent from the row.
        return "[" + mId
                + ":" + mLocation.getTime()
                + "," + mLocation.getLatitude()
                + "," + mLocation.getLongitude()
                + "," + mLocation.getAltitude()
                + "," + mLocation.getAccuracy()
                + "]";
    }
}
