package com.velnenor.lifelog.logger.location;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.velnenor.lifelog.logger.location.api.LocationProviderConfiguration;

/**
 * This class encapsulates a set of configurable parameters for a {@link FallbackLocationLogger} object.
 */
public class FallbackLocationLoggerParams implements Parcelable {

    /**
     * Kept as long, while suspend and restart are int, so those two cap at Integer.MAX_VALUE ms,
     * about 24.8 days.
     */
    private long mIntervalMillis;
    private int mSuspendMillis;
    private int mRestartMillis;

    /**
     * Creates a FallbackLocationLoggerParams.
     */
    private FallbackLocationLoggerParams() {
    }

    /**
     * Setters are private; only Builder and the Parcel constructor write the fields.
     */
    private void setIntervalMillis(long intervalMillis) {
        mIntervalMillis = intervalMillis;
    }

    /**
     * The desired interval for active location updates, in milliseconds.
     *
     * @return The desired polling interval, in milliseconds.
     */
    public long getIntervalMillis() {
        return mIntervalMillis;
    }

    private void setSuspendMillis(int suspendMillis) {
      mSuspendMillis = suspendMillis;
    }

    /**
     * The desired maximum time to suspend GPS updates if the gps does not return any fix within this time
     * since the last restart.
     *
     * @return The desired maximum time to suspend GPS updates, in milliseconds.
     */
    public int getSuspendMillis() {
      return mSuspendMillis;
    }

    private void setRestartMillis(int restartMillis) {
      mRestartMillis = restartMillis;
    }

    /**
     * The desired interval to resume GPS location updates if the gps has been suspended since then.
     *
     * @return The desired maximum time to resume GPS updates, in milliseconds.
     */
    public int getRestartMillis() {
      return mRestartMillis;
    }


    /**
     * Returns this set of parameters as a {@link Bundle}, in the format expected by
     * the location managers.
     *
     * @return a bundle containing this set of parameters.
     */
    public Bundle toConfig() {
        Bundle bundle = new Bundle();
        // Key names must match what the location managers read; each call builds a new Bundle.
        bundle.putLong("android_location_interval", mIntervalMillis);
        bundle.putInt("gps_suspend_interval", mSuspendMillis);
        bundle.putInt("gps_restart_interval", mRestartMillis);
        return bundle;
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Interval 60000, suspend 30000 and restart 120000 give "interval=60000ms suspend=30000ms
        // restart=120000ms".
        sb.append("interval=").append(mIntervalMillis).append("ms").append(" ");
        sb.append("suspend=").append(mSuspendMillis).append("ms").append(" ");
        sb.append("restart=").append(mRestartMillis).append("ms");
        return sb.toString();
    }

    /**
     * Builder for creating {@link FallbackLocationLoggerParams}.
     */
    public static final class Builder {

        /**
         * build() returns this same object, so setter calls after build() still change the result.
         */
        private FallbackLocationLoggerParams mParams;

        /**
         * Creates a FallbackLocationLoggerParams.Builder, with default values for all parameters.
         */
        public Builder() {
            mParams = new FallbackLocationLoggerParams();
            // Defaults come from LocationProviderConfiguration.Time; nothing here checks that
            // values are positive.
            final long interval = LocationProviderConfiguration.Time.GOOGLE_FALLBACK_GPS_POSITION_INTERVAL.toMillis();
            final int suspend = LocationProviderConfiguration.Time.GOOGLE_FALLBACK_GPS_TIMEOUT.toMillis();
            final int restart = LocationProviderConfiguration.Time.GOOGLE_FALLBACK_GPS_RESTART.toMillis();
            mParams.setIntervalMillis(interval);
            mParams.setSuspendMillis(suspend);
            mParams.setRestartMillis(restart);
        }

        /**
         * Set the requested interval for active location updates, in milliseconds. See
         * {@link FallbackLocationLoggerParams#getIntervalMillis()}
         *
         * @param interval the desired polling interval, in milliseconds. Should be greater than zero.
         * @return This builder.
         */
        public Builder setIntervalMillis(int interval) {
            // The int is widened to the long field.
            mParams.setIntervalMillis(interval);
            return this;
        }

        /**
         * Set the desired maximum time to suspend GPS updates if the gps does not return
         * any fix within this time since the last restart. See {@link FallbackLocationLoggerParams#getSuspendMillis()}
         *
         * @param suspend the timeout for gps updates, in milliseconds. Should be greater than zero.
         * @return This builder.
         */
        public Builder setSuspendMillis(int suspend) {
            mParams.setSuspendMillis(suspend);
            return this;
        }
        /**
         * Set the desired resume interval if the gps has been suspended for too long.
         * See {@link FallbackLocationLoggerParams#getRestartMillis()}
         *
         * @param restart the time to wait before resuming a suspended gps, in milliseconds. Should be greater than zero.
         * @return This builder.
         */
        public Builder setRestartMillis(int restart) {
            mParams.setRestartMillis(restart);
            return this;
        }

        /**
         * Create the configuration with requested parameters.
         *
         * @return the configuration with the requested parameters.
         */
        public FallbackLocationLoggerParams build() {
            return mParams;
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int arg1) {
        // Field order must match the Parcel constructor: long, int, int.
        out.writeLong(mIntervalMillis);
        out.writeInt(mSuspendMillis);
        out.writeInt(mRestartMillis);
    }

    public static final Parcelable.Creator<FallbackLocationLoggerParams> CREATOR
            = new Parcelable.Creator<FallbackLocationLoggerParams>() {
        @Override
        public FallbackLocationLoggerParams createFromParcel(Parcel in) {
            return new FallbackLocationLoggerParams(in);
        }

        @Override
        public FallbackLocationLoggerParams[] newArray(int size) {
            return new FallbackLocationLoggerParams[size];
        }
    };

    /**
     * Reads in the exact order writeToParcel wrote.
     */
    protected FallbackLocationLoggerParams(Parcel in) {
        mIntervalMillis = in.readLong();
        mSuspendMillis = in.readInt();
        mRestartMillis = in.readInt();
    }
}
