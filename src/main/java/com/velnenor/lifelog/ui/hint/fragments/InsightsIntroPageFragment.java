/*
 * Plays the insights intro page on a loop: a badge pops in, the logo slides off to the left, two
 * cards slide in from the right one after the other, the cards slide out to the left, and the logo
 * slides back in from the right. Every distance comes from the display width read in onCreate and
 * not from view sizes, so the animators can be built directly in onViewCreated without waiting for
 * layout. The order in which the animators are built matters for one reason: building the cards-in
 * animation moves the cards off screen at once. The sequence is handed to queueEndlessAnimation,
 * which starts it only while the page is visible.
 */
package com.velnenor.lifelog.ui.hint.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.ui.hint.AnimatorUtils;

public class InsightsIntroPageFragment extends AbstractIntroPageFragment {
    private int mRestartDelay;
    /**
     * Full display width in pixels, used as the off-screen distance on both sides; e.g. with 1080
     * a view parked at +1080 is just past the right edge.
     */
    private int mWindowWidth;
    private int mLogoVisibleDuration;
    private int mLogoInDuration;
    private int mLogoOutDuration;
    private int mCardsVisibleDuration;
    private int mCardsInDuration;
    private int mCardsOutDuration;
    private int mCardsParallaxDelay;

    public static InsightsIntroPageFragment newInstance() {
        return new InsightsIntroPageFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Resources res = getResources();
        // Read once in onCreate, so the width stays the one from when the fragment was created and
        // does not follow later configuration changes.
        mWindowWidth = res.getDisplayMetrics().widthPixels;
        mRestartDelay = res.getInteger(R.integer.intro_insights_repeat_start_delay);
        mLogoVisibleDuration = res.getInteger(R.integer.intro_insights_logo_visible_duration);
        mLogoInDuration = res.getInteger(R.integer.intro_insights_logo_in_duration);
        mLogoOutDuration = res.getInteger(R.integer.intro_insights_logo_out_duration);
        mCardsVisibleDuration =  res.getInteger(R.integer.intro_insights_cards_visible_duration);
        mCardsInDuration = res.getInteger(R.integer.intro_insights_cards_in_duration);
        mCardsOutDuration = res.getInteger(R.integer.intro_insights_cards_out_duration);
        mCardsParallaxDelay = res.getInteger(R.integer.intro_insights_cards_parallax_delay);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_intro_insights_page, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((TextView) view.findViewById(R.id.intro_default_title)).setText(R.string.tutorial_insights_title_txt);
        ((TextView) view.findViewById(R.id.intro_default_text)).setText(R.string.tutorial_insights_txt);

        final View badge = view.findViewById(R.id.insights_logo_badge);
        final View logo = view.findViewById(R.id.insights_logo);
        final View topLeftCard = view.findViewById(R.id.insights_card_top_left);
        final View bottomRightCard = view.findViewById(R.id.insights_card_bottom_right);

        Animator badgeIn = createBadgeInAnimation(badge);
        Animator logoOut = createLogoOutAnimation(logo);
        Animator logoIn = createLogoInAnimation(logo, badge);
        Animator cardsIn = createCardsInAnimation(topLeftCard, bottomRightCard);
        Animator cardsOut = createCardsOutAnimation(topLeftCard, bottomRightCard);

        // mRestartDelay is passed as the first argument. logoIn ends the loop so the logo is back
        // in place, with the badge reset, before badgeIn runs again.
        Animator pageAnimation = AnimatorUtils.sequence(mRestartDelay, badgeIn, logoOut, cardsIn, cardsOut, logoIn);
        queueEndlessAnimation(pageAnimation);
    }

    private Animator createBadgeInAnimation(View badge) {
        Animator badgeIn = AnimatorUtils.group(
                ObjectAnimator.ofFloat(badge, View.SCALE_X, 0.0f, 1.0f),
                ObjectAnimator.ofFloat(badge, View.SCALE_Y, 0.0f, 1.0f));
        // Overshoot lets the badge grow past full size and settle back, giving a pop.
        badgeIn.setInterpolator(new OvershootInterpolator());
        return badgeIn;
    }

    private Animator createLogoOutAnimation(View logo) {
        Animator logoOut = ObjectAnimator.ofFloat(logo, View.TRANSLATION_X, 0.0f, -mWindowWidth);
        logoOut.setDuration(mLogoOutDuration);
        logoOut.setInterpolator(new FastOutSlowInInterpolator());
        // The start delay keeps the logo on screen for mLogoVisibleDuration after the badge has
        // popped in, before it slides out.
        logoOut.setStartDelay(mLogoVisibleDuration);
        return logoOut;
    }

    private Animator createLogoInAnimation(View logo, final View badge) {
        Animator logoIn = ObjectAnimator.ofFloat(logo, View.TRANSLATION_X, mWindowWidth, 0.0f);
        logoIn.setDuration(mLogoInDuration);
        logoIn.setInterpolator(new FastOutSlowInInterpolator());
        logoIn.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The badge is shrunk to zero as the logo returns, so the badgeIn of the next loop
                // scales it up from nothing instead of jumping.
                badge.setScaleX(0.0f);
                badge.setScaleY(0.0f);
            }
        });
        return logoIn;
    }

    private Animator createCardsInAnimation(View topLeftCard, View bottomRightCard) {
        // Parks both cards one screen width to the right at once, so they stay hidden during the
        // badge and logo steps before cardsIn first runs.
        topLeftCard.setTranslationX(mWindowWidth);
        bottomRightCard.setTranslationX(mWindowWidth);

        Animator topLeftCardIn = ObjectAnimator.ofFloat(topLeftCard, View.TRANSLATION_X, mWindowWidth, 0.0f);
        Animator bottomRightCardIn = ObjectAnimator.ofFloat(bottomRightCard, View.TRANSLATION_X, mWindowWidth, 0.0f);
        // The bottom-right card starts mCardsParallaxDelay later than the top-left one, so the two
        // arrive staggered.
        bottomRightCardIn.setStartDelay(mCardsParallaxDelay);
        Animator cardsIn = AnimatorUtils.group(topLeftCardIn, bottomRightCardIn);
        cardsIn.setDuration(mCardsInDuration);
        cardsIn.setInterpolator(new FastOutSlowInInterpolator());
        return cardsIn;
    }

    private Animator createCardsOutAnimation(View topLeftCard, View bottomRightCard) {
        Animator topLeftCardOut = ObjectAnimator.ofFloat(topLeftCard, View.TRANSLATION_X, 0.0f, -mWindowWidth);
        Animator bottomRightCardOut = ObjectAnimator.ofFloat(bottomRightCard, View.TRANSLATION_X, 0.0f, -mWindowWidth);
        bottomRightCardOut.setStartDelay(mCardsParallaxDelay);
        // mCardsVisibleDuration is passed as the first argument. The cards end at minus the width,
        // and cardsIn of the next loop jumps them back to plus the width before sliding in.
        Animator cardsOut = AnimatorUtils.group(mCardsVisibleDuration, topLeftCardOut, bottomRightCardOut);
        cardsOut.setDuration(mCardsOutDuration);
        cardsOut.setInterpolator(new FastOutSlowInInterpolator());
        return cardsOut;
    }
}
