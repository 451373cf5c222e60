package com.velnenor.locationfilter;

import com.velnenor.locationfilter.filters.KalmanFilter_1;

/**
 * A location filter which includes a position and velocity based Kalman
 * filters for both latitude and longitude. The first filter uses a linear
 * motion model and predicts the next state from the previous state and
 * elapsed time. For further information regarding the Kalman filter see
 * <a href="https://en.wikipedia.org/wiki/Kalman_filter">https://en.wikipedia.org/wiki/Kalman_filter</a>
 */
public class LocationFilter_1 {
    /**
     * Approximate meters per degree. Accuracy in meters is scaled into degrees to match the
     * coordinate units, so 10 m gives about 9.0e-5.
     */
    private static final double DEG_TO_METER = 111225.0;
    private static final double METER_TO_DEG = 1.0 / DEG_TO_METER;
    private final KalmanFilter_1 mLatitudeFilter = new KalmanFilter_1();
    private final KalmanFilter_1 mLongitudeFilter = new KalmanFilter_1();
    /**
     * The first two fixes only seed the filters and are returned unfiltered; filtering starts with
     * the third fix.
     */
    private Location mFirstLocation = null, mSecondLocation = null;
    private Location mPreviousLocation = null;

    /**
     * Constructor.
     */
    public LocationFilter_1(){
    }

    /**
     * Filters the provided location to reduce the noise in the signal.
     * Predicts and updates the Kalman filters with the needed parameters
     * and filtered coordinates are returned.
     * @param currentLocation a location to filter.
     * @return a pair of predicted and updated location.
     */
    public FilterPair filter(Location currentLocation) {
        FilterPair filteredLocation;
        if(mPreviousLocation != null) {

            double dlat = currentLocation.getLatitude();
            double dlon = currentLocation.getLongitude();
            double dAcc = currentLocation.getAccuracy()*METER_TO_DEG;

            Location predicted = new Location("Predicted");
            Location updated = new Location("Updated");

            // The copies keep every other field of the fix. Only the coordinates are replaced
            // below, and they stay raw when the gap is under one second.
            updated.set(currentLocation);
            predicted.set(currentLocation);

            float elapsedTimeInSeconds = (currentLocation.getElapsedRealtimeNanos()
                    - mPreviousLocation.getElapsedRealtimeNanos()) / 1000000000.0f;
            // A fix less than one second after the last accepted one leaves the filters and
            // mPreviousLocation unchanged, so the gap is measured from that accepted fix.
            if(elapsedTimeInSeconds >= 1.0f){
                // Predict must run before update, because update reads the predicted position and
                // covariance that predict stores.
                double predictedLatitude = mLatitudeFilter.predict(elapsedTimeInSeconds);
                double predictedLongitude = mLongitudeFilter.predict(elapsedTimeInSeconds);
                predicted.setLatitude(predictedLatitude);
                predicted.setLongitude(predictedLongitude);

                double filteredLongitude = mLongitudeFilter.update(dlon, elapsedTimeInSeconds, dAcc);
                double filteredLatitude = mLatitudeFilter.update(dlat, elapsedTimeInSeconds, dAcc);
                updated.setLongitude(filteredLongitude);
                updated.setLatitude(filteredLatitude);

                mPreviousLocation = currentLocation;
            }

            filteredLocation = new FilterPair(predicted, updated);
        } else {
            if(mFirstLocation == null){
                mFirstLocation = currentLocation;
                filteredLocation = new FilterPair(currentLocation, currentLocation);
            } else {
                mSecondLocation = currentLocation;
                if(mFirstLocation != null && mSecondLocation != null) {
                    // The initial velocity is the coordinate change per second between the first
                    // two fixes; 0.0002 degrees over 2 s gives 0.0001.
                    float elapsedTimeInSeconds = (mSecondLocation.getElapsedRealtimeNanos()
                            - mFirstLocation.getElapsedRealtimeNanos()) / 1000000000.0f;
                    if(elapsedTimeInSeconds > 0.0f) {
                        mPreviousLocation = currentLocation;
                        double speedLat = (mSecondLocation.getLatitude() - mFirstLocation.getLatitude()) / elapsedTimeInSeconds;
                        double speedLon = (mSecondLocation.getLongitude() - mFirstLocation.getLongitude()) / elapsedTimeInSeconds;
                        mLatitudeFilter.setState(mSecondLocation.getLatitude(), speedLat);
                        mLongitudeFilter.setState(mSecondLocation.getLongitude(), speedLon);
                    }
                }
                filteredLocation = new FilterPair(currentLocation, currentLocation);
            }

        }
        return filteredLocation;
    }
}
