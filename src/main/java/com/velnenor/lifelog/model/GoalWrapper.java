package com.velnenor.lifelog.model;

/**
 * Model representing the {@link GoalWrapper} class
 * This class acts as a holder for more information than the {@link Goal} model holds.
 **/
public class GoalWrapper {

    /**
     * Semantic annotation for representing if a notification associated to this {@link GoalWrapper}
     * has never been displayed
     */
    public static final int NOTIFICATION_NOT_DISPLAYED = 0;
    /**
     * Semantic annotation for representing if a notification associated to this {@link GoalWrapper}
     * has be displayed
     */
    public static final int NOTIFICATION_DISPLAYED = 1;
    /**
     * Semantic annotation for representing if a notification associated to this {@link GoalWrapper}
     * has be dismissed
     */
    public static final int NOTIFICATION_DISMISSED = 2;

    /**
     * The second constructor copies the passed Goal, so later changes to it do not reach this
     * wrapper. getGoalObj() returns this instance itself, so setters called on it do change the
     * wrapper.
     */
    private final Goal mGoal;
    private final ActivityType mActivityType;
    /**
     * -1 means not reached yet; both constructors overwrite it.
     */
    private long mReachedTime = -1;
    private float mCurrentProgress;

    /**
     * The progress the dashboard shows, and the progress it is moving towards.
     */
    private float mProgress;
    private float mTargetProgress;
    /**
     * Set only through setGoalReached; nothing here keeps it in step with mReachedTime.
     */
    private boolean mGoalReached;

    /**
     * {@link #NOTIFICATION_DISPLAYED}, {@link #NOTIFICATION_NOT_DISPLAYED} or {@link #NOTIFICATION_DISMISSED}
     */
    private int mNotificationStatus;

    /**
     * Creates a new {@link GoalWrapper} instance.
     *
     * @param goal  the target goal for this ActivityType
     * @param type  the ActivityType to be encapsulated
     * @param reachedTime    the time when this goal was reached, -1 meaning not yet reached
     * @param notificationStatus {@link #NOTIFICATION_DISPLAYED} or {@link #NOTIFICATION_NOT_DISPLAYED} or {@link #NOTIFICATION_DISMISSED}
     */
    public GoalWrapper(int goal, String type, boolean isVisible, long reachedTime, int notificationStatus) {
        mGoal = new Goal(goal, type, isVisible);
        // The activity type is looked up from the type string, not taken from the Goal.
        mActivityType = ActivityType.getActivityType(type);
        mReachedTime = reachedTime;
        // Unlike setNotificationStatus, the constructors store the status without checking its
        // range.
        mNotificationStatus = notificationStatus;

    }

    public GoalWrapper(Goal goal, String type, long reached, int notificationStatus) {
        mGoal = goal.copyGoal();
        mActivityType = ActivityType.getActivityType(type);
        mReachedTime = reached;
        mNotificationStatus = notificationStatus;
    }

    /**
     * In case we don't have the goal yet
     *
     * @return if this type of view should show the GoalLevelView
     */
    public boolean supportsGoalLevels() {
        // Only STEPS shows goal levels; every other type returns false.
        return mActivityType == ActivityType.STEPS;
    }


    /**
     * Get the goal for the ActivityType it uses
     *
     * @return the Goal object
     */
    public Goal getGoalObj() {
        return mGoal;
    }

    /**
     * Returns the current value of how much movement the {@link ActivityType} has done in the daily
     * activity report.
     *
     * @return the current progress value
     */
    public float getCurrentValue() {
        return mCurrentProgress;
    }

    /**
     * Sets the current value of how much movement the {@link ActivityType} has done in the daily
     * activity report.
     *
     * @param progress the progressed moved
     */
    public void setCurrentValue(float progress) {
        mCurrentProgress = progress;
    }

    public float getProgress() {
        return mProgress;
    }

    public void setProgress(float progress) {
        mProgress = progress;
    }

    public float getTargetProgress() {
        return mTargetProgress;
    }

    public void setTargetProgress(float targetProgress) {
        mTargetProgress = targetProgress;
    }

    /**
     * Returns the type of activity this wrapper encapsulates.
     *
     * @return The {@link ActivityType} this wrapper contains
     */
    public ActivityType getActivityType() {
        return mActivityType;
    }

    /**
     * Returns the notification status associated to this goal
     *
     * @return current notification status
     */
    public int getNotificationStatus() {
        return mNotificationStatus;
    }

    /**
     * Sets the notification status associated to this goal
     *
     * @param notificationStatus {@link #NOTIFICATION_DISPLAYED}, {@link #NOTIFICATION_NOT_DISPLAYED} or {@link #NOTIFICATION_DISMISSED}
     */
    public void setNotificationStatus(int notificationStatus) {
        // Only 0, 1 and 2 are accepted; anything else throws and leaves the status unchanged.
        if (notificationStatus != NOTIFICATION_NOT_DISPLAYED
                && notificationStatus != NOTIFICATION_DISPLAYED && notificationStatus != NOTIFICATION_DISMISSED) {
            throw new IllegalArgumentException("Illegal notification status");
        }
        mNotificationStatus = notificationStatus;
    }

    /**
     * Returns the reached time, if this goal has been completed. If the goal has not been reached,
     * -1 will be returned
     *
     * @return the time in UTC when this goal was reached, -1 if goal has not been reached
     */
    public long getReachedTime() {
        return mReachedTime;
    }

    /**
     * Sets the time, when this goal has been reached
     *
     * @param time the time in UTC when this goal was reached, -1 if goal has not been reached
     */
    public void setReachedTime(long time) {
        mReachedTime = time;
    }
    public boolean getGoalReached(){
        return mGoalReached;
    }

    public void setGoalReached(boolean mGoalReached) {
        this.mGoalReached = mGoalReached;
    }
}
