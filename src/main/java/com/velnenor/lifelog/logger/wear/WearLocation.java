package com.velnenor.lifelog.logger.wear;

import android.text.TextUtils;

/**
 * Location fix turned into a string by stringValue and rebuilt from one by valueOf.
 */
public class WearLocation {
    private double mLatitude;
    private double mLongitude;
    private float mAccuracy;
    private double mAltitude;
    private long mTime;

    /**
     * Constructor.
     *
     * @param latitude Latitude
     * @param longitude Longitude
     * @param time Time for the location
     */
    public WearLocation(final double latitude,
            final double longitude,
            final float accuracy,
            final double altitude,
            final long time) {
        mLatitude = latitude;
        mLongitude = longitude;
        mAccuracy = accuracy;
        mAltitude = altitude;
        mTime = time;
    }

    /**
     * Used only by valueOf, which may return it with every field zero.
     */
    private WearLocation() {
        // Hide default constructor, need Lat, Long, Alt and timestamp
    }

    /**
     * Get the latitude.
     *
     * @return Latitude
     */
    public double getLatitude() {
        return mLatitude;
    }

    /**
     * Set the latitude.
     *
     * @param latitude Latitude
     */
    public void setLatitude(double latitude) {
        this.mLatitude = latitude;
    }

    /**
     * Get the longitude.
     *
     * @return Longitude
     */
    public double getLongitude() {
        return mLongitude;
    }

    /**
     * Change the longitude.
     *
     * @param longitude Longitude
     */
    public void setLongitude(double longitude) {
        this.mLongitude = longitude;
    }

    /**
     * Get the accuracy.
     *
     * @return Accuracy
     */
    public float getAccuracy() {
        return this.mAccuracy;
    }

    /**
     * Set the accuracy.
     *
     * @param accuracy Accuracy
     */
    public void setAccuracy(float accuracy) {
        this.mAccuracy = accuracy;
    }

    /**
     * Get the altitude.
     *
     * @return Altitude
     */
    public double getAltitude() {
        return mAltitude;
    }

    /**
     * Set the altitude.
     *
     * @param altitude
     */
    public void setAltitude(double altitude) {
        this.mAltitude = altitude;
    }

    /**
     * Get the time for this location.
     *
     * @return Time
     */
    public long getTime() {
        return mTime;
    }

    /**
     * Set the time for this location.
     *
     * @param time
     */
    public void setTime(long time) {
        this.mTime = time;
    }

    /**
     * string representation of this object.
     */
    public String stringValue() {
        // Colon-separated fields in the order latitude, longitude, accuracy, altitude, time, the
        // order valueOf parses, e.g. "59.3:18.0:5.0:30.0:1400000000000".
        return mLatitude + ":" + mLongitude + ":" + mAccuracy + ":" + mAltitude + ":"
                + mTime;
    }

    public static WearLocation valueOf(String stringValue) {
        WearLocation wearLocation = new WearLocation();
        // Null or empty input, or input that does not split into exactly five parts, yields a
        // location with all fields zero instead of an error.
        if (!TextUtils.isEmpty(stringValue)) {
            String[] data = stringValue.split(":");
            if (data != null && data.length == 5) {
                // A bad number in any field throws NumberFormatException, and the half-filled
                // object is discarded.
                wearLocation.mLatitude = Double.parseDouble(data[0]);
                wearLocation.mLongitude = Double.parseDouble(data[1]);
                wearLocation.mAccuracy = Float.parseFloat(data[2]);
                wearLocation.mAltitude = Double.parseDouble(data[3]);
                wearLocation.mTime = Long.parseLong(data[4]);
            }
        }
        return wearLocation;
    }
}
