/*
 * First page of the challenges intro. It fills the shared page layout with the welcome title and
 * text and builds a pulse animation on the trophy image. The pulse is handed to the base class's
 * queueEndlessAnimation rather than started here.
 */
package com.velnenor.lifelog.ui.challenges.intro.fragments;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.ui.hint.fragments.AbstractIntroPageFragment;

/**
 * First challenges intro page: what challenges are, with the trophy pulsing while the page is
 * shown.
 */
public class ChallengesWelcomeIntroPageFragment extends AbstractIntroPageFragment {
    /**
     * Length of one pulse, from growing to shrinking back.
     */
    private static final long PULSE_DURATION_MS = 600;

    public static ChallengesWelcomeIntroPageFragment newInstance() {
        return new ChallengesWelcomeIntroPageFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_intro_challenges_page, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.intro_default_title))
                .setText(R.string.challenges_intro_welcome_title);
        ((TextView) view.findViewById(R.id.intro_default_text))
                .setText(R.string.challenges_intro_welcome_text);

        View trophy = view.findViewById(R.id.challenges_intro_image);
        AnimatorSet pulse = new AnimatorSet();
        // Both axes scale together from 1.0 to 1.15 and back to 1.0. The image grows by 15% and
        // ends at its normal size, so repeated pulses join without a jump.
        pulse.playTogether(
                ObjectAnimator.ofFloat(trophy, View.SCALE_X, 1.0f, 1.15f, 1.0f),
                ObjectAnimator.ofFloat(trophy, View.SCALE_Y, 1.0f, 1.15f, 1.0f));
        pulse.setDuration(PULSE_DURATION_MS);
        // Queued through the base class, which decides when it runs.
        queueEndlessAnimation(pulse);
    }
}
