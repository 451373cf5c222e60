package com.velnenor.lifelog.wear;

import android.text.TextUtils;

/**
 * WearLocation holds a single location fix that can be converted to and
 * from a colon-separated string value.
 */
public class WearLocation {

    private double mLatitude;
    private double mLongitude;
    private float mAccuracy;
    private double mAltitude;
    private long mTime;

    public WearLocation(double latitude, double longitude, float accuracy, double altitude,
                        long time) {
        mLatitude = latitude;
        mLongitude = longitude;
        mAccuracy = accuracy;
        mAltitude = altitude;
        mTime = time;
    }

    /**
     * Used only by valueOf, so fields keep their zero defaults unless a full five-part string is
     * parsed.
     */
    private WearLocation() {
    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    public float getAccuracy() {
        return mAccuracy;
    }

    public void setAccuracy(float accuracy) {
        mAccuracy = accuracy;
    }

    public double getAltitude() {
        return mAltitude;
    }

    public void setAltitude(double altitude) {
        mAltitude = altitude;
    }

    public long getTime() {
        return mTime;
    }

    public void setTime(long time) {
        mTime = time;
    }

    // Used to transfer the private parameters to string values
    public String stringValue() {
        // Order is latitude, longitude, accuracy, altitude, time, which valueOf reads back by
        // position. Example: "55.6:13.0:5.0:12.0:1000".
        return mLatitude+":"+mLongitude+":"+mAccuracy+":"+mAltitude+":"+mTime;
    }

    // Creates the object using a string value, the private parameters will have default values if
    // the String-value is empty or not formatted
    public static WearLocation valueOf(String stringValue) {
        final WearLocation wearLocation = new WearLocation();
        if (!TextUtils.isEmpty(stringValue)) {
            String[] data = stringValue.split(":");
            // Only exactly five parts are parsed; any other count leaves every field zero.
            if (data != null && data.length == 5) {
                // A part that is not a number throws NumberFormatException out of this method.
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
