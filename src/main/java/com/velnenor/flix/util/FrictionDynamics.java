/*
 * Implements a friction rule for Dynamics: each slice multiplies the velocity by e^(-friction*t)
 * and moves the value by the integral of that velocity over the slice.
 */
package com.velnenor.flix.util;

/**
 * A value thrown with a velocity that friction slows down: the velocity decays as
 * v(t) = v0 * e^(-friction * t), so a throw travels v0 / friction in all. It has no target and
 * rests once the velocity is within the velocity tolerance.
 */
public class FrictionDynamics extends Dynamics {
    protected float mFriction;

    public FrictionDynamics(float friction) {
        mFriction = friction;
    }

    public void setFriction(float friction) {
        mFriction = friction;
    }

    public float getFriction() {
        return mFriction;
    }

    @Override
    public boolean isAtRest() {
        return Math.abs(mVelocity) < mVelocityTolerance;
    }

    @Override
    public boolean hasTarget() {
        return false;
    }

    @Override
    protected void onUpdate(int dt) {
        double t = dt / 1000.0;
        double decay = Math.exp(-mFriction * t);
        // The exact integral of the decaying velocity over the step.
        if (mFriction > 0) {
            // E.g. velocity 1000 px/s, friction 4 and a 16 ms slice: the decay is about 0.938, the
            // value moves about 15.5 px and the velocity falls to about 938.
            mValue += mVelocity * (1 - decay) / mFriction;
        } else {
            // With zero friction the formula above would divide by zero, so the value moves
            // linearly instead.
            mValue += mVelocity * t;
        }
        mVelocity *= decay;
    }
}
