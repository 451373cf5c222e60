package com.velnenor.locationfilter.filters;

import java.util.ArrayList;
import java.util.List;

/**
 * The Kalman filter is a mathematical algorithm which is used on a series
 * of measurements to produce estimates on the measured variables. This
 * particular Kalman filter produces estimates on position and velocity
 * based on elapsed time, accuracy and values from a location provider.
 * These values are used in the Kalman algorithm to produce new and more
 * accurate position and velocity estimates. For more information regarding
 * the Kalman filter see <a href="https://en.wikipedia.org/wiki/Kalman_filter">
 * https://en.wikipedia.org/wiki/Kalman_filter</a>
 */
public class KalmanFilter_3{
    private double mPosition;
    private float mVariance;
    private long mTimeStamp;
    private List<Double> mSpeedList = new ArrayList<>();
    private double mAverageSpeed = 0.0;

    private static final float MIN_ACCURACY = 1;
    private static final double DEG_TO_METER = 111225.0;

    /**
     * Constructor.
     */
    public KalmanFilter_3(){
        // The variance stays negative until setState runs, so getAccuracy returns NaN before that.
        mVariance = -1;
    }

    /**
     * Returns the accuracy.
     * @return the accuracy.
     */
    public float getAccuracy(){
        return (float)Math.sqrt(mVariance);
    }

    /**
     * Sets the state values and variance.
     * @param position the position
     * @param accuracy the accuracy, squared to give the variance
     * @param timeStamp the timestamp in seconds.
     */
    public void setState(double position, float accuracy, long timeStamp) {
        mPosition = position;
        mVariance = accuracy*accuracy;
        mTimeStamp = timeStamp;
    }

    /**
     * Updates the Kalman filter.
     * @param position the position.
     * @param accuracy the accuracy, squared to give the variance.
     * @param timeStamp the timestamp in seconds.
     * @return the updated position.
     */
    public double update(double position, float accuracy, long timeStamp) {
        // A floor of 1 keeps the gain denominator positive even when the variance has shrunk to
        // zero.
        if (accuracy < MIN_ACCURACY) {
            accuracy = MIN_ACCURACY;
        }

        // The elapsed time is in whole seconds, and with LocationFilter_3 as caller it is at least
        // 1. The variance grows by t*(speed in m/s)^2/1000, so 1e-5 deg/s over 2 s adds about
        // 0.0025.
        long timeElapsed = timeStamp - mTimeStamp;
        //Predicted position
        mPosition += (timeElapsed*mAverageSpeed);
        //Adjusted variance by a factor of the speed
        mVariance += (timeElapsed*mAverageSpeed*mAverageSpeed*DEG_TO_METER*DEG_TO_METER)/1000;
        mTimeStamp = timeStamp;

        float kalmanGain = mVariance/(mVariance+accuracy*accuracy);
        double tempPosition = mPosition+kalmanGain*(position-mPosition);
        // This uses the position from before the correction, so it must come before the assignment
        // below.
        double currentSpeed = (tempPosition-mPosition)/timeElapsed;
        mPosition = tempPosition;
        //Updated the variance of the filter, to represent our new certainty adjusted with the speed of the previous iteration
        mVariance = (1f-kalmanGain)*(mVariance);

        //Averages all speed samples so far
        mSpeedList.add(currentSpeed);
        double averageSpeed = 0;
        for(double speedSample : mSpeedList){
            averageSpeed += speedSample;
        }
        // The list is never cleared, so every speed sample since construction carries equal
        // weight.
        averageSpeed = averageSpeed/(double)mSpeedList.size();
        //Updated the expected speed for the next iteration
        mAverageSpeed = averageSpeed;

        return mPosition;
    }
}
