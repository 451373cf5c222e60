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
public class KalmanFilter_1 {
    private double mVelocity = 0.0;
    private double mPosition = 0.0;
    private double mPredictedPosition = 0.0;
    private double mPredictedVelocity = 0.0;

    /**
     * The covariance starts at 1 in every entry; setState changes only position and velocity,
     * never these.
     */
    private double mP_11_predict = 1.0;
    private double mP_12_predict = 1.0;
    private double mP_21_predict = 1.0;
    private double mP_22_predict = 1.0;

    private double mP_11 = 1.0;
    private double mP_12 = 1.0;
    private double mP_21 = 1.0;
    private double mP_22 = 1.0;

    private List<Double> mSpeedList = new ArrayList<>();

    /**
     * Constructor.
     */
    public KalmanFilter_1() {
    }

    /**
     * Sets the Kalman filter state with initial position and velocity.
     * @param position the initial position (latitude or longitude).
     * @param velocity the velocity.
     */
    public void setState(double position, double velocity) {
        mPosition = position;
        mVelocity = velocity;
    }

    /**
     * Predicts the next state using a linear motion model.
     * @param predictedSeconds the elapsed time.
     * @return the predicted state.
     */
    public double predict(float predictedSeconds) {
        // Linear model: position 10.0, velocity 0.001 and 2 s give 10.002.
        mPredictedPosition = mPosition+predictedSeconds*mVelocity;
        mPredictedVelocity = mVelocity;

        // This is P = F P F' with F = [[1, t], [0, 1]].
        mP_11_predict = (mP_11 + predictedSeconds * mP_21)
                + predictedSeconds * (mP_12 + predictedSeconds * mP_22);
        mP_12_predict = mP_12 + predictedSeconds * mP_22;
        mP_21_predict = mP_21 + predictedSeconds * mP_22;
        mP_22_predict = mP_22;

        return mPredictedPosition;
    }

    /**
     * Updates the state with a measured position, elapsed time and accuracy.
     * @param pos the position (latitude or longitude).
     * @param actualSeconds the elapsed time.
     * @param accuracy the accuracy.
     * @return the updated state.
     */
    public double update(double pos, float actualSeconds, double accuracy) {
        double kalmanGainPosition;
        double kalmanGainVelocity;

        // This must follow predict, because the gains use the predicted covariance and position it
        // stores.
        double R = accuracy*accuracy;
        // The measured speed is taken from the previous estimate before mPosition is overwritten
        // below.
        double speed = (pos - mPosition)/actualSeconds;
        double S = mP_11_predict + R;
        kalmanGainPosition = mP_11_predict/S;
        kalmanGainVelocity = mP_21_predict/S;
        mPosition = mPredictedPosition + (pos - mPredictedPosition)*kalmanGainPosition;

        double tempVelocity = mPredictedVelocity + (speed - mPredictedVelocity)*kalmanGainVelocity;
        // The velocity is the average of all velocity estimates so far
        mSpeedList.add(tempVelocity);
        double velocity = 0.0;
        for(double speedSample : mSpeedList) {
            velocity += speedSample;
        }
        // The list is never cleared, so each sample weighs 1/n and later samples move the average
        // less.
        velocity = velocity/(double)mSpeedList.size();

        mVelocity = velocity;

        mP_11 = mP_11_predict - mP_11_predict*kalmanGainPosition;
        mP_12 = mP_12_predict - mP_12_predict*kalmanGainPosition;
        mP_21 = mP_21_predict - mP_11_predict*kalmanGainVelocity;
        mP_22 = mP_22_predict - mP_12_predict*kalmanGainVelocity;

        return mPosition;

    }
}
