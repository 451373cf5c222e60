/*
 * Adapts a Dynamics to the scheduler's task contract: each tick advances the dynamics to the
 * tick's time and hands the new value and delta to the subclass, and returning false ends the
 * task. Adding the task resets the dynamics' clock, so its first tick only records the time.
 */
package com.velnenor.flix.util;

/**
 * A scheduler task that drives a {@link Dynamics} and reports each new value. By default the task
 * finishes, and leaves the scheduler, once the dynamics is at rest.
 *
 * @param <D> the dynamics type.
 */
public abstract class DynamicsTask<D extends Dynamics> implements Scheduler.ExtendedTask {
    protected final D mDynamics;
    protected boolean mFinishOnResting = true;

    public DynamicsTask(D dynamics) {
        mDynamics = dynamics;
    }

    public D getDynamics() {
        return mDynamics;
    }

    /**
     * @param finishOnResting false keeps the task running while the dynamics rests.
     */
    public void setFinishOnResting(boolean finishOnResting) {
        mFinishOnResting = finishOnResting;
    }

    /**
     * Reports the current value at once, without advancing the dynamics.
     */
    public void update() {
        // The delta of zero marks that nothing moved.
        onUpdate(mDynamics, mDynamics.getValue(), 0);
    }

    @Override
    public void onAddedTo(Scheduler scheduler) {
        // The time spent outside the scheduler is not stepped through.
        mDynamics.reset();
    }

    @Override
    public void onRemovedFrom(Scheduler scheduler) {
    }

    @Override
    public boolean onUpdate(long time) {
        mDynamics.update(time);
        onUpdate(mDynamics, mDynamics.getValue(), mDynamics.getDelta());
        // The value at rest is reported before onFinish, so a subclass sees the final position
        // first. With finishing off, the task keeps ticking with zero-change updates while the
        // dynamics stays at rest.
        if (mFinishOnResting && mDynamics.isAtRest()) {
            onFinish(mDynamics);
            return false;
        }
        return true;
    }

    /**
     * @param value the new value.
     * @param delta the change since the last update.
     */
    public abstract void onUpdate(D dynamics, float value, float delta);

    /**
     * Called when the dynamics comes to rest, just before the task leaves the scheduler.
     */
    public void onFinish(D dynamics) {
    }
}
