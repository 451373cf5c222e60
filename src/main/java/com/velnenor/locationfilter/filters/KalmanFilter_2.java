package com.velnenor.locationfilter.filters;

/**
 * The Kalman filter is a mathematical algorithm which is used on a series
 * of measurements to produce estimates on the measured variables. This
 * particular Kalman filter produces estimates on position and velocity
 * based on a fixed time step, accuracy and values from a location provider.
 * These values are used in the Kalman algorithm to produce new and more
 * accurate position and velocity estimates. For more information regarding
 * the Kalman filter see <a href="https://en.wikipedia.org/wiki/Kalman_filter">
 * https://en.wikipedia.org/wiki/Kalman_filter</a>
 */
public class KalmanFilter_2{
    /*
     * The Kalman state is a vector x representing the estimated variable.
     * 
     * [x] = [xa] = [position ]
     *       [xb]   [velocity ]
     *
     * 
     * The state vector is adjusted by velocity for each time step dt:
     * 
     * [x] = [xa + xb*dt] 
     *       [xb        ]
     * 
     * 
     * The state covariance is represented by matrix P:
     * 
     * [P] = [Pa, Pb]
     *       [Pc, Pd]
     *  
     *
     * State covariance values are predicted with:
     * 
     *   Pb = Pb + Pd*dt
     *   Pc = Pc + Pd*dt
     *   Pa = Pa + (Pc + Pb + Pd*dt)*dt
     *   Pd = Pd
     * 
     * The innovation variance is estimated using:
     * 
     *   S = Pa + R
     * 
     * Kalman gain values are calculated with:
     *   
     *   Ka = Pa/S
     *   Kb = Pc/S
     * 
     * The state is corrected with the measurement using:
     * 
     *   xa = xa + Ka*(xa.measure - xa)
     *   xb = xb + Kb*(xa.measure - xa)
     * 
     * and the covariance with:
     * 
     *   Pa = Pa - Ka*Pa
     *   Pb = Pb - Ka*Pb
     *   Pc = Pc - Kb*Pa
     *   Pd = Pd - Kb*Pb
     * 
     */
    
    private double mXa;
    private double mXb;
    
    private double mPa;
    private double mPb;
    private double mPc;
    private double mPd;
    
    /**
     * Powers of the step used by the covariance model; t = 1 gives 1, 0.5 and 0.25.
     */
    private final double mt;
    private final double mt2;
    private final double mt3d2;
    private final double mt4d4;
    
    /**
     * Constructor.
     * @param t the sampling period.
     */
    public KalmanFilter_2(double t){
        
        // time constants for prediction model
        mt = t;
        mt2 = mt*mt;
        mt3d2 = mt2*mt/2.;
        mt4d4 = mt2*mt2/4.;
        
        // starting point
        double Wa = 1.0;
        
        // initial process noise covariance
        mPa = mt4d4*Wa;
        mPb = mt3d2*Wa;
        mPc = mPb;
        mPd = mt2*Wa;
    }
    
    /**
     * Sets the state values and variance.
     * @param position position.
     * @param velocity velocity.
     * @param noise the noise, squared to give the variance.
     */
    public void setState(double position, double velocity, double noise) {
        
        mXa = position;
        mXb = velocity;
        
        double temp = noise*noise;
        
        // The covariance is the step matrix scaled by noise squared, so getAccuracy returns the
        // noise right after this call.
        mPa = mt4d4*temp;
        mPb = mt3d2*temp;
        mPc = mPb;
        mPd = mt2*temp;
    }
    
    /**
     * Updates the Kalman filter.
     * @param position position.
     * @param noise the measurement noise, squared to give the variance.
     * @return the updated position.
     */
    public double update(double position, double noise) {
        
        double r = noise*noise;
        // The innovation is measured minus current position; predict should run first so that mXa
        // holds the prediction.
        double y = position-mXa;
        double s = mPa+r;
        double s_inv = 1.0/s;
        
        double kalmanA = mPa*s_inv; 
        double kalmanB = mPc*s_inv;
        
        mXa = mXa+kalmanA*y;
        mXb = mXb+kalmanB*y;
        
        // The new values go into temporaries first, because the Pc and Pd updates must read the
        // old mPa and mPb.
        double Pa = mPa-mPa*kalmanA;
        double Pb = mPb-mPb*kalmanA;
        double Pc = mPc-mPa*kalmanB;
        double Pd = mPd-mPb*kalmanB;

        mPa = Pa;
        mPb = Pb;
        mPc = Pc;
        mPd = Pd;
        
        return mXa;
    }
    
    /**
     * Predicts the next value.
     * @return the predicted position.
     */
    public double predict() {
        
        //  [xa] = [1, ts][xa]
        //  [xb]   [0, 1 ][xb]
        mXa = mXa+mXb*mt;
        
        // update prediction noise
        
        // P = FPF'
        double Pdt = mPd*mt;
        // Order matters here, since Pa uses the new Pb, giving Pa + (Pb + Pc)*t + Pd*t*t. With Pa
        // 0.25, Pb = Pc = 0.5, Pd 1 and t 1, this gives Pb 1.5 and Pa 2.25.
        double Pb = mPb+Pdt;
        double Pc = mPc+Pdt;
        double Pa = mPa+(mPc+Pb)*mt;
        double Pd = mPd;
        
        mPa = Pa;
        mPb = Pb;
        mPc = Pc;
        mPd = Pd;

        return mXa;
    }
    
    /**
     * Returns the position.
     * @return the position.
     */
    public double getPosition(){
        return mXa;
    }
    
    /**
     * Returns the velocity.
     * @return the velocity.
     */
    public double getVelocity(){
        return mXb;
    }
    
    /**
     * Returns the accuracy.
     * @return the accuracy.
     */
    public double getAccuracy(){
        // This undoes the t*t scaling of Pd; Pd 4 with t 1 gives 2.
        return Math.sqrt(mPd/mt2);
    }
}
