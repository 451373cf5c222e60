package com.velnenor.flix.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Helper class to control a dynamic scrolling motion. The motion can either be controlled by
 * dragging, flinging (with friction), or snapping (with springs).
 * <p>
 * Users can drag the currently scrolled position to move with constant speed, or throw the
 * current scroll position in a direction with an initial velocity. The {@link ScrollHelper}
 * will apply friction to gradually come to a stop. If the scrolled position is out of bounds,
 * a special rubberband friction will be applied to slow down the scrolling. If it has not been
 * stopped by the user by the time it comes to a velocity less than
 * {@link #TO_SNAP_VELOCITY_THRESHOLD}, the {@link ScrollHelper} will start snapping, or it will
 * stop moving and send out appropriate events.
 * </p><p>
 * <b>NOTE</b>: It is the responsibility of the entity using {@link ScrollHelper} to allow
 * client input, and apply the scroll position to commit the scrolling change.
 * </p>
 * <p><b>Optional:</b></p>
 * <p>
 * A snapping strategy can be supplied through {@link #setSnappingStrategy(SnappingStrategy)}.
 * This snapping strategy will determine what the nearest snapping targets are, and its strategy
 * is determined by the {@link SnappingStrategy} object given. See for example
 * {@link PeriodicSnappingStrategy} or {@link PointListSnappingStrategy}.
 * </p>
 */
public class ScrollHelper implements GestureDetector.GestureListener {

    /** Used by {@link #setDirection} */
    public static final int DIRECTION_VERTICAL = 1;
    /** Used by {@link #setDirection} */
    public static final int DIRECTION_HORIZONTAL = 2;

    /**
     * A move arriving after this many ms without movement restarts velocity from zero.
     */
    private static final long DELAY_AT_REST = 500L; // ms
    /**
     * Weight given to the newest velocity sample.
     */
    private static final float VELOCITY_SMOOTHING = 0.15f;

    private static final float DEFAULT_DPI = 240.0f;
    public static final float DRAGGING_SPEED = 0.003f;
    public static final float FLING_SPEED = 0.004f;
    public static final float FLING_ACCELERATION = 1.0f;
    public static final float FLING_FRICTION = 1.5f;
    public static final float SNAP_STIFFNESS = 150.0f;
    public static final float SNAP_DAMPING = 1.0f;
    public static final float RUBBER_BAND_SPEED_MULTIPLIER = 0.3f;
    public static final float RUBBER_BAND_LENGTH = 1.0f;
    public static final float RUBBER_BAND_FRICTION = 24.0f;
    public static final float RUBBER_BAND_STIFFNESS = 300.0f;
    public static final float RUBBER_BAND_DAMPING = 1.0f;
    public static final float START_FLICK_VELOCITY_THRESHOLD = 0.25f;
    public static final float START_FLING_VELOCITY_THRESHOLD = 0.25f;
    public static final float STOPPED_VELOCITY_THRESHOLD = 0.01f;
    public static final float TO_SNAP_VELOCITY_THRESHOLD = 2.5f;
    public static final float SNAPPED_DISTANCE_TOLERANCE = 0.002f;

    /** Pass as a threshold value to disable that threshold. */
    public static final float DISABLED = Float.NaN;

    /** Used by {@link #move(float, boolean, int)} */
    public static final int MOVE_TYPE_UNKNOWN = 0;
    /** Used by {@link #move(float, boolean, int)} */
    public static final int MOVE_TYPE_DRAG = 1;
    /** Used by {@link #move(float, boolean, int)} */
    public static final int MOVE_TYPE_FLING = 2;
    /** Used by {@link #move(float, boolean, int)} */
    public static final int MOVE_TYPE_SNAP = 3;

    /** Current position */
    protected float mPosition;
    /** Change in position, compared to the previous {@link #mPosition} */
    protected float mDeltaPosition;
    /** Current velocity */
    protected float mVelocity;
    /** Flag set when being pressed, ie controlled, by a user */
    protected boolean mPressed;
    /** Flag set when being dragged by a user */
    protected boolean mDragging;
    /** Position when starting a drag */
    protected float mDragStartPosition;
    /** Position when starting a fling */
    protected float mFlingStartPosition;
    /** True if auto-snapping is enabled (default is disabled (false)) **/
    protected boolean mAutoSnappingEnabled = false;
    /**Time of the last update of the touch position. Used for computing approximate velocity. */
    protected long mLastMoveTime;

    /** Scrolling direction, see {@link #DIRECTION_VERTICAL} and {@link #DIRECTION_HORIZONTAL} */
    protected int mDirection;
    /** Inverted scroll position increment */
    protected boolean mInvertedDirection;

    /**
     * Scaling of {@link #mDraggingSpeed} and {@link #mFlingSpeed}
     * based on the DPI of the display. Note that velocities are still supplied as untouched values.
     */
    protected float mDpiScaling;
    /**
     * Decides how far the scroller moves for each move event when it is dragged. The actual
     * position speed is calculated as:
     * positionSpeed = (dragSpeedPixels * mDraggingSpeed) pixels per event
     * </p><p>
     * The resulting {@link #mPosition} changes the directly relative to dragSpeedPixels
     * and {@link #mDraggingSpeed} in an additive way:
     * deltaMoveEventPosition = (dragSpeedPixels * mDraggingSpeed)
     * </p><p>
     * The velocity of the position from move events it calculated as an average based on the
     * smoothing factor {@link #VELOCITY_SMOOTHING} and calculated as:
     * velocity = old_velocity * (1.0f - VELOCITY_SMOOTHING) + newVelocity * VELOCITY_SMOOTHING
     * </p>
     * See {@link #adjustDraggingSpeed(float)}
     */
    protected float mDraggingSpeed;
    /**
     * The calculated dragging speed is used for the initial fling velocity when the fling is
     * initiated with a swipe. The initial tangent fling position is calculated as:
     * initialTangentFlingPosition = (dragSpeedPixels * mFlingSpeed)
     * </p><p>
     * See {@link #adjustFlingSpeed(float)}
     */
    protected float mFlingSpeed;
    /**
     * Adjusts the calculated fling velocity to further reduce or increase the fling velocity
     * when the fling is initiated with a swipe. Calculated as:
     * flingVelocity = sign * abs(dragSpeedPixels * mFlingSpeed)^(mFlingAcceleration)
     * </p><p>
     * See {@link #adjustFlingAcceleration(float)}
     */
    protected float mFlingAcceleration;
    /**
     * How quickly the scroller comes to a stop when the fling motion is operating. This value
     * is used as the friction of the fling dynamics.
     * </p><p>
     * See {@link #adjustFlingFriction(float)}
     */
    protected float mFlingFriction;

    protected boolean mBoundsEnabled;
    protected float mBoundsMin, mBoundsMax;

    /** Limit for a swipe to start a flick */
    protected float mFlickVelocityThreshold;
    /** Limit for a swipe to start a fling instead of a flick */
    protected float mFlingVelocityThreshold;
    /** Limit when a snap or fling is considered done */
    protected float mStoppedVelocityThreshold;
    /** Limit when a fling is considered stopped and a snap should start instead */
    protected float mToSnapVelocityThreshold;
    /** What distance to be considered snapped */
    protected float mSnappedDistanceTolerance;
    /** How fast the spring tries to snap to a certain position */
    protected float mSnapStiffness;
    /** How fast the spring oscillation dissipates */
    protected float mSnapDamping;

    protected FlingTask mFlingTask;
    protected boolean mFlinging;
    protected SnappingStrategy mSnappingStrategy;
    protected SnappingStrategy.Snap mSnap;
    protected SnapTask mSnapTask;
    protected boolean mSnapping;
    protected FrictionDynamics mFlingDynamics;
    protected SpringDynamics mSnapDynamics;

    protected boolean mSwiped;
    protected boolean mDelayedStop;

    protected Scheduler mScheduler;
    protected List<Listener> mListeners;

    protected boolean mRubberbandAtMinBound, mRubberbandAtMaxBound;
    protected float mRubberbandSpeedMultiplier, mRubberbandLength, mRubberbandFriction, mRubberbandStiffness;
    protected float mRubberbandDamping;

    /** What kind of move the current update operation in {@link #move} is related to. */
    protected int mMoveType;
    protected DisplayMetrics mDisplayMetrics;

    /**
     * Create a {@link ScrollHelper} with default values.
     *
     * @param scheduler Required scheduler to handle both dynamic state
     * and input event distribution.
     * @param context
     */
    public ScrollHelper(Context context, Scheduler scheduler) {
        // The scheduler is checked before the context is used.
        if (scheduler == null) {
            throw new IllegalArgumentException("A Scheduler must be provided");
        }

        // Metrics must be read before setDefaultParams, which divides by their DPI.
        mDisplayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(mDisplayMetrics);

        mScheduler = scheduler;
        mListeners = new ArrayList<>();
        // This makes the first move count as starting from rest.
        mLastMoveTime = -DELAY_AT_REST;
        mDelayedStop = true;
        setDirection(DIRECTION_VERTICAL);
        setDefaultParams();

        // The default strategy snaps every 1.0 position unit.
        mSnappingStrategy = new PeriodicSnappingStrategy(1.0f);
        mSnap = new SnappingStrategy.Snap();
        mFlingDynamics = new FrictionDynamics(FLING_FRICTION);
        mFlingTask = new FlingTask();
        mSnapDynamics = new SpringDynamics();
        mSnapTask = new SnapTask();
    }

    /**
     * Set the direction for all interaction.
     * By default, {@link #DIRECTION_VERTICAL} is set.
     *
     * @param direction either {@link #DIRECTION_VERTICAL} or {@link #DIRECTION_HORIZONTAL}.
     */
    public void setDirection(int direction) {
        // This also resets the inversion to false.
        setDirection(direction, false);
    }

    /**
     * Set the direction for all interaction.
     * By default, {@link #DIRECTION_VERTICAL} is set.
     *
     * @param direction         either {@link #DIRECTION_VERTICAL} or {@link #DIRECTION_HORIZONTAL}.
     * @param invertedDirection if direction should be inverted in comparison to screen coordinates.
     */
    public void setDirection(int direction, boolean invertedDirection) {
        mDirection = direction;
        mInvertedDirection = invertedDirection;
    }

    /**
     * Set auto-snapping. Default is disabled (false).
     */
    public void setAutoSnapping(boolean autoSnapping) {
        mAutoSnappingEnabled = autoSnapping;
    }

    /**
     * Set a snapping strategy.
     * @param snappingStrategy
     */
    public void setSnappingStrategy(SnappingStrategy snappingStrategy) {
        mSnappingStrategy = snappingStrategy;
    }

    /**
     * Get a snapping strategy
     */
    @SuppressWarnings("unchecked")
    public <T extends SnappingStrategy> T getSnappingStrategy() {
        return (T)mSnappingStrategy;
    }

    /**
     * Get a snapping strategy
     * @param snappingStrategyClass
     */
    @SuppressWarnings("unchecked")
    public <T extends SnappingStrategy> T getSnappingStrategy(Class<T> snappingStrategyClass) {
        // The class argument is not used. The cast is unchecked, so a mismatch shows up as a
        // ClassCastException where the caller stores the result.
        return (T)mSnappingStrategy;
    }
    /**
     * Set the DPI scaling that scrolling distances are multiplied with.
     */
    public void setDpiScaling(float dpiScaling) {
        mDpiScaling = dpiScaling;
    }

    /**
     * Set parameters to values that should account for different screen sizes and DPIs.
     */
    public void setDefaultParams() {
        // Scale relative to the average DPI of the display
        float targetDpi = (mDisplayMetrics.ydpi + mDisplayMetrics.xdpi) * 0.5f;
        // Example: a 480 dpi display gives 240 / 480 = 0.5, so denser screens move less per pixel.
        mDpiScaling = DEFAULT_DPI / targetDpi;
        setDraggingSpeed(DRAGGING_SPEED);
        setFlingSpeed(FLING_SPEED);
        setFlingAcceleration(FLING_ACCELERATION);
        setFlingFriction(FLING_FRICTION);
        setSnapStiffness(SNAP_STIFFNESS);
        setSnapDamping(SNAP_DAMPING);
        setRubberbandEnabled(true, true);
        setRubberbandSpeedMultiplier(RUBBER_BAND_SPEED_MULTIPLIER);
        setRubberbandLength(RUBBER_BAND_LENGTH);
        setRubberbandFriction(RUBBER_BAND_FRICTION);
        setRubberbandStiffness(RUBBER_BAND_STIFFNESS);
        setRubberbandDamping(RUBBER_BAND_DAMPING);
        setFlickVelocityThreshold(START_FLICK_VELOCITY_THRESHOLD);
        setFlingVelocityThreshold(START_FLING_VELOCITY_THRESHOLD);
        setStoppedVelocityThreshold(STOPPED_VELOCITY_THRESHOLD);
        setToSnapVelocityThreshold(TO_SNAP_VELOCITY_THRESHOLD);
        setSnappedDistanceTolerance(SNAPPED_DISTANCE_TOLERANCE);
    }

    /**
     * Set parameters for moving at pixel precision.
     * The min display size is used in order to adjust non-pixel coordinates.
     */
    public void setPixelPreciseParams() {
        // Reset the values to defaults
        setDefaultParams();

        // Thresholds and rubberband length become the unit defaults times the shorter display side
        // in pixels. Example: 1080x1920 gives a to-snap threshold of 2700 and a rubberband length
        // of 1080.
        int val = Math.min(mDisplayMetrics.widthPixels, mDisplayMetrics.heightPixels);
        // This must follow setDefaultParams, which has just recomputed the DPI scaling.
        mDpiScaling = 1.0f;
        setDraggingSpeed(1.0f);
        setFlingSpeed(1.0f);
        setSnappedDistanceTolerance(0.5f);
        setToSnapVelocityThreshold(val * TO_SNAP_VELOCITY_THRESHOLD);
        setStoppedVelocityThreshold(val * STOPPED_VELOCITY_THRESHOLD);
        setFlingVelocityThreshold(val * START_FLING_VELOCITY_THRESHOLD);
        setFlickVelocityThreshold(val * START_FLICK_VELOCITY_THRESHOLD);
        setRubberbandLength(val * RUBBER_BAND_LENGTH);
    }

    /**
     * Adjust all the scrolling speeds by a certain speed factor.
     */
    public void adjustMasterSpeed(float multiplier) {
        // Speeds, velocity thresholds, stiffnesses, tolerance and rubberband length scale;
        // friction, damping and fling acceleration do not. A disabled (infinite) threshold stays
        // infinite for a positive multiplier, flips sign for a negative one and becomes NaN for
        // zero.
        mDraggingSpeed *= multiplier;
        mFlingSpeed *= multiplier;
        mFlickVelocityThreshold *= multiplier;
        mFlingVelocityThreshold *= multiplier;
        mStoppedVelocityThreshold *= multiplier;
        mToSnapVelocityThreshold *= multiplier;
        mSnapStiffness *= multiplier;
        mSnappedDistanceTolerance *= multiplier;
        mRubberbandLength *= multiplier;
        mRubberbandStiffness *= multiplier;
    }

    /**
     * Adjust the scrolling parameters. See documentation for each speed member
     * variable for more info.
     * @param draggingMultiplier Decides how far the scroller moves for each move event when it
     *                           is dragged around.
     * @param flingMultiplier How far the initial fling velocity should go when initiating the fling
     *                        from a swipe.
     * @param flingFrictionMultiplier How quickly the scroller comes to a stop when the fling
     *                                motion is operating.
     * @param flingAccelerationMultiplier Adjusts the calculated fling velocity to further reduce or
     *                                    increase the fling velocity when the fling is initiated
     *                                    with a swipe.
     */
    public void adjustScrolling(float draggingMultiplier, float flingMultiplier,
            float flingAccelerationMultiplier, float flingFrictionMultiplier) {
        adjustDraggingSpeed(draggingMultiplier);
        adjustFlingSpeed(flingMultiplier);
        adjustFlingAcceleration(flingAccelerationMultiplier);
        adjustFlingFriction(flingFrictionMultiplier);
    }

    public void adjustSnapping(float snapStiffnessMultiplier, float snapDampingMultiplier) {
        adjustSnapStiffness(snapStiffnessMultiplier);
        adjustSnapDamping(snapDampingMultiplier);
    }

    public void adjustRubberband(float speedMultiplier, float stiffnessMultiplier, float lengthMultiplier) {
        // The speed multiplier divides the rubberband speed multiplier and multiplies friction and
        // damping. Example: 2 halves the out-of-bounds drag speed and doubles the rubberband
        // friction and damping.
        adjustRubberbandSpeedMultiplier(1.0f / speedMultiplier);
        adjustRubberbandLength(lengthMultiplier);
        adjustRubberbandFriction(speedMultiplier);
        adjustRubberbandStiffness(stiffnessMultiplier);
        adjustRubberbandDamping(speedMultiplier);
    }

    /**
     * Set in code. Controls how far the scroller moves for each move event when it is dragged.
     *
     */
    public void setDraggingSpeed(float speed) {
        mDraggingSpeed = speed;
    }

    /**
     * Adjust the current drag speed multiplier.
     *
     * @param multiplier The multiplier will simply be applied to the current drag speed value.
     */
    public void adjustDraggingSpeed(float multiplier) {
        mDraggingSpeed *= multiplier;
    }

    public float getDraggingSpeed() {
        return mDraggingSpeed;
    }

    /**
     * Controls how far the initial fling velocity should go when initiating the fling from a swipe.
     *
     */
    public void setFlingSpeed(float speed) {
        mFlingSpeed = speed;
    }

    /**
     * Adjust the current fling speed multiplier.
     *
     * @param multiplier The multiplier will simply be applied to the current fling speed value.
     */
    public void adjustFlingSpeed(float multiplier) {
        mFlingSpeed *= multiplier;
    }

    public float getFlingSpeed() {
        return mFlingSpeed;
    }

    /**
     * Controls how much the fling velocity position is further reduced or
     * increased by the acceleration factor.
     *
     */
    public void setFlingAcceleration(float acceleration) {
        mFlingAcceleration = acceleration;
    }

    /**
     * Adjust the current fling acceleration multiplier.
     *
     * @param multiplier The multiplier will simply be applied to the current fling
     *                   acceleration.
     */
    public void adjustFlingAcceleration(float multiplier) {
        mFlingAcceleration *= multiplier;
    }

    public float getFlingAcceleration() {
        return mFlingAcceleration;
    }

    /**
     * Controls how quickly the scroller comes to a stop when the fling motion is operating.
     *
     */
    public void setFlingFriction(float friction) {
        mFlingFriction = friction;
    }

    /**
     * Adjust the current fling friction multiplier.
     *
     * @param multiplier The multiplier will simply be applied to the current fling friction.
     */
    public void adjustFlingFriction(float multiplier) {
        mFlingFriction *= multiplier;
    }

    public float getFlingFriction() {
        return mFlingFriction;
    }

    /**
     * Decides the limit for a swipe to start a flick.
     *
     */
    public void setFlickVelocityThreshold(float velocity) {
        // NaN disables this threshold. Flick and fling thresholds are compared with ">", so
        // positive infinity is never exceeded.
        if (isThresholdDisabled(velocity)) {
            // Disables the threshold, so that no client will pass it
            mFlickVelocityThreshold = Float.POSITIVE_INFINITY;
        } else {
            mFlickVelocityThreshold = velocity;
        }
    }

    /**
     * Adjust the current flick velocity threshold, for when the swipe should initiate a flicking
     * motion. A flick means that the scroller will simply snap to the neighbouring item in the
     * swipe direction.
     * This threshold is used in {@link #onSwipe(float, float, float, float, MotionEvent)}.
     *
     * @param multiplier The multiplier will simply be applied to the current flick velocity
     *                    threshold.
     */
    public void adjustFlickVelocityThreshold(float multiplier) {
        // A NaN multiplier disables the threshold instead of being multiplied in.
        if (isThresholdDisabled(multiplier)) {
            // Disables the threshold, so that no client will pass it
            mFlickVelocityThreshold = Float.POSITIVE_INFINITY;
        } else {
            mFlickVelocityThreshold *= multiplier;
        }
    }

    public float getFlickVelocityThreshold() {
        return mFlickVelocityThreshold;
    }

    /**
     * Decides the limit for a swipe to start a fling instead of a flick.
     *
     */
    public void setFlingVelocityThreshold(float velocity) {
        if (isThresholdDisabled(velocity)) {
            // Disables the threshold, so that no client will pass it
            mFlingVelocityThreshold = Float.POSITIVE_INFINITY;
        } else {
            mFlingVelocityThreshold = velocity;
        }
    }

    /**
     * Adjust the current fling velocity threshold, for when the swipe should initiate a flinging
     * motion. A fling means that the scroller will continue to scroll, eventually stop, and snap
     * to the hopefully most suitable item.
     * This threshold is used in {@link #onSwipe(float, float, float, float, MotionEvent)}.
     *
     * @param multiplier The multiplier will simply be applied to the current fling velocity
     *                    threshold.
     */
    public void adjustFlingVelocityThreshold(float multiplier) {
         if (isThresholdDisabled(multiplier)) {
            // Disables the threshold, so that no client will pass it
            mFlingVelocityThreshold = Float.POSITIVE_INFINITY;
        } else {
            mFlingVelocityThreshold *= multiplier;
        }
    }

    public float getFlingVelocityThreshold() {
        return mFlingVelocityThreshold;
    }

    /**
     * Decides when the list is to be considered stopped and the scrolling motion done.
     *
     */
    public void setStoppedVelocityThreshold(float velocity) {
        // Stopped and to-snap thresholds are compared with "<", so they are disabled as negative
        // infinity.
        if (isThresholdDisabled(velocity)) {
            // Disables the threshold, so that no client will pass it
            mStoppedVelocityThreshold = Float.NEGATIVE_INFINITY;
        } else {
            mStoppedVelocityThreshold = velocity;
        }
    }

    /**
     * Adjust the current stopped velocity threshold.
     * This threshold is used when flinging and snapping.
     *
     * @param multiplier The multiplier will simply be applied to the current stopped velocity threshold.
     */
    public void adjustStoppedVelocityThreshold(float multiplier) {
        if (isThresholdDisabled(multiplier)) {
            // Disables the threshold, so that no client will pass it
            mStoppedVelocityThreshold = Float.NEGATIVE_INFINITY;
        } else {
            mStoppedVelocityThreshold *= multiplier;
        }
    }

    public float getStopVelocityThreshold() {
        return mStoppedVelocityThreshold;
    }

    /**
     * Set when a fling is considered stopped and a snap should start instead.
     */
    public void setToSnapVelocityThreshold(float velocity) {
        if (isThresholdDisabled(velocity)) {
            // Disables the threshold, so that no client will pass it
            mToSnapVelocityThreshold = Float.NEGATIVE_INFINITY;
        } else {
            mToSnapVelocityThreshold = velocity;
        }
    }

    /**
     * Adjust the current to snap velocity threshold.
     *
     * @param multiplier The multiplier will simply be applied to the current threshold.
     */
    public void adjustToSnapVelocityThreshold(float multiplier) {
        if (isThresholdDisabled(multiplier)) {
            // Disables the threshold, so that no client will pass it
            mToSnapVelocityThreshold = Float.NEGATIVE_INFINITY;
        } else {
            mToSnapVelocityThreshold *= multiplier;
        }
    }

    public float getToSnapVelocityThreshold() {
        return mToSnapVelocityThreshold;
    }

    /**
     * Set the snapping stiffness.
     */
    public void setSnapStiffness(float stiffness) {
        mSnapStiffness = stiffness;
    }

    /**
     * Adjust the current snap stiffness multiplier.
     *
     * @param multiplier The multiplier will simply be applied to the current snap stiffness value.
     */
    public void adjustSnapStiffness(float multiplier) {
        mSnapStiffness *= multiplier;
    }

    public float getSnapStiffness() {
        return mSnapStiffness;
    }

    /**
     * Set how fast the spring oscillation dissipates.
     */
    public void setSnapDamping(float damping) {
        mSnapDamping = damping;
    }

    /**
     * Adjust the current snap damping multiplier.
     *
     * @param multiplier The multiplier will simply be applied to the current snap damping value.
     */
    public void adjustSnapDamping(float multiplier) {
        mSnapDamping *= multiplier;
    }

    public float getSnapDamping() {
        return mSnapDamping;
    }

    /**
     * Set the distance from the snapping point that is considered snapped. This is used as
     * distance tolerance for snapping position.
     */
    public void setSnappedDistanceTolerance(float distance) {
        mSnappedDistanceTolerance = distance;
    }

    /**
     * Adjust the current snapped distance tolerances.
     * This is used as distance tolerance for snapping position.
     *
     * @param multiplier The multiplier will simply be applied to the current value.
     */
    public void adjustSnappedDistanceTolerance(float multiplier) {
        mSnappedDistanceTolerance *= multiplier;
    }

    public float getSnappedDistanceTolerance() {
        return mSnappedDistanceTolerance;
    }


    /**
     * Swither for the rubberband effect. Rubberband will make it possible to scroll outside
     * bounds, but slow down the scrolling speed according to {@link #mRubberbandSpeedMultiplier}.
     *
     */
    public void setRubberbandEnabled(boolean atMinBound, boolean atMaxBound) {
        mRubberbandAtMinBound = atMinBound;
        mRubberbandAtMaxBound = atMaxBound;
    }

    /**
     * Set the rubberband scroll speed multiplier. Will make the velocity slower by a certain factor when position is
     * beyond bounds (rubberband).
     *
     */
    public void setRubberbandSpeedMultiplier(float multiplier) {
        mRubberbandSpeedMultiplier = multiplier;
    }

    /**
     * Adjust the current rubberband speed multiplier.
     *
     * @param multiplier The multiplier will simply be applied to the current rubberband
     *                   speed multiplier value.
     */
    public void adjustRubberbandSpeedMultiplier(float multiplier) {
        mRubberbandSpeedMultiplier *= multiplier;
    }

    public float getRubberbandSpeedMultiplier() {
        return mRubberbandSpeedMultiplier;
    }

    /**
     * Set how far the rubberbanding motion may exceed out of bounds.
     *
     */
    public void setRubberbandLength(float length) {
        mRubberbandLength = length;
    }

    /**
     * Adjust the rubberbanding length.
     *
     * @param multiplier The multiplier will simply be applied to the current rubberbanding length.
     */
    public void adjustRubberbandLength(float multiplier) {
        mRubberbandLength *= multiplier;
    }

    public float getRubberbandLength() {
        return mRubberbandLength;
    }

    /**
     * Set the friction that will be applied to the fling motion when outside bounds.
     *
     */
    public void setRubberbandFriction(float friction) {
        mRubberbandFriction = friction;
    }

    /**
     * Adjust rubberband friction.
     *
     * @param multiplier The multiplier will simply be applied to the current rubberband
     *                   friction value.
     */
    public void adjustRubberbandFriction(float multiplier) {
        mRubberbandFriction *= multiplier;
    }

    public float getRubberbandFriction() {
        return mRubberbandFriction;
    }

    /**
     * Set the stiffness that will be applied to the snapping spring when outside bounds.
     *
     */
    public void setRubberbandStiffness(float stiffness) {
        mRubberbandStiffness = stiffness;
    }

    /**
     * Adjust the rubberband stiffness.
     *
     * @param multiplier The multiplier will simply be applied to the current rubberband
     *                   stiffness value.
     */
    public void adjustRubberbandStiffness(float multiplier) {
        mRubberbandStiffness *= multiplier;
    }

    public float getRubberbandStiffness() {
        return mRubberbandStiffness;
    }

    /**
     * Set the damping that will be applied to the snapping spring when outside bounds.
     *
     */
    public void setRubberbandDamping(float damping) {
        mRubberbandDamping = damping;
    }

    /**
     * Adjust the rubberband damping.
     *
     * @param multiplier The multiplier will simply be applied to the current rubberband
     *                   damping value.
     */
    public void adjustRubberbandDamping(float multiplier) {
        mRubberbandDamping *= multiplier;
    }

    public float getRubberbandDamping() {
        return mRubberbandDamping;
    }

    /**
     * If delayed stop is, the scroller will be considered at rest the frame after the velocity has
     * reached its threshold. If this value is false, it will stop immediately.
     *
     * It defaults to true.
     */
    public void setDelayedStop(boolean delayedStop) {
        mDelayedStop = delayedStop;
    }

    /**
     * Tell the scroller that it should no longer move within bounds.
     */
    public void setBoundsDisabled() {
        // The last min and max are kept, so isInsideBounds and moveTo(position, true) still use
        // them.
        mBoundsEnabled = false;
        int nbrListeners = mListeners.size();
        // The size is read once. Listeners added during a callback are not called this round, and
        // listeners must not be removed from inside a callback, or get(i) can run past the end.
        for (int i = 0; i < nbrListeners; ++i) {
            mListeners.get(i).onBoundsChanged(false, 0, 0);
        }
    }

    /**
     * Tell the scroller that it should only move within certain bounds.
     *
     * @param min The start position of the scrollable area.
     * @param max The end position of the scrollable area. This is automatically adjusted to
     *            be no less than min.
     */
    public void setBounds(float min, float max) {
        mBoundsEnabled = true;
        mBoundsMin = min;
        // max is raised to min when smaller, but listeners receive max as passed.
        mBoundsMax = Math.max(min, max);
        int nbrListeners = mListeners.size();
        for (int i = 0; i < nbrListeners; ++i) {
            mListeners.get(i).onBoundsChanged(true, min, max);
        }
    }

    public float getBoundsMin() {
        return mBoundsMin;
    }

    public float getBoundsMax() {
        return mBoundsMax;
    }

    public int getCurrent() {
        // This overwrites mSnap and ignores whether a snap point was found. With none, the result
        // is Snap.INDEX_NONE.
        requestSnap(mPosition);
        return getNearestSnapIndex();
    }

    /** Get the current scroller position. */
    public float getPosition() {
        return mPosition;
    }

    /** Get the delta position since the last update. */
    public float getDeltaPosition() {
        return mDeltaPosition;
    }

    /** Get the current scrolling velocity. */
    public float getVelocity() {
        return mVelocity;
    }

    /**
     * Get the distance that the current drag interaction has moved.
     *
     * @return the delta distance.
     */
    public float getDragDistance() {
        return mPosition - mDragStartPosition;
    }

    /**
     * Get the distance that the current fling interaction has moved.
     *
     * @return the delta distance.
     */
    public float getFlingDistance() {
        return mPosition - mFlingStartPosition;
    }

    public boolean isPressed() {
        return mPressed;
    }

    public boolean isDragging() {
        return mDragging;
    }

    public boolean isFlinging() {
        return mFlinging;
    }

    public boolean isSnapping() {
        return mSnapping;
    }

    /**
     * Release the scroller from any user input. This will make it either snap,
     * stop or keep the scrolling motion.
     */
    public void release() {
        onReleased();
    }

    /**
     * Stop fling task at once.
     */
    public void abortFling() {
        mFlingTask.abort();

        mScheduler.removeTask(mFlingTask);
    }

    /**
     * Stop snap task at once.
     */
    public void abortSnap() {
        mSnapTask.abort();

        mScheduler.removeTask(mSnapTask);
    }

    /**
     * Stop all motion at once.
     */
    public void abort() {
        abortSnap();
        abortFling();
        mVelocity = 0.0f;
    }

    /**
     * Tell the scroller that remote controlled (ie not from touch or fling)
     * movement is starting.
     * <p>
     * You <b>MUST</b> tell the scroller when the movement has
     * ended by using the corresponding {@link #moveEnd()} (see
     * {@link #moveBegin()} and {@link #moveEnd()}).
     */
    public void moveBegin() {
        notifyMoveStarted();
    }

    /**
     * Tell the scroller that movement has ended.
     */
    public void moveEnd() {
        notifyStopped();
    }

    public int getMoveType() {
        return mMoveType;
    }

    /**
     * Move to the specified position instantly.
     *
     * @param position
     */
    public void moveTo(float position) {
        moveTo(position, false);
    }

    /**
     * Move to the specified position instantly.
     *
     * @param position
     * @param enforceBounds If true movement will stay within bounds.
     */
    public void moveTo(float position, boolean enforceBounds) {
        // Resetting the sample time makes the next non-stopping move start its velocity from rest.
        mLastMoveTime = -DELAY_AT_REST;
        // This clamps against the stored bounds even when bounds are disabled.
        if (enforceBounds) {
            if (position > mBoundsMax) {
                position = mBoundsMax;
            } else if (position < mBoundsMin) {
                position = mBoundsMin;
            }
        }
        // stop is true, so move already zeroes the velocity and the sample time.
        move(position - mPosition, true, MOVE_TYPE_UNKNOWN);
        mVelocity = 0.0f;
    }

    /**
     * Change the scroll position with increment.
     *
     * @param increment The scroll position increment.
     */
    public void move(float increment) {
        move(increment, false, MOVE_TYPE_UNKNOWN);
    }

    /**
     * Perform the scrolling motion.
     *
     * @param increment The scroll position increment.
     * @param stop If this should stop the scroller directly.
     * @param moveType The type of the current move operation. See the various MOVE_TYPE_XXX
     *                 constants for explicit move types that can be used.
     *
     */
    protected void move(float increment, boolean stop, int moveType) {
        mMoveType = moveType;
        // Changing position requires listeners to be notified
        float newPos = mPosition + increment;
        if (mBoundsEnabled) {
            // Rubberbanding only acts when the step points further out of bounds; a step back
            // toward the bounds from outside is applied unscaled. If the position is already
            // outside, the whole increment is scaled; if this step crosses the bound, only the
            // part past the bound is scaled. Example: min 0, position 0.2, increment -0.5,
            // multiplier 0.3 gives 0 + (-0.3 * 0.3) = -0.09.
            if (newPos < mBoundsMin && increment < 0.0f) {
                if (mRubberbandAtMinBound) {
                    if (mPosition < mBoundsMin) {
                        newPos = mPosition + increment * mRubberbandSpeedMultiplier;
                    } else {
                        newPos = mBoundsMin + (newPos - mBoundsMin) * mRubberbandSpeedMultiplier;
                    }
                    // The overshoot is capped at mRubberbandLength past the bound. With
                    // rubberbanding off at this side, the position stops exactly on the bound.
                    float maxPos = mBoundsMin - mRubberbandLength;
                    if (newPos < maxPos) {
                        newPos = mBoundsMin - mRubberbandLength;
                    }
                } else {
                    newPos = mBoundsMin;
                }
            } else if (newPos > mBoundsMax && increment > 0.0f) {
                // Mirror of the min case. Example: max 10, position 10.4, increment 1, multiplier
                // 0.3 gives 10.7, capped at 10 + mRubberbandLength.
                if (mRubberbandAtMaxBound) {
                    if (mPosition > mBoundsMax) {
                        newPos = mPosition + increment * mRubberbandSpeedMultiplier;
                    } else {
                        newPos = mBoundsMax + (newPos - mBoundsMax) * mRubberbandSpeedMultiplier;
                    }
                    float maxPos = mBoundsMax + mRubberbandLength;
                    if (newPos > maxPos) {
                        newPos = mBoundsMax + mRubberbandLength;
                    }
                } else {
                    newPos = mBoundsMax;
                }
            }
        }

        if (stop) {
            mVelocity = 0.0f;
            // Also reset the time when listener is stopped.
            mLastMoveTime = -DELAY_AT_REST;
        } else {
            // Velocity values are low pass filtered for smoothing
            long currTime = mScheduler.getTime();
            // A gap of DELAY_AT_REST or more counts as starting from rest: velocity is zeroed and
            // this time becomes the first sample. The -DELAY_AT_REST sentinel set by moveTo and by
            // stops always lands here for scheduler times of zero or more.
            long timeDelta = currTime - mLastMoveTime;
            if (timeDelta >= DELAY_AT_REST) {
                // Don't calculate velocity or add the new position change to the velocity
                // buffers if the touch was lifted before.
                mVelocity = 0.0f;
                mLastMoveTime = currTime;
            } else if (timeDelta >= 8L) {
                // Only update the velocity when at least 8 ms have passed
                float velocity  = 1000.0f * (newPos - mPosition) / (currTime - mLastMoveTime);
                // This is a low-pass filter that keeps 85% of the old value. Example: old 1.0 and
                // a new sample of 2.0 give 1.15. Events arriving less than 8 ms after the last
                // sample leave both the velocity and the sample time unchanged.
                mVelocity = (mVelocity * (1.0f - VELOCITY_SMOOTHING) + velocity * VELOCITY_SMOOTHING);
                mLastMoveTime = currTime;
            }
        }

        // The position is committed before listeners are called, and listeners get the filtered
        // velocity, not this step's raw change.
        updatePosition(newPos);
        int nbrListeners = mListeners.size();
        for (int i = 0; i < nbrListeners; ++i) {
            mListeners.get(i).onMove(mPosition, mVelocity);
        }
    }

    /**
     * Update the current scroller position. This will also update the delta
     * position.
     */
    public void updatePosition(float position) {
        // This is public and bypasses bounds and listeners; only the position and delta change.
        mDeltaPosition = position - mPosition;
        mPosition = position;
    }

    /**
     * Check whether it is inside bounds without rubberband threshold included.
     * 
     * @return true if inside bounds
     */
    public boolean isInsideBounds() {
        // This ignores mBoundsEnabled.
        return mPosition >= mBoundsMin && mPosition <= mBoundsMax;
    }

    /**
     * Check whether it is inside bounds with rubberband threshold included.
     * 
     * @return true if inside bounds
     */
    public boolean isInsideBounds(float rubberbandThreshold) {
        return mPosition >= mBoundsMin - rubberbandThreshold && mPosition <= mBoundsMax + rubberbandThreshold;
    }

    /**
     * Check whether the position is within the snapped distance tolerance of the nearest
     * snapping point.
     *
     * @return true if snapped, or if there is no snapping point.
     */
    public boolean isSnapped() {
        // Without any snap point the scroller counts as snapped.
        boolean snapped = true;
        if (requestSnap(mPosition)) {
            float nearestPos = getNearestSnapPosition();
            float dist = Math.abs(nearestPos - mPosition);
            snapped = dist <= mSnappedDistanceTolerance;
        }

        return snapped;
    }

    /**
     * Get the current snapping target position.
     *
     * @return the current target position.
     */
    public float getSnapTarget() {
        return mSnapDynamics.getTarget();
    }

    public boolean shouldSnap() {
        return requestSnap(mPosition);
    }

    /**
     * @return The closest snapping position or {@link Float#NEGATIVE_INFINITY} if not available.
     */
    public float getClosestSnapPosition() {
        return (requestSnap(mPosition)) ? getNearestSnapPosition() : Float.NEGATIVE_INFINITY;
    }

    /**
     * Attempt snapping to closest index.
     *
     * @return true if a snapping point was found
     */
    public boolean snapToClosest() {
        return snapToClosest(false, null);
    }

    /**
     * Attempt snapping to closest index.
     *
     * @return true if a snapping point was found
     */
    public boolean snapToClosest(SnapListener snapListener) {
        return snapToClosest(false, snapListener);
    }

    /**
     * Instantly jump to closest index.
     *
     * @return true if a snapping point was found
     */
    public boolean jumpToClosest() {
        return snapToClosest(true, null);
    }

    /**
     * Attempt snapping to closest index.
     *
     * @param jump If true the scroller will jump to the index.
     *             Otherwise it will animate to it.
     * @return true if a snapping point was found
     */
    protected boolean snapToClosest(boolean jump, SnapListener snapListener) {
        boolean willSnap = false;
        if (requestSnap(mPosition)) {
            willSnap = true;
            if (jump) {
                jumpTo(getNearestSnapPosition());
            } else {
                // A snap from here starts the spring at zero velocity.
                snap(mPosition, getNearestSnapPosition(), 0.0f, mScheduler.getTime(), snapListener);
            }
        }

        return willSnap;
    }

    /**
     * Attempt snapping to bounds.
     *
     * @return true if the scroller will snap
     */
    public boolean snapToBounds() {
        return snapToBounds(false, null);
    }

    /**
     * Attempt snapping to bounds.
     *
     * @return true if the scroller will snap
     */
    public boolean snapToBounds(SnapListener snapListener) {
        return snapToBounds(false, snapListener);
    }

    /**
     * Instantly jump to bounds.
     *
     * @return true if the scroller will jump
     */
    public boolean jumpToBounds() {
        return snapToBounds(true, null);
    }

    /**
     * Attempt snapping to bounds.
     *
     * @param jump If true the scroller will jump to the bounds.
     *             Otherwise it will animate to it.
     * @return true if the scroller will snap
     */
    protected boolean snapToBounds(boolean jump, SnapListener snapListener) {
        if (mBoundsEnabled) {
            if (mPosition < mBoundsMin) {
                if (jump) {
                    jumpTo(mBoundsMin);
                } else {
                    snap(mPosition, mBoundsMin, 0.0f, mScheduler.getTime(), snapListener);
                }
                return true;
            } else if (mPosition > mBoundsMax) {
                if (jump) {
                    jumpTo(mBoundsMax);
                } else {
                    snap(mPosition, mBoundsMax, 0.0f, mScheduler.getTime(), snapListener);
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Jump to position.
     *
     * @param position The position that the scroller will jump to.
     */
    protected void jumpTo(float position) {
        // Wrapping the move gives listeners onMoveStarted, onMove and onStop within one call.
        moveBegin();
        moveTo(position);
        moveEnd();
    }

    /**
     * Snap to a position with spring physics.
     *
     * @param position The position that the scroller will snap to.
     */
    public void snapTo(float position) {
        snap(mPosition, position, 0.0f, mScheduler.getTime(), null);
    }

    /**
     * Snap to a position with spring physics.
     *
     * @param position The position that the scroller will snap to.
     */
    public void snapTo(float position, SnapListener snapListener) {
        snap(mPosition, position, 0.0f, mScheduler.getTime(), snapListener);
    }

    /**
     * Change the target snapping position of the current snapping motion.
     *
     * @param position The position that the scroller will snap to.
     */
    public void snapChangeTo(float position) {
        mSnapDynamics.setTarget(position);
    }

    /**
     * Snap to a position with spring physics. The snapping motion starts from rest; the given
     * velocity is not applied.
     *
     * @param position The position that the scroller will snap to.
     * @param velocity The velocity of the motion that initiated the snap.
     */
    protected void snapTo(float position, float velocity) {
        snap(mPosition, position, 0.0f, mScheduler.getTime(), null);
    }

    /**
     * Snap to a position with spring physics.
     *
     * @param from The position that the scroller will snap from.
     * @param to The position that the scroller will snap to.
     */
    protected void snap(float from, float to, float velocity, long time, SnapListener snapListener) {
        // If the snap starts outside a bound and the target is at or past that bound, the target
        // becomes the bound and the rubberband spring is used. All other cases use the snap
        // spring.
        if (!mBoundsEnabled) {
            snap(from, to, velocity, time, false, snapListener);
        } else if (from < mBoundsMin && to <= mBoundsMin) {
            snap(from, mBoundsMin, velocity, time, true, snapListener);
        } else if (from > mBoundsMax && to >= mBoundsMax) {
            snap(from, mBoundsMax, velocity, time, true, snapListener);
        } else {
            snap(from, to, velocity, time, false, snapListener);
        }
    }

    /**
     * Snap to a position with spring physics.
     *
     * @param from From position.
     * @param to To position.
     * @param velocity Initial velocity of the snapping operation.
     * @param time Time that snapping operation should start
     * @param snapWithRubberband True if rubberband spring should be used.
     * @param snapListener Listener that will be notified of completion
     */
    protected void snap(float from, float to, float velocity, long time,
                        boolean snapWithRubberband, SnapListener snapListener) {
        if (mBoundsEnabled) {
            // The target is clamped whenever bounds are enabled, so a snap never comes to rest
            // outside them. onSnap receives the clamped target.
            to = clamp(to, mBoundsMin, mBoundsMax);
        }

        if (snapWithRubberband) {
            mSnapDynamics.setSpring(mRubberbandStiffness, mRubberbandDamping);
        } else {
            mSnapDynamics.setSpring(mSnapStiffness, mSnapDamping);
        }
        mSnapDynamics.setValue(from);
        mSnapDynamics.setVelocity(velocity);
        mSnapDynamics.setAtRestDistance(mSnappedDistanceTolerance);
        mSnapDynamics.setAtRestVelocity(mStoppedVelocityThreshold);
        mSnapDynamics.setTarget(to);
        // reset comes after all spring parameters, the value and the target are set.
        mSnapDynamics.reset();

        // The flag is set before the task is added; SnapTask.onAddedTo also sets it.
        mSnapping = true;
        mSnapTask.init();
        mSnapTask.setSnapListener(snapListener);
        mScheduler.addTask(mSnapTask);
        int nbrListeners = mListeners.size();
        for (int i = 0; i < nbrListeners; ++i) {
            mListeners.get(i).onSnap(from, to);
        }
        // updateTask is called only after listeners have seen onSnap.
        mScheduler.updateTask(mSnapTask);
    }

    protected static float clamp(float value, float clampMin, float clampMax) {
        float clamped = value;
        if (value < clampMin) {
            clamped = clampMin;
        } else if (value > clampMax) {
            clamped = clampMax;
        }
        return clamped;
    }

    @Override
    public void onPress(float x, float y, MotionEvent sourceEvent) {
        // Put this to true already now.
        // Make sure that it will return true no matter if the press becomes
        // a drag or swipe.
        mPressed = true;
        mSwiped = false;
        // The drag distance is measured from where the press caught the scroller, even in the
        // middle of a motion that is being aborted.
        mDragStartPosition = mPosition;

        // Running motion is aborted before the velocity is zeroed. abortSnap reports an abort to a
        // pending SnapListener with the current position.
        if (isFlinging()) {
            abortFling();
        }
        if (isSnapping()) {
            abortSnap();
        }
        mVelocity = 0.0f;

        int nbrListeners = mListeners.size();
        for (int i = 0; i < nbrListeners; ++i) {
            mListeners.get(i).onPress(mPosition);
        }
    }

    @Override
    public void onDrag(float x, float y, float dx, float dy, MotionEvent sourceEvent) {
        // Any direction value other than DIRECTION_VERTICAL reads the horizontal component.
        if (mDirection != DIRECTION_VERTICAL) {
            dy = dx;
        }

        float increment = mInvertedDirection ? -dy : dy;
        // Example: mDraggingSpeed 0.003, dy 100 px and mDpiScaling 0.5 give 0.15 position units.
        float position = mDraggingSpeed * increment * mDpiScaling;

        move(position, false, MOVE_TYPE_DRAG);
    }

    @Override
    public void onSecondaryClick(float x, float y, MotionEvent sourceEvent) {
    }

    @Override
    public void onDraggingStarted(float dx, float dy) {
        mDragging = true;
        notifyMoveStarted();
    }

    @Override
    public void onReleased() {
        mPressed = false;
        mDragging = false;

        // Only snap if there's no fling or a swipe is active
        if (!mSwiped) {
            // Order matters: first snap back into bounds, then auto-snap to the nearest point. A
            // stop is reported only if neither started and no snap task is scheduled. onRelease
            // listeners are called after any of these.
            if (!snapToBounds()) {
                if (!mAutoSnappingEnabled || !snapToClosest()) {
                    if (!mScheduler.hasTask(mSnapTask)) {
                        notifyStopped();
                    }
                }
            }
        }

        int nbrListeners = mListeners.size();
        for (int i = 0; i < nbrListeners; ++i) {
            mListeners.get(i).onRelease(mPosition);
        }
    }

    @Override
    public void onCanceled() {
        // A cancel is handled exactly like a release.
        onReleased();
    }

    @Override
    public void onSwipe(float x, float y, float vx, float vy, MotionEvent sourceEvent) {
        final float v = mDirection == DIRECTION_VERTICAL ? vy : vx;

        // This is recorded for every swipe, including swipes below both thresholds.
        mFlingStartPosition = mPosition;
        mFlingDynamics.setValue(0.0f);

        float sign = v < 0.0f ? -1.0f : 1.0f;
        // The power is taken on the magnitude, so a fractional mFlingAcceleration never sees a
        // negative base and returns NaN. The sign is restored afterwards. Example: v 1000 px/s,
        // mFlingSpeed 0.004, mDpiScaling 0.5 and acceleration 1 give 2.0.
        float power = (float)Math.pow(sign * v * mFlingSpeed * mDpiScaling, mFlingAcceleration);
        final float velocity = sign * power * (mInvertedDirection ? -1.0f : 1.0f);
        final float absVelocity = Math.abs(velocity);
        // The fling threshold is tested first, so a flick only happens for speeds between the
        // flick and fling thresholds. With both at the default 0.25, a swipe never flicks.
        if (absVelocity > mFlingVelocityThreshold) {
            // Setting mSwiped makes onReleased skip its own snapping and stop notification; the
            // fling task is then responsible for ending the motion.
            mSwiped = true;

            mFlingDynamics.setVelocity(velocity);
            mFlingDynamics.reset();
            mFlingTask.init(velocity);
            mScheduler.addTask(mFlingTask);

            int nbrListeners = mListeners.size();
            for (int i = 0; i < nbrListeners; i++) {
                mListeners.get(i).onFling(mPosition, velocity);
            }
            mScheduler.updateTask(mFlingTask);
        } else if (absVelocity > mFlickVelocityThreshold) {
            mSwiped = true;

            // A negative velocity flicks to the previous snap point and a positive one to the
            // next. When no snap point exists nothing moves, but mSwiped stays set, so onReleased
            // sends no onStop.
            if (requestSnap(mPosition)) {
                float snapTo = velocity < 0.0f ? mSnap.mPositionPrev : mSnap.mPositionNext;
                snapTo(snapTo, velocity);

                int nbrListeners = mListeners.size();
                for (int i = 0; i < nbrListeners; i++) {
                    mListeners.get(i).onFlick(mPosition, snapTo, velocity);
                }
                mScheduler.updateTask(mSnapTask);
            }
        }
    }

    @Override
    public void onClick(float x, float y, MotionEvent sourceEvent) {
    }

    @Override
    public boolean onLongPress(float x, float y, MotionEvent sourceEvent) {
        return false;
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    public void clearListeners() {
        mListeners.clear();
    }

    protected void notifyMoveStarted() {
        int nbrListeners = mListeners.size();
        for (int i = 0; i < nbrListeners; ++i) {
            mListeners.get(i).onMoveStarted(mPosition, mVelocity);
        }
    }

    protected void notifyStopped() {
        int nbrListeners = mListeners.size();
        for (int i = 0; i < nbrListeners; ++i) {
            mListeners.get(i).onStop(mPosition);
        }
    }

    /**
     * Request prev and next snap at specific position.
     */
    protected boolean requestSnap(float position) {
        // Every snap query needs a strategy; setting it to null makes all of them throw here.
        if (mSnappingStrategy == null) {
            throw new IllegalStateException("A SnappingStrategy must be set.");
        }
        // reset leaves mPosition, which is set on the next line. The strategy then sees both sides
        // as INDEX_NONE and POSITION_NONE.
        mSnap.reset();
        mSnap.mPosition = position;

        return mSnappingStrategy.onRequestSnap(this, position, mSnap);
    }

    protected int getNearestSnapIndex() {
        return getNearestSnapIndex(mSnap.mPosition);
    }

    protected int getNearestSnapIndex(float position) {
        // Ties go to the next point. Example: prev 2, next 3 at position 2.5 gives the next index.
        return position - mSnap.mPositionPrev < mSnap.mPositionNext - position
                ? mSnap.mIndexPrev
                : mSnap.mIndexNext;
    }

    protected float getNearestSnapPosition() {
        // Example: position 2.3 between 2 and 3 gives distPrev 0.3 and distNext 0.7, so 2 is
        // returned.
        float distPrev = mSnap.mPosition - mSnap.mPositionPrev;
        float distNext = mSnap.mPositionNext - mSnap.mPosition;
        return  distPrev < distNext ? mSnap.mPositionPrev : mSnap.mPositionNext;
    }

    protected float getSnapPosition(boolean forward) {
        // Going forward, the point already passed is prev and the requested one is next. The
        // scroller stays at the passed point while it is closer than mResistance times the gap.
        // Example: prev 2, next 3, position 2.3 and resistance 0.5 give maxDist 0.5, so 2 is
        // returned. Resistance is 0 after reset unless the strategy sets it, and then the
        // requested point always wins.
        float validatedTo = forward ? mSnap.mPositionPrev : mSnap.mPositionNext;
        float requestedTo = forward ? mSnap.mPositionNext : mSnap.mPositionPrev;

        float maxDist = Math.abs((requestedTo - validatedTo) * mSnap.mResistance);
        float currDist = Math.abs(mSnap.mPosition - validatedTo);
        float snapPos = currDist < maxDist ? validatedTo : requestedTo;

        return snapPos;
    }

    /** A threshold is disabled when given as {@link #DISABLED} (NaN). */
    private final boolean isThresholdDisabled(float value) {
        return Float.isNaN(value);
    }

    /**
     * Base class for scroller listening.
     *
     */
    public static interface Listener {
        public static abstract class Adapter implements Listener {

            @Override
            public void onPress(float position) {
            }

            @Override
            public void onRelease(float position) {
            }

            @Override
            public void onMoveStarted(float position, float velocity) {
            }

            @Override
            public void onMove(float position, float velocity) {
            }

            @Override
            public void onFlick(float position, float flickToPosition, float velocity) {
            }

            @Override
            public void onFling(float position, float velocity) {
            }

            @Override
            public void onSnap(float from, float to) {
            }

            @Override
            public void onStop(float position) {
            }

            @Override
            public void onBoundsChanged(boolean enabled, float min, float max) {
            }
        }

        /**
         * Event called when the scroller has been pressed (one or multiple
         * fingers touched).
         *
         * @param position Position
         */
        public void onPress(float position);

        /**
         * Event called when the scroller has been released (all fingers
         * released from the touchscreen).
         *
         * @param position Position
         */
        public void onRelease(float position);

        /**
         * Event called when scrolling motion has started.
         *
         * @param position Position
         * @param velocity Velocity
         */
        public void onMoveStarted(float position, float velocity);

        /**
         * Event called when the scroller has moved.
         *
         * @param position Position
         * @param velocity Velocity
         */
        public void onMove(float position, float velocity);

        /**
         * Event called when the scroller has been flicked.
         * This will lead to a snap being used in order to come to a stop.
         *
         * @param from From position
         * @param to Target position
         * @param velocity Initial velocity
         */
        public void onFlick(float from, float to, float velocity);

        /**
         * Event called when the scroller has been flung.
         * This will lead to a scroll fade and a eventual snap to an appropriate position through
         * physics dynamics.
         *
         * @param position Position
         * @param velocity Initial velocity
         */
        public void onFling(float position, float velocity);

        /**
         * Event called during a snapping motion. This is called when the snapping motion starts.
         * This will mostly occur as a result of a flick or fling.
         *
         * @param from From position
         * @param to Target position
         */
        public void onSnap(float from, float to);

        /**
         * Event called when the scroller has stopped.
         *
         * @param position Position
         */
        public void onStop(float position);

        /**
         * Event called when the scroller has changed bounds.
         */
        void onBoundsChanged(boolean enabled, float min, float max);
    }

    /**
     * Listener for snapping
     */
    public interface SnapListener {
        /**
         * The snapping has finished
         */
        public void onSnapFinished(float position);

        /**
         * The snapping has been aborted.
         */
        public void onSnapAborted(float position);
    }

    /**
     * Task for updating the scroller during a snapping motion, using
     * {@link SpringDynamics}. Info about the current dynamic state of the motion is stored so
     * that the listeners can get relevant info.
     *
     */
    protected class SnapTask implements Scheduler.ExtendedTask {
        protected boolean mWasAborted;
        protected boolean mHasStopped;
        protected SnapListener mSnapListener;

        public void init() {
            mWasAborted = false;
            mHasStopped = false;
        }

        public void abort() {
            // Aborting notifies the snap listener at once. The next onUpdate just returns false
            // without sending onStop.
            mWasAborted = true;
            notifySnapAborted();
        }

        @Override
        public void onAddedTo(Scheduler scheduler) {
            mSnapping = true;
        }

        public void setSnapListener(SnapListener snapListener) {
            mSnapListener = snapListener;
        }

        @Override
        public boolean onUpdate(long timeMillis) {
            if (mWasAborted) {
                return false;
            }
            if (mHasStopped) {
                mSnapping = false;
                notifySnapFinished();
                notifyStopped();
                return false;
            }

            mSnapDynamics.update(timeMillis);
            if (mSnapDynamics.isAtRest()) {
                // moveTo stops with zero velocity and tags the move MOVE_TYPE_UNKNOWN, so the
                // final snap step is not reported as MOVE_TYPE_SNAP.
                moveTo(mSnapDynamics.getTarget());
                mVelocity = 0.0f;
                // With delayed stop, onSnapFinished and onStop wait for one extra update.
                if (mDelayedStop) {
                    mHasStopped = true;
                    return true;
                }
                mSnapping = false;
                notifySnapFinished();
                notifyStopped();
                return false;
            } else {
                move(mSnapDynamics.getValue() - mPosition, false, MOVE_TYPE_SNAP);
            }
            return true;
        }

        @Override
        public void onRemovedFrom(Scheduler scheduler) {
            mSnapping = false;
        }

        private void notifySnapFinished() {
            if (mSnapListener != null) {
                // Make sure listener is removed before being notified.
                // This is to prevent contained code from manipulating
                // this task instance and entering a recursive state.
                SnapListener snapListener = mSnapListener;
                mSnapListener = null;
                snapListener.onSnapFinished(mPosition);
            }
        }

        private void notifySnapAborted() {
            if (mSnapListener != null) {
                // Make sure listener is removed before being notified.
                // This is to prevent contained code from manipulating
                // this task instance and entering a recursive state.
                SnapListener snapListener = mSnapListener;
                mSnapListener = null;
                snapListener.onSnapAborted(mPosition);
            }
        }
    }

    /**
     * Task for updating the scroller during a fling motion, using
     * {@link FrictionDynamics}. Info about the current dynamic state of the motion is stored so
     * that the listeners can get relevant info.
     *
     */
    protected class FlingTask implements Scheduler.ExtendedTask {
        protected static final int BACKWARDS = 0;
        protected static final int FORWARDS = 1;

        protected boolean mWasAborted;
        protected boolean mHasStopped;
        protected int mFlingDirection;

        public void init(float velocity) {
            mWasAborted = false;
            mHasStopped = false;
            mFlingDirection = velocity < 0.0f ? BACKWARDS : FORWARDS;
        }

        /**
         * Unlike a snap abort, aborting a fling sends no callback.
         */
        public void abort() {
            mWasAborted = true;
        }

        @Override
        public void onAddedTo(Scheduler scheduler) {
            mFlinging = true;
        }

        @Override
        public boolean onUpdate(long timeMillis) {
            if (mWasAborted) {
                return false;
            }
            if (mHasStopped) {
                mFlinging = false;
                notifyStopped();
                return false;
            }

            // This tests the position from before this step's move, so friction switches to the
            // rubberband value on the update after the position has left the bounds.
            final boolean isOutsideBounds = mBoundsEnabled
                    && (mPosition < mBoundsMin || mPosition > mBoundsMax);
            if (isOutsideBounds) {
                mFlingDynamics.setFriction(mRubberbandFriction);
            } else {
                mFlingDynamics.setFriction(mFlingFriction);
            }

            mFlingDynamics.update(timeMillis);
            // getDelta is used as an increment through move, so rubberband scaling and the length
            // cap also apply to fling steps.
            float position = mFlingDynamics.getDelta();
            move(position, false, MOVE_TYPE_FLING);
            float newPosition = mPosition;

            float currentVelocity = mFlingDynamics.getVelocity();
            float absVelocity = Math.abs(currentVelocity);

            // If it's outside the bounds and slow enough, snap back inside the bounds.
            if (isOutsideBounds && absVelocity < mToSnapVelocityThreshold * 2.0f) {
                // Outside bounds, the fling hands over to the bounds spring below twice the
                // to-snap threshold, earlier than the in-bounds auto-snap. A disabled to-snap
                // threshold (negative infinity) never passes this test.
                mFlinging = false;
                snapToBounds();
                return false;

            // Otherwise, snap when velocity is slow enough
            } else if (mAutoSnappingEnabled && absVelocity < mToSnapVelocityThreshold &&
                    requestSnap(newPosition)) {

                // The auto-snap target is chosen from the initial fling direction, not from the
                // current velocity sign. The spring starts with the fling's remaining velocity.
                mFlinging = false;
                float snapTo = getSnapPosition(mFlingDirection == FORWARDS);
                snap(newPosition, snapTo, currentVelocity, timeMillis, null);
                return false;

            // Otherwise, stop
            } else if (absVelocity < mStoppedVelocityThreshold) {
                mVelocity = 0.0f;
                // With delayed stop, the task stays scheduled for one more update, and that update
                // clears mFlinging and sends onStop.
                if (mDelayedStop) {
                    mHasStopped = true;
                    return true;
                }
                mFlinging = false;
                notifyStopped();
                return false;
            }
            return true;
        }

        @Override
        public void onRemovedFrom(Scheduler scheduler) {
            mFlinging = false;
        }
    }

    public static class PeriodicSnappingStrategy implements SnappingStrategy {
        private float mSnappingInterval;

        public PeriodicSnappingStrategy(float snappingInterval) {
            mSnappingInterval = snappingInterval;
        }

        public void setSnappingInterval(float snappingInterval) {
            mSnappingInterval = snappingInterval;
        }

        public float getSnappingInterval() {
            return mSnappingInterval;
        }

        @Override
        public boolean onRequestSnap(ScrollHelper source, float position, Snap output) {
            // floor keeps negative positions right. Example: interval 1 and -0.5 give prev -1 and
            // next 0. A position exactly on a point becomes prev: 2.0 gives prev 2 and next 3.
            int prevIndex = (int) Math.floor(position / mSnappingInterval);
            float prevPosition = prevIndex * mSnappingInterval;
            output.setPrev(prevIndex, prevPosition);
            output.setNext(prevIndex + 1, prevPosition + mSnappingInterval);

            return true;
        }
    }

    public static class PointListSnappingStrategy implements SnappingStrategy {
        private List<Float> mPointList;

        public PointListSnappingStrategy() {
            mPointList = new ArrayList<Float>();
        }

        public PointListSnappingStrategy(float[] points) {
            mPointList = new ArrayList<Float>();
            setPoints(points);
        }

        public void setPoints(float[] points) {
            mPointList.clear();
            addPoints(points);
        }

        public void addPoint(float point) {
            addPoint(point, true);
        }

        public void addPoint(float point, boolean sort) {
            mPointList.add(point);
            if (sort) {
                sort();
            }
        }

        public void addPoints(float[] points) {
            addPoints(points, true);
        }

        public void addPoints(float[] points, boolean sort) {
            int nbrPoints = points.length;
            for (int i = 0; i < nbrPoints; i++) {
                mPointList.add(points[i]);
            }
            if (sort) {
                sort();
            }
        }

        public void clearPoints() {
            mPointList.clear();
        }

        public void sort() {
            Collections.sort(mPointList);
        }

        @Override
        public boolean onRequestSnap(ScrollHelper source, float position, Snap output) {
            if (!mPointList.isEmpty()) {
                // binarySearch needs the list sorted, so after addPoint or addPoints with sort
                // false, call sort() before snapping. A miss returns -(insertion point) - 1.
                // Example with [0, 10, 20]: 15 gives -3, so above 2 and below 1. 25 is clamped to
                // above 2 and below 1. -5 gives index 0 on both sides. An exact 10 gives prev 0
                // and next 10.
                int aboveIndex = Collections.binarySearch(mPointList, position);
                aboveIndex = aboveIndex < 0 ? -aboveIndex - 1 : aboveIndex;
                aboveIndex = aboveIndex > mPointList.size() - 1 ? mPointList.size() - 1 : aboveIndex;
                int belowIndex = aboveIndex > 0 ? aboveIndex - 1 : aboveIndex;
                output.setPrev(belowIndex, mPointList.get(belowIndex));
                output.setNext(aboveIndex, mPointList.get(aboveIndex));
            }
            return !mPointList.isEmpty();
        }
    }

    public interface SnappingStrategy {

        /**
         * Request snap receives a position to get prev and next points to snap at.
         *
         * @param source the source requesting snapping.
         * @param position the position to snap from.
         * @param output the Snap object that should be filled with information.
         */
        public boolean onRequestSnap(ScrollHelper source, float position, Snap output);

        public static class Snap {
            /**
             * These sentinels mark a missing side. POSITION_NONE equals the value
             * getClosestSnapPosition returns when no snap point exists.
             */
            public static final int INDEX_NONE = Integer.MIN_VALUE;
            public static final float POSITION_NONE = Float.NEGATIVE_INFINITY;

            protected int mIndexPrev = INDEX_NONE;
            protected float mPositionPrev = POSITION_NONE;
            protected int mIndexNext = INDEX_NONE;
            protected float mPositionNext = POSITION_NONE;
            protected float mPosition = POSITION_NONE;
            protected float mResistance;

            public void reset() {
                mIndexPrev = Snap.INDEX_NONE;
                mPositionPrev = Snap.POSITION_NONE;
                mIndexNext = Snap.INDEX_NONE;
                mPositionNext = Snap.POSITION_NONE;
                mResistance = 0.0f;
            }

            public void setResistance(float factor) {
                mResistance = factor;
            }

            /**
             * Position-only setters clear the index to INDEX_NONE.
             */
            public void setPrev(float position) {
                mIndexPrev = Snap.INDEX_NONE;
                mPositionPrev = position;
            }

            public void setNext(float position) {
                mIndexNext = Snap.INDEX_NONE;
                mPositionNext = position;
            }

            public void setPrev(int index, float position) {
                mIndexPrev = index;
                mPositionPrev = position;
            }

            public void setNext(int index, float position) {
                mIndexNext = index;
                mPositionNext = position;
            }
        }

    }

    public static class BoundsSnappingStrategy implements SnappingStrategy {
        private final ScrollHelper mListTouchHelper;

        public BoundsSnappingStrategy(ScrollHelper listTouchHelper) {
            mListTouchHelper = listTouchHelper;
        }

        @Override
        public boolean onRequestSnap(ScrollHelper source, float position, Snap output) {
            // This reads the bounds of the helper given at construction, not those of source.
            // Indices are always 0 and 1.
            output.setPrev(0, mListTouchHelper.mBoundsMin);
            output.setNext(1, mListTouchHelper.mBoundsMax);
            return true;
        }
    }
}
