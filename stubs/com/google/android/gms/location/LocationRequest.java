// Stand-in for Google Play services' com.google.android.gms.location.LocationRequest: the
// priority, intervals and displacement that a request for fused location updates asks for.
package com.google.android.gms.location;

import android.os.Parcel;
import android.os.Parcelable;

public final class LocationRequest implements Parcelable {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    public static final int PRIORITY_LOW_POWER = 104;
    public static final int PRIORITY_NO_POWER = 105;

    private static final long DEFAULT_INTERVAL = 3600000L;

    private int mPriority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long mInterval = DEFAULT_INTERVAL;
    private long mFastestInterval = DEFAULT_INTERVAL / 6;
    private boolean mExplicitFastestInterval;
    private float mSmallestDisplacement;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        switch (priority) {
            case PRIORITY_HIGH_ACCURACY:
            case PRIORITY_BALANCED_POWER_ACCURACY:
            case PRIORITY_LOW_POWER:
            case PRIORITY_NO_POWER:
                mPriority = priority;
                return this;
            default:
                throw new IllegalArgumentException("invalid quality: " + priority);
        }
    }

    public int getPriority() {
        return mPriority;
    }

    public LocationRequest setInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("invalid interval: " + millis);
        }
        mInterval = millis;
        if (!mExplicitFastestInterval) {
            mFastestInterval = millis / 6;
        }
        return this;
    }

    public long getInterval() {
        return mInterval;
    }

    public LocationRequest setFastestInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("invalid interval: " + millis);
        }
        mExplicitFastestInterval = true;
        mFastestInterval = millis;
        return this;
    }

    public long getFastestInterval() {
        return mFastestInterval;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        if (meters < 0) {
            throw new IllegalArgumentException("invalid displacement: " + meters);
        }
        mSmallestDisplacement = meters;
        return this;
    }

    public float getSmallestDisplacement() {
        return mSmallestDisplacement;
    }

    @Override
    public String toString() {
        return "Request[priority=" + mPriority + " requested=" + mInterval + "ms fastest="
                + mFastestInterval + "ms displacement=" + mSmallestDisplacement + "m]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mPriority);
        dest.writeLong(mInterval);
        dest.writeLong(mFastestInterval);
        dest.writeInt(mExplicitFastestInterval ? 1 : 0);
        dest.writeFloat(mSmallestDisplacement);
    }

    public static final Parcelable.Creator<LocationRequest> CREATOR = new Parcelable.Creator<LocationRequest>() {
        @Override
        public LocationRequest createFromParcel(Parcel in) {
            LocationRequest request = new LocationRequest();
            request.mPriority = in.readInt();
            request.mInterval = in.readLong();
            request.mFastestInterval = in.readLong();
            request.mExplicitFastestInterval = in.readInt() != 0;
            request.mSmallestDisplacement = in.readFloat();
            return request;
        }

        @Override
        public LocationRequest[] newArray(int size) {
            return new LocationRequest[size];
        }
    };
}
