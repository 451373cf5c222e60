/*
 * Smooths a stream of locations with one KalmanFilter_3 for latitude and one for longitude. The
 * first call seeds both filters with the fix's position, accuracy and whole-second timestamp, and
 * returns the fix unchanged. Later calls feed a fix to both filters only when at least one second
 * has passed since the last accepted fix, then return the filtered coordinates as the updated
 * location. The predicted location always carries the input's own values.
 */
package com.velnenor.locationfilter;

import com.velnenor.locationfilter.filters.KalmanFilter_3;

import java.util.concurrent.TimeUnit;

public class LocationFilter_3{

    private final KalmanFilter_3 mLatitudeFilter = new KalmanFilter_3();
    private final KalmanFilter_3 mLongitudeFilter = new KalmanFilter_3();
    private Location mPreviousLocation = null;

    /**
     * Constructor.
     */
    public LocationFilter_3(){
    }

    /**
     * Filters the provided location to reduce the noise in the signal.
     * Updates the Kalman filters with the needed parameters
     * and filtered coordinates are returned.
     * @param currentLocation a location to filter.
     * @return a pair of predicted and updated location.
     */
    public FilterPair filter(Location currentLocation) {
        FilterPair filteredLocation;
        if(mPreviousLocation != null) {
            double dlat = currentLocation.getLatitude();
            double dlon = currentLocation.getLongitude();
            float accuracy = currentLocation.getAccuracy();

            Location predicted = new Location("Predicted");
            Location updated = new Location("Updated");

            updated.set(currentLocation);
            predicted.set(currentLocation);

            // Integer division by 1000000000L truncates to whole seconds before widening to float,
            // so 1.9 s of elapsed time gives 1.0 and 0.9 s gives 0.0.
            float elapsedTimeInSeconds = (currentLocation.getElapsedRealtimeNanos()
                    - mPreviousLocation.getElapsedRealtimeNanos()) / 1000000000L;
            // A fix under one second after the last accepted one skips the filters and leaves
            // mPreviousLocation as it is, so the returned pair just echoes the input.
            if(elapsedTimeInSeconds >= 1.0f) {

                // Timestamps are truncated to whole seconds, and the filter takes elapsed time
                // from its own stored stamp, not from mPreviousLocation.
                double filteredLongitude = mLongitudeFilter.update(dlon, accuracy, TimeUnit.NANOSECONDS.toSeconds(currentLocation.getElapsedRealtimeNanos()));
                double filteredLatitude = mLatitudeFilter.update(dlat, accuracy, TimeUnit.NANOSECONDS.toSeconds(currentLocation.getElapsedRealtimeNanos()));
                updated.setLongitude(filteredLongitude);
                updated.setLatitude(filteredLatitude);

                mPreviousLocation = currentLocation;
            }

            filteredLocation = new FilterPair(predicted, updated);
        } else {
            mPreviousLocation = currentLocation;
            double filteredLatitude = currentLocation.getLatitude();
            double filteredLongitude = currentLocation.getLongitude();

            mLatitudeFilter.setState(filteredLatitude, currentLocation.getAccuracy(), TimeUnit.NANOSECONDS.toSeconds(currentLocation.getElapsedRealtimeNanos()));
            mLongitudeFilter.setState(filteredLongitude, currentLocation.getAccuracy(), TimeUnit.NANOSECONDS.toSeconds(currentLocation.getElapsedRealtimeNanos()));
            filteredLocation = new FilterPair(currentLocation, currentLocation);
        }

        return filteredLocation;
    }
}
