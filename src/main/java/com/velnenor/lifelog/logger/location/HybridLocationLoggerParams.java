/*
 * Bundles every setting the hybrid logger hands to its two location clients: a Play services
 * LocationRequest for fused updates, plus a GPS interval, a suspend timeout and a restart timeout,
 * all in milliseconds. The Builder starts from the LocationConfig defaults and lets callers
 * override single fields. toConfig flattens the fields into a Bundle that
 * HybridLocationLogger.setConfig passes to both managers. Parcelling writes and reads the four
 * fields in one fixed order.
 */
package com.velnenor.lifelog.logger.location;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.LocationRequest;

/**
 * Location request parameters of fused location and gps location.
 */
public class HybridLocationLoggerParams implements Parcelable {
    /**
     * Must be non-null, since parameterEquals and toString call methods on it directly.
     */
    private LocationRequest mLocationRequest;
    private long mGpsIntervalMillis;
    /**
     * The suspend and restart timeouts are ints, while the GPS interval is a long; their defaults
     * are 60000 and 120000 ms.
     */
    private int mSuspendMillis;
    private int mRestartMillis;

    private void setRequest(LocationRequest request) {
        mLocationRequest = request;
    }

    public LocationRequest getRequest() {
        return mLocationRequest;
    }

    private void setGpsIntervalMillis(long intervalMillis) {
        mGpsIntervalMillis = intervalMillis;
    }

    public long getGpsIntervalMillis() {
        return mGpsIntervalMillis;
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
     * Builds a new Bundle on each call; the key strings are all a receiver can look the values up
     * by.
     */
    public Bundle toConfig() {
        Bundle configs = new Bundle();
        configs.putParcelable("fused_location_request", mLocationRequest);
        configs.putLong("android_location_interval", mGpsIntervalMillis);
        configs.putInt("gps_suspend_interval", mSuspendMillis);
        configs.putInt("gps_restart_interval", mRestartMillis);
        return configs;
    }

    /**
     * Only the request's priority, interval and fastest interval and the three GPS timings decide
     * equality; other LocationRequest settings are not compared.
     */
    public boolean parameterEquals(HybridLocationLoggerParams params) {
        LocationRequest request = params.getRequest();
        int priority = request.getPriority();
        long intervalMillis = request.getInterval();
        long fastestIntervalMillis = request.getFastestInterval();
        return priority == mLocationRequest.getPriority()
                && intervalMillis == mLocationRequest.getInterval()
                && fastestIntervalMillis == mLocationRequest.getFastestInterval()
                && mGpsIntervalMillis == params.getGpsIntervalMillis()
                && mSuspendMillis == params.getSuspendMillis()
                && mRestartMillis == params.getRestartMillis();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // With the defaults this gives the request's own text followed by ",interval=30000ms
        // suspend=60000ms restart=120000ms".
        builder.append(mLocationRequest.toString())
                .append(",")
                .append("interval=")
                .append(mGpsIntervalMillis)
                .append("ms")
                .append(" ")
                .append("suspend=")
                .append(mSuspendMillis)
                .append("ms")
                .append(" ")
                .append("restart=")
                .append(mRestartMillis)
                .append("ms");
        return builder.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order (parcelable, long, int, int) must match the read order in the Parcel
        // constructor, or the fields shift.
        dest.writeParcelable(mLocationRequest, 0);
        dest.writeLong(mGpsIntervalMillis);
        dest.writeInt(mSuspendMillis);
        dest.writeInt(mRestartMillis);
    }

    public static final Creator<HybridLocationLoggerParams> CREATOR
            = new Creator<HybridLocationLoggerParams>() {
        @Override
        public HybridLocationLoggerParams createFromParcel(Parcel source) {
            return new HybridLocationLoggerParams(source);
        }

        @Override
        public HybridLocationLoggerParams[] newArray(int size) {
            return new HybridLocationLoggerParams[size];
        }
    };

    protected HybridLocationLoggerParams(Parcel in) {
        // LocationRequest's class loader is needed so the nested parcelable can be rebuilt.
        this.mLocationRequest
                = in.readParcelable(LocationRequest.class.getClassLoader());
        this.mGpsIntervalMillis = in.readLong();
        this.mSuspendMillis = in.readInt();
        this.mRestartMillis = in.readInt();
    }

    private HybridLocationLoggerParams() {
        // no-op.
    }

    /**
     * Hybrid Location config builder.
     */
    public static final class Builder {

        private HybridLocationLoggerParams mParams;

        /**
         * The defaults give a balanced-priority fused request every 120000 ms, at fastest every
         * 60000 ms, with GPS every 30000 ms.
         */
        public Builder() {
            mParams = new HybridLocationLoggerParams();
            int priority = LocationConfig.FUSED_PRIORITY;
            long intervalMillis = LocationConfig.FUSED_INTERVAL_MILLIS;
            long fastestIntervalMillis = LocationConfig.FUSED_FASTEST_INTERVAL_MILLIS;
            LocationRequest request = LocationRequest.create();
            request.setPriority(priority);
            request.setInterval(intervalMillis);
            request.setFastestInterval(fastestIntervalMillis);
            long gpsIntervalMillis = LocationConfig.GPS_INTERVAL_MILLIS;
            int suspendMillis = LocationConfig.GPS_TIMEOUT_MILLIS;
            int restartMillis = LocationConfig.GPS_RESTART_MILLIS;
            mParams.setRequest(request);
            mParams.setGpsIntervalMillis(gpsIntervalMillis);
            mParams.setSuspendMillis(suspendMillis);
            mParams.setRestartMillis(restartMillis);
        }

        public Builder setRequest(LocationRequest request) {
            mParams.setRequest(request);
            return this;
        }

        /**
         * Takes an int, which is widened to the long field.
         */
        public Builder setGpsIntervalMillis(int intervalMillis) {
            mParams.setGpsIntervalMillis(intervalMillis);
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

        /**
         * Returns the instance this builder has been filling, not a copy.
         */
        public HybridLocationLoggerParams build() {
            return mParams;
        }
    }


}
