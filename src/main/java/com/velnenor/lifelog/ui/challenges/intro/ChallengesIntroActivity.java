/*
 * Shows a two-page introduction to challenges: a welcome page, then a how-it-works page. The
 * shared intro activity base drives the paging and calls back when the user skips or finishes.
 * Both callbacks store the same dismissed flag in shared preferences, so either outcome marks the
 * introduction as seen.
 */
package com.velnenor.lifelog.ui.challenges.intro;

import android.support.v4.app.Fragment;

import com.velnenor.lifelog.activityengine.analytics.Screen;
import com.velnenor.lifelog.ui.challenges.intro.fragments.ChallengesHowItWorksIntroPageFragment;
import com.velnenor.lifelog.ui.challenges.intro.fragments.ChallengesWelcomeIntroPageFragment;
import com.velnenor.lifelog.ui.hint.AbstractIntroActivity;
import com.velnenor.lifelog.ui.viewpager.ViewPagerAdapter;
import com.velnenor.lifelog.utils.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.List;

public class ChallengesIntroActivity extends AbstractIntroActivity {

    @Override
    public List<ViewPagerAdapter.FragmentCreator> getPageCreators() {
        List<ViewPagerAdapter.FragmentCreator> content = new ArrayList<>();
        // Each creator builds a new fragment through the page's factory method when called, and
        // the list order gives the order of the pages.
        content.add(new ViewPagerAdapter.FragmentCreator() {
            @Override
            public Fragment create() {
                return ChallengesWelcomeIntroPageFragment.newInstance();
            }
        });
        content.add(new ViewPagerAdapter.FragmentCreator() {
            @Override
            public Fragment create() {
                return ChallengesHowItWorksIntroPageFragment.newInstance();
            }
        });
        return content;
    }

    @Override
    public Screen getGoogleAnalyticsScreen() {
        // Names the analytics screen that this introduction reports as.
        return Screen.CHALLENGES_INTRODUCTION;
    }

    @Override
    protected void onIntroSkipped() {
        // Skipping stores the same flag as finishing, so a skipped introduction is treated as
        // dismissed.
        SharedPreferencesHelper.setChallengesIntroductionDismissed(this, true);
    }

    @Override
    protected void onIntroFinished() {
        SharedPreferencesHelper.setChallengesIntroductionDismissed(this, true);
    }
}
