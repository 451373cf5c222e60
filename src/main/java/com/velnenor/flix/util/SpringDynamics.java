package com.velnenor.flix.util;

/**
 * Object with second order spring behavior.
 */
public class SpringDynamics extends Dynamics {

    /** Default stiffness for spring. */
    public static final float DEFAULT_STIFFNESS = 100.0f;

    /** Default ratio between current damping and critical damping. Critical damping is 1.0. */
    public static final float DEFAULT_DAMPING = 0.75f;
    
    /**
     * The stiffness of the spring.
     */
    protected float mStiffness;
    
    /**
     * Current ratio between current damping and critical damping.
     * Critical damping is 1.0.
     */
    protected float mDampingRatio;

    /**
     * Implied damping.
     * (Not editable since this is not part of the mechanical model.)
     */
    protected float mDamping;

    /**
     * Constructor. Note that if defaults values are used there are no allocations.
     */
    public SpringDynamics() {
        this(DEFAULT_STIFFNESS, DEFAULT_DAMPING);
    }

    /**
     * Constructor.
     *
     * @param stiffness Mechanical stiffness of the spring.
     * @param dampingRatio Damping ratio between current and critical damping.
     */
    public SpringDynamics(float stiffness, float dampingRatio) {
        setSpring(stiffness, dampingRatio);
    }

    /**
     * Set the properties of the spring.
     *
     * @param stiffness Mechanical stiffness of the spring.
     * @param dampingRatio Damping ratio between current and critical damping.
     */
    public void setSpring(float stiffness, float dampingRatio) {
        mStiffness = stiffness;
        mDampingRatio = dampingRatio;
        // Critical damping for unit mass is 2*sqrt(stiffness), and this scales it by the ratio.
        // With the defaults 100 and 0.75, damping is 2 * 0.75 * 10 = 15.
        mDamping = 2.0f * dampingRatio * (float) Math.sqrt(stiffness);
    }

    /**
     * Set spring stiffness.
     *
     * @param stiffness Mechanical stiffness of the spring.
     */
    public void setStiffness(float stiffness) {
        setSpring(stiffness, mDampingRatio);
    }

    /**
     * Set spring damping. Notice that 1.0 is critical damping.
     *
     * @param dampingRatio Damping ratio between current and critical damping.
     */
    public void setDampingRatio(float dampingRatio) {
        setSpring(mStiffness, dampingRatio);
    }

    @Override
    public boolean isAtRest() {
        // Below critical damping the value overshoots and passes the target at speed, so distance
        // alone would report rest too early. At or above critical damping only distance is
        // checked.
        boolean closeEnough = (Math.abs(mValue - mTarget) < mDistanceTolerance);

        // For over critical damping the velocity will always be small at the target.
        if (mDampingRatio < 1.0f) {
            boolean slowEnough = (Math.abs(mVelocity) < mVelocityTolerance);
            return slowEnough && closeEnough;
        }

        // Check distance only.
        return closeEnough;
    }

    @Override
    public boolean hasTarget() {
        return true;
    }

    @Override
    protected void onUpdate(int dt) {
        // Updates velocity using trapezoid rule (hence the double account for acceleration).
        double fdt = dt / 1000.0f;

        // dt is in milliseconds, so 16 ms gives fdt 0.016 s. Acceleration is sampled once before
        // the step and once after it, with the half-updated velocity, and each sample adds half to
        // the velocity.
        double at = getDistanceToTarget() * mStiffness - mDamping * mVelocity;
        mValue += mVelocity * fdt + 0.5 * at * fdt * fdt;
        mVelocity += 0.5 * at * fdt;

        double atdt = getDistanceToTarget() * mStiffness - mDamping * mVelocity;
        mVelocity += 0.5 * atdt * fdt;
    }
}
