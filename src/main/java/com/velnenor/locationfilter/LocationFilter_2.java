package com.velnenor.locationfilter;

import com.velnenor.locationfilter.filters.KalmanFilter_2;

/**
 * A location filter which includes a position and velocity based Kalman
 * filters for both latitude and longitude. The second filter uses a constant
 * velocity model with a fixed time step and updates the Kalman filter with
 * the measured position and accuracy. For further information regarding the Kalman filter
 * see <a href="https://en.wikipedia.org/wiki/Kalman_filter">https://en.wikipedia.org/wiki/Kalman_filter</a>
 */
public class LocationFilter_2{

    private static final double DEG_TO_METER = 111225.0;
    private static final double METER_TO_DEG = 1.0/DEG_TO_METER;

    /**
     * The step is fixed at one second, so predict advances one second whatever the real gap
     * between fixes.
     */
    private final KalmanFilter_2 mLatitudeFilter = new KalmanFilter_2(1.0);
    private final KalmanFilter_2 mLongitudeFilter = new KalmanFilter_2(1.0);
    private Location mPreviousLocation = null;

    /**
     * Constructor.
     */
    public LocationFilter_2(){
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

            updated.set(currentLocation);
            predicted.set(currentLocation);

            // Long division truncates to whole seconds before the float conversion, so a 1.9 s gap
            // counts as 1.0 and 0.9 s counts as 0.
            float elapsedTimeInSeconds = (currentLocation.getElapsedRealtimeNanos()
                    - mPreviousLocation.getElapsedRealtimeNanos()) / 1000000000L;
            if(elapsedTimeInSeconds >= 1.0f) {

                // Predict must run before update so that the innovation is taken against the
                // predicted position.
                double predictedLatitude = mLatitudeFilter.predict();
                double predictedLongitude = mLongitudeFilter.predict();
                predicted.setLatitude(predictedLatitude);
                predicted.setLongitude(predictedLongitude);

                double filteredLongitude = mLongitudeFilter.update(dlon, dAcc);
                double filteredLatitude = mLatitudeFilter.update(dlat, dAcc);
                updated.setLongitude(filteredLongitude);
                updated.setLatitude(filteredLatitude);

                mPreviousLocation = currentLocation;
            }

            filteredLocation = new FilterPair(predicted, updated);
        } else {
            // The first fix seeds both filters at zero velocity, with its accuracy in degrees as
            // noise, and is returned unchanged.
            mPreviousLocation = currentLocation;
            double filteredLatitude = currentLocation.getLatitude();
            double filteredLongitude = currentLocation.getLongitude();

            mLatitudeFilter.setState(filteredLatitude, 0, currentLocation.getAccuracy()*METER_TO_DEG);
            mLongitudeFilter.setState(filteredLongitude, 0, currentLocation.getAccuracy()*METER_TO_DEG);
            filteredLocation = new FilterPair(currentLocation, currentLocation);
        }
        return filteredLocation;
    }
}
