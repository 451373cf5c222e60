package com.velnenor.flix.util;

import android.view.animation.Interpolator;

import java.util.ArrayList;

/**
 * An Animation is an action that runs (animates) over a period of time. The Flix engine defines a
 * basic Animation system for Components, that uses tasks and schedulers. Please see
 * {@link Scheduler} for more details.
 */
public abstract class Animation implements Scheduler.ExtendedTask {

    /**
     * Listener interface for the Animation class.
     */
    public interface Listener {
        /** An Animation has started. */
        public void onStart(Animation animation);

        /** An Animation has finished. */
        public void onFinish(Animation animation);

        /** Convenience listener interface implementation. */
        abstract class Adapter implements Listener {
            @Override
            public void onStart(Animation animation) {}

            @Override
            public void onFinish(Animation animation) {}
        }
    }

    /**
     * Sentinel with all bits set, that is -1, meaning no start time yet. start() replaces it with
     * the first update time plus mDelay.
     */
    protected static final long START_ON_NEXT_UPDATE = 0xFFFF_FFFF_FFFF_FFFFL;

    protected ArrayList<Listener> mListeners;

    protected long mDuration;
    /**
     * Cached 1 / mDuration, so each update multiplies instead of divides. setDuration() keeps it
     * in sync.
     */
    protected float mInvDuration;
    protected long mDelay;
    protected long mTime;
    protected long mStartTime;

    protected float mStart;
    protected float mEnd;
    protected float mValue;
    protected float mDelta;

    protected Interpolator mInterpolator;
    protected boolean mReversed;
    private boolean mRepeating;

    // Use to synch animation start with Scheduler (e.g. block key events until started).
    protected boolean mDelayedStart;
    // Use to synch animation finish with application state (e.g. synch animation end with view
    // swap).
    protected boolean mDelayedFinish;

    /* State */
    protected boolean mStarted;
    protected boolean mStopped;
    protected boolean mAboutToStart; // (Used with mDelayedStart)
    protected boolean mAboutToFinish; // (Used with mDelayedFinish)


    /**
     * Instantiates a basic Animation with a duration of 0 and without delay.
     */
    public Animation() {
        this(0, 0);
    }

    /**
     * Instantiates a basic Animation with a given duration and without delay.
     */
    public Animation(long duration) {
        this(duration, 0);
    }

    /**
     * Instantiates a basic Animation with a given duration and delay.
     */
    public Animation(long duration, long delay) {
        mDuration = duration;
        mInvDuration = 1f / mDuration;
        mDelay = delay;
        mStart = 0f;
        mEnd = 1f;
        // The finish notification is delayed by one update unless setDelayedFinish(false) is
        // called.
        mDelayedFinish = true;
        init();
        // onCreate() runs inside this constructor, before subclass field initializers.
        onCreate();
    }

    /**
     * Resets run state only. Duration, delay, range, direction, repeat flag, interpolator,
     * listeners and the delayed flags are kept.
     */
    private void init() {
        mTime = 0;
        mValue = 0f;
        mStarted = false;
        mStopped = false;
        mAboutToStart = false;
        mAboutToFinish = false;
        mStartTime = START_ON_NEXT_UPDATE;
    }

    /**
     * Resets this animation to default state, allowing it to be used again.
     */
    public void reset() {
        init();
    }

    /** Callback. Beware of overriding this method. */
    @Override
    public void onAddedTo(Scheduler scheduler) {
    }

    /** Callback. Beware of overriding this method. */
    @Override
    public void onRemovedFrom(Scheduler scheduler) {
    }

    /**
     * Animation update. Beware of overriding this method.
     *
     * @param time
     *            The absolute Scheduler time in ms
     * @return true if running, else false
     */
    @Override
    public boolean onUpdate(long time) {
        if(mAboutToFinish) {
            // Second half of a delayed finish: finish() already sent the final value on the
            // previous update.
            reset();
            notifyFinish();
            return false;
        }
        // mAboutToStart is set on start when #setDelayedStart was used
        else if(mAboutToStart) {
            mAboutToStart = false;
            // Restarts the clock at the update after onStart, so the first update does not count
            // as elapsed time. A start at 100 with the next update at 116 gives t = 0 at 116.
            mStartTime = time;
        }
        // #stop() called?
        if(mStopped) {
            // A stop() requested between updates jumps to the final value. With delayed finish,
            // true keeps the task for one more update.
            return !finish();
        }

        // Start?
        if(!mStarted) {
            if(!start(time)) {
                // Still within the delay, so the task stays scheduled.
                return true;
            }
            // Makes the first delta measured from the range start.
            mValue = mStart;
        }

        // Animate
        mTime = time;
        // Time since start
        long t = time - mStartTime;
        // Repeat?
        if(t >= mDuration) {
            if(mRepeating) {
                // Skips whole periods. Duration 300, start 1000 and time 1750 give n = 2, a start
                // of 1600 and t = 150.
                long n = (time - mStartTime) / mDuration;
                mStartTime += n * mDuration;
                t = time - mStartTime;
            }
            else {
                // A non-repeating animation with a duration of 0 ends here on its first update.
                return !finish();
            }
        }

        // A reversed animation runs progress from 1 down to 0. The interpolator is applied after
        // reversing.
        float p = mReversed ? (1f - t * mInvDuration) : (t * mInvDuration);
        if(mInterpolator != null) {
            p = mInterpolator.getInterpolation(p);
        }

        float value = mStart + (mEnd - mStart) * p;
        mDelta = value - mValue;
        mValue = value;
        onUpdate(value, mDelta);

        // #stop() called?
        if(mStopped && finish()) {
            return false;
        }
        return true;
    }

    private boolean start(long time) {
        // Only the first call adds mDelay. startNow() sets the start time directly and so skips
        // the delay.
        if(mStartTime == START_ON_NEXT_UPDATE) {
            // Start animation next time it's updated.
            mStartTime = time + mDelay;
        }
        if(time >= mStartTime) {
            mStarted = true;
            if(mDelayedStart) {
                mAboutToStart = true;
            }
            // Fires once per run, because mStarted stays set until reset().
            notifyStart();
            return true;
        }
        return false;
    }

    private boolean finish() {
        // Snaps to the end value, or the start value when reversed, through the interpolator. The
        // last value is then exact regardless of update timing.
        float f = mReversed ? 0f : 1f;
        if(mInterpolator != null) {
            f = mInterpolator.getInterpolation(f);
        }
        float value = mStart + (mEnd - mStart) * f;
        onUpdate(value, value - mValue);
        if(mDelayedFinish) {
            // Triggers notifyFinish() above, next update cycle.
            mAboutToFinish = true;
        }
        else {
            reset();
            notifyFinish();
            return true;
        }
        // false means the finish notification is still pending.
        return false;
    }

    /**
     * Called upon Animation Start. At this point, an update callback will always follow.
     */
    protected void notifyStart() {
        onStart();
        // Listeners run in the order they were added, after the onStart() hook.
        Listener[] listeners = mListeners != null
                ? mListeners.toArray(new Listener[mListeners.size()]) : null;
        int n = listeners != null ? listeners.length : 0;
        for(int i = 0; i < n; i++) {
            listeners[i].onStart(this);
        }
    }

    /**
     * Called upon Animation Finish. At this point, no more update callbacks will occur.
     */
    protected void notifyFinish() {
        onFinish();
        Listener[] listeners = mListeners != null
                ? mListeners.toArray(new Listener[mListeners.size()]) : null;
        int n = listeners != null ? listeners.length : 0;
        for(int i = 0; i < n; i++) {
            listeners[i].onFinish(this);
        }
    }

    /**
     * Sets the value range (interpolation range) of this animation. The default range is (0f, 1f).
     */
    public Animation setRange(float start, float end) {
        mStart = start;
        mEnd = end;
        return this;
    }

    /**
     * Returns the range start value.
     */
    public float getRangeStart() {
        return mStart;
    }

    /**
     * Returns the range end value.
     */
    public float getRangeEnd() {
        return mEnd;
    }

    /**
     * Sets the delay of the animation, i.e. the time in milliseconds between when an animation is
     * added to the scheduler and when it starts to run. The default delay is 0.
     */
    public Animation setDelay(long delay) {
        mDelay = delay;
        return this;
    }

    /**
     * Returns the delay of the animation, i.e. the time in milliseconds between when an animation
     * is added to the scheduler and when it starts to run.
     */
    public long getDelay() {
        return mDelay;
    }

    /**
     * Sets the duration of the animation. The default duration is 0.
     */
    public Animation setDuration(long duration) {
        mDuration = duration;
        mInvDuration = 1f / mDuration;
        return this;
    }

    /**
     * Returns the duration of the animation.
     */
    public long getDuration() {
        return mDuration;
    }

    /**
     * Reverses the direction of this animation's transitioning.
     */
    public Animation setReversed(boolean reversed) {
        mReversed = reversed;
        return this;
    }

    /**
     * Returns whether or not the animation will be played in reverse.
     */
    public boolean isReversed() {
        return mReversed;
    }

    /**
     * Defines whether or not the animation will repeat. By default, animations do not repeat. If
     * an animation repeats, the timer is reset when the animation has transitioned from start to
     * stop.
     */
    public Animation setRepeating(boolean repeating) {
        mRepeating = repeating;
        return this;
    }

    /**
     * Returns whether or not this animation will repeat.
     */
    public boolean isRepeating() {
        return mRepeating;
    }

    /**
     * Animations are typically started as soon as they are added to the scheduler.
     * <p>
     * Use this property to make sure notifyStart() (onStart) return when the animation actually
     * starts being updated in its scheduler. Basically this alters the start life-cycle a bit.
     * Using delayedStart, notifyStart() will begin the animation (advance time) but pause it
     * before the first update().
     *
     * @param delayedStart
     *            Default is false.
     */
    public void setDelayedStart(boolean delayedStart) {
        mDelayedStart = delayedStart;
    }

    /**
     * Animations can be ended in multiple ways, e.g by stop()ing it or by running to the end of
     * the duration.
     * <p>
     * Use this property to delay the finish notification until the next update cycle.
     *
     * @param delayedFinish
     *            Default is true.
     */
    public void setDelayedFinish(boolean delayedFinish) {
        mDelayedFinish = delayedFinish;
    }

    /**
     * Manually sets the value of the animation.
     */
    public void update(float t) {
        // Same reverse and interpolator steps as onUpdate(long), but no timing or run state is
        // touched.
        if(mReversed) {
            t = 1f - t;
        }
        if(mInterpolator != null) {
            t = mInterpolator.getInterpolation(t);
        }
        float value = mStart + (mEnd - mStart) * t;
        mDelta = value - mValue;
        mValue = value;
        onUpdate(value, mDelta);
    }

    /**
     * Starts this animation @ the given Scheduler time.
     */
    public void startNow(long time) {
        // Replaces the sentinel, so start() does not add mDelay. A time later than the current
        // update holds the start back.
        mStartTime = time;
    }

    /**
     * Stops this animation @ next animation loop.
     */
    public void stop() {
        // Takes effect on the next onUpdate(long), or at the end of the current one if called from
        // onUpdate(value, delta).
        mStopped = true;
    }

    /**
     * Gets the current animation value.
     */
    public float getValue() {
        return mValue;
    }

    /**
     * Gets the current animation delta, from previous update.
     */
    public float getDelta() {
        return mDelta;
    }

    /**
     * @return The progress from 0.0f to 1.0f.
     */
    public float getProgress() {
        // Ignores direction and interpolator. It is 0 before start and 1 while a delayed finish is
        // pending. Duration 300 with 150 ms elapsed gives 0.5.
        long t = mTime - mStartTime;
        boolean progress = mStarted && (t >= 0);
        return progress ? (mAboutToFinish || t >= mDuration ? 1f : (float) t / mDuration) : 0f;
    }

    /**
     * @return True if this Animation is started and not stopped, else false.
     */
    public boolean isRunning() {
        // Stays true through a pending delayed finish after running to the end, since only stop()
        // sets mStopped.
        return mStarted && !mStopped;
    }

    /**
     * Sets the interpolator of the animation. If the interpolator is null (the default), no
     * interpolation will take place (i.e. linear interpolation).
     */
    public Animation setInterpolator(Interpolator interpolator) {
        mInterpolator = interpolator;
        return this;
    }

    /**
     * Returns the animation's interpolator.
     */
    public Interpolator getInterpolator() {
        return mInterpolator;
    }

    /**
     * Adds an animation listener, invoked when the animation starts/stops. Multiple listeners may
     * be added.
     */
    public void addListener(Listener listener) {
        if(mListeners == null) {
            // The list is created on the first add.
            mListeners = new ArrayList<Listener>(2);
        }
        mListeners.add(listener);
    }

    /**
     * Removes an animation listener. If no such listener exists, this method does nothing.
     */
    public void removeListener(Listener listener) {
        if(mListeners != null) {
            mListeners.remove(listener);
        }
    }

    /**
     * Clears all listeners.
     */
    public void clearListeners() {
        if(mListeners != null) {
            mListeners.clear();
        }
    }

    /**
     * Interpolate between the value and the next value using the fraction argument. The fraction
     * parameter is usually in the range (0.0f, 1.0f).
     */
    public static float interpolate(float from, float to, float fraction) {
        return from + (to - from) * fraction;
    }

    /**
     * Interpolate between the value and the next value using the fraction argument. The fraction
     * parameter is usually in the range (0.0f, 1.0f).
     */
    public static float interpolate(float from, float to, float fraction, Interpolator interpolator) {
        return from + (to - from) * interpolator.getInterpolation(fraction);
    }

    /**
     * Interpolate between two arrays of values and write the result to the third array.
     */
    public static void interpolate(float[] from, float[] to, float fraction, float[] result,
            float count) {
        // count is a float, and the loop covers every index below it. All three arrays must hold
        // that many elements.
        for(int i = 0; i < count; i++) {
            result[i] = interpolate(from[i], to[i], fraction);
        }
    }

    /**
     * Interpolate between two arrays of values, using an {@link Interpolator} and write the result
     * to the third array.
     */
    public static void interpolate(float[] from, float[] to, float fraction,
            Interpolator interpolator, float[] result, float count) {
        // The interpolator is applied once to the fraction and shared by every element.
        fraction = interpolator.getInterpolation(fraction);
        for(int i = 0; i < count; i++) {
            result[i] = interpolate(from[i], to[i], fraction);
        }
    }

    /**
     * Called on animation creation.
     */
    public void onCreate() {
    }

    /**
     * Called on animation start.
     */
    public void onStart() {
    }

    /**
     * Called on animation update (@ animation fps).
     */
    public abstract void onUpdate(float value, float delta);

    /**
     * Called on animation finish.
     */
    public void onFinish() {
    }
}
