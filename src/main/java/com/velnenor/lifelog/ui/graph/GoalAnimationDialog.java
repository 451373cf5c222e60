/*
 * Shows a title-less dialog for a reached goal: the number counts up from zero to the goal while
 * pulsing in size, the balls overlay pops, and a notification sound plays. newInstance stores the
 * activity type and goal in fields, onCreateDialog inflates the layout and colors its text from
 * the activity type, and onStart runs the animations. Both values are saved in the instance state,
 * and when the dialog is rebuilt from it, onStart only shows the final value with no animation or
 * sound. onStop releases the media player.
 */
package com.velnenor.lifelog.ui.graph;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Screen;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.utils.TimeUtils;

import java.io.IOException;

/**
 * Animation that animates activity counter value from 0 to a target value, shows popping balls
 * and plays a sound.
 */
public class GoalAnimationDialog extends DialogFragment {

    private static final String ACTIVITY_TYPE_EXTRA = "activity_type_extra";
    private static final String TARGET_GOAL_EXTRA = "target_goal_extra";
    private static final int TEXT_ANIMATION_DURATION = 2000;

    private MediaPlayer mMediaPlayer;
    private ActivityType mActivityType;
    private TextView mAnimatedText;
    private int mTargetGoal;
    private boolean mUnitIsHoursAndMinutes;
    /**
     * True only when the dialog was rebuilt from saved state, and it selects the static branch in
     * onStart.
     */
    private boolean mIsResumed;
    private View mRootView;

    /**
     * Creates a new instance of GoalAnimationDialog with the provided activityType and
     * targetGoal data.
     *
     * @param activityType the ActivityType
     * @param targetGoal the goal to reach
     * @return a GoalAnimationDialog
     */
    public static GoalAnimationDialog newInstance(ActivityType activityType, int targetGoal) {
        GoalAnimationDialog frag = new GoalAnimationDialog();
        frag.mActivityType = activityType;
        frag.mTargetGoal = targetGoal;
        return frag;
    }

    @Override
    @SuppressLint("InflateParams")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // On recreation the fields set by newInstance are not restored, so they are read back from
        // the bundle written in onSaveInstanceState.
        if (savedInstanceState != null) {
            mActivityType = (ActivityType) savedInstanceState.getSerializable(ACTIVITY_TYPE_EXTRA);
            mTargetGoal = savedInstanceState.getInt(TARGET_GOAL_EXTRA);
            mIsResumed = true;
        }
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mRootView = getActivity().getLayoutInflater().inflate(R.layout.goal_reached_animation_view, null);
        dialog.setContentView(mRootView);
        // setupViews needs mRootView and mActivityType set first, and it assigns mAnimatedText and
        // mUnitIsHoursAndMinutes, which onStart reads afterwards.
        setupViews();
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!mIsResumed) {
            startCounterAnimation(mAnimatedText, mTargetGoal, mUnitIsHoursAndMinutes);
            BallsAnimationView ballsView = (BallsAnimationView)mRootView.findViewById(R.id.goal_reached_balls);
            ballsView.start();
            startSound(getActivity().getApplicationContext());
        } else {
            // Shows the goal in the same format that the counter animation ends with.
            mAnimatedText.setText(mUnitIsHoursAndMinutes ?
                    TimeUtils.convertMinutesToMinutesAndHours(mTargetGoal) :
                        String.valueOf(mTargetGoal));
        }
    }

    @Override
    public void onStop() {
        // Releasing here stops a sound still playing when the dialog leaves the screen. The null
        // check covers the resumed case, where startSound never ran.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        super.onStop();
    }

    @Override
    public void onAttach(Context context) {
        // Every attach, including one after recreation, reports the goal-reached screen to
        // analytics once the superclass call returns.
        super.onAttach(context);

        // send analytics data
        Analytics.createBuilder(AnalyticService.GOOGLE)
                .setAccountType(AccountType.CLIENT)
                .setScreen(Screen.GOAL_REACHED_VIEW)
                .reportEvents();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(ACTIVITY_TYPE_EXTRA, mActivityType);
        outState.putInt(TARGET_GOAL_EXTRA, mTargetGoal);
        super.onSaveInstanceState(outState);
    }

    private void setupViews() {
        int primaryColor = mActivityType.getPrimaryColor();
        String goalReachedText = getText(mActivityType.getTitleResId()).toString();
        // When the activity type's unit for argument 2 is the hours string resource, the goal is
        // treated as minutes and formatted as hours and minutes; otherwise it is shown as a plain
        // integer.
        mUnitIsHoursAndMinutes = mActivityType.getUnit(2) == R.string.hours_count_txt;

        mAnimatedText = (TextView)mRootView.findViewById(R.id.goal_reached_numbers);
        mAnimatedText.setTextColor(primaryColor);

        TextView goalReachedTextView = (TextView)mRootView.findViewById(R.id.goal_reached_title);
        goalReachedTextView.setTextColor(primaryColor);
        goalReachedTextView.setText(goalReachedText);
    }

    private void startCounterAnimation(final TextView animatedText,
                                       final int target,
                                       final boolean targetUnitIsHoursAndMinutes) {

        final String startValue = String.valueOf(0);
        // With a single value the animator takes it as the end value, so the counter runs from 0
        // up to target over 2000 ms, on the same duration as the scale animation below.
        ValueAnimator textAnimator = ValueAnimator.ofInt(target);

        final String finalText;
        if (targetUnitIsHoursAndMinutes) {
            finalText = TimeUtils.convertMinutesToMinutesAndHours(target);
        } else {
            finalText = String.valueOf(target);
        }

        textAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (targetUnitIsHoursAndMinutes) {
                    animatedText.setText(TimeUtils.convertMinutesToMinutesAndHours(
                            (Integer) animation.getAnimatedValue()));
                } else {
                    animatedText.setText(String.valueOf(animation.getAnimatedValue()));
                }
            }
        });

        animatedText.setText(startValue);

        textAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Writes the precomputed final text once more when the count ends, matching what
                // the resumed branch of onStart displays.
                animatedText.setText(finalText);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        textAnimator.setDuration(TEXT_ANIMATION_DURATION);
        textAnimator.start();

        // Jumping number animation
        ValueAnimator scaleAnimator = ValueAnimator.ofFloat(1f, 1f, 1f, 1f, 1.3f, 1f);
        // Six evenly spaced keyframes over 2000 ms are 400 ms apart, so the text keeps its normal
        // size until 1200 ms, grows to 1.3 at 1600 ms and returns to 1 at 2000 ms, just as the
        // count finishes.
        scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                animatedText.setScaleX((Float) animation.getAnimatedValue());
                animatedText.setScaleY((Float) animation.getAnimatedValue());
            }
        });
        scaleAnimator.setDuration(TEXT_ANIMATION_DURATION);
        scaleAnimator.start();
    }

    private void startSound(Context context) {
        mMediaPlayer = new MediaPlayer();
        try {
            // The sound is loaded from an android.resource URI built from the package name and a
            // fixed numeric path and routed to the notification stream. prepare() loads it
            // synchronously before start().
            mMediaPlayer.setDataSource(context, Uri.parse("android.resource://" +
                    context.getPackageName() + "/2131296257"));
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            mMediaPlayer.prepare();
            mMediaPlayer.start();
        } catch (IOException e) {
            // A failed load is only logged, so the dialog still shows without sound, and
            // mMediaPlayer stays non-null for onStop to release.
            Logger.d(LogcatCategory.DEFAULT, "Failed playing sound");
        }
    }
}
