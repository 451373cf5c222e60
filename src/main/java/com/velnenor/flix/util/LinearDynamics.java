/*
 * Moves a value toward its target by a fixed amount per update, derived from the speed and the
 * elapsed milliseconds, and snaps it onto the target once the remaining distance fits within that
 * amount. onUpdate reads and writes the inherited mValue, mTarget and mVelocity, and isAtRest then
 * reports exact arrival.
 */
package com.velnenor.flix.util;

/**
 * A value that moves toward its target at a constant speed, in units per second, and stops on it.
 * With an infinite target it moves on forever.
 */
public class LinearDynamics extends Dynamics {
    /** One unit per second. */
    public static final float DEFAULT_SPEED = 1.0f;

    /**
     * Only its absolute value is used, so a negative speed still moves the value toward the target
     * rather than away from it.
     */
    protected float mSpeed;

    public LinearDynamics() {
        this(DEFAULT_SPEED);
    }

    public LinearDynamics(float speed) {
        mSpeed = speed;
    }

    public void setSpeed(float speed) {
        mSpeed = speed;
    }

    public float getSpeed() {
        return mSpeed;
    }

    @Override
    public boolean isAtRest() {
        // Exact float equality is reliable here because onUpdate assigns mTarget itself on arrival
        // instead of stepping onto it.
        return mValue == mTarget;
    }

    @Override
    public boolean hasTarget() {
        return true;
    }

    @Override
    protected void onUpdate(int dt) {
        float distance = mTarget - mValue;
        // Example: speed 4 over 16 ms moves 0.064.
        float step = Math.abs(mSpeed) * dt / 1000f;
        // The small margin absorbs the float error summed over the slices of one update, so a
        // value that has had the time to arrive lands exactly on the target.
        if (!Float.isInfinite(distance)
                && Math.abs(distance) <= step + 1e-5f * Math.max(1f, Math.abs(distance))) {
            mValue = mTarget;
            mVelocity = 0;
        } else {
            // Velocity is the signed speed in units per second, not the per-update step.
            mVelocity = Math.signum(distance) * Math.abs(mSpeed);
            mValue += Math.signum(distance) * step;
        }
    }
}
