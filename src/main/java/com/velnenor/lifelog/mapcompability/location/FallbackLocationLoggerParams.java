/*
 * Holds three millisecond durations for the fallback logger: the location interval, the GPS
 * suspend time and the GPS restart time. Instances come from the Builder, which starts from the
 * LocationProviderConfiguration.Time defaults and lets each value be overridden, or from a Parcel.
 * toConfig copies the values into a Bundle, which FallbackLocationLogger.setConfig hands to both
 * location managers.
 */
package com.velnenor.lifelog.mapcompability.location;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.velnenor.lifelog.mapcompatibility.api.LocationProviderConfiguration;

/**
 * Parameter set for specifying fallback location-settings.
 *
 */
public class FallbackLocationLoggerParams implements Parcelable {
    private long mIntervalMillis;

    private int mSuspendMillis;

    private int mRestartMillis;

    /**
     * Private, so instances come only from the Builder or from CREATOR.
     */
    private FallbackLocationLoggerParams() {
    }

    private void setIntervalMillis(long intervalMillis) {
        mIntervalMillis = intervalMillis;
    }

    public long getIntervalMillis() {
        return mIntervalMillis;
    }

    private void setSuspendMillis(int suspendMillis) {
        mSuspendMillis = suspendMillis;
    }

    public int getSuspendMillis() {
        return mSuspendMillis;
    }

    private void setRestartMillis(int restartMillis) {
        mRestartMillis = restartMillis;
    }

    public int getRestartMillis() {
        return mRestartMillis;
    }

    /**
     * Fill bundle object with data table.
     *
     * @return Bundle
     */
    public Bundle toConfig() {
        Bundle config = new Bundle();
        config.putLong("android_location_interval", mIntervalMillis);
        config.putInt("gps_suspend_interval", mSuspendMillis);
        config.putInt("gps_restart_interval", mRestartMillis);
        return config;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // E.g. 60000, 30000 and 120000 give "interval=60000ms suspend=30000ms restart=120000ms".
        builder.append("interval=").append(mIntervalMillis).append("ms").append(" ")
                .append("suspend=").append(mSuspendMillis).append("ms").append(" ")
                .append("restart=").append(mRestartMillis).append("ms");
        return builder.toString();
    }

    public static final Creator<FallbackLocationLoggerParams> CREATOR = new Creator<FallbackLocationLoggerParams>() {
        @Override
        public FallbackLocationLoggerParams createFromParcel(Parcel in) {
            return new FallbackLocationLoggerParams(in);
        }

        @Override
        public FallbackLocationLoggerParams[] newArray(int size) {
            return new FallbackLocationLoggerParams[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as long, int, int; the Parcel constructor reads in the same order, so both must
        // change together.
        dest.writeLong(mIntervalMillis);
        dest.writeInt(mSuspendMillis);
        dest.writeInt(mRestartMillis);
    }

    protected FallbackLocationLoggerParams(Parcel in) {
        mIntervalMillis = in.readLong();
        mSuspendMillis = in.readInt();
        mRestartMillis = in.readInt();
    }

    /**
     * Builder for FallbackLocationLoggerParams.
     *
     */
    public static final class Builder {
        private FallbackLocationLoggerParams mParams;

        public Builder() {
            mParams = new FallbackLocationLoggerParams();
            // The interval default is taken as a long and the suspend and restart defaults as
            // ints.
            long interval = LocationProviderConfiguration.Time
                .GOOGLE_FALLBACK_GPS_POSITION_INTERVAL
                .toMillis();

            int suspend = LocationProviderConfiguration.Time
                .GOOGLE_FALLBACK_GPS_TIMEOUT
                .toMillis();

            int restart = LocationProviderConfiguration.Time
                .GOOGLE_FALLBACK_GPS_RESTART
                .toMillis();

            mParams.setIntervalMillis(interval);
            mParams.setSuspendMillis(suspend);
            mParams.setRestartMillis(restart);
        }

        /**
         * Takes an int that widens to the long field, so intervals above Integer.MAX_VALUE
         * milliseconds cannot be set here.
         */
        public Builder setIntervalMillis(int intervalMillis) {
            mParams.setIntervalMillis(intervalMillis);
            return this;
        }

        public Builder setSuspendMillis(int suspendMillis) {
            mParams.setSuspendMillis(suspendMillis);
            return this;
        }

        public Builder setRestartMillis(int restartMillis) {
            mParams.setRestartMillis(restartMillis);
            return this;
        }

        public FallbackLocationLoggerParams build() {
            // Returns the builder's own instance, not a copy, so setter calls after build also
            // change params already handed out.
            return mParams;
        }
    }

}
