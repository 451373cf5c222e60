/*
 * Base for a one-dimensional value moved by a subclass rule: the subclass supplies onUpdate for a
 * time slice and isAtRest, and update turns clock times into slices. The first update after
 * construction or reset only records its time. Later updates step through the elapsed time in
 * slices of at most MAX_STEP, stopping early once at rest, and record the change as the delta.
 * Value, target, velocity and tolerances are plain fields that the rule reads and writes.
 */
package com.velnenor.flix.util;

/**
 * A value that moves over time, toward a target or freely, under the rule of a subclass. Call
 * {@link #update(long)} with the current time on each frame; the time elapsed is stepped in
 * slices of at most {@link #MAX_STEP} ms, so stiff rules stay stable on slow frames.
 */
public abstract class Dynamics {
    /** Longest time slice, in ms, passed to {@link #onUpdate(int)}. */
    protected static final int MAX_STEP = 16;
    /** Default distance and velocity within which the value counts as at rest. */
    public static final float DEFAULT_TOLERANCE = 0.001f;

    protected float mValue;
    protected float mTarget;
    /** Units per second. */
    protected float mVelocity;
    /**
     * The change in value across the last update call; it is zero when no time was stepped.
     */
    protected float mDelta;
    protected float mDistanceTolerance = DEFAULT_TOLERANCE;
    protected float mVelocityTolerance = DEFAULT_TOLERANCE;
    /** Time of the last update, or -1 after {@link #reset()}. */
    protected long mLastTime = -1;

    public void setValue(float value) {
        mValue = value;
    }

    public float getValue() {
        return mValue;
    }

    public void setTarget(float target) {
        mTarget = target;
    }

    public float getTarget() {
        return mTarget;
    }

    public void setVelocity(float velocity) {
        mVelocity = velocity;
    }

    public float getVelocity() {
        return mVelocity;
    }

    /**
     * @return the change of the value made by the last update.
     */
    public float getDelta() {
        return mDelta;
    }

    /**
     * Positive when the target lies above the value.
     */
    public float getDistanceToTarget() {
        return mTarget - mValue;
    }

    public void setAtRestDistance(float distance) {
        mDistanceTolerance = distance;
    }

    public void setAtRestVelocity(float velocity) {
        mVelocityTolerance = velocity;
    }

    /**
     * Sets both the distance and the velocity tolerance.
     */
    public void setAtRestTolerance(float tolerance) {
        mDistanceTolerance = tolerance;
        mVelocityTolerance = tolerance;
    }

    /**
     * Restarts the clock: the next update only takes its time as the starting point.
     */
    public void reset() {
        mLastTime = -1;
        mDelta = 0;
    }

    /**
     * Advances the value to the given time, in ms.
     */
    public void update(long time) {
        float before = mValue;
        // A time equal to or earlier than the last one steps nothing, but it still becomes the new
        // last time and leaves a delta of zero.
        if (mLastTime >= 0 && time > mLastTime) {
            long remaining = time - mLastTime;
            // Example: 40 ms are stepped as 16 + 16 + 8.
            while (remaining > 0 && !isAtRest()) {
                int step = (int) Math.min(remaining, MAX_STEP);
                onUpdate(step);
                remaining -= step;
            }
        }
        mLastTime = time;
        mDelta = mValue - before;
    }

    /**
     * @return true once the value has settled under the rule.
     */
    public abstract boolean isAtRest();

    /**
     * @return true if the value moves toward {@link #getTarget()}.
     */
    public abstract boolean hasTarget();

    /**
     * Advances the value and velocity by dt milliseconds.
     */
    protected abstract void onUpdate(int dt);
}
