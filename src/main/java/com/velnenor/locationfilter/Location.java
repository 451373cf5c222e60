/*
 * Extends the platform Location with one extra float, a speed the filters compute from the
 * previous fix, and adds a constructor that takes all of a fix's fields at once. set copies the
 * platform fields and the extra value. getTimeMillis simply returns getTime.
 */
package com.velnenor.locationfilter;

/**
 * A location fix as the filters see it: an {@link android.location.Location} built from the
 * fields the filters use, plus the speed calculated from the previous fix.
 */
public class Location extends android.location.Location {

    /**
     * Separate from getSpeed(), which holds the speed reported with the fix. It is 0 until it is
     * set or copied.
     */
    private float mSpeedFromLastLocation;

    /**
     * Constructs an empty location for the given provider.
     * @param provider the name of the provider.
     */
    public Location(final String provider) {
        super(provider);
    }

    /**
     * Constructs a location from the values of a fix.
     */
    public Location(final String provider, final double latitude, final double longitude,
            final double altitude, final float accuracy, final long time,
            final long elapsedRealtimeNanos, final float speed) {
        // The platform setters also mark accuracy and speed as present, so hasAccuracy and
        // hasSpeed return true for locations built this way.
        super(provider);
        setLatitude(latitude);
        setLongitude(longitude);
        setAltitude(altitude);
        setAccuracy(accuracy);
        setTime(time);
        setElapsedRealtimeNanos(elapsedRealtimeNanos);
        setSpeed(speed);
    }

    /**
     * Copies the values of the given location, the calculated speed included.
     * @param location the location to copy.
     */
    public void set(final Location location) {
        // This overloads the platform set rather than overriding it. The extra speed is copied
        // only when the argument's type at the call site is this class.
        super.set(location);
        mSpeedFromLastLocation = location.mSpeedFromLastLocation;
    }

    /**
     * @return the UTC time of the fix in milliseconds since January 1, 1970.
     */
    public long getTimeMillis() {
        return getTime();
    }

    /**
     * @return the speed calculated from the previous fix.
     */
    public float getSpeedFromLastLocation() {
        return mSpeedFromLastLocation;
    }

    /**
     * @param speed the speed calculated from the previous fix.
     */
    public void setSpeedFromLastLocation(final float speed) {
        mSpeedFromLastLocation = speed;
    }
}
