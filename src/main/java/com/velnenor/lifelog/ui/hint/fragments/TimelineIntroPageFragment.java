/*
 * Plays the timeline intro page on a loop: a hand presses and swipes the timeline image back and
 * forth, returns, taps an activity bar, and a details image fades in, stays, and fades out.
 * Timings and distances are read from resources in onCreate. The animators are built in a one-time
 * global layout callback, because the hand position and the tap target depend on measured widths
 * and heights. In that callback mActivityBarX must be set before the click animation is built,
 * since that builder reads it. The sequence goes to queueEndlessAnimation.
 */
package com.velnenor.lifelog.ui.hint.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.ui.hint.AnimatorUtils;
import com.velnenor.lifelog.ui.hint.helpers.IntroHandHelper;
import com.velnenor.lifelog.ui.widget.IntroHandLayout;
import com.velnenor.lifelog.ui.widget.PanImageView;

public class TimelineIntroPageFragment extends AbstractIntroPageFragment {
    private long mRepeatDelay;
    private int mClickOffset;
    private long mSwipeStartDelay;
    private long mSwipeDuration;
    private int mSwipeDistance;
    /**
     * Horizontal move of the hand from its start to the activity bar. It is set in the layout
     * callback, not in onCreate, because it needs the measured width of the background.
     */
    private int mActivityBarX;

    private long mDetailsInDuration;
    private long mDetailsOutDuration;
    private long mShowDetailsDuration;

    public static TimelineIntroPageFragment newInstance() {
        return new TimelineIntroPageFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Resources res = getResources();
        mRepeatDelay = res.getInteger(R.integer.intro_timeline_repeat_start_delay);
        mClickOffset =  res.getDimensionPixelOffset(R.dimen.intro_click_offset);
        mSwipeStartDelay =  res.getInteger(R.integer.intro_timeline_swipe_start_delay);
        mSwipeDuration = res.getInteger(R.integer.intro_timeline_swipe_duration);
        mSwipeDistance = res.getDimensionPixelOffset(R.dimen.intro_timeline_swipe_distance);
        mDetailsInDuration = res.getInteger(R.integer.intro_timeline_details_in_duration);
        mDetailsOutDuration = res.getInteger(R.integer.intro_timeline_details_out_duration);
        mShowDetailsDuration = res.getInteger(R.integer.intro_timeline_details_visible_duration);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_intro_timeline_page, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final TextView title = (TextView) view.findViewById(R.id.intro_default_title);
        final TextView body = (TextView) view.findViewById(R.id.intro_default_text);

        title.setText(R.string.tutorial_timeline_title_txt);
        body.setText(R.string.tutorial_timeline_txt);

        final IntroHandLayout hand = (IntroHandLayout) view.findViewById(R.id.timeline_hand);
        final IntroHandHelper handHelper = new IntroHandHelper(hand);

        final PanImageView background = (PanImageView) view.findViewById(R.id.timeline_background);
        final PanImageView details = (PanImageView) view.findViewById(R.id.timeline_details);

        ViewTreeObserver viewTreeObserver = hand.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) hand.getLayoutParams();
                    lp.leftMargin = hand.getWidth() / 2 - mClickOffset;
                    // We position the hand in relation to the top bar in the timeline image.
                    // It is offset with half the click offset so the hand is centered (per offset)
                    // to the tip of the image touch position.
                    lp.topMargin = (int) (background.getHeight() * 0.3f) + (mClickOffset / 2);
                    hand.setLayoutParams(lp);

                    // Removed after the margins are set, so the hand is positioned and the
                    // animation built only once.
                    hand.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // A negative value moves the hand left by a third of the background width,
                    // then back by the click offset; e.g. width 900 and offset 40 give -300 + 40 =
                    // -260.
                    mActivityBarX = -background.getWidth() / 3 + mClickOffset;
                    Animator swipeAnimation = createSwipeHintAnimation(handHelper, background);
                    Animator clickAnimation = createClickHintAnimation(handHelper, details);
                    Animator sequence = AnimatorUtils.sequence(mRepeatDelay, swipeAnimation, clickAnimation);
                    queueEndlessAnimation(sequence);
                }
            });
        }
    }

    private Animator createSwipeHintAnimation(final IntroHandHelper handHelper, final PanImageView background) {
        final ValueAnimator swipeBackground = ValueAnimator.ofFloat(0.0f, 1.0f);
        swipeBackground.setDuration(mSwipeDuration);
        swipeBackground.setStartDelay(mSwipeStartDelay);
        // Linear timing leaves all easing to the sine curve in getSmoothSwipePosition.
        swipeBackground.setInterpolator(new LinearInterpolator());
        swipeBackground.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // Per-listener state holding the last swipe position, so the hand can be moved by
            // deltas while the background is set to absolute offsets.
            private float mPreviousPosition;
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float fraction = (float) valueAnimator.getAnimatedValue();
                float swipePosition = getSmoothSwipePosition(fraction);
                // Negated so a position of -1, reached at a quarter of the swipe, pans the
                // background by +mSwipeDistance; e.g. a distance of 100 gives an offset of +100.
                float absoluteX = -mSwipeDistance * swipePosition;
                background.panDrawableX(absoluteX);

                float fractionDiff = swipePosition - mPreviousPosition;
                float dx = -mSwipeDistance * fractionDiff;
                // Moving the hand by the same delta keeps it locked to the image. The sine returns
                // to zero at the end, so the summed moves return the hand to where the swipe
                // began.
                handHelper.translateXBy(dx);
                mPreviousPosition = swipePosition;
            }
        });

        // The hand appears, presses and holds, drags while the background pans, then releases.
        return AnimatorUtils.sequence(
                handHelper.show(),
                handHelper.clickAndHold(),
                swipeBackground,
                handHelper.release());
    }

    private static float getSmoothSwipePosition(float t) {
        // Maps t in [0, 1] onto one full period of sin(x + PI): starts at 0, goes down
        // to -1 at t=1/4, up to 1 at t=3/4 and back to 0 at t=1.
        return (float) Math.sin(t * Math.PI * 2.0d + Math.PI);
    }

    private Animator createClickHintAnimation(final IntroHandHelper handHelper, final PanImageView details) {
        Animator detailsIn = ObjectAnimator.ofFloat(details, View.ALPHA, 0.0f, 1.0f);
        detailsIn.setDuration(mDetailsInDuration);
        Animator detailsOut = ObjectAnimator.ofFloat(details, View.ALPHA, 1.0f, 0.0f);
        detailsOut.setDuration(mDetailsOutDuration);
        detailsOut.setStartDelay(mShowDetailsDuration);
        detailsOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Reset the hand view to its default state.
                handHelper.reset();
            }
        });
        // The hand moves to the activity bar and taps it. It then hides while the details fade in,
        // and the details stay for mShowDetailsDuration before fading out.
        return AnimatorUtils.sequence(
                handHelper.relativeMovementBy(mActivityBarX, 0),
                handHelper.click(),
                AnimatorUtils.group(handHelper.hide(), detailsIn),
                detailsOut);
    }
}
