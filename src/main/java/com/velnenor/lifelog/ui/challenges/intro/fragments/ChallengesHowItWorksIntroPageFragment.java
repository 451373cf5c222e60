/*
 * Second page of the challenges intro. It inflates the same page layout as the welcome page and
 * fills in its title and text with the how-it-works strings.
 */
package com.velnenor.lifelog.ui.challenges.intro.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.ui.hint.fragments.AbstractIntroPageFragment;

/**
 * Second challenges intro page: how a challenge is started, completed and claimed.
 */
public class ChallengesHowItWorksIntroPageFragment extends AbstractIntroPageFragment {

    public static ChallengesHowItWorksIntroPageFragment newInstance() {
        return new ChallengesHowItWorksIntroPageFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Same layout as ChallengesWelcomeIntroPageFragment. Only the strings set in onViewCreated
        // tell the pages apart.
        return inflater.inflate(R.layout.frag_intro_challenges_page, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The base class gets its call before the texts are set.
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.intro_default_title))
                .setText(R.string.challenges_intro_how_title);
        ((TextView) view.findViewById(R.id.intro_default_text))
                .setText(R.string.challenges_intro_how_text);
    }
}
