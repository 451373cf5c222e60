/*
 * Plays the dashboard intro page on a loop: a hand taps the dashboard, the dashboard and hand fade
 * out while a details view grows in, then the details slide down and fade while the dashboard and
 * hand fade back. Timings come from integer resources read in onCreate, and these must be loaded
 * before onViewCreated builds the animators. The animators are built inside a one-time global
 * layout callback, because the hand margins and the slide distance of the details view depend on
 * measured sizes. The finished sequence goes to queueEndlessAnimation, which plays it while the
 * page is visible and restarts it after each end unless power save mode is on.
 */
package com.velnenor.lifelog.ui.hint.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.ui.hint.AnimatorUtils;
import com.velnenor.lifelog.ui.hint.helpers.IntroHandHelper;
import com.velnenor.lifelog.ui.widget.IntroHandLayout;

public class DashboardIntroPageFragment extends AbstractIntroPageFragment {
    /**
     * Resource integers widened to long so they can be passed straight to the Animator delay and
     * duration setters.
     */
    private long mRestartDelay;
    private long mDetailsInDuration;
    private long mDetailsOutDuration;
    private long mShowDetailsDelay;
    private long mShowDetailsDuration;

    public static DashboardIntroPageFragment newInstance() {
        return new DashboardIntroPageFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Resources res = getResources();
        mRestartDelay = res.getInteger(R.integer.intro_dashboard_repeat_start_delay);
        mDetailsInDuration = res.getInteger(R.integer.intro_dashboard_details_in_duration);
        mDetailsOutDuration = res.getInteger(R.integer.intro_dashboard_details_out_duration);
        mShowDetailsDelay = res.getInteger(R.integer.intro_dashboard_show_details_delay);
        mShowDetailsDuration = res.getInteger(R.integer.intro_dashboard_show_details_duration);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_intro_dashboard_page, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView title = (TextView) view.findViewById(R.id.intro_default_title);
        TextView text = (TextView) view.findViewById(R.id.intro_default_text);
        title.setText(R.string.tutorial_activities_summaries_txt);
        text.setText(R.string.tutorial_activities_txt);

        final View dashboard = view.findViewById(R.id.dashboard_dashboard);
        final View details = view.findViewById(R.id.dashboard_details);

        final IntroHandLayout hand = (IntroHandLayout) view.findViewById(R.id.dashboard_hand);
        final IntroHandHelper handHelper = new IntroHandHelper(hand);

        ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed first so the animators are built once; every later layout pass would
                    // otherwise queue a new page animation.
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) hand.getLayoutParams();
                    int clickOffset = hand.getResources().getDimensionPixelOffset(R.dimen.intro_click_offset);
                    // Centres the hand horizontally, minus the click offset, so the fingertip
                    // lands on the target; e.g. width 200 and offset 20 give a left margin of 80.
                    lp.leftMargin = hand.getWidth() / 2 - clickOffset;
                    // A negative top margin lifts the hand by a third of its own height; e.g.
                    // height 150 gives -50.
                    lp.topMargin = -hand.getHeight() / 3;
                    hand.setLayoutParams(lp);

                    Animator handClick = handHelper.click();
                    Animator detailsIn = createDetailsInAnimation(details);
                    Animator dashboardOut = createDashboardOutAnimation(dashboard, hand);
                    // mShowDetailsDelay is passed as the first argument here, and the duration and
                    // easing set next apply to the returned group as a whole.
                    Animator showDetailsTransition = AnimatorUtils.group(mShowDetailsDelay, detailsIn, dashboardOut);
                    showDetailsTransition.setDuration(mDetailsInDuration);
                    showDetailsTransition.setInterpolator(new FastOutSlowInInterpolator());

                    Animator detailsOut = createDetailsOutAnimation(details);
                    Animator dashboardIn = createDashboardInAnimation(dashboard, hand);
                    // The same pattern as the show transition, with mShowDetailsDuration as the
                    // first argument, so this group mirrors it for the return to the dashboard.
                    Animator hideDetailsTransition = AnimatorUtils.group(mShowDetailsDuration, dashboardIn, detailsOut);
                    hideDetailsTransition.setDuration(mDetailsOutDuration);
                    hideDetailsTransition.setInterpolator(new FastOutSlowInInterpolator());

                    // The click, the show transition and the hide transition are chained with
                    // mRestartDelay as the first argument, which gives one loop of the page.
                    Animator pageAnimation = AnimatorUtils.sequence(mRestartDelay, handClick, showDetailsTransition, hideDetailsTransition);
                    queueEndlessAnimation(pageAnimation);
                }
            });
        }
    }

    private Animator createDetailsInAnimation(final View details) {
        AnimatorSet set = new AnimatorSet();
        set.setDuration(500);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animator) {
                details.setScaleX(0.0f);
                details.setScaleY(0.0f);
            }
        });

        // The details fade in and grow from zero to full size on both axes, so each loop shows
        // them popping out of a point.
        return AnimatorUtils.group(
                ObjectAnimator.ofFloat(details, View.ALPHA, 0.0f, 1.0f),
                ObjectAnimator.ofFloat(details, View.SCALE_X, 0.0f, 1.0f),
                ObjectAnimator.ofFloat(details, View.SCALE_Y, 0.0f, 1.0f));
    }

    private Animator createDetailsOutAnimation(final View details) {
        Animator set = AnimatorUtils.group(
                ObjectAnimator.ofFloat(details, View.ALPHA, 1.0f, 0.0f),
                ObjectAnimator.ofFloat(details, View.TRANSLATION_Y, 0.0f, details.getHeight()));
        set.setDuration(500);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Puts the details back at rest after they slide away, so the next loop's grow-in
                // starts from the original position and not from below it.
                details.setTranslationY(0.0f);
            }
        });
        return set;
    }

    private Animator createDashboardInAnimation(View dashboard, View hand) {
        // The hand and the dashboard fade back in together, with 100 as the first argument to the
        // group.
        return AnimatorUtils.group(
                100,
                ObjectAnimator.ofFloat(hand, View.ALPHA, 0.0f, 1.0f),
                ObjectAnimator.ofFloat(dashboard, View.ALPHA, 0.0f, 1.0f));
    }

    private Animator createDashboardOutAnimation(View dashboard, View hand) {
        Animator set = AnimatorUtils.group(
                ObjectAnimator.ofFloat(hand, View.ALPHA, 1.0f, 0.0f),
                ObjectAnimator.ofFloat(dashboard, View.ALPHA, 1.0f, 0.0f));
        // 350 ms for fading out the dashboard and hand.
        set.setDuration(350);
        return set;
    }
}
